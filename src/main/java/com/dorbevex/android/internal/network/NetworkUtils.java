package com.dorbevex.android.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * NetworkUtils contains utility methods for checking the network status.
 *
 */
public final class NetworkUtils {

    /**
     * Return true if there is a network available
     *
     * @param context context used to reach the connectivity service
     * @return true if there is a network available
     */
    public static boolean isNetworkAvailable(Context context) {
        return isConnected(getActiveNetworkInfo(context));
    }

    /**
     * Return true if the given network is available
     *
     * @param info network info, may be null
     * @return true if the given network is available
     */
    private static boolean isConnected(NetworkInfo info){
        // Uses isAvailable, so a network that is available but not yet connected still counts.
        return info != null && info.isAvailable();
    }

    /**
     * Return the type of the current network connection, if one is present.
     *
     * @param context context used to reach the connectivity service
     * @return WWAN, Wifi or none
     */
    public static String getConnectionType(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        if (!isConnected(activeNetwork)) {
            // Returned both when no network is active and when the active one is not available.
            return "none";
        } else if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                || (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            // Ethernet is reported as "Wifi". Every other connected type is "WWAN".
            return "Wifi";
        } else {
            return "WWAN";
        }
    }

    /**
     * Returns information about the currently active default network.
     * Returns null if no network is active.
     *
     * @param context context used to reach the connectivity service
     * @return NetworkInfo or null.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing connectivity service gives null, which callers treat as no network.
        return (cManager != null) ? cManager.getActiveNetworkInfo() : null;
    }
}
