package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Proximity {
	public static final int ALL = -1; // elements are not filtered
	/**
	 * Stored in the default shared preferences.
	 */
	public static final String PREF_NAME = "com.selbero.azimov.model.Proximity.SELECTED";

	/**
	 * Returns the selected proximity
	 */
	public static int getSelected(Context c) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		// There is no distance filter until one is selected.
		return sharedPrefs.getInt(PREF_NAME, ALL);
	}

	/**
	 * Selects a proximity for the application
	 */
	public static void select(Context c, int distance) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = sharedPrefs.edit();
		e.putInt(PREF_NAME, distance);
		e.commit();
	}

	/**
	 * a List of all possible distances
	 */
	public static ArrayList<Integer> distances() {
		ArrayList<Integer> distances = new ArrayList<Integer>();
		distances.add(ALL);
		distances.add(1);
		distances.add(10);
		distances.add(50);

		return distances;
	}
	
	/**
	 * Indicates if a proximity is currently set or will match anything
	 */
	public static boolean isActive(Context c) {
		// Any stored value other than -1 counts as active, including distances not in distances().
		return getSelected(c) != ALL;
	}
}
