package com.selbero.azimov.location;

import android.app.PendingIntent;
import android.location.LocationManager;

import com.selbero.azimov.Settings;
import com.selbero.azimov.location.base.LocationUpdateRequester;

/**
 * An instance of the location update requester for Froyo devices, this is used to enable specific
 * code to be run on the Froyo versions.
 */
public class FroyoLocationUpdateRequester extends LocationUpdateRequester {
    
    public FroyoLocationUpdateRequester(LocationManager locationManager) {

        super(locationManager);            
    }
    
    @Override
    public void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent) {

        // Uses the settings values rather than the minTime and minDistance parameters, so callers
        // cannot change the interval here.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                Settings.getInt("location_max_time_between_updates", 90000),
                Settings.getInt("location_max_distance_between_updates", 100), 
                pendingIntent);
    }
}
