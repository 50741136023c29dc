/*
 * Stand-in for the Google Maps API v1 add-on class com.google.android.maps.Overlay (the add-on is
 * not served by any repository): written from this app's calls. Drawing and event hooks that the
 * MapView calls for each overlay; by default they draw nothing and handle nothing.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public abstract class Overlay {

    public Overlay() {
    }

    /**
     * Called by the MapView on every overlay with shadow=true first, then again with shadow=false.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Drawing with the time of the frame; returns true when the overlay wants to be drawn again
     * (an animation).
     */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** A tap on the map that no overlay above this one handled. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /** Every touch event, offered to the overlays from the top one down; true consumes it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /** Draws the drawable with its bounds moved to (x, y). The shadow pass draws nothing. */
    protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
        // The shadow pass draws nothing in this stub, unlike the Google Maps add-on, whose drawAt
        // draws a skewed, darkened copy of the drawable as its shadow.
        if (shadow) {
            return;
        }
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }
}
