/*
 * A checked exception that carries only a message, so callers must catch it or declare it.
 */
package com.selbero.azimov.social;

/**
 * An error reported by Foursquare or met while talking to it.
 */
public class FoursquareError extends Exception {

    private static final long serialVersionUID = 1L;

    public FoursquareError(String message) {
        super(message);
    }
}
