/*
 * Callback pair marking when a feed load starts and when it finishes.
 */
package com.selbero.azimov.interfaces;

/**
 * Implemented by the activity hosting a feed fragment, to show and hide its loading indicator.
 */
public interface RssFeedStatusListener {
	public void onRssFeedStartedLoading();

	public void onRssFeedFinishedLoading();
}
