/*
 * Callback interface taking a long id and an int position.
 */
package com.selbero.azimov.interfaces;

public interface OnEventSelectedListener {
    public void onEventSelected(long id, int position);
}
