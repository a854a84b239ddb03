/*
 * Lets page script in a web view set and clear user profile data. The user id goes to the DorbeVex
 * core, while names, contact and location fields, typed custom properties, dates and string sets
 * go to AnalyticsSdk's UserProperties; every method forwards its arguments without checking them.
 * Gender value 0 is sent as null, and the number overloads box primitive values before forwarding.
 */
package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk.Gender;
import com.talmetec.AnalyticsSdk.UserProperties;
import com.dorbevex.android.DorbeVex;

import java.util.Date;

public class UserProfileBridge {
    @JavascriptInterface
    public void setUserId(String userId) {
        DorbeVex.getCore().setUserId(userId);
    }

    @JavascriptInterface
    public void setEmail(String email) {
        UserProperties.setEmail(email);
    }

    @JavascriptInterface
    public void setFirstName(String firstName) {
        UserProperties.setFirstName(firstName);
    }

    @JavascriptInterface
    public void setLastName(String lastName) {
        UserProperties.setLastName(lastName);
    }

    /**
     * Value 0 clears the gender by sending null; any other value, e.g. 2, is boxed and passed on
     * as Integer 2.
     */
    @JavascriptInterface
    public void setGender(int gender) {
        UserProperties.setGender(gender == 0 ? null : Integer.valueOf(gender));
    }

    @JavascriptInterface
    public void setGender(Gender gender) {
        UserProperties.setGender(gender);
    }

    /**
     * Same rule as the int overload, but a null argument is also passed on as null.
     */
    @JavascriptInterface
    public void setGender(Integer gender) {
        if (gender != null && gender.intValue() == 0) {
            gender = null;
        }
        UserProperties.setGender(gender);
    }

    @JavascriptInterface
    public void setCountry(String country) {
        UserProperties.setCountry(country);
    }

    @JavascriptInterface
    public void setCity(String city) {
        UserProperties.setCity(city);
    }

    @JavascriptInterface
    public void setRegion(String region) {
        UserProperties.setRegion(region);
    }

    @JavascriptInterface
    public void setProfilePictureUrl(String url) {
        UserProperties.setProfilePictureUrl(url);
    }

    @JavascriptInterface
    public void setString(String key, String value) {
        UserProperties.setStringProperty(key, value);
    }

    @JavascriptInterface
    public void setNumber(String key, Integer value) {
        UserProperties.setIntegerProperty(key, value);
    }

    /**
     * Primitive overloads box the value and use the same property setter as their boxed twin, so
     * both forms store the value the same way.
     */
    @JavascriptInterface
    public void setNumber(String key, int value) {
        UserProperties.setIntegerProperty(key, Integer.valueOf(value));
    }

    @JavascriptInterface
    public void setNumber(String key, Double value) {
        UserProperties.setDoubleProperty(key, value);
    }

    @JavascriptInterface
    public void setNumber(String key, double value) {
        UserProperties.setDoubleProperty(key, Double.valueOf(value));
    }

    @JavascriptInterface
    public void setNumber(String key, Long value) {
        UserProperties.setLongProperty(key, value);
    }

    @JavascriptInterface
    public void setNumber(String key, long value) {
        UserProperties.setLongProperty(key, Long.valueOf(value));
    }

    @JavascriptInterface
    public void setBoolean(String key, Boolean value) {
        UserProperties.setBooleanProperty(key, value);
    }

    /**
     * The time is read as milliseconds since the epoch, as java.util.Date takes it; e.g. 0 becomes
     * the epoch instant. This stores a date property, while __setDateTime below sends the same
     * input through the formatted-date setter.
     */
    @JavascriptInterface
    public void __setDate(String key, long time) {
        UserProperties.setDateProperty(key, new Date(time));
    }

    @JavascriptInterface
    public void __setDateTime(String key, long time) {
        UserProperties.setFormattedDateProperty(key, new Date(time));
    }

    /**
     * addToSet, removeFromSet and clearSet act on a string set under one key; clear resets the key
     * through a different UserProperties call.
     */
    @JavascriptInterface
    public void addToSet(String key, String value) {
        UserProperties.addStringValue(key, value);
    }

    @JavascriptInterface
    public void clearSet(String key) {
        UserProperties.clearProperty(key);
    }

    @JavascriptInterface
    public void removeFromSet(String key, String value) {
        UserProperties.removeStringValue(key, value);
    }

    @JavascriptInterface
    public void clear(String key) {
        UserProperties.resetProperty(key);
    }
}
