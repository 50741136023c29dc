/*
 * Holds shared key strings and the int codes for sorting by distance or by name.
 */
package com.selbero.azimov.model;

public class SortBy {

	// keys
	public static final String KEY_SERIAL = "com.selbero.azimov.model.SortBy.KEY_SERIAL";
	public static final String KEY_DISTANCE = "com.selbero.azimov.model.SortBy.KEY_DISTANCE";
	public static final String KEY_NAME = "com.selbero.azimov.model.SortBy.KEY_NAME";
	

	// Symbolic constants for the sort orders
	public static final int DISTANCE = 1; 
	public static final int NAME 	= 2;

}
