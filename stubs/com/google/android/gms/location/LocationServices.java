// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: no Play
// services on this machine; its APIs are served from Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new LocationManagerFusedProvider();

    public static final GeofencingApi GeofencingApi = new LocationManagerGeofencing();

    private LocationServices() {
    }
}
