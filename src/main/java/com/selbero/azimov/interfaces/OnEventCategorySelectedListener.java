/*
 * Callback interface carrying the serial of an event category the user picked.
 */
package com.selbero.azimov.interfaces;

/**
 * Implemented by the activity hosting a list of event categories; told the serial of the category
 * picked.
 */
public interface OnEventCategorySelectedListener {
	public void onEventCategorySelected(long eventCategorySerial);
}
