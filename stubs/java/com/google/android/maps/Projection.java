/*
 * Stand-in for the Google Maps API v1 add-on interface com.google.android.maps.Projection (the
 * add-on is not served by any repository): written from this app's and the osmdroid wrapper's calls.
 * Converts between GeoPoints and pixels relative to the top-left corner of the MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /** Fills out (or a new Point when out is null) with the pixel position of in. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    /** Pixels that the given distance along the equator covers at the current zoom level. */
    float metersToEquatorPixels(float meters);
}
