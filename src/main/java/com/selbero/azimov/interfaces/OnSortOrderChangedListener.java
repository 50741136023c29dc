package com.selbero.azimov.interfaces;

/**
 * An interface to notify the host activity that the sort order was changed, so that it could call
 * the relevant fragment by the currently selected tab index. 
 */
public interface OnSortOrderChangedListener {
    /**
     * Carries the selected tab index so the host can reach the matching fragment.
     */
    public void onSortOrderChanged(int tabIndex);
}
