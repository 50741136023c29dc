/*
 * Picks the best location the device already has and, when that fix is too old or too inaccurate,
 * asks for one fresh fix. getLastBestLocation scans every provider's cached fix. If a
 * changed-location listener is set and the result falls short, it registers singleUpdateListener
 * on the best enabled coarse-accuracy provider, with callbacks delivered on the main looper. That
 * listener forwards the first fix to the registered listener and unregisters itself; cancel
 * unregisters it early.
 */
package com.selbero.azimov.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.selbero.azimov.location.base.ILastLocationFinder;

/**
 * Last location finder for Froyo and later: looks through every provider's last known location,
 * and when none is recent enough asks the best coarse provider for one fix, passed on to the
 * changed-location listener.
 */
public class FroyoLastLocationFinder implements ILastLocationFinder {

    protected LocationListener locationListener;
    protected LocationManager locationManager;
    protected Criteria criteria;
    protected Context context;

    public FroyoLastLocationFinder(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        // Coarse accuracy is the only criterion, so getBestProvider may choose a provider other
        // than GPS for the fresh fix.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    }

    public Location getLastBestLocation(int minDistance, long minTime) {
        Location bestResult = null;
        // Sentinels: an accuracy of MAX_VALUE means no recent fix has been chosen yet, and a time
        // of MIN_VALUE means no fix at all.
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        // The most accurate fix newer than minTime; failing that, the newest fix.
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) continue;

            float accuracy = location.getAccuracy();
            long time = location.getTime();
            // Example with minTime 1000: fixes at (1500, 50 m) and (2000, 20 m) give the 20 m one.
            // With only (900, 10 m) and (800, 5 m), the 900 one wins, since accuracy is ignored
            // for old fixes. Once a recent fix is chosen, old ones are no longer considered, and a
            // fix timed exactly at minTime matches neither branch.
            if (time > minTime && accuracy < bestAccuracy) {
                bestResult = location;
                bestAccuracy = accuracy;
                bestTime = time;
            } else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                bestResult = location;
                bestTime = time;
            }
        }

        // Ask for one fresh fix when the result is old or not close enough.
        if (locationListener != null && (bestTime < minTime || bestAccuracy > minDistance)) {
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                // Zero minimum time and distance take the first update available, and the main
                // looper delivers it on the UI thread.
                locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener, context.getMainLooper());
            }
        }

        // Returned at once; a requested fresh fix arrives later through the listener, never
        // through this return value.
        return bestResult;
    }

    protected LocationListener singleUpdateListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (locationListener != null && location != null) {
                locationListener.onLocationChanged(location);
            }
            // Unregistering on the first callback makes the request one-shot.
            locationManager.removeUpdates(singleUpdateListener);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Must be set before getLastBestLocation for a fresh fix to be requested; while it is null, no
     * request is made.
     */
    public void setChangedLocationListener(LocationListener l) {
        locationListener = l;
    }

    public void cancel() {
        locationManager.removeUpdates(singleUpdateListener);
    }
}
