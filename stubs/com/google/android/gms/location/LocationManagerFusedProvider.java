// Part of the stand-in for Google Play services' fused location (no Play services on this
// machine): LocationServices.FusedLocationApi, handing on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

final class LocationManagerFusedProvider implements FusedLocationProviderApi {

    private static final String[] LAST_KNOWN_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    /** What each listener is registered as, and with which LocationManager. */
    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known location of the GPS, network and passive providers, or null. */
    static Location newestLastKnownLocation(LocationManager manager) {
        Location newest = null;
        for (String provider : LAST_KNOWN_PROVIDERS) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        return newestLastKnownLocation(locationManager(client));
    }

    /**
     * Registers with every enabled provider at the request's interval; locations closer together
     * than its fastest interval are not handed on. A listener registered again replaces its old
     * registration.
     */
    @Override
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        Registration old = registrations.remove(listener);
        if (old != null) {
            old.manager.removeUpdates(old);
        }
        Registration registration = new Registration(locationManager(client), listener, request.getFastestInterval());
        for (String provider : registration.manager.getProviders(true)) {
            registration.manager.requestLocationUpdates(provider, request.getInterval(), 0f, registration, Looper.getMainLooper());
        }
        registrations.put(listener, registration);
    }

    private static final class Registration implements android.location.LocationListener {

        final LocationManager manager;
        final LocationListener listener;
        final long fastestInterval;
        private long lastDelivery = -1;

        Registration(LocationManager manager, LocationListener listener, long fastestInterval) {
            this.manager = manager;
            this.listener = listener;
            this.fastestInterval = fastestInterval;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (lastDelivery >= 0 && now - lastDelivery < fastestInterval) {
                return;
            }
            lastDelivery = now;
            listener.onLocationChanged(location);
        }
    }
}
