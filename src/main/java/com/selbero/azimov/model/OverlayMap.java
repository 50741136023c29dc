/*
 * Reads tile overlay rows from the shared app database and chooses which overlay to draw on the
 * map. getClosestOverlayCursorLoader loads the overlays flagged for the main map in the column
 * order of PROJECTION_OVERLAY_MAPS_CLOSEST. getClosestOverlayUrl walks that cursor, keeping the
 * nearest overlay on screen whose zoom range covers the current zoom. Zoom ranges come from
 * getOverlayMinMaxZooms, which caches them in Prefs per tiles URL.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MapUtil;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;

import org.osmdroid.util.GeoPoint;

public class OverlayMap extends DataObject {

    private static final String TAG = "OverlayMap";

    /**
     * This column order fixes the indexes that getClosestOverlayUrl reads back through index().
     */
    public static Projection PROJECTION_OVERLAY_MAPS_CLOSEST = new Projection("overlay_map.tiles_url", "overlay_map.gps_lat", "overlay_map.gps_long");

    /**
     * Returns null, after logging, when the query throws.
     */
    public static Cursor overlaysUrls() {
        Cursor cursor = null;
        try {
            cursor = Database.DB.query("SELECT tiles_url FROM overlay_map");
        } catch (Throwable t) {
            Logger.e("OverlayMap.overlaysUrls()", t);
        }
        return cursor;
    }

    public static String getOlympicParkUrl() {
        String olympicParkUrl = null;
        try {
            olympicParkUrl = Database.DB.getString("SELECT tiles_url FROM overlay_map WHERE name LIKE 'Olympic Park'");
        } catch (Throwable t) {
            Logger.e("OverlayMap.getOlympicParkUrl()", t);
        }
        return olympicParkUrl;
    }

    public static SqlCursorLoader getClosestOverlayCursorLoader(Context context) {
        return new SqlCursorLoader(context, Database.DB.get_sqlite_database(), "overlay_map", PROJECTION_OVERLAY_MAPS_CLOSEST.columnsSqlArray(), "overlay_map.show_main_map=1", null, null);
    }

    /**
     * Reads on from the cursor's current position and stops if the cursor is closed, so a cursor
     * already past its last row yields null. A distance must be strictly smaller to win, so on a
     * tie the earlier row stays.
     */
    public static String getClosestOverlayUrl(Context context, Cursor cursor, GeoPoint positionReference, int zoomLevelGoogle, int latitudeSpan, int longitudeSpan) {
        String closestOverlayUrl = null;
        int distance;
        int overlayDistance = Integer.MAX_VALUE;
        int overlayMinMaxZooms[];
        float lat;
        float lon;
        GeoPoint geoPoint;
        String overlayUrl;

        while (!cursor.isClosed() && cursor.moveToNext()) {
            lat = cursor.getFloat(PROJECTION_OVERLAY_MAPS_CLOSEST.index("overlay_map.gps_lat"));
            lon = cursor.getFloat(PROJECTION_OVERLAY_MAPS_CLOSEST.index("overlay_map.gps_long"));
            geoPoint = new GeoPoint(lat, lon);

            if (MapUtil.isLatLonAroundScreen(positionReference, latitudeSpan, longitudeSpan, lat, lon)) {
                distance = positionReference.distanceTo(geoPoint);
                if (distance < overlayDistance) {
                    overlayUrl = cursor.getString(PROJECTION_OVERLAY_MAPS_CLOSEST.index("overlay_map.tiles_url"));
                    overlayMinMaxZooms = getOverlayMinMaxZooms(context, overlayUrl);
                    // An overlay with either bound at 0, which is also what an unknown range gets,
                    // is dropped.
                    if (overlayMinMaxZooms[0] != 0 && overlayMinMaxZooms[1] != 0) {
                        if (zoomLevelGoogle >= overlayMinMaxZooms[0] && zoomLevelGoogle <= overlayMinMaxZooms[1]) {
                            overlayDistance = distance;
                            closestOverlayUrl = overlayUrl;
                        }
                    }
                }
            }
        }
        return closestOverlayUrl;
    }

    public static int[] getOverlayMinMaxZooms(Context context, String overlayUrl) {
        // Cache keys are built from the URL plus "_minZoom" or "_maxZoom"; both must exist for the
        // cached pair to be used.
        final String PREFS_MIN_ZOOM = overlayUrl + "_minZoom";
        final String PREFS_MAX_ZOOM = overlayUrl + "_maxZoom";

        int[] overlayMinMaxZooms = new int[] { 0, 0 };
        if (Prefs.getInstance(context).contains(PREFS_MIN_ZOOM) && Prefs.getInstance(context).contains(PREFS_MAX_ZOOM)) {
            overlayMinMaxZooms[0] = Prefs.getInstance(context).get(PREFS_MIN_ZOOM, 0);
            overlayMinMaxZooms[1] = Prefs.getInstance(context).get(PREFS_MAX_ZOOM, 0);
        } else {
            String min = null;
            String max = null;
            // quotes doubled so the url stays a single SQL literal
            String escapedUrl = overlayUrl == null ? null : overlayUrl.replace("'", "''");
            try {
                min = Database.DB.getString("SELECT min_zoom FROM overlay_map WHERE tiles_url LIKE '" + escapedUrl + "'");
                max = Database.DB.getString("SELECT max_zoom FROM overlay_map WHERE tiles_url LIKE '" + escapedUrl + "'");
            } catch (Throwable t) {
                Logger.e("OverlayMap.getOverlayMinMaxZooms()", t);
            }
            // Both values must be found; otherwise the result stays {0, 0}, nothing is cached, and
            // the database is queried again on the next call.
            if (min != null && max != null) {
                try {
                    // Database zooms are shifted down by one, so min_zoom 14 and max_zoom 18 are
                    // cached and returned as 13 and 17.
                    overlayMinMaxZooms[0] = Integer.parseInt(min) - 1;
                    overlayMinMaxZooms[1] = Integer.parseInt(max) - 1;
                    Prefs.getInstance(context).put(PREFS_MIN_ZOOM, overlayMinMaxZooms[0]);
                    Prefs.getInstance(context).put(PREFS_MAX_ZOOM, overlayMinMaxZooms[1]);
                } catch (NumberFormatException e) {
                    Logger.e("getOverlayMinMaxZooms()", "NumberFormatException");
                }
            }
        }
        return overlayMinMaxZooms;
    }

    @Override
    void do_hydrate() {
    }
}
