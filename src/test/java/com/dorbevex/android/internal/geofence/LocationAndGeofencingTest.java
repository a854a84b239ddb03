package com.dorbevex.android.internal.geofence;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.campaign.rules.GeofencingArea;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.valvilia.mynssf.AppHost;
import org.valvilia.mynssf.MainActivity;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Location and campaign areas, from the SDK as the app starts it: locations come from Android's
 * LocationManager (Robolectric's), geofences from the Play services stand-in, campaigns
 * (src/test/resources/campaigns/geo-*.json) from the back end's stand-in.
 * Places: the harbour (43.2965, 5.3698, 150 m, a campaign waits for entering it), the park
 * (1.5 km north, 200 m, a campaign shows while inside it), the kiosk (40 m, shows while inside)
 * and the gate (150 m, a campaign waits for leaving it) south of the harbour.
 */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocationAndGeofencingTest {

    private static final double LONGITUDE = 5.3698;
    private static final double HARBOUR = 43.2965, PARK = 43.3100, KIOSK = 43.2800, GATE = 43.2700, AWAY = 43.2500;

    private ActivityController<MainActivity> app;

    @Test
    public void trackerFollowsLocationManagerAndLogsEachFix() throws Exception {
        start();
        moveTo(HARBOUR);

        assertEquals(HARBOUR, SdkHub.getLocationTracker().getLastLocation().getLatitude(), 1e-9);
        assertEquals(list("FALogNameLocation=43.2965,5.3698"), logs("FALogNameLocation"));
    }

    @Test
    public void storedCampaignAreasAreWatchedNewAddedDroppedRemoved() throws Exception {
        start("geo-park.json");
        moveTo(PARK);
        moveTo(AWAY);

        // The back end now has the harbour campaign instead; back in the foreground the app
        // fetches it, and the next fix's log syncs the areas.
        serve("geo-harbour.json");
        app.pause().stop();
        app.restart().resume();
        AppHost.runPendingWork();
        moveTo(AWAY);
        moveTo(PARK);
        moveTo(HARBOUR);

        assertEquals(list("FALogNameUserEnteredArea=park", "FALogNameUserExitedArea=park",
                "FALogNameUserEnteredArea=harbour"), logs("Area"));
    }

    /** Two syncs before the location client connects add areas: all are watched once it connects. */
    @Test
    public void areasAddedBeforeTheClientConnectsAreAllWatched() throws Exception {
        Application application = allowLocation();
        SdkHub.getGeofenceStorage().syncGeofences(application, list(area("harbour", HARBOUR)));
        SdkHub.getGeofenceStorage().syncGeofences(application, list(area("harbour", HARBOUR), area("park", PARK)));
        app = AppHost.launch();
        AppHost.useBackend();
        moveTo(HARBOUR);

        assertEquals(list("FALogNameUserEnteredArea=harbour"), logs("Area"));
    }

    /** An area added and then gone before the location client connects is removed by the next sync. */
    @Test
    public void areaGoneBeforeTheClientConnectsIsRemovedLater() throws Exception {
        Application application = allowLocation();
        SdkHub.getGeofenceStorage().syncGeofences(application, list(area("harbour", HARBOUR)));
        SdkHub.getGeofenceStorage().syncGeofences(application, new ArrayList<GeofencingArea>());
        app = AppHost.launch();
        AppHost.useBackend();
        AppHost.runPendingWork();
        moveTo(HARBOUR);

        assertEquals(list(), logs("Area"));
    }

    @Test
    public void enteringAndLeavingAreasLogsThemAndShowsTheirCampaigns() throws Exception {
        start("geo-harbour.json", "geo-park.json");
        assertEquals(list(), shown());

        moveTo(HARBOUR);
        assertEquals(list("geo-welcome"), shown());
        moveTo(PARK);
        assertEquals(list("geo-park"), shown());
        moveTo(AWAY);

        assertEquals(list("FALogNameUserEnteredArea=harbour", "FALogNameUserEnteredArea=park",
                "FALogNameUserExitedArea=park"), logs("Area"));
    }

    @Test
    public void areasAreWatchedAgainAfterAReboot() throws Exception {
        start("geo-park.json");
        moveTo(AWAY);
        // Geofences do not survive a reboot: Play services forgets them.
        LocationServices.GeofencingApi.removeGeofences(new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build(), list("park"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.runPendingWork();

        moveTo(PARK);

        assertEquals(list("FALogNameUserEnteredArea=park"), logs("Area"));
    }

    /**
     * Kiosk (40 m, shows while inside): watched with a 100 m radius, but inside means under 40 m.
     * Gate (its campaign waits for leaving it): watched for leaving only.
     */
    @Test
    public void areaRules() throws Exception {
        start("geo-rules.json");

        moveTo(north(KIOSK, 70));
        assertEquals(list(), shown());
        moveTo(north(KIOSK, 130));
        moveTo(north(KIOSK, 20));
        assertEquals(list("geo-kiosk"), shown());
        moveTo(GATE);
        assertEquals(list(), shown());
        moveTo(AWAY);
        assertEquals(list("geo-gate"), shown());

        // Once its campaign was shown, the kiosk is no longer watched.
        assertEquals(list("FALogNameUserEnteredArea=kiosk", "FALogNameUserExitedArea=kiosk",
                "FALogNameUserEnteredArea=kiosk", "FALogNameUserExitedArea=gate"), logs("Area"));
    }

    /** A user with location on who let the app use it starts the app; it fetches these campaigns. */
    private void start(String... campaigns) throws Exception {
        allowLocation();
        app = AppHost.launch();
        AppHost.useBackend();
        serve(campaigns);
        AppHost.runPendingWork();
    }

    /** The app starts, its location client not connected yet, on a device whose user lets it use location. */
    private static Application allowLocation() {
        Application application = AppHost.startApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return application;
    }

    private static GeofencingArea area(String id, double latitude) throws Exception {
        return GeofencingArea.fromJson(new JSONObject().put("area_id", id).put("latitude", latitude).put("longitude", LONGITUDE).put("radius", 150));
    }

    /** The back end serves these campaigns instead of the geo- ones it served before. */
    private static void serve(String... campaigns) throws Exception {
        Path folder = Files.createDirectories(AppHost.backendData().resolve("campaigns/mynssf-app-key"));
        try (DirectoryStream<Path> served = Files.newDirectoryStream(folder, "geo-*.json")) {
            for (Path file : served) {
                Files.delete(file);
            }
        }
        AppHost.serveCampaigns(campaigns);
    }

    /** Half a minute later, the device reports a GPS fix at this latitude on the places' meridian. */
    private static void moveTo(double latitude) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LONGITUDE);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        AppHost.runPendingWork();
    }

    private static double north(double latitude, double metres) {
        return latitude + metres / 111195.0;
    }

    /** The automatic logs whose name holds this text, as "name=detail", oldest first. */
    private static List<String> logs(String name) throws Exception {
        List<String> logs = new ArrayList<>();
        try (Cursor cursor = SdkHub.getCampaignStore().getDbHelper().getReadableDatabase().query("logs",
                new String[]{"log_name", "log_details"}, "log_type = 3 AND log_name LIKE ?", new String[]{"%" + name + "%"},
                null, null, "_id")) {
            while (cursor.moveToNext()) {
                logs.add(cursor.getString(0) + "=" + new JSONObject(cursor.getString(1)).optString(""));
            }
        }
        return logs;
    }

    /** The geo- campaigns shown since the last call, each dialog closed by the user in turn. */
    private static List<String> shown() throws Exception {
        List<String> shown = new ArrayList<>();
        AppHost.runPendingWork();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (!DialogActivity.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            String id = SdkHub.getCampaignStore().getCampaignById(intent.getLongExtra("EXTRA_CAMPAIGN_DATABASE_ID", -1)).getIdentifier();
            if (id.startsWith("geo-")) {
                shown.add(id);
            }
            ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup();
            dialog.get().finish();
            dialog.pause().stop().destroy();
            AppHost.runPendingWork();
        }
        return shown;
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return Arrays.asList(items);
    }
}
