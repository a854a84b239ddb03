// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: there is
// no Play services app on this machine, but the stand-ins in stubs/ provide the services the app
// uses themselves (location through LocationManager, the instance token locally), so they are
// reported available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
