package com.dorbevex.android.internal.attribute;

import android.content.Context;

import com.talmetec.AnalyticsSdk;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.utils.DateFormatter;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.NumberConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class AttributeManager {

    /**
     * Logs under the public Sdk class name.
     */
    private static final String TAG = DorbeVex.class.getSimpleName();
    private static final AttributeManager instance = new AttributeManager();
    /**
     * Replaced in initialize with the store the hub holds at that time.
     */
    private CampaignStore attributeStore = SdkHub.getCampaignStore();
    private String identifier;
    private String idKey = "user_id";
    private boolean initialized;
    private String sdkId;
    private final DateFormatter formatter = new DateFormatter();

    AttributeManager() {
    }


    /**
     * Returns the singleton sharedInstance instance.
     *
     * @return the singleton instance.
     */
    public static AttributeManager getInstance() {
        // The instance is returned anyway; attribute saving returns early until initialize has
        // run.
        if (!instance.initialized) {
            Logger.warn(TAG, "AttributManager is not initialized correctly");
        }
        return instance;
    }

    /**
     * Initializes the singleton with the stored user id, or with the device id when no other user id is stored.
     *
     * @param context application context
     */
    public synchronized static void initialize(Context context) {
        instance.attributeStore = SdkHub.getCampaignStore();
        // Device-scoped id: "SOR-SDK_" plus the MD5 hex of the lowercased SDK identifier followed
        // by the package name.
        instance.sdkId = "SOR-SDK_" + md5(DeviceInfo.getDeviceId().toLowerCase() + context.getPackageName());

        instance.identifier = DeviceInfo.getCustomerId();
        // A stored id equal to the device id, ignoring case, counts as no user id. In that case
        // attributes are keyed by device_id.
        if (instance.identifier == null || instance.identifier.equalsIgnoreCase(DeviceInfo.getDeviceId())) {
            instance.idKey = "device_id";
            instance.identifier = DeviceInfo.getDeviceId();
        }
        // Set only after the store, sdkId and identifier are assigned.
        instance.initialized = true;
    }


    /**
     * Save the current attribute modification
     *
     * @param key    the attribute to be stored
     * @param value  the value to be stored
     * @param action the action to apply : none/ ADD/ REMOVE
     * @param type   the type of the attribute to store
     */
    private void saveAttribute(String key, Object value, AttributeAction action, AttributeType type) {
        // Calls made before initialize are dropped without logging.
        if (!this.initialized) {
            return;
        }

        if (key == null || key.trim().length() == 0) {
            Logger.debug(TAG, "attribute key cannot be empty or null");
            return;
        }

        if (!AnalyticsSdk.isOptedIn()) {
            Logger.debug(TAG, "Attribute: " + key + " ,Type: " + String.valueOf(type) + " ,Value: " + NumberConverter.stringify(value) + " discarded.");
            return;
        }

        // Each record carries the identifier and id key current at save time. A later setUserId
        // does not relabel saved records.
        Attribute attribute = new Attribute(identifier, idKey);
        attribute.setKey(key);
        // A null value without SET_EMPTY is saved as a plain NONE record. This is how a reset is
        // stored.
        if (value == null && action != AttributeAction.SET_EMPTY) {
            action = AttributeAction.NONE;
        }

        attribute.setAction(action == null ? AttributeAction.NONE : action);

        attribute.setType(type);
        attribute.setValue(value);
        this.attributeStore.saveAttribute(attribute);

    }

    /**
     * Save the current attribute modification
     *
     * @param key   the attribute to be stored
     * @param value the value to be stored
     * @param type  the type of the attribute to store
     */
    private void saveAttribute(String key, Object value, AttributeType type) {
        saveAttribute(key, value, AttributeAction.NONE, type);
    }

    /**
     * Remove FAAttribute string set from user
     *
     * @param key   the attribute to be stored
     * @param value the value to be stored
     */
    private void removeFromSet(String key, String value) {
        // Only nulls are rejected here. A blank key is rejected in saveAttribute, and an empty
        // value is allowed.
        if (key == null || value == null) {
            Logger.debug(TAG, "Cannot remove null or  empty from set");
            return;
        }

        saveAttribute(key, value, AttributeAction.SET_REMOVE, AttributeType.STRING);
    }


    /**
     * Add to FAAttribute string set from user
     *
     * @param key   the attribute to be stored
     * @param value the value to be stored
     */
    private void addToSet(String key, String value) {
        if (key == null || value == null) {
            Logger.debug(TAG, "Cannot add null  or  empty to set");
            return;
        }
        saveAttribute(key, value, AttributeAction.SET_ADD, AttributeType.STRING);
    }


    // Md5 hash
    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            String digestString = "";

            // Create Hex String
            for (byte b : messageDigest) {
                // Masking makes the byte unsigned, and padding keeps two digits per byte. For
                // example, -1 becomes "ff" and 10 becomes "0a".
                String piece = Integer.toHexString(0xFF & b);
                while (piece.length() < 2) {
                    piece = "0" + piece;
                }

                digestString += piece;
            }
            return digestString;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Used when MD5 is unavailable: the input with dots removed, so sdkId is then not a hash.
        return s.replace(".", "");
    }


    /**
     * Save the current gender value.
     *
     * @param gender the user's gender.
     */
    public void setGender(AnalyticsSdk.Gender gender) {
        setIntegerAttribute("gender", gender != null ? gender.getValue() : (Integer) null);
    }

    /**
     * Save the current gender value.
     * Allowed values are 1, 2 and 3.
     *
     * @param gender the user's gender value.
     */
    public void setGender(Integer gender) {
        // Null passes through and clears the gender. Any value other than 1, 2 or 3 is logged and
        // dropped.
        boolean invalidGender = gender != null && gender != 1 && gender != 2 && gender != 3;
        if (invalidGender) {
            Logger.debug(DorbeVex.class.getSimpleName(), "Gender value must be 1, 2, or 3");
        } else {
            setIntegerAttribute("gender", gender);
        }
    }

    /**
     * Define the user_id attached to the attributes, and use it as redirection token.
     *
     * @param identifier the user identifier
     */
    public void setUserId(String identifier) {
        if (this.initialized && AnalyticsSdk.isOptedIn()) {
            // A blank identifier changes nothing, but the current one is still logged.
            if (identifier != null && identifier.trim().length() > 0) {
                this.identifier = identifier;
                this.idKey = "user_id";
                DeviceInfo.setCustomerId(this.identifier);

                // The user id becomes the redirection token, so later UrlManager URLs are built on
                // a host named after it.
                UrlManager.getInstance().setRedirectionToken(identifier);
            }
            Logger.debug("IN_APP_CAMPAIGN", " Set userId  " + this.identifier);
        } else {
            Logger.debug("IN_APP_CAMPAIGN", " Set userId  " + this.identifier +" discarded.");
        }
    }

    /**
     * Set a String value for an attribute
     *
     * @param key   the attribute to be stored
     * @param value the value to be stored
     */
    public void setStringAttribute(String key, String value) {
        saveAttribute(key, value, AttributeType.STRING);
    }

    /**
     * Set a boolean value for an attribute
     *
     * @param key   the attribute to be stored
     * @param value the value to be stored
     */
    public void setBooleanAttribute(String key, Boolean value) {
        saveAttribute(key, value, AttributeType.BOOLEAN);
    }

    /**
     * Set a double value for an attribute
     *
     * @param key   the attribute to be stored
     * @param value the value to be stored
     */
    public void setDoubleAttribute(String key, Double value) {
        saveAttribute(key, value, AttributeType.DOUBLE);
    }


    /**
     * Set an integer value for an attribute
     *
     * @param key   the attribute to be stored
     * @param value the value to be stored
     */
    public void setIntegerAttribute(String key, Integer value) {
        saveAttribute(key, value, AttributeType.INTEGER);
    }


    /**
     * Set a long value for an attribute
     *
     * @param key   the attribute to be stored
     * @param value the value to be stored
     */
    public void setLongAttribute(String key, Long value) {
        saveAttribute(key, value, AttributeType.LONG);
    }


    /**
     * Reset specified attribute
     *
     * @param key the attribute to be stored
     */
    public void resetAttribute(String key) {
        // Deletes only pending NONE records for this key; set additions and removals are kept.
        this.attributeStore.deleteAttribute(key, identifier, AttributeAction.NONE);
        saveAttribute(key, null, AttributeAction.NONE, null);
    }

    /**
     * Remove from a multivalued attribute
     *
     * @param key   the attribute to be stored
     * @param value the value to be removed
     */
    public void removeFromStringSet(String key, String value) {
        if (!this.initialized) {
            return;
        }
        // Deletes a pending SET_ADD of the same value first, so the store never holds both an add
        // and a remove for it.
        this.attributeStore.deleteAttributeValue(key, identifier, AttributeAction.SET_ADD, value);
        removeFromSet(key, value);
    }

    /**
     * Add to a multivalued attribute
     *
     * @param key   the attribute to be stored
     * @param value the value to be added
     */
    public void addToStringSet(String key, String value) {
        if (!this.initialized) {
            return;
        }
        // Deletes a pending SET_REMOVE of the same value first, so the store never holds both a
        // remove and an add for it.
        this.attributeStore.deleteAttributeValue(key, identifier, AttributeAction.SET_REMOVE, value);
        addToSet(key, value);
    }

    /**
     * Reset an attribute
     *
     * @param key the attribute to be stored
     */
    public void clearAttribute(String key) {

        if (!this.initialized) {
            return;
        }
        // Every pending record for the key is discarded first, because SET_EMPTY supersedes them.
        this.attributeStore.deleteAttributesByKey(key, identifier);
        saveAttribute(key, null, AttributeAction.SET_EMPTY, null);
    }


    /**
     * Set a date value for an attribute
     *
     * @param key  the attribute to be stored
     * @param date the date to be stored
     */
    public void setDateAttribute(String key, Date date) {
        // The date is stored as a string in DateFormatter's format, not as a numeric type.
        saveAttribute(key, DateFormatter.formatDate(date), AttributeType.STRING);
    }


    /**
     * Set a user friendly formatted date value for an attribute
     *
     * @param key  the attribute to be stored
     * @param date the date to be stored
     */
    public void setFormattedDateAttribute(String key, Date date) {
        saveAttribute(key, DateFormatter.formatDisplay(date), AttributeType.STRING);
    }

    /**
     * @return the current user identifier attached to the sdk
     */
    public String getUserId() {
        if (!this.initialized) {
            return null;
        }
        // Returns the stored user id, not the in-memory identifier. It can be null or the device
        // id while attributes use device_id.
        return DeviceInfo.getCustomerId();
    }


    /**
     * Retrieves the SDK ID used to identify the current device internally
     *
     * @return the SDK ID used to identify the current device internally, or null if it could not be found
     */
    public String getSdkId() {
        return sdkId;
    }

    /**
     * Set the user's email
     *
     * @param email the user's email.
     */
    public void setEmail(String email) {
        setStringAttribute("email", email);
    }

    /**
     * Set the user's first name
     *
     * @param value the first name of the user.
     */
    public void setFirstName(String value) {
        setStringAttribute("first_name", value);
    }

    /**
     * Set the user's last name
     *
     * @param value The last name of the user.
     */
    public void setLastName(String value) {
        setStringAttribute("last_name", value);
    }

    /**
     * Set set the user's profile picture from url
     *
     * @param url valid profile picture URL
     */
    public void setProfilePictureUrl(String url) {
        setStringAttribute("profile_picture_url", url);
    }


    /**
     * Set the country
     *
     * @param country
     */
    public void setCountry(String country) {
        setStringAttribute("country", country);
    }

    /**
     * Set the region
     *
     * @param region
     */
    public void setRegion(String region) {
        setStringAttribute("region", region);
    }

    /**
     * Set the city
     *
     * @param city
     */
    public void setCity(String city) {
        setStringAttribute("city", city);
    }


}
