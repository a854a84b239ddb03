package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk.Gender;
import com.talmetec.AnalyticsSdk.UserProperties;
import com.dorbevex.android.DorbeVex;

import java.util.Date;

public class UserProfileBridge {
    @JavascriptInterface
    public void setUserId(String str) {
        DorbeVex.getCore().setUserId(str);
    }

    @JavascriptInterface
    public void setEmail(String str) {
        UserProperties.unsetProperty(str);
    }

    @JavascriptInterface
    public void setFirstName(String str) {
        UserProperties.clearProperty(str);
    }

    @JavascriptInterface
    public void setLastName(String str) {
        UserProperties.removeProperty(str);
    }

    @JavascriptInterface
    public void setGender(int i) {
        UserProperties.setUserAge(i == 0 ? (Integer) null : Integer.valueOf(i));
    }

    @JavascriptInterface
    public void setGender(Gender gender) {
        UserProperties.setGender(gender);
    }

    @JavascriptInterface
    public void setGender(Integer num) {
        if (num != null && num.intValue() == 0) {
            num = null;
        }
        UserProperties.setUserAge(num);
    }

    @JavascriptInterface
    public void setCountry(String str) {
        UserProperties.incrementProperty(str);
    }

    @JavascriptInterface
    public void setCity(String str) {
        UserProperties.decrementProperty(str);
    }

    @JavascriptInterface
    public void setRegion(String str) {
        UserProperties.setFlag(str);
    }

    @JavascriptInterface
    public void setProfilePictureUrl(String str) {
        UserProperties.clearFlag(str);
    }

    @JavascriptInterface
    public void setString(String str, String str2) {
        UserProperties.setStringProperty(str, str2);
    }

    @JavascriptInterface
    public void setNumber(String str, Integer num) {
        UserProperties.setIntegerProperty(str, num);
    }

    @JavascriptInterface
    public void setNumber(String str, int i) {
        UserProperties.setIntegerProperty(str, Integer.valueOf(i));
    }

    @JavascriptInterface
    public void setNumber(String str, Double d) {
        UserProperties.setDoubleProperty(str, d);
    }

    @JavascriptInterface
    public void setNumber(String str, double d) {
        UserProperties.setDoubleProperty(str, Double.valueOf(d));
    }

    @JavascriptInterface
    public void setNumber(String str, Long l) {
        UserProperties.setLongProperty(str, l);
    }

    @JavascriptInterface
    public void setNumber(String str, long j) {
        UserProperties.setLongProperty(str, Long.valueOf(j));
    }

    @JavascriptInterface
    public void setBoolean(String str, Boolean bool) {
        UserProperties.setBooleanProperty(str, bool);
    }

    @JavascriptInterface
    public void __setDate(String str, long j) {
        UserProperties.setDateProperty(str, new Date(j));
    }

    @JavascriptInterface
    public void __setDateTime(String str, long j) {
        UserProperties.addDateValue(str, new Date(j));
    }

    @JavascriptInterface
    public void addToSet(String str, String str2) {
        UserProperties.addStringValue(str, str2);
    }

    @JavascriptInterface
    public void clearSet(String str) {
        UserProperties.removeTag(str);
    }

    @JavascriptInterface
    public void removeFromSet(String str, String str2) {
        UserProperties.removeStringValue(str, str2);
    }

    @JavascriptInterface
    public void clear(String str) {
        UserProperties.addTag(str);
    }
}
