/*
 * Callback interface taking a long id and an int position.
 */
package com.selbero.azimov.interfaces;

public interface OnIndexSelectedListener {
    public void onIndexSelected(long id, int position);
}
