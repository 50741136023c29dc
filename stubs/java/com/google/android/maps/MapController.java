/*
 * Stand-in for the Google Maps API v1 add-on class com.google.android.maps.MapController (the add-on
 * is not served by any repository): written from this app's and the osmdroid wrapper's calls. Moves
 * and zooms its MapView; animations are done at once.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    /** Sets the zoom level (clamped to 1..max) and returns the new level. */
    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    public boolean zoomIn() {
        int zoom = mMapView.getZoomLevel();
        return mMapView.setZoom(zoom + 1) != zoom;
    }

    public boolean zoomOut() {
        int zoom = mMapView.getZoomLevel();
        return mMapView.setZoom(zoom - 1) != zoom;
    }

    /** Zooms in by one level keeping the map point under pixel (x, y) where it is. */
    public boolean zoomInFixing(int xPixel, int yPixel) {
        return zoomFixing(xPixel, yPixel, 1);
    }

    /** Zooms out by one level keeping the map point under pixel (x, y) where it is. */
    public boolean zoomOutFixing(int xPixel, int yPixel) {
        return zoomFixing(xPixel, yPixel, -1);
    }

    private boolean zoomFixing(int xPixel, int yPixel, int step) {
        int zoom = mMapView.getZoomLevel();
        GeoPoint fixed = mMapView.getProjection().fromPixels(xPixel, yPixel);
        if (mMapView.setZoom(zoom + step) == zoom) {
            return false;
        }
        // Shift the centre so that the fixed point is back under (x, y).
        android.graphics.Point now = mMapView.getProjection().toPixels(fixed, null);
        int cx = mMapView.getWidth() / 2 + (now.x - xPixel);
        int cy = mMapView.getHeight() / 2 + (now.y - yPixel);
        mMapView.setCenter(mMapView.getProjection().fromPixels(cx, cy));
        return true;
    }

    /** Picks the highest zoom level at which the given spans fit in the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = mMapView.getMaxZoomLevel();
        while (zoom > 1) {
            mMapView.setZoom(zoom);
            if (mMapView.getLatitudeSpan() >= latSpanE6 && mMapView.getLongitudeSpan() >= lonSpanE6) {
                break;
            }
            zoom--;
        }
        mMapView.setZoom(zoom);
    }
}
