/*
 * Defines the three price filter choices as int ids and stores the current choice under one key in
 * the default SharedPreferences, so it persists across launches. prices() gives the ids in display
 * order, and getNameForId maps each id to a localized label.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selbero.azimov.R;

import java.util.ArrayList;

/**
 * Static representation of the price filter
 * 
 */
public class Price {

	// Symbolic constants for accessing prices list
	public static final int ALL 	= -1; 
	public static final int FREE 	= 0; 
	public static final int PAID 	= 1;

	public static final String PREF_NAME = "com.selbero.azimov.model.Price.SELECTED";

	public static int getSelected(Context c) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);

		// With nothing selected yet, the filter reads as ALL.
		return sharedPrefs.getInt(PREF_NAME, ALL);

	}

	public static void select(Context c, int price) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = sharedPrefs.edit();

		e.putInt(PREF_NAME, price);
		e.commit();
	}

	public static ArrayList<Integer> prices() {
		ArrayList<Integer> prices = new ArrayList<Integer>();

		prices.add(ALL);
		prices.add(FREE);
		prices.add(PAID);

		return prices;
	}

	/**
	 * An id other than ALL, FREE or PAID matches no case and yields null.
	 */
	public static String getNameForId(Context c, int id) {
		String name = null;
		switch (id) {
			case ALL:
				name = c.getString(R.string.all);
				break;
			case FREE:
				name = c.getString(R.string.free);
				break;
			case PAID:
				name = c.getString(R.string.paid);
				break;

		}

		return name;

	}
}
