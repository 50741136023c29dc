/*
 * Tracks the device position at coarse accuracy. The constructor picks the best enabled provider
 * for a low-power, no-cost criterion and seeds the cached location from that provider's last known
 * fix. The listener callbacks and distance() then replace the cached fix, which all the accessors
 * read.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.util.LocationUtil;

public class LocationService implements LocationListener
{
	private static final int UPDATE_INTERVAL = 1000 * 60 * 10; // 10 minutes
	private static final float DISTANCE_CHANGE = 1000; // meters
	
	private final Context mContext;
	private final String mProvider;
	private Location mLocation;
	
	public LocationService(Context context)
	{
		mContext = context;
		
		LocationManager mgr = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setSpeedRequired(false);
		// With enabledOnly set to true this yields null when no enabled provider fits, and the
		// location then stays null.
		mProvider = mgr.getBestProvider(criteria, true);			
		if(mProvider != null)
		{
			mLocation = mgr.getLastKnownLocation(mProvider);
		}
	}
	
	/**
	 * Removes this listener from the location manager when the object is garbage-collected; the
	 * constructor itself never registers it.
	 */
	@Override protected void finalize() throws Throwable
	{
		LocationManager mgr = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		mgr.removeUpdates(this);
		
		super.finalize();
	}
	
	public final boolean has_location() { return mLocation != null; }
	public final Location location() { return mLocation; }
	public static GeoPoint geoPointFromLocation(Location location)
	{
		// Degrees are scaled by one million and truncated, so 52.5200066 becomes 52520006; a null
		// location yields null.
		return location != null ? new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6)) : null;
	}
	/**
	 * Does the same conversion as geoPointFromLocation, applied to the cached location.
	 */
	public final GeoPoint point() { return mLocation == null ? null : new GeoPoint((int)(mLocation.getLatitude() * 1E6), (int)(mLocation.getLongitude() * 1E6)); }
	
	public final String distance(Context context, Location location)
	{
		// Replacing the cache here as a side effect means has_location() and point() reflect the
		// manager's last location afterwards.
		mLocation = AzimovLocationManager.getInstance(context).getLastLocation();
		return LocationUtil.distanceToString(mLocation, location);
	}
	
	// ------------------------------------------------------------------------
	// LocationListener Methods
	// ------------------------------------------------------------------------
	@Override
	public void onLocationChanged(Location location) { mLocation = location; }

	@Override public void onProviderDisabled(String provider) {}

	@Override public void onProviderEnabled(String provider) {}

	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
