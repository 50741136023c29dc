/*
 * Base for platform-specific location update requesters. It holds the LocationManager, implements
 * active updates chosen by criteria, and leaves passive updates to subclasses.
 */
package com.selbero.azimov.location.base;

import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * Requests location updates delivered to a PendingIntent; subclasses add what their platform
 * version offers (e.g. passive updates).
 */
public abstract class LocationUpdateRequester {

    protected LocationManager locationManager;

    protected LocationUpdateRequester(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Updates from the best enabled provider matching the criteria; nothing when none is enabled.
     */
    public void requestLocationUpdates(long minTime, long minDistance, Criteria criteria, PendingIntent pendingIntent) {
        // With enabledOnly true, a matching provider that is switched off is never chosen, so the
        // request is skipped rather than left waiting for the provider to be enabled.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, pendingIntent);
        }
    }

    /**
     * Updates that other applications' requests produce, without asking for fixes.
     */
    public abstract void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent);
}
