/*
 * Tells whether the current day lies inside the fixed torch relay window, by passing both bounds
 * and their pattern to DateUtil.isTodayBetween.
 */
package com.selbero.azimov.util;

/**
 * Dates of the torch relay.
 */
public class LocogDateUtil {

    /**
     * Whether today is in the torch relay period, from 15 April till 28 July 2012 (the same
     * period as the map's torch jump).
     */
    public static boolean isTorchPeriod() {
        return DateUtil.isTodayBetween("15/04/2012 00:00:00", "28/07/2012 00:00:00", "dd/MM/yyyy HH:mm:ss");
    }
}
