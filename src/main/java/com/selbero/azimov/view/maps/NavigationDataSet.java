/*
 * Holds parser state for placemarks: a list that grows as placemarks are finished, the placemark
 * currently being filled, and a route placemark stored apart from the list.
 */
package com.selbero.azimov.view.maps;

import java.util.ArrayList;

/**
 * What KmlSaxHandler reads from a KML file: its Placemarks, the one being read, and the Placemark
 * named "Route", which is kept apart from the others.
 */
public class NavigationDataSet {

    private ArrayList<Placemark> placemarks = new ArrayList<Placemark>();
    private Placemark currentPlacemark;
    private Placemark routePlacemark;

    public NavigationDataSet() {
    }

    public ArrayList<Placemark> getPlacemarks() {
        return placemarks;
    }

    public Placemark getCurrentPlacemark() {
        return currentPlacemark;
    }

    public void setCurrentPlacemark(Placemark currentPlacemark) {
        this.currentPlacemark = currentPlacemark;
    }

    /** Appends the Placemark being read to getPlacemarks(). */
    public void addCurrentPlacemark() {
        // Adds whatever is current, null included, and leaves it current, so a second call adds
        // the same object again.
        placemarks.add(currentPlacemark);
    }

    public void setRoutePlacemark(Placemark routePlacemark) {
        this.routePlacemark = routePlacemark;
    }
}
