/*
 * Accumulates the smallest latitude/longitude rectangle holding every point passed to an update
 * method, then moves a map so that rectangle fills it. The constructor decides which of two map
 * back ends is held, the osmdroid-based wrapper or a Google MapView, and setCenterAndZoom and
 * getMapZoomLevel branch on which field is non-null. All points are turned into integer
 * microdegrees before comparison. reset only marks the box empty, and the next update then
 * overwrites all four bounds.
 */
package com.selbero.azimov.util;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.selbero.azimov.view.maps.MapViewWithCallback;

import org.osmdroid.api.IMapController;

/**
 * Grows around the points given to update() and then fits a map to them: setCenterAndZoom()
 * centres the map on the box and zooms it to the box's span. Coordinates are kept in microdegrees.
 */
public class BoundingBox {

    private final MapViewWithCallback mMapWrapper;
    private final MapView mGoogleMapView;

    /**
     * While true, the four bounds hold stale or zero values and must not be read; every reader
     * checks it first.
     */
    private boolean mEmpty = true;
    private int mMinLatE6;
    private int mMaxLatE6;
    private int mMinLonE6;
    private int mMaxLonE6;

    public BoundingBox(MapViewWithCallback mapView) {
        mMapWrapper = mapView;
        mGoogleMapView = null;
    }

    public BoundingBox(MapView mapView) {
        mMapWrapper = null;
        mGoogleMapView = mapView;
    }

    public synchronized void reset() {
        mEmpty = true;
    }

    public void update(GeoPoint point) {
        updateE6(point.getLatitudeE6(), point.getLongitudeE6());
    }

    public void update(org.osmdroid.util.GeoPoint point) {
        updateE6(point.getLatitudeE6(), point.getLongitudeE6());
    }

    public void update(double lat, double lon) {
        // The cast truncates toward zero, e.g. 51.5074239 becomes 51507423.
        updateE6((int) (lat * 1E6), (int) (lon * 1E6));
    }

    private synchronized void updateE6(int latE6, int lonE6) {
        // The first point sets both bounds of each axis, so a box holding a single point has zero
        // span.
        if (mEmpty) {
            mMinLatE6 = mMaxLatE6 = latE6;
            mMinLonE6 = mMaxLonE6 = lonE6;
            mEmpty = false;
        } else {
            mMinLatE6 = Math.min(mMinLatE6, latE6);
            mMaxLatE6 = Math.max(mMaxLatE6, latE6);
            mMinLonE6 = Math.min(mMinLonE6, lonE6);
            mMaxLonE6 = Math.max(mMaxLonE6, lonE6);
        }
    }

    /**
     * Zooms the map to the box's span and centres it on the box; does nothing while the box is empty.
     */
    public synchronized void setCenterAndZoom() {
        if (mEmpty) {
            return;
        }
        int latSpanE6 = mMaxLatE6 - mMinLatE6;
        int lonSpanE6 = mMaxLonE6 - mMinLonE6;
        // Integer halving drops an odd microdegree, e.g. min 51000000 and max 52000001 give span
        // 1000001 and centre 51500000.
        int centerLatE6 = mMinLatE6 + latSpanE6 / 2;
        int centerLonE6 = mMinLonE6 + lonSpanE6 / 2;
        if (mMapWrapper != null) {
            IMapController controller = mMapWrapper.getController();
            controller.zoomToSpan(latSpanE6, lonSpanE6);
            controller.setCenter(new org.osmdroid.util.GeoPoint(centerLatE6, centerLonE6));
        } else {
            MapController controller = mGoogleMapView.getController();
            controller.zoomToSpan(latSpanE6, lonSpanE6);
            controller.setCenter(new GeoPoint(centerLatE6, centerLonE6));
        }
    }

    /**
     * The centre of the box, or null while it is empty.
     */
    public synchronized GeoPoint getMapCenter() {
        if (mEmpty) {
            return null;
        }
        return new GeoPoint(mMinLatE6 + (mMaxLatE6 - mMinLatE6) / 2, mMinLonE6 + (mMaxLonE6 - mMinLonE6) / 2);
    }

    /**
     * The map's zoom level on the Google scale (as set by setCenterAndZoom).
     */
    public int getMapZoomLevel() {
        return mMapWrapper != null ? mMapWrapper.getZoomLevelGoogle() : mGoogleMapView.getZoomLevel();
    }
}
