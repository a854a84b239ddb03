/*
 * Describes a circular area from rule JSON and turns it into an Android Location or a Play
 * services Geofence. fromJson requires area_id, latitude, longitude and radius, and throws
 * JSONException if any of them is missing. timestamp is set only through its setter.
 */
package com.dorbevex.android.internal.campaign.rules;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingArea {
    private long timestamp;
    private String areaId;
    private double latitude;
    private double longitude;
    private int radius;

    public static GeofencingArea fromJson(JSONObject obj) throws JSONException {
        final GeofencingArea area = new GeofencingArea();
        area.setAreaId(obj.getString("area_id"));
        area.setLatitude(obj.getDouble("latitude"));
        area.setLongitude(obj.getDouble("longitude"));
        area.setRadius(obj.getInt("radius"));

        return area;
    }

    public static List<GeofencingArea> listFromJson(JSONArray array) throws JSONException {
        final List<GeofencingArea> geofencingAreas = new ArrayList<>();
        for(int i=0; i < array.length(); i++) {
            geofencingAreas.add(fromJson(array.getJSONObject(i)));
        }

        return geofencingAreas;
    }

    /**
     * Carries only latitude and longitude; the provider name is a fixed label.
     */
    public Location toLocation() {
        Location location = new Location("CampaignGeofencingArea");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * A radius below 100 is raised to 100 before building, and the new value is stored in the
     * field. A parsed radius of 40 therefore makes getRadius return 100 after this call. The
     * request id is the area id, and transitionType is passed through unchanged as the Geofence
     * transition mask.
     */
    public Geofence toGeofence(int transitionType) {
        if (radius < 100) {
            radius = 100;
        }
        // The geofence never expires
        return new Geofence.Builder()
                .setRequestId(areaId)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }
}
