/*
 * Stand-in for osmdroid-third-party 3.0.10 class org.osmdroid.google.wrapper.MapView (that jar is
 * not used: it needs the real Maps add-on and lacks getGoogleMapView): written from this app's calls
 * after the osmdroid original (LGPL). Shows the stand-in Google MapView through osmdroid's IMapView;
 * getGoogleMapView returns the wrapped view.
 */
package org.osmdroid.google.wrapper;

import android.graphics.Point;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.api.IProjection;

public class MapView implements IMapView {

    private final com.google.android.maps.MapView mMapView;

    public MapView(final com.google.android.maps.MapView pMapView) {
        mMapView = pMapView;
    }

    public com.google.android.maps.MapView getGoogleMapView() {
        return mMapView;
    }

    private static com.google.android.maps.GeoPoint toGoogle(final IGeoPoint p) {
        return new com.google.android.maps.GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
    }

    private static IGeoPoint toOsm(final com.google.android.maps.GeoPoint p) {
        return new org.osmdroid.util.GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
    }

    @Override
    public IMapController getController() {
        final com.google.android.maps.MapController controller = mMapView.getController();
        return new IMapController() {
            @Override
            public void animateTo(final IGeoPoint geoPoint) {
                controller.animateTo(toGoogle(geoPoint));
            }

            @Override
            public void setCenter(final IGeoPoint point) {
                controller.setCenter(toGoogle(point));
            }

            @Override
            public int setZoom(final int zoomLevel) {
                return controller.setZoom(zoomLevel);
            }

            @Override
            public boolean zoomIn() {
                return controller.zoomIn();
            }

            @Override
            public boolean zoomInFixing(final int xPixel, final int yPixel) {
                return controller.zoomInFixing(xPixel, yPixel);
            }

            @Override
            public boolean zoomOut() {
                return controller.zoomOut();
            }

            @Override
            public boolean zoomOutFixing(final int xPixel, final int yPixel) {
                return controller.zoomOutFixing(xPixel, yPixel);
            }

            @Override
            public void zoomToSpan(final int latSpanE6, final int lonSpanE6) {
                controller.zoomToSpan(latSpanE6, lonSpanE6);
            }
        };
    }

    @Override
    public IProjection getProjection() {
        final com.google.android.maps.Projection projection = mMapView.getProjection();
        return new IProjection() {
            @Override
            public Point toPixels(final IGeoPoint in, final Point out) {
                return projection.toPixels(toGoogle(in), out);
            }

            @Override
            public IGeoPoint fromPixels(final int x, final int y) {
                return toOsm(projection.fromPixels(x, y));
            }

            @Override
            public float metersToEquatorPixels(final float meters) {
                return projection.metersToEquatorPixels(meters);
            }
        };
    }

    @Override
    public int getZoomLevel() {
        return mMapView.getZoomLevel();
    }

    @Override
    public int getMaxZoomLevel() {
        return mMapView.getMaxZoomLevel();
    }

    @Override
    public int getLatitudeSpan() {
        return mMapView.getLatitudeSpan();
    }

    @Override
    public int getLongitudeSpan() {
        return mMapView.getLongitudeSpan();
    }

    @Override
    public IGeoPoint getMapCenter() {
        return toOsm(mMapView.getMapCenter());
    }

    @Override
    public void setBackgroundColor(final int pColor) {
        mMapView.setBackgroundColor(pColor);
    }
}
