/*
 * The one place that chooses the location helper implementations; both methods always return the
 * Froyo classes.
 */
package com.selbero.azimov.location;

import android.content.Context;
import android.location.LocationManager;

import com.selbero.azimov.location.base.ILastLocationFinder;
import com.selbero.azimov.location.base.LocationUpdateRequester;

/**
 * Creates the location classes for this platform (Froyo and later).
 */
public class LocationFactory {

    public static ILastLocationFinder getLastLocationFinder(Context context) {
        return new FroyoLastLocationFinder(context);
    }

    /**
     * The requester works through the given LocationManager rather than a Context.
     */
    public static LocationUpdateRequester getLocationUpdateRequester(LocationManager locationManager) {
        return new FroyoLocationUpdateRequester(locationManager);
    }
}
