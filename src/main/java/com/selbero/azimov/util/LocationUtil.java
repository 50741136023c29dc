/*
 * Converts and formats positions for the map and list screens. Distances in metres become
 * locale-dependent text through formatDistance, which both the Location and the GeoPoint overloads
 * feed into. Points are converted between Android Location, Google E6-integer GeoPoints and
 * osmdroid GeoPoints. Bounding boxes in degrees are built either from a location and a radius or
 * from a map view's centre and spans. The public static fields are shared mutable state, and
 * distance(Context, Location) needs LOCATION_SERVICE to be assigned first.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.PersistentOverlayItem;
import com.selbero.azimov.services.LocationService;
import com.selbero.azimov.view.maps.GMapOverlay;

import java.util.Locale;

/**
 * Location helpers: distances and their display (kilometres, or miles where the locale uses them),
 * conversions between Location, Google and osmdroid points, and bounding boxes in degrees (left /
 * right are longitudes, bottom / top latitudes with top >= bottom).
 */
public class LocationUtil {

    private static final double KM_PER_MILE = 1.609344;
    /**
     * Approximate length of one degree of latitude in km; scaled by cos(latitude), it also gives
     * one degree of longitude.
     */
    private static final double KM_PER_DEGREE = 111.32;

    /**
     * Set by Model.initialize.
     */
    public static LocationService LOCATION_SERVICE;

    /**
     * The last GPS fix shared between screens, and when it was taken (ms).
     */
    public static Location lastGpsLocation;
    public static long lastGpsLocationUpdate;

    // ------------------------------------------------------------------------
    // Units and distances
    // ------------------------------------------------------------------------

    /**
     * Miles where the locale's country uses them (US, UK, Liberia, Myanmar).
     */
    public static boolean useMiles() {
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "GB".equals(country) || "LR".equals(country) || "MM".equals(country);
    }

    public static double milesToKilometers(double miles) {
        return miles * KM_PER_MILE;
    }

    /**
     * A distance in metres as "350 m" / "1.2 km", or "0.8 mi" when using miles.
     */
    public static String formatDistance(int meters) {
        if (useMiles()) {
            // With miles the 1000 m threshold does not apply, so short distances also read in
            // miles, e.g. 350 m gives 350/1000/1.609344 = "0.2 mi"; Locale.US keeps a dot as the
            // decimal mark.
            return String.format(Locale.US, "%.1f mi", meters / 1000d / KM_PER_MILE);
        } else if (meters < 1000) {
            return String.format(Locale.US, "%d m", meters);
        } else {
            // From 1000 m up the distance shows with one decimal, e.g. 1240 gives "1.2 km"; below
            // that whole metres are shown.
            return String.format(Locale.US, "%.1f km", meters / 1000d);
        }
    }

    /**
     * Distance from the user's last known location to the given one; null when either is unknown.
     */
    public static String distance(Context context, Location location) {
        // Throws NullPointerException if called before LOCATION_SERVICE is assigned.
        return LOCATION_SERVICE.distance(context, location);
    }

    public static String distanceToString(Location from, Location to) {
        if (from == null || to == null) {
            return null;
        }
        // distanceTo gives metres as a float, rounded to the int that formatDistance takes.
        return formatDistance(Math.round(from.distanceTo(to)));
    }

    public static String distanceToString(GeoPoint from, GeoPoint to) {
        if (from == null || to == null) {
            return null;
        }
        float[] results = new float[1];
        // GeoPoint stores microdegrees, so dividing by 1E6 gives degrees, e.g. 51500000 becomes
        // 51.5.
        Location.distanceBetween(from.getLatitudeE6() / 1E6, from.getLongitudeE6() / 1E6,
                to.getLatitudeE6() / 1E6, to.getLongitudeE6() / 1E6, results);
        return formatDistance(Math.round(results[0]));
    }

    // ------------------------------------------------------------------------
    // Points
    // ------------------------------------------------------------------------

    public static GeoPoint geoPointFromLatLon(double lat, double lon) {
        // The cast truncates toward zero, dropping anything below one microdegree, e.g. 51.5000009
        // gives 51500000.
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    public static GeoPoint geoPointFromLocation(Location location) {
        return LocationService.geoPointFromLocation(location);
    }

    public static GeoPoint geoPointGoogleFromGeoPointOSM(org.osmdroid.util.GeoPoint point) {
        return new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
    }

    /**
     * Null for a null location.
     */
    public static org.osmdroid.util.GeoPoint geoPointOSMFromLocation(Location location) {
        return location == null ? null : new org.osmdroid.util.GeoPoint(location.getLatitude(), location.getLongitude());
    }

    /**
     * The centre of the festival: the mean position of the venues that have coordinates
     * (0,0 when there is none).
     */
    public static org.osmdroid.util.GeoPoint getFestivalCenterGeoPointOSM() {
        double lat = 0, lon = 0;
        // Venues without coordinates or with a zero latitude or longitude are left out, so they do
        // not pull the centre toward 0,0.
        Cursor c = Database.DB.query("SELECT AVG(gps_lat), AVG(gps_long) FROM venue"
                + " WHERE gps_lat IS NOT NULL AND gps_long IS NOT NULL AND gps_lat <> 0 AND gps_long <> 0");
        try {
            // An aggregate query always returns one row; AVG is NULL when no venue qualifies, and
            // the isNull check then keeps the 0,0 fallback.
            if (c.moveToFirst() && !c.isNull(0)) {
                lat = c.getDouble(0);
                lon = c.getDouble(1);
            }
        } finally {
            c.close();
        }
        return new org.osmdroid.util.GeoPoint(lat, lon);
    }

    public static Point getTopMarkerPoint(MapView mapView, PersistentOverlayItem item) {
        return GMapOverlay.getTopMarkerPoint(mapView.getContext(), mapView, item);
    }

    public static GeoPoint getTopMarkerGeoPoint(MapView mapView, PersistentOverlayItem item) {
        return GMapOverlay.getTopMarkerGeoPoint(mapView.getContext(), mapView, item);
    }

    // ------------------------------------------------------------------------
    // Bounding boxes (degrees)
    // ------------------------------------------------------------------------

    /**
     * The box reaching distanceKm north, south, east and west of the location.
     */
    public static RectF boundingBoxForLocation(Location location, double distanceKm) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double latDelta = distanceKm / KM_PER_DEGREE;
        // Degrees of longitude shrink with cos(latitude), e.g. 10 km at latitude 60 is 10/111.32 ≈
        // 0.0898 degrees north-south but 10/(111.32*0.5) ≈ 0.1797 east-west.
        double lonDelta = distanceKm / (KM_PER_DEGREE * Math.cos(Math.toRadians(lat)));
        // top receives the larger latitude, so top > bottom, the reverse of screen coordinates.
        return new RectF((float) (lon - lonDelta), (float) (lat + latDelta),
                (float) (lon + lonDelta), (float) (lat - latDelta));
    }

    /**
     * The box of a map view from its centre and spans (microdegrees), the spans multiplied by
     * factor.
     */
    public static RectF boundingBoxFromMapView(int centerLatE6, int centerLonE6, int latitudeSpanE6,
            int longitudeSpanE6, int factor) {
        double lat = centerLatE6 / 1E6;
        double lon = centerLonE6 / 1E6;
        // Half the scaled span reaches from the centre to each edge, e.g. a span of 2000000 with
        // factor 2 gives 2 degrees each way.
        double halfLat = latitudeSpanE6 * factor / 2E6;
        double halfLon = longitudeSpanE6 * factor / 2E6;
        return new RectF((float) (lon - halfLon), (float) (lat + halfLat),
                (float) (lon + halfLon), (float) (lat - halfLat));
    }
}
