/*
 * Callback interface carrying the serial of a venue category the user picked.
 */
package com.selbero.azimov.interfaces;

/**
 * Implemented by the activity hosting a list of venue categories; told the serial of the category
 * picked.
 */
public interface OnVenueCategorySelectedListener {
	public void onVenueCategorySelected(long venueCategorySerial);
}
