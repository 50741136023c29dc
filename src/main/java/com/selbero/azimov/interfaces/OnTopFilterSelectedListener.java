/*
 * Callback interface taking a single long id, with no position.
 */
package com.selbero.azimov.interfaces;

public interface OnTopFilterSelectedListener {
    public void OnTopFilterSelected(long id); 
}
