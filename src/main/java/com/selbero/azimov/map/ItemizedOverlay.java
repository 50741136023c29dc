/*
 * Declares an empty public class with no declared members.
 */
package com.selbero.azimov.map;

public class ItemizedOverlay {
}
