package com.dorbevex.android.internal.utils;

import android.annotation.TargetApi;
import android.content.SharedPreferences;

public class EditorUtils {
    @TargetApi(9)
    public static void commitEdits(SharedPreferences.Editor editor) {
        if (PlayServicesUtils.isApiLevelSupported()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
