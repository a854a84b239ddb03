// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi: no
// Play services on this machine; LocationServices.FusedLocationApi hands on to Android's
// LocationManager. The real methods that return a PendingResult<Status> return nothing here: no
// caller reads it.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
