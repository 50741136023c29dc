/*
 * Holds the intent extra key used to pass a URL.
 */
package com.selbero.azimov.model;

public class Constants {
    public static final String KEY_URL = "com.selbero.azimov.model.Constants.KEY_URL";
}
