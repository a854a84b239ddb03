/*
 * Holds event details as one JSONObject and moves them between forms: a bare string is stored
 * under the empty key, a map or an existing object becomes the content, and text from storage or a
 * Parcel is parsed back, with unreadable text turning into an empty object. isValid checks the
 * content against a 65535-byte budget measured by countBytes and against a fixed set of allowed
 * value types. getValue undoes the string wrapping, so callers get back the plain value, the whole
 * object, or null when it is empty.
 */
package com.dorbevex.android.internal.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.utils.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Details implements Parcelable{

    private static final String logTag = "a";

    /**
     * Holds either one value under the empty key, as fromString makes, or arbitrary content;
     * getValue tells the two apart.
     */
    private final JSONObject json;

    private Details(JSONObject json) {
        this.json = json;
    }

    /**
     * Reads the text that writeToParcel wrote; if it is not valid JSON, the object starts empty
     * instead of failing.
     */
    public Details(Parcel parcel) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(parcel.readString());
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        json = jsonObject;
    }

    public static Details empty() {
        return new Details(new JSONObject());
    }

    /**
     * Wraps a single string under the empty key so that getValue can return it unwrapped later.
     */
    public static Details fromString(String string) {
        JSONObject detailsJson = new JSONObject();
        try {
            detailsJson.put("", string);
        } catch (JSONException e) {
            Logger.debug(logTag, e.getLocalizedMessage());
        }
        return new Details(detailsJson);
    }

    public static Details fromMap(Map<String, Object> map) {
        JSONObject detailsJson = new JSONObject();
        try {
            // If building the object from the map throws NullPointerException, the empty object
            // made above is kept and the error is logged.
            detailsJson = new JSONObject(map);
        } catch (NullPointerException npe) {
            Logger.error(logTag, npe.getLocalizedMessage());
        }
        return new Details(detailsJson);
    }

    public static Details wrap(JSONObject json) {
        return new Details(json);
    }

    /**
     * Only top-level values are checked: a nested JSONObject passes whatever it contains, while
     * JSONArray and other types such as Short fail.
     */
    private boolean isSupportedType(Object content) {
        return content instanceof Boolean ||
                content instanceof Double ||
                content instanceof Float ||
                content instanceof Integer ||
                content instanceof Date ||
                content instanceof String ||
                content instanceof Long ||
                content instanceof JSONObject;
    }

    /** Total byte size of a JSONObject content. */
    private int countBytes(Object object) {
        // Keys count by character length and leaf values by the byte length of String.valueOf,
        // recursing into objects and arrays; braces, quotes, colons and commas are not counted.
        // Example: {"ab":12,"k":{"x":true}} gives 2+2 + 1+(1+4) = 10.
        int size = 0;
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        Object value = jsonObject.get(key);
                        int keyLength = key.length();
                        int valueBytes = countBytes(value);
                        size += keyLength + valueBytes;
                    } catch (JSONException e) {
                        // Ignored
                    }
                }
            } else if (object instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) object;
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    try {
                        int valueBytes = countBytes(jsonArray.get(i));
                        size += valueBytes;
                    } catch (JSONException e) {
                        // Ignored
                    }
                }
            } else {
                size += String.valueOf(object).getBytes().length;
            }
        }
        return size;
    }

    static Details parse(String string) {
        // Unparsable details fall back to an empty object, as in the Parcel constructor.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(string);
        } catch (JSONException e) {
            Logger.warn(logTag, "Problem with unserializing the Details string : " + string);
        }
        return new Details(jsonObject);
    }

    private boolean hasOnlyDefaultKey() {
        // True only for exactly one key that is empty, the shape fromString produces.
        if (json.length() != 1) {
            return false;
        }

        Iterator<String> keys = json.keys();
        String key = keys.next();

        return key.isEmpty();
    }

    boolean isValid() {
        boolean isValid = true;
        Iterator<String> keys;
        String key;

        // The 65535 limit applies to countBytes, not to the JSON text length; an oversize payload
        // is logged but still goes on to the type check.
        if (sizeInBytes() > 65535) {
            Logger.error(logTag, "Maximum size limit exceeded. Example SDK limit is 65535 of characters");
            isValid = false;
        }

        for (keys = json.keys(); keys.hasNext(); ) {
            key = keys.next();
            try {
                Object object = json.get(key);
                if (!isSupportedType(object)) {
                    Logger.error(logTag, "The value : " + object + " associated to the following key " + key + " is not correctly typed" +
                            "\n Example SDK only accepts those types : ");
                    isValid = false;
                    // Stops at the first value of a wrong type, so only that one key is logged.
                    break;
                }
            } catch (JSONException e) {
                // Ignored
            }
        }

        return isValid;
    }

    /**
     * Indicates the number of bytes taken by the details content.
     */
    public int sizeInBytes() {
        return countBytes(json);
    }

    public String toJsonString() {
        return json.toString();
    }

    @SuppressWarnings({"NullableProblems", "MissingPermission"})
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds through the Parcel constructor, so a round trip goes through the JSON text written
     * by writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Details createFromParcel(Parcel parcel) {
            return new Details(parcel);
        }

        public Details[] newArray(int size) {
            return new Details[size];
        }
    };

    public Object getValue() throws JSONException {
        // An empty object gives null; fromString("hi") gives "hi"; any other content gives the
        // held JSONObject itself, so changes made through it change this Details.
        if ("{}".equals(json.toString())) {
            return null;
        } else if (hasOnlyDefaultKey()) {
            return json.get("");
        } else {
            return json;
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
