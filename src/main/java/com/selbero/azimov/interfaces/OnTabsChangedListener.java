/*
 * Callback interface reporting which tab position has become selected.
 */
package com.selbero.azimov.interfaces;

/**
 * Implemented by the activity hosting the tabs; told the position of the newly selected tab.
 */
public interface OnTabsChangedListener {
	public void onTabsChanged(int position);
}
