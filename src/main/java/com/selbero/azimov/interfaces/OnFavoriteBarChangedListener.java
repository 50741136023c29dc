/*
 * Callback interface with one no-argument notification method, onFavoriteBarChanged.
 */
package com.selbero.azimov.interfaces;

public interface OnFavoriteBarChangedListener {
    public void onFavoriteBarChanged();
}
