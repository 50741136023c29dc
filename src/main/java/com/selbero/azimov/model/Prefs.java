/*
 * Keeps one shared wrapper around the app-private "prefs" SharedPreferences file and offers typed
 * reads, writes and removals keyed by string id. Each write opens its own editor and commits it at
 * once, so every put or remove is persisted on the calling thread before it returns. The model
 * methods at the bottom bind fixed keys to typed defaults: debug reads false and favorites_tab
 * reads 0 until something is stored.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton access to the "prefs" shared preferences.
 */
public final class Prefs {
	public static final String PREFS_NAME = "prefs";

	private final SharedPreferences sharedPrefs;

	private static Prefs sPrefs;
	
	private static final String DEBUG = "debug";
	private static final String FAVORITES_TAB = "favorites_tab";

	private Prefs(Context context) {
		sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first call builds the instance from its context; later calls return that same
	 * instance and ignore the context they pass.
	 */
	public static Prefs getInstance(Context context) {
		if (sPrefs == null) {
			sPrefs = new Prefs(context);
		}

		return sPrefs;
	}

	public final boolean contains(String id) {
		return sharedPrefs.contains(id);
	}

	/**
	 * Each get returns def when the key is absent; SharedPreferences throws ClassCastException if
	 * the key holds a value of another type, for example reading a boolean key through the int
	 * overload.
	 */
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
