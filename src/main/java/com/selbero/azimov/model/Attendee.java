/*
 * Holds only the type string used to tag attendee data.
 */
package com.selbero.azimov.model;

public class Attendee {
    public static final String TYPE = "attendee";
}
