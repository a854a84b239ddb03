// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: no Play
// services on this machine. Only the success code is used.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
