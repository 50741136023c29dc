package com.selbero.azimov.location.base;

import android.location.Location;
import android.location.LocationListener;

/**
 * Finds the best location the device already knows, and asks for a fresh fix when that one is too
 * old.
 */
public interface ILastLocationFinder {

    /**
     * @param minDistance the distance, in metres, within which a known location is good enough
     * @param minTime time (ms since the epoch) after which a known location counts as recent
     * @return the most accurate recent location, else the newest known one; null if there is none
     */
    Location getLastBestLocation(int minDistance, long minTime);

    /**
     * Receives the fresh fix asked for when the known location was too old.
     */
    void setChangedLocationListener(LocationListener l);

    /**
     * Stops waiting for the fresh fix.
     */
    void cancel();
}
