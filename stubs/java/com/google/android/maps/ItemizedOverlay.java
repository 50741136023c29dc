/*
 * Stand-in for the Google Maps API v1 add-on class com.google.android.maps.ItemizedOverlay (the
 * add-on is not served by any repository): written from this app's calls. A list of OverlayItems
 * supplied by the subclass through createItem/size, drawn as markers at their points; a tap on a
 * marker reaches onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();
    private int mLastFocusedIndex = -1;
    private final Point mPoint = new Point();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Bounds the drawable so its bottom centre lies on the item's point; returns the drawable. */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h, w - w / 2, 0);
        return balloon;
    }

    /** Bounds the drawable so its centre lies on the item's point; returns the drawable. */
    protected static Drawable boundCenter(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads all items from the subclass again (createItem for each index below size()). */
    protected final void populate() {
        int n = size();
        ArrayList<Item> items = new ArrayList<Item>(n);
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
        synchronized (mItems) {
            mItems.clear();
            mItems.addAll(items);
        }
    }

    public final Item getItem(int position) {
        synchronized (mItems) {
            return mItems.get(position);
        }
    }

    protected int getLastFocusedIndex() {
        return mLastFocusedIndex;
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        mLastFocusedIndex = lastFocusedIndex;
    }

    private ArrayList<Item> items() {
        synchronized (mItems) {
            return new ArrayList<Item>(mItems);
        }
    }

    private Drawable markerOf(Item item, int state) {
        Drawable marker = item.getMarker(state);
        return marker != null ? marker : mDefaultMarker;
    }

    /** Draws each item's marker (or the default one) at the item's point, in index order. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Markers are drawn in index order, whereas Maps v1 draws them ordered by latitude so that
        // southern markers cover northern ones.
        Projection projection = mapView.getProjection();
        ArrayList<Item> items = items();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            Drawable marker = markerOf(item, i == mLastFocusedIndex ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), mPoint);
            drawAt(canvas, marker, mPoint.x, mPoint.y, shadow);
        }
    }

    /** Whether (hitX, hitY), relative to the item's point, lies on the marker's bounds. */
    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        return marker.getBounds().contains(hitX, hitY);
    }

    /**
     * Finds the top-most item whose marker the tap hits, makes it the focused one and hands its
     * index to onTap(int).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        ArrayList<Item> items = items();
        Point itemPoint = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = markerOf(item, 0);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), itemPoint);
            if (hitTest(item, marker, tap.x - itemPoint.x, tap.y - itemPoint.y)) {
                mLastFocusedIndex = i;
                return onTap(i);
            }
        }
        return false;
    }

    /** A tap on the item at index; nothing is done by default. */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
