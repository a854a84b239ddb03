// Part of the stand-in for Google Play services' geofencing (no Play services on this machine):
// the circle a Geofence.Builder makes.
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence {

    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;

    CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }
}
