/*
 * Stand-in for the Google Maps API v1 add-on class com.google.android.maps.MyLocationOverlay (the
 * add-on is not served by any repository): written from the calls of this app and of the osmdroid
 * wrapper (whose IMyLocationOverlay it must fulfil). Listens to the GPS and network providers while
 * enabled and draws the last fix with drawMyLocation. There is no compass: enableCompass returns
 * false and getOrientation NaN.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private final Context mContext;
    private final MapView mMapView;
    private final LocationManager mLocationManager;
    private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
    private boolean mMyLocationEnabled;
    private Location mLastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        mContext = context;
        mMapView = mapView;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts listening to the enabled GPS and network providers; false when none is enabled. */
    public synchronized boolean enableMyLocation() {
        boolean any = false;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, 0, 0, this);
                    any = true;
                }
            } catch (IllegalArgumentException e) {
                // provider not present on this device
            } catch (SecurityException e) {
                // no location permission
            }
        }
        mMyLocationEnabled = any;
        return any;
    }

    public synchronized void disableMyLocation() {
        mLocationManager.removeUpdates(this);
        mMyLocationEnabled = false;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * Unlike the Google Maps add-on, which starts orientation sensor updates here and returns true
     * when a sensor is available, this stub never starts one, so disableCompass has nothing to
     * stop and isCompassEnabled stays false.
     */
    public boolean enableCompass() {
        return false;
    }

    public void disableCompass() {
    }

    public boolean isCompassEnabled() {
        return false;
    }

    public float getOrientation() {
        return Float.NaN;
    }

    /** Runs the runnable now when a fix exists (returns true), otherwise on the first fix. */
    public synchronized boolean runOnFirstFix(Runnable runnable) {
        if (mLastFix != null) {
            runnable.run();
            return true;
        }
        mFirstFixRunnables.add(runnable);
        return false;
    }

    public Location getLastFix() {
        return mLastFix;
    }

    private static GeoPoint toGeoPoint(Location location) {
        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }

    @Override
    public void onLocationChanged(Location location) {
        List<Runnable> pending;
        synchronized (this) {
            mLastFix = location;
            pending = new ArrayList<Runnable>(mFirstFixRunnables);
            mFirstFixRunnables.clear();
        }
        for (Runnable r : pending) {
            r.run();
        }
        mMapView.postInvalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        if (!shadow && mMyLocationEnabled && mLastFix != null) {
            drawMyLocation(canvas, mapView, mLastFix, toGeoPoint(mLastFix), when);
        }
        return false;
    }

    /** Draws the accuracy circle and a dot at the fix. */
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        Point p = mapView.getProjection().toPixels(myLocation, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0x305080ff);
        float radius = mapView.getProjection().metersToEquatorPixels(lastFix.getAccuracy());
        canvas.drawCircle(p.x, p.y, radius, paint);
        paint.setColor(0xff3070e0);
        canvas.drawCircle(p.x, p.y, 6 * mContext.getResources().getDisplayMetrics().density, paint);
    }
}
