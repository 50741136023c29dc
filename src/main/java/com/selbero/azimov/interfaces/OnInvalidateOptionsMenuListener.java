/*
 * Callback interface with one no-argument method, OnInvalidateOptionsMenu.
 */
package com.selbero.azimov.interfaces;

public interface OnInvalidateOptionsMenuListener {
    public void OnInvalidateOptionsMenu();
}
