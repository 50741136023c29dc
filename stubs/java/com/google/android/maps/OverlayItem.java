/*
 * Stand-in for the Google Maps API v1 add-on class com.google.android.maps.OverlayItem (the add-on
 * is not served by any repository): written from this app's calls. One point with a title, a
 * snippet and an optional marker of its own.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    public static final int ITEM_STATE_PRESSED_MASK = 1;
    public static final int ITEM_STATE_SELECTED_MASK = 2;
    public static final int ITEM_STATE_FOCUSED_MASK = 4;

    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** Null means the overlay's default marker is drawn for this item. */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /**
     * The item's own marker with its drawable state set from the ITEM_STATE_* bits, or null when
     * the default marker should be drawn.
     */
    public Drawable getMarker(int stateBitset) {
        if (mMarker != null) {
            setState(mMarker, stateBitset);
        }
        return mMarker;
    }

    public static void setState(Drawable drawable, int stateBitset) {
        int[] states = new int[3];
        int n = 0;
        if ((stateBitset & ITEM_STATE_PRESSED_MASK) != 0) {
            states[n++] = android.R.attr.state_pressed;
        }
        if ((stateBitset & ITEM_STATE_SELECTED_MASK) != 0) {
            states[n++] = android.R.attr.state_selected;
        }
        if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0) {
            states[n++] = android.R.attr.state_focused;
        }
        int[] set = new int[n];
        System.arraycopy(states, 0, set, 0, n);
        drawable.setState(set);
    }
}
