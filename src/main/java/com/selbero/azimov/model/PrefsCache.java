/*
 * Mirrors the preference wrapper in the same package but over the separate app-private
 * "prefsCache" file, and adds one operation that wipes that whole file. Values stored here can
 * therefore be dropped together, while values in the "prefs" file are untouched by a clear. Reads
 * return the supplied default for absent keys, and every write or removal commits at once.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton access to the "prefsCache" shared preferences, which can be
 * cleared as a whole.
 */
public final class PrefsCache {
	public static final String PREFS_NAME = "prefsCache";

	private final SharedPreferences sharedPrefs;

	private static PrefsCache sPrefs;
	
	private static final String DEBUG = "debug";
	private static final String FAVORITES_TAB = "favorites_tab";

	private PrefsCache(Context context) {
		sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's context decides which SharedPreferences object is held from then on;
	 * contexts passed in later calls are ignored.
	 */
	public static PrefsCache getInstance(Context context) {
		if (sPrefs == null) {
			sPrefs = new PrefsCache(context);
		}

		return sPrefs;
	}
	
	/**
	 * Removes every key in this file, including the debug and favorites_tab entries, in one
	 * committed edit; afterwards debug() reads false and favorites_tab() reads 0.
	 */
	public void clearPrefsCache() {
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.clear(); // clear all stored data
		editor.commit();
	}

	public final boolean contains(String id) {
		return sharedPrefs.contains(id);
	}

	public final String get(String id, String def) {
		return sharedPrefs.getString(id, def);
	}

	public final boolean get(String id, boolean def) {
		return sharedPrefs.getBoolean(id, def);
	}

	public final int get(String id, int def) {
		return sharedPrefs.getInt(id, def);
	}

	public final long get(String id, long def) {
		return sharedPrefs.getLong(id, def);
	}

	public final void put(String id, String value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putString(id, value);
		editor.commit();
	}

	public final void put(String id, boolean value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putBoolean(id, value);
		editor.commit();
	}

	public final void put(String id, int value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt(id, value);
		editor.commit();
	}

	public final void put(String id, long value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putLong(id, value);
		editor.commit();
	}

	public final void remove(String id) {
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.remove(id);
		editor.commit();
	}

	// Below are the model methods.

	public final boolean debug() {
		return get(DEBUG, false);
	}

	public final void debug(boolean value) {
		put(DEBUG, value);
	}

	public final int favorites_tab() {
		return get(FAVORITES_TAB, 0);
	}

	public final void favorites_tab(int value) {
		put(FAVORITES_TAB, value);
	}



}
