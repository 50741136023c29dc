package com.selbero.azimov.view.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.selbero.azimov.R;

import java.util.ArrayList;

/*
 * GMapOverlay
 * 
 * For creating simple location markers and showing description balloons
 */
public class GMapOverlay extends ItemizedOverlay<OverlayItem>
        implements GestureDetector.OnGestureListener {

    public static final String TAG = "GMapOverlay";

    public ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
    private OverlayItem mSelecteditem;

    private boolean mCenterBottom;

    protected ViewGroup mBalloon;
    private Context mContext;
    private Drawable mMarker;

    private GestureDetector mGestureDetector;

    private MapView mMapView;

    /**
     * Create the map with a specific center bottom value
     * @param defaultMarker
     * @param context
     * @param mapview
     * @param balloon_layout
     * @param centerBottom
     */
    public GMapOverlay(Drawable defaultMarker, Context context, MapView mapview,
            int balloon_layout, boolean centerBottom) {

        // The default marker anchor must be chosen before super() runs, so it is picked inline
        // from centerBottom.
        super(centerBottom ? ItemizedOverlay.boundCenterBottom(defaultMarker) :
                    ItemizedOverlay.boundCenter(defaultMarker));

        this.mCenterBottom = centerBottom;
        this.mContext = context;
        this.mMapView = mapview;
        this.mMarker = defaultMarker;

        // The balloon is inflated and added to the map once here; removeBallonFromMap() detaches
        // it again.
        initBalloon(balloon_layout);

        mGestureDetector = new GestureDetector(this);

        // ItemizedOverlay needs populate() before it is drawn, even while the list is still empty.
        this.populate();
    }

    /*
     * balloon_layout is used for balloon tooltip, please note you need add
     * tap listener to views in balloon layout by yourself!
     * The MapView is needed to position the balloon
     * 
     * Make sure you use the specific constructor
     * ItemizedOverlay(marker, boundCenterBottom) if you don't want center
     * bottom marker.
     */
    public GMapOverlay(Drawable defaultMarker, Context context, MapView mapview, int balloon_layout) {
        this(defaultMarker, context, mapview, balloon_layout, true);
    }

    /*
     * Use this method to populate the overlay.
     */
    public synchronized void populateOverlay() {
        this.populate();
    }

    /*
     * Inflate the view for balloon layout
     */
    private void initBalloon(int layout) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mBalloon = (ViewGroup) inflater.inflate(layout, null);
        mBalloon.setVisibility(View.GONE);

        // Add it so it can override any touch events
        mMapView.addView(mBalloon);
    }

    /*
     * Sometimes the map view is destroyed and may need recreation
     */
    public void removeBallonFromMap() {
        try {
            // Any failure while detaching is ignored, so repeated calls are harmless.
            mMapView.removeView(mBalloon);
        } catch (Exception e) {
        }
    }

    /*
     * Handle balloon data for the OverlayItem in addItem
     */
    protected void setSelectedItem(OverlayItem item) {
        this.mSelecteditem = item; // Assign marker data if needed
    }

    /**
     * Show the balloon when the marker is tapped
     * @param item
     */
    public void displayBalloon(final OverlayItem item, final boolean bShouldAnimate) {
        setSelectedItem(item);

        mBalloon.setTag(item);
        mBalloon.setVisibility(View.VISIBLE);

        // move the balloon to the center horizontally, and just above the
        // marker vertically.
        final GeoPoint topMarkerGeoPoint = getTopMarkerGeoPoint(mContext, mMapView, item);
        // Height comes from a resource integer, not the inflated layout; BOTTOM_CENTER pins the
        // balloon's bottom edge to the marker point.
        final MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                mContext.getResources().getInteger(R.integer.map_balloon_height),
                topMarkerGeoPoint, MapView.LayoutParams.BOTTOM_CENTER);

        mBalloon.setLayoutParams(params);

        if (bShouldAnimate) {
            Point topMarkerPoint = getTopMarkerPoint(mContext, mMapView, item);

            mMapView.getController().animateTo(mMapView.getProjection().fromPixels(topMarkerPoint.x,topMarkerPoint.y));
        }
    }

    public void hideBalloon() {
        setSelectedItem(null);
        mBalloon.setVisibility(View.GONE);
        mBalloon.setTag(null);
    }

    public boolean isBalloonVisible() {
        return (mBalloon.getVisibility() == View.VISIBLE);
    }

    public OverlayItem getBalloonTag() {
        return (OverlayItem) mBalloon.getTag();
    }

    /*
     * Use this method for adding items into the list
     */
    public synchronized void add(OverlayItem item) {
        add(item, true);
    }

    public synchronized void add(OverlayItem item, boolean bPopulate) {
        mItems.add(item);
        if(bPopulate) {
        	// Callers adding many items can pass false and call populateOverlay() once at the end.
        	this.populate(); // Important call for some reason.
        }
    }

    public void addAll(ArrayList<OverlayItem> allitems) {
        this.mItems.clear();
        // The caller's list is adopted, not copied, so later changes to it change the overlay.
        this.mItems = allitems;
        this.populate();
    }

    /*
     * Remove all items
     */

    public synchronized void removeAll() {
        mItems.clear();
        hideBalloon();
        this.populate();
    }

    public void removeAll(boolean keepCurrentSelected) {
        // Without a selection this is the same as removeAll(); otherwise only the selected item is
        // kept, and populate() is not called here.
        if (this.mSelecteditem == null) {
            removeAll();
        } else if (mItems != null && mItems.size() > 0) {
            int size = this.mItems.size();
            // walk backwards so removals don't shift the remaining indices
            int i = size - 1;
            while (i >= 0) {
                OverlayItem o = mItems.get(i);
                if (o != mSelecteditem) {
                    mItems.remove(i);
                }
                i--;
            }
        }
    }

    /*
     * Use this method for adding marker item.
     */
    public void addWithMarker(OverlayItem item, Drawable drawable) {
        addWithMarker(item, drawable, true);
    }

    public Drawable bound(Drawable drawable, OverlayItem item) {
        // Items with a title are always anchored bottom-centre, whatever the overlay default.
        if(mCenterBottom || !TextUtils.isEmpty(item.getTitle())) {
            return ItemizedOverlay.boundCenterBottom(drawable);
        } else {
            return ItemizedOverlay.boundCenter(drawable);
        }
    }

    public synchronized void addWithMarker(OverlayItem item, Drawable drawable, boolean bPopulate) {
        item.setMarker(bound(drawable, item));
        add(item, bPopulate);
    }

    public synchronized void updateMarker(OverlayItem item, Drawable drawable) {
        // Lookup uses equals(), so the stored instance is updated even if a different but equal
        // item is passed.
        int index = this.mItems.indexOf(item);

        // item exists?
        if (index != -1) {
            OverlayItem curItem = this.mItems.get(index);
            curItem.setMarker(bound(drawable, item));
            this.populate();
        }
    }

    public OverlayItem getItemBySnippet(String snippet) {
        OverlayItem targetItem = null;

        for (OverlayItem i : this.mItems) {
            // Calling snippet.equals() means a null snippet argument throws; items with a null
            // snippet simply never match.
            if (snippet.equals(i.getSnippet())) {
                targetItem = i;
                break;
            }
        }

        return targetItem;
    }

    @Override
    protected synchronized OverlayItem createItem(int i) {
        return mItems.get(i);
    }

    @Override
    public synchronized int size() {
        return mItems.size();
    }

    /*
     * Project marker bottom to screen point
     * 
     * Sometimes the balloon may not config to right size, the way we try work
     * around is by get marker bottom then calculate it. Need more research.
     */
    public static Point getTopMarkerPoint(Context context, MapView mapView, OverlayItem item) {
        // Despite the name this returns the projected point of the item itself, with no
        // marker-height offset.
        Point bottomMarkerPoint = mapView.getProjection().toPixels(item.getPoint(), null);

        return bottomMarkerPoint;
    }

    /*
     * Project marker bottom to map GeoPoint
     */
    public static GeoPoint getTopMarkerGeoPoint(Context context, MapView mapView, OverlayItem item) {
        Point bottomMarkerPoint = getTopMarkerPoint(context, mapView, item);
        // Round trip pixel to GeoPoint; with no offset applied it matches item.getPoint() up to
        // pixel rounding.
        GeoPoint bottomMarkerGeoPoint = mapView.getProjection().fromPixels(bottomMarkerPoint.x,
                bottomMarkerPoint.y);
        return bottomMarkerGeoPoint;
    }

    /*
     * Simulate marker click for showing baloon, centerMap indicates if we need
     * move map to center
     */
    public void simulateMarkerTap(OverlayItem item, boolean centerMap) {
        int index = mItems.indexOf(item);
        if (index > -1) {
            this.onTap(index, centerMap);
        }
    }

    public void simulateMarkerTap(OverlayItem item) {
        simulateMarkerTap(item, true);
    }

    /*
     * event handlers
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        boolean consume = false;

        if (mGestureDetector.onTouchEvent(event)) {
            consume = true;
        }

        // The base overlay only receives the touch when there are items to hit-test.
        if (size() > 0) {
            return consume || super.onTouchEvent(event, mapView);
        }

        return consume;
    }

    @Override
    protected boolean onTap(int i) {
        return onTap(i, true);
    }

    protected boolean onTap(int i, boolean centerMap) {
        // centerMap is not used here; overrides may act on it.
        return super.onTap(i);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        boolean handled = false;
        Point mRect = new Point(0, 0);
        int index = 0;
        OverlayItem mItem;
        Projection mProjection = mMapView.getProjection();

        // Items are tested in list order, and every miss before the first hit hides the balloon;
        // this method always returns false.
        for (; index < mItems.size(); ++index) {
            mItem = mItems.get(index);
            mProjection.toPixels(mItem.getPoint(), mRect);
            int moveX = (int) event.getX();
            int moveY = (int) event.getY();
            // The hit test always uses the default marker bounds, even for items that have their
            // own marker.
            if (hitTest(mItem, mMarker, moveX - mRect.x, moveY - mRect.y)) {
                // this item was touched, break loop
                 break;
            } else {
                // we didn't hit this item (other may overlap)
                handled = false;
                // remove the balloon
                hideBalloon();
            }
        }

        return handled;
    }

    /**
     * Destroy the map and remove ourself
     */
    public void destroy() {
        // do all the removals
        this.removeAll();

        // remove the balloon
        this.removeBallonFromMap();
    }
}
