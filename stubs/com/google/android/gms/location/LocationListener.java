// Stand-in for Google Play services' com.google.android.gms.location.LocationListener: no Play
// services on this machine; FusedLocationApi feeds it from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
