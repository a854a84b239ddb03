/*
 * Saves SharedPreferences edits, using asynchronous apply() when PlayServicesUtils reports
 * Gingerbread or later and blocking commit() otherwise.
 */
package com.dorbevex.android.internal.utils;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

public class EditorUtils {
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void commitEdits(SharedPreferences.Editor editor) {
        if (PlayServicesUtils.isApiLevelSupported()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
