/*
 * Callback interface through which content fragments are given the serial of the top filter now
 * selected.
 */
package com.selbero.azimov.interfaces;

/**
 * Implemented by content fragments that follow the top filter; told the serial of the newly
 * selected top filter. (TopFilter_F.OnTopFilterChangedListener is the activity-side callback,
 * without the serial.)
 */
public interface OnTopFilterChangedListener {
	public void onTopFilterChanged(int topFilterSerial);
}
