package com.selbero.azimov.location.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.selbero.azimov.location.AzimovLocationManager;

/**
 * Rebroadcasts location fixes under NEW_LOCATION_AVAILABLE with the extra name "location" and no
 * update token, so AzimovLocationManager's receiver discards them.
 */
public class LocationChangedReceiver extends BroadcastReceiver {

    /**
     * Whenever a location update is received we pass this on to the app
     * 
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only intents carrying a location fix are forwarded; provider status intents are dropped.
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            Intent locationChangedIntent = new Intent(AzimovLocationManager.NEW_LOCATION_AVAILABLE);
            locationChangedIntent.putExtra("location", (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED));
            context.sendBroadcast(locationChangedIntent);
        }
    }
}
