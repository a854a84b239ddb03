/*
 * Gates Google Play services use on the device's API level and on GoogleApiAvailability reporting
 * SUCCESS.
 */
package com.dorbevex.android.internal.utils;

import android.content.Context;
import android.os.Build;

public class PlayServicesUtils {
    public static boolean isPlayServicesAvailable(Context context) {
        // The && short-circuits, so GoogleApiAvailability is never queried below Gingerbread.
        return isApiLevelSupported() && com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    public static boolean isApiLevelSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
