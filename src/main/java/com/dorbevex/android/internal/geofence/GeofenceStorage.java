package com.dorbevex.android.internal.geofence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.campaign.rules.GeofencingArea;
import com.dorbevex.android.internal.trigger.TriggerManager;
import com.dorbevex.android.internal.utils.EditorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the ids of registered areas in the "dorbevex_geofencing" preferences, so each sync only
 * adds new areas and removes vanished ones.
 */
public class GeofenceStorage {

    private List<String> loadGeofenceIds(SharedPreferences sharedPreferences) {
        final List<String> geofenceIdList = new ArrayList<String>();
        // Ids are stored as one comma-joined string, for example ["a","b"] as "a,b". An id that
        // contains a comma would load back as two ids.
        final String geofenceIds = sharedPreferences.getString("LOADED_GEOFENCES", null);

        if (geofenceIds != null && geofenceIds.length() != 0) {
            geofenceIdList.addAll(Arrays.asList(geofenceIds.split(",")));
        }
        return geofenceIdList;
    }

    @SuppressLint("CommitPrefEdits")
    private void saveGeofenceIds(final List<String> geofenceIds, SharedPreferences sharedPreferences){
        final String geofenceIdsString = TextUtils.join(",", geofenceIds);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("LOADED_GEOFENCES", geofenceIdsString);
        EditorUtils.commitEdits(editor);
    }

    public void refreshGeofences(final Context context) {
        final TriggerManager triggerManager = TriggerManager.getInstance();
        // Triggers are reloaded before reading the areas, so every current area is registered
        // again (geofences do not survive a reboot, whatever ids were stored).
        triggerManager.reloadTriggers();

        final List<GeofencingArea> geofencingAreaList = triggerManager.getGeofencingAreas();

        SdkHub.getLocationTracker().addGeofences(geofencingAreaList);
    }

    // Registers areas not stored yet, unregisters stored ones that are gone, then stores the current ids.
    public void syncGeofences(final Context context, final List<GeofencingArea> geofencingAreaList) {
        // A null context or list returns without touching the stored ids. An empty list instead
        // removes every stored area and stores no ids.
        if (context == null || geofencingAreaList == null) {
            return;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences("dorbevex_geofencing", Context.MODE_PRIVATE);
        final List<String> oldGeofenceIds = loadGeofenceIds(sharedPreferences);
        final List<String> newGeofenceIds = new ArrayList<String>();
        final List<GeofencingArea> newGeofenceAreas = new ArrayList<GeofencingArea>();

        // Example: stored "a,b" and current areas b and c remove a, add c, and store "b,c". A
        // duplicate id that is not stored yet is added twice.
        for (GeofencingArea geofencingArea : geofencingAreaList) {
            final String newGeofenceId = geofencingArea.getAreaId();
            newGeofenceIds.add(newGeofenceId);
            if (!oldGeofenceIds.contains(newGeofenceId)) {
                newGeofenceAreas.add(geofencingArea);
            }
        }

        List<String> geofencesToRemove = new ArrayList<String>();
        for (String oldGeofenceId : oldGeofenceIds) {
            if (!newGeofenceIds.contains(oldGeofenceId)) {
                geofencesToRemove.add(oldGeofenceId);
            }
        }

        if (!geofencesToRemove.isEmpty()) {
            // Removals go out before additions. Ids the tracker could not remove yet stay stored,
            // so the next sync removes them.
            if (!SdkHub.getLocationTracker().removeGeofences(geofencesToRemove)) {
                newGeofenceIds.addAll(geofencesToRemove);
            }
        }

        if (!newGeofenceAreas.isEmpty()) {
            SdkHub.getLocationTracker().addGeofences(newGeofenceAreas);
        }

        // Saved whatever the tracker did with the additions above. The next sync compares against
        // these ids.
        saveGeofenceIds(newGeofenceIds, sharedPreferences);
    }
}
