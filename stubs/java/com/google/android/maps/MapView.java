/*
 * Stand-in for the Google Maps API v1 add-on class com.google.android.maps.MapView (the add-on is
 * not served by any repository): written from this app's and the osmdroid wrapper's calls. A
 * ViewGroup with a centre, a zoom level and a spherical Web-Mercator projection (zoom 1 = the
 * equator 256 px long, as in Maps v1). No map tiles are drawn: only the overlays and the child views,
 * which are placed at GeoPoints through MapView.LayoutParams. Touches go to the overlays first; a
 * tap without movement is offered to Overlay.onTap from the top overlay down, a drag pans the map.
 * No API key check and no MapActivity host are needed.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {

    private static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_CIRCUMFERENCE_METERS = 40075016.686;

    private final List<Overlay> mOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new MercatorProjection();

    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 1;
    private boolean mBuiltInZoomControls;

    private final int mTouchSlop;
    private boolean mTracking;
    private boolean mDragging;
    private float mDownX, mDownY, mLastX, mLastY;

    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    /** Microdegrees of latitude from the top to the bottom edge of the view. */
    public int getLatitudeSpan() {
        GeoPoint top = mProjection.fromPixels(0, 0);
        GeoPoint bottom = mProjection.fromPixels(0, getHeight());
        return Math.abs(top.getLatitudeE6() - bottom.getLatitudeE6());
    }

    /** Microdegrees of longitude from the left to the right edge of the view (360 degrees at most). */
    public int getLongitudeSpan() {
        double span = getWidth() * 360.0 / worldSize(mZoom);
        return (int) Math.round(Math.min(span, 360.0) * 1E6);
    }

    public void setBuiltInZoomControls(boolean on) {
        // Only records the flag, so no zoom buttons are ever shown, unlike Maps v1, which displays
        // its built-in zoom controls when this is on.
        mBuiltInZoomControls = on;
    }

    void setCenter(GeoPoint point) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.getLatitudeE6() / 1E6));
        double lon = normalizeLongitude(point.getLongitudeE6() / 1E6);
        mCenter = new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        mapChanged();
    }

    int setZoom(int zoom) {
        mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
        mapChanged();
        return mZoom;
    }

    private void mapChanged() {
        requestLayout();
        postInvalidate();
    }

    // ---------------------------------------------------------------- projection

    private static double worldSize(int zoom) {
        return 256.0 * (1L << (zoom - 1));
    }

    private static double normalizeLongitude(double lon) {
        while (lon < -180) lon += 360;
        while (lon >= 180) lon -= 360;
        return lon;
    }

    private static double worldX(double lon, double size) {
        return (lon / 360.0 + 0.5) * size;
    }

    private static double worldY(double lat, double size) {
        lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    private class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double size = worldSize(mZoom);
            double dx = worldX(in.getLongitudeE6() / 1E6, size) - worldX(mCenter.getLongitudeE6() / 1E6, size);
            // Take the nearer copy of the world across the 180th meridian.
            if (dx > size / 2) dx -= size;
            if (dx < -size / 2) dx += size;
            double dy = worldY(in.getLatitudeE6() / 1E6, size) - worldY(mCenter.getLatitudeE6() / 1E6, size);
            out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize(mZoom);
            double wx = worldX(mCenter.getLongitudeE6() / 1E6, size) + (x - getWidth() / 2.0);
            double wy = worldY(mCenter.getLatitudeE6() / 1E6, size) + (y - getHeight() / 2.0);
            wy = Math.max(0, Math.min(size, wy));
            double lon = normalizeLongitude(wx / size * 360.0 - 180.0);
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize(mZoom) / EARTH_CIRCUMFERENCE_METERS);
        }
    }

    // ---------------------------------------------------------------- drawing

    private Overlay[] overlaysSnapshot() {
        synchronized (mOverlays) {
            return mOverlays.toArray(new Overlay[mOverlays.size()]);
        }
    }

    /** Draws the shadow pass of every overlay, then the overlays themselves, then the children. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        Overlay[] overlays = overlaysSnapshot();
        long when = System.currentTimeMillis();
        boolean again = false;
        for (Overlay overlay : overlays) {
            again |= overlay.draw(canvas, this, true, when);
        }
        for (Overlay overlay : overlays) {
            again |= overlay.draw(canvas, this, false, when);
        }
        super.dispatchDraw(canvas);
        if (again) {
            postInvalidate();
        }
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Overlay[] overlays = overlaysSnapshot();
        for (int i = overlays.length - 1; i >= 0; i--) {
            if (overlays[i].onTouchEvent(ev, this)) {
                mTracking = false;
                return true;
            }
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                mDragging = false;
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) break;
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    int cx = Math.round(getWidth() / 2f + (mLastX - x));
                    int cy = Math.round(getHeight() / 2f + (mLastY - y));
                    setCenter(mProjection.fromPixels(cx, cy));
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTracking && !mDragging) {
                    GeoPoint p = mProjection.fromPixels(Math.round(x), Math.round(y));
                    for (int i = overlays.length - 1; i >= 0; i--) {
                        if (overlays[i].onTap(p, this)) {
                            break;
                        }
                    }
                    postInvalidate();
                }
                mTracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
        }
        return true;
    }

    // ---------------------------------------------------------------- children

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Places each child at its GeoPoint (MODE_MAP) or pixel (MODE_VIEW), shifted by its alignment. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.mode == LayoutParams.MODE_MAP && lp.point != null) {
                mProjection.toPixels(lp.point, p);
                p.offset(lp.x, lp.y);
            } else {
                p.set(lp.x, lp.y);
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int horizontal = lp.alignment & 0x07;
            int vertical = lp.alignment & 0x70;
            int left = p.x;
            if (horizontal == LayoutParams.CENTER_HORIZONTAL) left -= w / 2;
            else if (horizontal == LayoutParams.RIGHT) left -= w;
            int top = p.y;
            if (vertical == LayoutParams.CENTER_VERTICAL) top -= h / 2;
            else if (vertical == LayoutParams.BOTTOM) top -= h;
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.TOP_LEFT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /** Where a child view of the map goes: at a GeoPoint (MODE_MAP) or a pixel (MODE_VIEW). */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int MODE_MAP = 0;
        public static final int MODE_VIEW = 1;

        public static final int LEFT = 3;
        public static final int RIGHT = 5;
        public static final int CENTER_HORIZONTAL = 1;
        public static final int TOP = 48;
        public static final int BOTTOM = 80;
        public static final int CENTER_VERTICAL = 16;
        public static final int CENTER = 17;
        public static final int TOP_LEFT = 51;
        public static final int BOTTOM_CENTER = 81;

        public int mode;
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            this(width, height, point, 0, 0, alignment);
        }

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.mode = MODE_MAP;
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        public LayoutParams(int width, int height, int x, int y, int alignment) {
            super(width, height);
            this.mode = MODE_VIEW;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams other = (LayoutParams) source;
                mode = other.mode;
                point = other.point;
                x = other.x;
                y = other.y;
                alignment = other.alignment;
            } else {
                mode = MODE_VIEW;
                alignment = TOP_LEFT;
            }
        }
    }
}
