/*
 * Callback interface carrying the serial of an event type category the user picked from a list.
 */
package com.selbero.azimov.interfaces;

/**
 * Implemented by the activity hosting a list of index (event type) categories; told the serial of
 * the category picked.
 */
public interface OnEventTypeCategorySelectedListener {
	public void onEventTypeCategorySelected(long eventTypeCategorySerial);
}
