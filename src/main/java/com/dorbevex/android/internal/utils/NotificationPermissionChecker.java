package com.dorbevex.android.internal.utils;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;

@SuppressLint({"NewApi"})
public class NotificationPermissionChecker {
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean isNotificationsEnabled(Context context) {
        // Checks the OP_POST_NOTIFICATION app op through reflection; any failure counts as enabled
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int uid = context.getApplicationInfo().uid;
            String packageName = context.getApplicationContext().getPackageName();
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            // The field is static, so the object passed to get is ignored. Any mode other than
            // MODE_ALLOWED means notifications are blocked.
            if (((Integer) appOpsClass.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(appOps, new Object[]{Integer.valueOf(((Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class)).intValue()), Integer.valueOf(uid), packageName})).intValue() != AppOpsManager.MODE_ALLOWED) {
                return false;
            }
            return true;
        } catch (Throwable th) {
            return true;
        }
    }
}
