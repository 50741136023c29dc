package com.selbero.azimov.view.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.api.IGeoPoint;

/**
 * A standard map view that also sends an event for when the lat/lng span changes enough to warrant
 * loading more content.  To use it use setOnPanAndZoomListener() in the Activity's onCreate with
 * an listener.
 *
 */
public class MapViewWithCallback extends MapWrapperView {
    private OnMapViewportChangedListener mMapViewportChangedListener;
    /**
     * Minimum time between viewport callbacks; the mapViewDispatchDraw check is strict, so exactly
     * 500 ms elapsed does not fire.
     */
    private long mListenerUpdateFrequencyMilli = 500; // listener frequency
    /**
     * Span change must be strictly greater than this, so with 1 a change of 1 is ignored and 2
     * fires.
     */
    private int mTolerance = 1; // minimum span difference that triggers the listener
    private int mOldLatSpan, mOldLongSpan;
    private int oldZoomLevel = -1;
    private long mListenerLastUpdate;
    private OnPanAndZoomListener mPanAndZoomListener;
    private IGeoPoint oldCenterGeoPoint;

    public interface OnMapViewportChangedListener {
        public void onMapViewportChanged(int latSpanE6, int lngSpanE6);
    }

    public interface OnPanAndZoomListener {
        public void onPan();
        public void onZoom();
    }

    public MapViewWithCallback(Context context, MapType type, String apiKeyString) {
		super(context, type, apiKeyString);
	}

    /**
     * This will set a listener that will receive calls at most once every updateTimeMilli
     * with the current latitude and longitude spans.
     * The listener will not be notified if the delta from the previous values are less than
     * the tolerance value.
     * You can unset the listener by calling setMapViewportChangedListener(null, ...).
     * @param listener - Calls at most once every updateTimeMilli.
     */
    public void setMapViewportChangedListener(OnMapViewportChangedListener listener, long updateTimeMilli) {
        mMapViewportChangedListener = listener;
        mListenerUpdateFrequencyMilli = updateTimeMilli;
    }

    public void setOnPanAndZoomListener(OnPanAndZoomListener listener) {
        mPanAndZoomListener = listener;
    }

	@Override
	protected void mapViewOnTouchEvent(MotionEvent ev) {
        // A pan is reported once per finger lift, only if the centre changed; the first lift
        // always reports because there is no prior centre.
        if (mPanAndZoomListener != null && ev.getAction() == MotionEvent.ACTION_UP) {
            IGeoPoint centerGeoPoint = getMapCenter();
            if (oldCenterGeoPoint == null ||
                    (oldCenterGeoPoint.getLatitudeE6() != centerGeoPoint.getLatitudeE6() ||
                            oldCenterGeoPoint.getLongitudeE6() != centerGeoPoint.getLongitudeE6())) {
                mPanAndZoomListener.onPan();
            }
            oldCenterGeoPoint = getMapCenter();
        }
	}

	@Override
	protected void mapViewDispatchDraw(Canvas canvas) {
        // send the latspan/longspan
        if (mMapViewportChangedListener != null) {
            // Spans start at 0 and the last update at 0, so the first draw with a non-trivial span
            // fires immediately.
            long time = System.currentTimeMillis();
            long dtime = time - mListenerLastUpdate;
            int newLatSpan = getLatitudeSpan();
            int newLongSpan = getLongitudeSpan();

            if (dtime > mListenerUpdateFrequencyMilli && (Math.abs(mOldLatSpan - newLatSpan) > mTolerance || Math.abs(mOldLongSpan - newLongSpan) > mTolerance)) {
                mListenerLastUpdate = time;
                mOldLatSpan = newLatSpan;
                mOldLongSpan = newLongSpan;
                mMapViewportChangedListener.onMapViewportChanged(mOldLatSpan, mOldLongSpan);
            }
        }

        // oldZoomLevel starts at -1, so the first draw always reports a zoom.
        if (mPanAndZoomListener != null && getZoomLevel() != oldZoomLevel) {
            mPanAndZoomListener.onZoom();
            oldZoomLevel = getZoomLevel();
        }
	}

}
