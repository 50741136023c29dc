/*
 * Stores a start hour and an end hour for the event time filter in the default SharedPreferences.
 * Until they are set, both come from the midnight_hour integer resource: the start is that hour
 * and the end is the hour before it, so by default the window covers a full day beginning at
 * midnight_hour.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selbero.azimov.R;

/**
 * Time Filter to return events that happen within a certain period of time
 */
public class TimeFilter {
	public static final String PREF_NAME_START_TIME = "com.selbero.azimov.model.TimeFilter.PREF_NAME_START_TIME";
	public static final String PREF_NAME_END_TIME = "com.selbero.azimov.model.TimeFilter.PREF_NAME_END_TIME";

	
	/**
	 * Retrieves the midnight hour offset from the resources
	 */
	public static int offset(Context c){
		return c.getResources().getInteger(R.integer.midnight_hour);
	}
	
	public static void setStartTime(Context c, int hour) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = sharedPrefs.edit();
		e.putInt(PREF_NAME_START_TIME, hour);
		e.commit();
	}
	
	public static void setEndTime(Context c, int hour) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = sharedPrefs.edit();
		e.putInt(PREF_NAME_END_TIME,hour);
		e.commit();
	}
	
	public static int getStartTime(Context c) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		// The default is computed on each call, so an unset start always follows the current
		// resource value.
		return sharedPrefs.getInt(PREF_NAME_START_TIME, getDefaultStartTime(c));
	}
	
	public static int getEndTime(Context c) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return sharedPrefs.getInt(PREF_NAME_END_TIME,getDefaultEndTime(c));
	}
	
	// the hour just before the midnight hour
	public static int getDefaultEndTime(Context c) {
		// Adding 23 and then taking % 24 steps back one hour with wraparound: midnight_hour 4
		// gives 3, and 0 gives 23.
		return (c.getResources().getInteger(R.integer.midnight_hour)+23)%24;
	}
	
	public static int getDefaultStartTime(Context c) {
		return c.getResources().getInteger(R.integer.midnight_hour);
	}
	
}
