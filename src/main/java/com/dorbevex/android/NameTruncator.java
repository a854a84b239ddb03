/*
 * Checks a name against a byte limit. It logs and returns null for blank names, and cuts long
 * names to at most acceptedLength characters.
 */
package com.dorbevex.android;

import com.dorbevex.android.internal.utils.Logger;

public class NameTruncator {

    private static final String tag = DorbeVex.class.getSimpleName();

    public static String truncateName(int acceptedLength, String name) {
        // trim makes whitespace-only names count as empty, like null.
        if(name == null || name.trim().length() == 0) {
            Logger.error(tag, "This log has a null or empty name, this should not happen, this log will not be saved.\n");
            return null;
        } else if (name.getBytes().length > acceptedLength) {
             Logger.warn(tag, "Name is too long; truncating name " + name);
             // The byte length can exceed the limit while the character count does not
             return name.substring(0, Math.min(acceptedLength, name.length()));
        } else {
            return name;
        }
    }

}
