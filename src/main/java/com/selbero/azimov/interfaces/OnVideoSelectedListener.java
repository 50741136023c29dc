/*
 * Receives the player URL taken from a clicked row's String tag.
 */
package com.selbero.azimov.interfaces;

public interface OnVideoSelectedListener {
	public void onVideoSelected(String pUrl);
}
