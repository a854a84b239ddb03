// Part of the stand-in for Google Play services' geofencing (no Play services on this machine):
// LocationServices.GeofencingApi. It keeps the geofences with their PendingIntent, listens to
// every enabled LocationManager provider and, when a location enters or leaves a circle the
// geofence watches, sends the PendingIntent with the transition and the geofences' request ids in
// the fill-in intent (read back by GeofencingEvent.fromIntent).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocationManagerGeofencing implements GeofencingApi, android.location.LocationListener {

    private Context context;
    private LocationManager manager;
    private boolean listening;

    /** By request id; adding a geofence with a known id replaces the old one. */
    private final Map<String, Watched> watched = new LinkedHashMap<>();

    private static final class Watched {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        /** Null until a location has been seen. */
        Boolean inside;
        /** The request asked for ENTER at once when the device is already inside. */
        final boolean initialEnter;

        Watched(CircularGeofence geofence, PendingIntent pendingIntent, boolean initialEnter) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialEnter = initialEnter;
        }
    }

    @Override
    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
        Context appContext = client.getContext().getApplicationContext();
        if (appContext != context) {
            // Another application (a new test run): the old one's geofences go.
            stopListening();
            watched.clear();
            context = appContext;
            manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }
        startListening();
        boolean initialEnter = (geofencingRequest.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
        List<Watched> added = new ArrayList<>();
        for (Geofence geofence : geofencingRequest.getGeofences()) {
            Watched w = new Watched((CircularGeofence) geofence, pendingIntent, initialEnter);
            watched.put(geofence.getRequestId(), w);
            added.add(w);
        }
        // The new geofences learn at once where the device is (and tell ENTER if asked).
        Location last = LocationManagerFusedProvider.newestLastKnownLocation(manager);
        if (last != null) {
            evaluate(last, added);
        }
    }

    @Override
    public synchronized void removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        watched.keySet().removeAll(geofenceRequestIds);
        if (watched.isEmpty()) {
            stopListening();
        }
    }

    private void startListening() {
        if (listening) {
            return;
        }
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
        }
        listening = true;
    }

    private void stopListening() {
        if (listening) {
            manager.removeUpdates(this);
            listening = false;
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        evaluate(location, new ArrayList<>(watched.values()));
    }

    private void evaluate(Location location, List<Watched> candidates) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        for (Watched w : candidates) {
            boolean inside = w.geofence.contains(location);
            boolean enter = inside && (w.inside == null ? w.initialEnter : !w.inside);
            boolean exit = !inside && Boolean.TRUE.equals(w.inside);
            w.inside = inside;
            if (enter && (w.geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                entered.computeIfAbsent(w.pendingIntent, k -> new ArrayList<>()).add(w.geofence.requestId);
            } else if (exit && (w.geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                exited.computeIfAbsent(w.pendingIntent, k -> new ArrayList<>()).add(w.geofence.requestId);
            }
        }
        send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        send(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        if (watched.isEmpty()) {
            stopListening();
        }
    }

    private void send(int transition, Map<PendingIntent, ArrayList<String>> requestIds) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : requestIds.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, entry.getValue());
            try {
                entry.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // Nobody listens any more: its geofences go.
                watched.values().removeIf(w -> w.pendingIntent.equals(entry.getKey()));
            }
        }
    }
}
