/*
 * Callback pair for loading editions: one method gets the parsed list, the other an error message.
 */
package com.selbero.azimov.interfaces;

import com.selbero.azimov.model.Pid;

import java.util.ArrayList;

/**
 * Result of loading the list of editions (pids) from the server.
 */
public interface OnPidListLoadedListener {
	public void onPidListLoaded(ArrayList<Pid> pids);

	public void onPidListLoadFailed(String error);
}
