package com.selbero.azimov.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.selbero.azimov.Settings;
import com.selbero.azimov.location.base.ILastLocationFinder;
import com.selbero.azimov.location.base.LocationUpdateRequester;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * The location manager that constructs and delivers location updates to components within the Azimov app that
 * need to know the location. This allows retrieval and dissemination of updates.
 */
public class AzimovLocationManager  {

    public final static String ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED = "com.selbero.azimov.location.ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED";
    
    public final static String NEW_LOCATION_AVAILABLE = "com.selbero.azimov.location.NEW_LOCATION_AVAILABLE";

    private final static String EXTRA_UPDATE_TOKEN = "com.selbero.azimov.location.EXTRA_UPDATE_TOKEN";

    private static AzimovLocationManager instance;

    /**
     * Random per-instance token; broadcasts that do not carry it are ignored by the receiver, so
     * only intents from this instance's PendingIntent update the location.
     */
    private final String mUpdateToken = Long.toHexString(new SecureRandom().nextLong());

    private Context mContext;
    
    private ILastLocationFinder mLastLocationFinder;

    private LocationUpdateRequester mLocationUpdateRequester;

    private LocationManager mLocManager;

    private Location mLastLocation;

    private PendingIntent mLocationListenerPendingIntent;

    private Criteria mCriteria;

    private ArrayList<OnLocationChangedListener> mOnLocationChangedListeners = new ArrayList<OnLocationChangedListener>();

    private boolean mReceiverRegistered = false;

    private LocationListener mOneShotLastLocationUpdateListener = new LocationListener() {

        public void onLocationChanged(Location l) {

            setLastLocation(l);
        }

        public void onProviderDisabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public void onProviderEnabled(String provider) {

        }        
    };

    private BroadcastReceiver mLocationUpdateReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {

            // Drop any NEW_LOCATION_AVAILABLE broadcast without the matching token, including ones
            // sent by LocationChangedReceiver, which adds no token.
            if (!mUpdateToken.equals(intent.getStringExtra(EXTRA_UPDATE_TOKEN))) {
                return;
            }

            // A missing extra counts as enabled; only an explicit false triggers re-registration.
            if (intent.hasExtra("providerEnabled") && intent.getBooleanExtra("providerEnabled", true) == false) {
                // The active provider was disabled, request updates again so another provider can be chosen
                requestLocationUpdates();
            }
            
            // Extras may be null on a bare broadcast, so check before reading the location key.
            if (intent.getExtras() != null && intent.getExtras().containsKey(LocationManager.KEY_LOCATION_CHANGED)) {
                setLastLocation((Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED));
            }
        }
    };

    /**
     * Interface definition for a callback to be invoked when a location has changed.
     */
    public interface OnLocationChangedListener {

        /**
         * Called when the location has changed. There are no restrictions on the use of the
         * supplied Location object.
         * 
         * @param location The new location, as a Location object.
         */
        void onLocationChanged(Location location);
    }

    /**
     * Private constructor
     */
    private AzimovLocationManager(Context context) {

        mContext = context;
        mLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        mLastLocationFinder = LocationFactory.getLastLocationFinder(context);
        mLastLocationFinder.setChangedLocationListener(mOneShotLastLocationUpdateListener);

        mLocationUpdateRequester = LocationFactory.getLocationUpdateRequester(mLocManager);

        mCriteria = new Criteria();
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        Intent activeIntent = new Intent(NEW_LOCATION_AVAILABLE);
        activeIntent.setPackage(context.getPackageName());
        activeIntent.putExtra(EXTRA_UPDATE_TOKEN, mUpdateToken);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so removeUpdates in
        // disableLocationUpdates cancels the same registration that requestLocationUpdates made.
        mLocationListenerPendingIntent = PendingIntent.getBroadcast(context, 0, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Seeds mLastLocation asynchronously; listeners added before the task finishes are
        // notified if the found location differs.
        getLastBestLocation();
    }    

    /**
     * Only the first call's context is kept; later calls with another context do nothing.
     */
    public static void initialize(Context context) {
        
        if (instance == null) {
            instance = new AzimovLocationManager(context);
        }
    }

    /**
     * public static method to obtain a reference to the location manager
     * 
     * @return
     */
    public static AzimovLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new AzimovLocationManager(context);
        }
        return instance;
    }

    /**
     * Cancels any pending last location lookup.
     */
    public static void onPause(Context context) {

        // Checks instance first so pausing never creates the manager as a side effect.
        if (instance != null) {            
            ILastLocationFinder lastLocationFinder = AzimovLocationManager.getInstance(context).mLastLocationFinder;
            
            if (lastLocationFinder != null) {
                lastLocationFinder.cancel();            
            }
        }
    }
    
    /**
     * Sets the last best location of the device.
     * 
     * @param l Location
     */
    private void setLastLocation(Location l) {

        Location prevLoc = mLastLocation;
        mLastLocation = l;        

        // Compares by reference, so a new Location object with equal coordinates still notifies,
        // and a null result after a non-null one notifies listeners with null.
        if (mOnLocationChangedListeners.size() > 0 && mLastLocation != prevLoc) {
            for (OnLocationChangedListener listener : new ArrayList<OnLocationChangedListener>(mOnLocationChangedListeners)) {
                listener.onLocationChanged(mLastLocation);
            }
        }
    }

    /**
     * Returns the last location of the device, may be null
     * 
     * @return
     */
    public Location getLastLocation() {

        return mLastLocation;
    }

    /**
     * Adds a listener for the location callback
     * 
     * @param listener
     */
    public void addOnLocationChangedListener(OnLocationChangedListener listener) {

        if (!mOnLocationChangedListeners.contains(listener)) {
            mOnLocationChangedListeners.add(listener);
            // Registration happens only on the transition from zero to one listener; duplicates
            // are ignored by the contains check.
            if (mOnLocationChangedListeners.size() == 1) {
                requestLocationUpdates();
            }
        }
        Log.d("AzimovLocation", "addOnLocationChangedListener, numListener="+mOnLocationChangedListeners.size());
    }

    /**
     * Removes a listener for the location callback
     * 
     * @param listener
     */
    public void removeOnLocationChangedListener(OnLocationChangedListener listener) {

        if (mOnLocationChangedListeners.contains(listener)) {
            mOnLocationChangedListeners.remove(listener);
        }
        
        // Runs even when the listener was not present, so removing from an empty list still calls
        // disableLocationUpdates.
        if(mOnLocationChangedListeners.size() == 0){
            disableLocationUpdates();
        }
        Log.d("AzimovLocation", "removeOnLocationChangedListener, numListener="+mOnLocationChangedListeners.size());
    }

    /**
     * Gets last best location from LocationFinder and sets mLastLocation
     */
    private void getLastBestLocation() {

        AsyncTask<Void, Void, Location> findLastLocationTask = new AsyncTask<Void, Void, Location>() {

            @Override
            protected Location doInBackground(Void... params) {

                // Looked up on a background thread; the result is applied on the main thread in
                // onPostExecute.
                return (mLastLocationFinder.getLastBestLocation(
                        Settings.getInt("location_max_distance_between_updates", 100),
                        System.currentTimeMillis() - Settings.getInt("location_max_time_between_updates", 90000))); // 1 1/2 minutes ago by default
            }           

            @Override
            protected void onPostExecute(Location location) {

                setLastLocation(location);
            }
        };

        findLastLocationTask.execute();
    }

    /**
     * Register for the Location updates to update mLastLocation
     */
    private void requestLocationUpdates() {

        IntentFilter intentFilter = new IntentFilter(NEW_LOCATION_AVAILABLE);
        // Registered once while updates are requested, and unregistered in disableLocationUpdates.
        if (!mReceiverRegistered) {
            mContext.registerReceiver(mLocationUpdateReceiver, intentFilter);
            mReceiverRegistered = true;
        }

        // Argument order is time then distance, the reverse of getLastBestLocation above.
        mLocationUpdateRequester.requestLocationUpdates(Settings.getInt("location_max_time_between_updates", 90000),
                Settings.getInt("location_max_distance_between_updates", 100),
                mCriteria, 
                mLocationListenerPendingIntent);
    }

    /**
     * Disable the receipt of location updates
     */
    private void disableLocationUpdates() {
        
        mLocManager.removeUpdates(mLocationListenerPendingIntent);
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mLocationUpdateReceiver);
            mReceiverRegistered = false;
        }
    }
}
