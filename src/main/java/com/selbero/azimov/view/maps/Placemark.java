/*
 * Mutable holder for one parsed placemark's text fields, heading and point coordinates. It also
 * keeps a growing list of line strings, each built through a current line string that is set,
 * filled and then appended.
 */
package com.selbero.azimov.view.maps;

import java.util.ArrayList;

/**
 * One KML Placemark as KmlSaxHandler reads it: name, description, icon href, heading, the
 * coordinates of a single Point, and the LineStrings of its geometry.
 */
public class Placemark {

    private String title;
    private String description;
    private String iconUrl;
    /**
     * A plain int, so an unset heading reads as 0.
     */
    private int heading;
    private String singlePointCoordinates;
    /**
     * Callers get this live list, not a copy, so additions made through getLineStrings() show up
     * here too.
     */
    private ArrayList<LineString> lineStrings = new ArrayList<LineString>();
    private LineString currentLineString;

    public Placemark() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    /** "lon,lat[,alt]" of the Point, as written in the KML. */
    public String getSinglePointCoordinates() {
        return singlePointCoordinates;
    }

    public void setSinglePointCoordinates(String singlePointCoordinates) {
        this.singlePointCoordinates = singlePointCoordinates;
    }

    public ArrayList<LineString> getLineStrings() {
        return lineStrings;
    }

    /** The LineString being read; addCurrentLineString appends it to getLineStrings(). */
    public LineString getCurrentLineString() {
        return currentLineString;
    }

    public void setCurrentLineString(LineString currentLineString) {
        this.currentLineString = currentLineString;
    }

    public void addCurrentLineString() {
        // Appends the current line string, null included, without clearing it, so calling twice
        // adds the same object twice.
        lineStrings.add(currentLineString);
    }
}
