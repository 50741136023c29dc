/*
 * Callback interface taking a long id and an int position.
 */
package com.selbero.azimov.interfaces;

public interface OnVenueSelectedListener {
    public void onVenueSelected(long id, int position);
}
