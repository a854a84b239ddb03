/*
 * Wraps Google Play Services location and geofencing in one eagerly created singleton. initialize
 * fills its dependencies and sets enabled only if every step succeeds; while enabled is false,
 * each public method returns early. startMonitoring connects the API client, and onConnected then
 * requests fused location updates, sends any geofences queued while disconnected, and reports the
 * last known location. addGeofences and removeGeofences serve GeofenceStorage, and the registered
 * transitions are delivered through the pending intent built by FaSdkReceiver.
 */
package com.dorbevex.android.internal.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.campaign.rules.GeofencingArea;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.PlayServicesUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class LocationTracker implements
        DeviceInfo.Callback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    private static final String TAG = DorbeVex.class.getSimpleName();

    /**
     * The only instance. initialize writes into it, so calling initialize again replaces its
     * client, intent and request.
     */
    private static final LocationTracker instance = new LocationTracker();

    private GoogleApiClient apiClient;

    private PendingIntent pendingIntent;
    private CampaignStore campaignStore;
    private LocationManager locationManager;
    private LocationRequest locationRequest;

    /**
     * Cache written both by onLocationChanged and by each lookup in getLastLocation.
     */
    private Location lastLocation;
    /**
     * Holds areas added while the client was not connected. onConnected sends them and clears the
     * list. Duplicates are not filtered, so an area added twice while disconnected is sent twice.
     */
    private List<GeofencingArea> pendingGeofences = new ArrayList<GeofencingArea>();

    /**
     * False by default and set true only as the last step of initialize.
     */
    private boolean enabled;

    // Maps the area's stored event name to geofence transition flags.
    private int transitionType(final String id) {
        if (enabled) {
            final String eventName = campaignStore.getEventName(id);
            if ("EnterArea".equalsIgnoreCase(eventName)) {
                return Geofence.GEOFENCE_TRANSITION_ENTER;
            } else if ("ExitArea".equalsIgnoreCase(eventName)) {
                return Geofence.GEOFENCE_TRANSITION_EXIT;
            } else {
                // Any other event name gets both flags. For example, a null event name fails both
                // equalsIgnoreCase checks and gets ENTER | EXIT.
                return Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
            }

        } else {
            // Returns 0 when disabled. addGeofences already returns before calling this in that
            // case.
            return 0;
        }
    }

    public static LocationTracker initialize(final Context context) {
        try {
            instance.campaignStore = SdkHub.getCampaignStore();
            instance.pendingIntent = FaSdkReceiver.createGeofencePendingIntent(context);
            instance.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            instance.apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(instance)
                    .addOnConnectionFailedListener(instance)
                    .build();

            // Asks for a fix about every 30 s at low-power priority, but accepts updates as often
            // as every 5 s.
            instance.locationRequest = LocationRequest.create();
            instance.locationRequest.setFastestInterval(5000L);
            instance.locationRequest.setInterval(30000L);
            instance.locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

            // Set only after all the calls above succeed. If any of them throws, the tracker stays
            // disabled.
            instance.enabled = true;

        } catch (Throwable ex) {
            Logger.log(DorbeVex.class.getSimpleName(), "Location service not supported ");
        }

        // Returned even after a failure, so callers always get the instance, possibly disabled.
        return instance;
    }

    private GeofencingRequest buildGeofencingRequest(final List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofences);
        return builder.build();
    }

    private void stopMonitoring() {
        // Monitoring is left running.
    }

    public void startMonitoring() {
        if (!enabled) {
            return;
        }

        if (!PlayServicesUtils.isApiLevelSupported()) {
            return;
        }

        // Calls connect only when the client is neither connected nor connecting, so repeated
        // startMonitoring calls do not restart a connection in progress.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.log(TAG, "GeofencingLocationClient is connected");
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (!enabled) {
            return;
        }

        // A null fix is ignored, so the cached lastLocation is kept.
        if (location != null) {
            SdkHub.getLogManager().logLocation(location);
            Logger.log("GEOLOCATION", location.toString());
            this.lastLocation = location;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (!enabled) {
            return;
        }

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

            if (!pendingGeofences.isEmpty()) {
                // The client is connected here, so addGeofences sends the queue directly instead
                // of appending it to itself. The clear that follows empties the queue.
                addGeofences(pendingGeofences);
                pendingGeofences.clear();
            }
        }
        catch (Exception e) {

        }
        // Outside the try, so it runs even if the update request threw. A null result from
        // getLastLocation is ignored by onLocationChanged.
        onLocationChanged(getLastLocation());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log(TAG, "GeofencingLocationClient is connected");
    }

    /**
     * Removal is attempted only when apiClient.isConnected() holds. Otherwise nothing is queued for
     * later, and false tells the caller that the areas may still be registered.
     */
    public boolean removeGeofences(final List<String> geofenceIds) {
        if (!enabled) {
            // Reports success when disabled or unsupported, so GeofenceStorage does not keep these
            // ids for another attempt.
            return true;
        }

        if (!PlayServicesUtils.isApiLevelSupported()) {
            return true;
        }

        try {
            if (apiClient.isConnected()) {
                LocationServices.GeofencingApi.removeGeofences(apiClient, geofenceIds);
                return true;
            }
        }
        catch (SecurityException exception) {
            Logger.log(TAG, "Location permission is not granted");
        }
        return false;
    }

    public void setMonitoring(final boolean state) {
        if (!enabled) {
            return;
        }

        if (!PlayServicesUtils.isApiLevelSupported()) {
            return;
        }

        if (state) {
            startMonitoring();
        } else {
            stopMonitoring();
        }
    }

    /**
     * Tries the fused provider first, only while apiClient.isConnected() holds. It then tries the GPS
     * provider's last known fix, then the network provider's. Each exception is logged and the
     * next source is tried. If the last lookup runs and finds nothing, null is returned.
     */
    public Location getLastLocation() {
        if (!enabled) {
            return null;
        }

        try {
            if (PlayServicesUtils.isApiLevelSupported()) {
                if (apiClient.isConnected()) {
                    // When connected, the fused result replaces the cache even if it is null, and
                    // the GPS lookup follows. When not connected, a non-null cached fix is
                    // returned without asking either provider.
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }
            }
            if (lastLocation != null) {
                return lastLocation;
            }
        }
        catch (Exception e) {
            Logger.log(TAG, "Location permission is not granted");
        }
        try {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                return lastLocation;
            }
        }
        catch (Exception e) {
            Logger.log(TAG, "Location permission is not granted");
        }
        try {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation != null) {
                return lastLocation;
            }
        }
        catch (Exception e) {
            Logger.log(TAG, "Location permission is not granted");
        }
        return lastLocation;
    }

    /**
     * Each area gets transition flags from transitionType using its stored event name. Without a
     * connection the whole list is queued for onConnected, after any earlier queue.
     */
    public void addGeofences(final List<GeofencingArea> areas) {
        if (!enabled) {
            return;
        }

        if (!PlayServicesUtils.isApiLevelSupported()) {
            return;
        }

        List<Geofence> geofences = new ArrayList<Geofence>();
        for (GeofencingArea area : areas) {
            // Flags come from the event name stored for each area at the time of this call.
            geofences.add(area.toGeofence(transitionType(area.getAreaId())));
        }

        // An empty area list returns here, so neither the API nor the queue is touched.
        if (geofences.isEmpty()) {
            return;
        }

        try {
            if (apiClient.isConnected()) {
                LocationServices.GeofencingApi.addGeofences(apiClient, buildGeofencingRequest(geofences), pendingIntent);
            } else {
                // The areas are queued rather than the built geofences, so transitionType runs
                // again when they are sent from onConnected.
                pendingGeofences.addAll(areas);
            }
        }
        catch (Exception exception) {
            Logger.log(TAG, "Location permission is not granted");
        }
    }
}
