// Stand-in for Google Play services' com.google.android.gms.location.GeofencingApi: no Play
// services on this machine; LocationServices.GeofencingApi watches Android's LocationManager. The
// real methods return a PendingResult<Status>; no caller reads it, so they return nothing here.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public interface GeofencingApi {

    void addGeofences(GoogleApiClient client, GeofencingRequest geofencingRequest, PendingIntent pendingIntent);

    void removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds);
}
