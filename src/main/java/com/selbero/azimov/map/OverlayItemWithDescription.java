/*
 * Map marker item that adds a description string to the point, title and snippet an OverlayItem
 * already holds; the description is fixed at construction.
 */
package com.selbero.azimov.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * An OverlayItem that also carries a longer description, shown in the marker's balloon.
 */
public class OverlayItemWithDescription extends OverlayItem {

    private String mDescription;

    public OverlayItemWithDescription(GeoPoint point, String title, String snippet, String description) {
        super(point, title, snippet);
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
