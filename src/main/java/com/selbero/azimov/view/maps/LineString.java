/*
 * Holds the raw coordinate text of one path; KmlSaxHandler sets it once, trimmed, when a
 * coordinates tag inside a LineString closes, and it stays null until then.
 */
package com.selbero.azimov.view.maps;

public class LineString {

    /* Coordinates */
    String coordinates;

    // ===========================================================
    // Constructors
    // ===========================================================
    public LineString() {
    }

    // ===========================================================
    // Getter/Setter
    // ===========================================================
    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }
}
