/*
 * Hosts one map widget chosen at construction and exposes it through osmdroid's IMapView
 * interface, so callers need not know which widget is in use: an osmdroid MapView with Bing tiles,
 * a plain osmdroid MapView, or a Google MapView. setMapView builds the widget, adds it as a child
 * of this frame and stores it in mMapView. For Google the widget is stored wrapped, and later
 * methods unwrap it with getGoogleMapView. Methods that need widget-specific calls switch on
 * mMapType and cast mMapView, so the type and the stored view must stay in step. The my-location
 * overlay is created, re-layered and removed here, and it is handed out disabled.
 */
package com.selbero.azimov.view.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.selbero.azimov.R;
import com.selbero.azimov.util.Logger;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.api.IMyLocationOverlay;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayManager;

public class MapWrapperView extends FrameLayout {

    public static final String TAG = "MapWrapperView";

    public enum MapType {
        Google, Bing, OSM
    }

    /**
     * The OSM default is replaced by the constructor argument before any widget is built.
     */
    private MapType mMapType = MapType.OSM;
    private String mApiKey;

    /**
     * Both fields are assigned before setMapView runs, because it reads mMapType to pick the
     * widget and mApiKey for the Bing and Google cases.
     */
    public MapWrapperView(Context context, MapType mapType, String mapApiKey) {
        super(context);
        mMapType = mapType;
        mApiKey = mapApiKey;
        setMapView();
    }

    /**
     * Hooks for subclasses, called only by the Google widget built in setMapView; each runs before
     * the widget's own handling of the event or drawing.
     */
    protected void mapViewOnTouchEvent(MotionEvent ev) {}
    protected void mapViewDispatchDraw(Canvas canvas) {}

    public MapType getMapType() {
        return mMapType;
    }

    /**
     * For Bing and OSM this is the osmdroid MapView itself, and for Google it is the osmdroid
     * wrapper around the Google MapView; the casts in the methods below rely on this.
     */
    private IMapView mMapView;

    public IMapView getMapView() {
        return mMapView;
    }

    protected void setMapView() {
        MapView googleMapView;

        switch (mMapType) {
            case Bing:
                // Setting BingMaps API key if it hasn't been set already
                if (BingMapTileSource.getBingKey().length() == 0) BingMapTileSource.setBingKey(mApiKey);
                BingMapTileSource bMapBase = new BingMapTileSource(null);
                org.osmdroid.views.MapView bingMapView = new org.osmdroid.views.MapView(getContext(), 256);
                bingMapView.setBuiltInZoomControls(false); // disable the built-in zoom widget
                bingMapView.setMultiTouchControls(true); // enable pinch zoom
                bingMapView.setTileSource(bMapBase); // Bing Maps tile source
                addView(bingMapView);
                mMapView = bingMapView;
                break;
            case OSM:
                org.osmdroid.views.MapView osmMapView = new org.osmdroid.views.MapView(getContext(), 256);
                addView(osmMapView);
                mMapView = osmMapView;
                break;
            case Google:
                googleMapView = new MapView(getContext(), mApiKey) {

                    @Override
                    public boolean onTouchEvent(MotionEvent ev) {
                        // The hook runs first, so it sees every touch, including ones the map
                        // itself does not consume.
                        mapViewOnTouchEvent(ev);

                        boolean result = false;
                        // An OutOfMemoryError raised while the map handles the touch is logged and
                        // the event is reported as not handled (false) instead of ending the app.
                        try {
                            result = super.onTouchEvent(ev);
                        } catch (OutOfMemoryError e) {
                            Logger.e("MapWrapperView.onTouchEvent:OutOfMemoryError", e);
                        }
                        return result;
                    }

                    @Override
                    protected void dispatchDraw(Canvas canvas) {
                        // The hook paints before super.dispatchDraw draws the child views, so
                        // anything it draws lies beneath them.
                        mapViewDispatchDraw(canvas);
                        super.dispatchDraw(canvas);
                    }
                };
                addView(googleMapView);
                // Wrapping gives the Google widget the same IMapView interface as the osmdroid
                // cases; getGoogleMapView recovers the inner view later.
                mMapView = new org.osmdroid.google.wrapper.MapView(googleMapView);
                break;
        }
    }

    /**
     * Stays null until addMyLocationOverlay runs and again after removeMyLocationOverlay.
     */
    private IMyLocationOverlay mMyLocationOverlay;

    public void addMyLocationOverlay() {
        org.osmdroid.views.MapView bingAndOSMMapView;
        MapView googleMapView;
        switch (mMapType) {
            case Bing:
            case OSM:
                bingAndOSMMapView = (org.osmdroid.views.MapView)mMapView;
                // The resource proxy returns pin_me for every bitmap name the overlay asks for, so
                // each of the overlay's icons is drawn with that image.
                MyLocationOverlay overlay = new MyLocationOverlay(getContext(), (org.osmdroid.views.MapView)mMapView, new DefaultResourceProxyImpl(getContext()) {
                    @Override
                    public Bitmap getBitmap(ResourceProxy.bitmap pBitmapName) {
                        return BitmapFactory.decodeResource(MapWrapperView.this.getResources(), R.drawable.pin_me);
                    }
                });
                bingAndOSMMapView.getOverlayManager().add(overlay);
                mMyLocationOverlay = overlay;
                // The overlay is added but left disabled; the caller must enable it through
                // getMyLocationOverlay before any location is shown.
                mMyLocationOverlay.disableMyLocation();
                break;
            case Google:
                googleMapView = ((org.osmdroid.google.wrapper.MapView)mMapView).getGoogleMapView();
                // On Google the overlay goes into the Google view's own overlay list rather than
                // an OverlayManager.
                FixedMyLocationOverlay gOverlay = new FixedMyLocationOverlay(getContext(), googleMapView);
                googleMapView.getOverlays().add(gOverlay);
                mMyLocationOverlay = gOverlay;
                mMyLocationOverlay.disableMyLocation();
        }
    }
    public IMyLocationOverlay getMyLocationOverlay() {
        return mMyLocationOverlay;
    }
    /**
     * Removing and re-adding the overlay moves it to the end of its list, so it is drawn after
     * overlays added since it was created. The casts match the concrete types built in
     * addMyLocationOverlay. Does nothing while no overlay exists.
     */
    public void refreshMyLocationOverlay() {
        org.osmdroid.views.MapView bingAndOSMMapView;
        MapView googleMapView;
        if (mMyLocationOverlay != null) {
            switch (mMapType) {
                case Bing:
                case OSM:
                    bingAndOSMMapView = (org.osmdroid.views.MapView)mMapView;
                    OverlayManager overlays = bingAndOSMMapView.getOverlayManager();
                    overlays.remove(mMyLocationOverlay);
                    overlays.add((org.osmdroid.views.overlay.MyLocationOverlay)mMyLocationOverlay);
                    break;
                case Google:
                    googleMapView = ((org.osmdroid.google.wrapper.MapView)mMapView).getGoogleMapView();
                    List<Overlay> overlays2 = googleMapView.getOverlays();
                    overlays2.remove(mMyLocationOverlay);
                    overlays2.add(((FixedMyLocationOverlay)mMyLocationOverlay));
            }
        }
    }
    public void removeMyLocationOverlay() {
        org.osmdroid.views.MapView bingAndOSMMapView;
        MapView googleMapView;
        if (mMyLocationOverlay != null) {
            switch (mMapType) {
                case Bing:
                case OSM:
                    bingAndOSMMapView = (org.osmdroid.views.MapView)mMapView;
                    bingAndOSMMapView.getOverlayManager().remove(mMyLocationOverlay);
                    break;
                case Google:
                    googleMapView = ((org.osmdroid.google.wrapper.MapView)mMapView).getGoogleMapView();
                    googleMapView.getOverlays().remove(mMyLocationOverlay);
                    break;
            }
        }
        // The field is cleared even when no overlay existed, so calling this twice has no further
        // effect.
        mMyLocationOverlay = null;
    }

    public void setSatellite(boolean isSatellite) {
    }

    /**
     * Delegates to whichever widget is in use; for Bing this can re-enable controls that
     * setMapView switched off.
     */
    public void setBuiltInZoomControls(boolean enable) {
        org.osmdroid.views.MapView bingAndOSMMapView;
        MapView googleMapView;
        switch (mMapType) {
            case Bing:
            case OSM:
                bingAndOSMMapView = (org.osmdroid.views.MapView)mMapView;
                bingAndOSMMapView.setBuiltInZoomControls(enable);
                break;
            case Google:
                googleMapView = ((org.osmdroid.google.wrapper.MapView)mMapView).getGoogleMapView();
                googleMapView.setBuiltInZoomControls(enable);
                break;
        }
    }

    public int getZoomLevel() {
        return mMapView.getZoomLevel();
    }

    /**
     * Example: an underlying level of 15 is returned as 13.
     */
    public int getZoomLevelGoogle() {
        int level = getZoomLevel();
        // Google zoom levels are offset by 2
        level = level - 2;
        return level;
    }

    /**
     * Example: setZoomLevelGoogle(13) sets the map to level 15, the inverse of getZoomLevelGoogle.
     */
    public void setZoomLevelGoogle(int zoom) {
        // Google zoom levels are offset by 2
        zoom = zoom + 2;
        getController().setZoom(zoom);
    }

    public void addOverlay(org.osmdroid.views.overlay.Overlay overlay) {
    }

    public void removeOverlay(org.osmdroid.views.overlay.Overlay overlay) {
    }

    public int getMaxZoomLevel() {
        return mMapView.getMaxZoomLevel();
    }

    public int getLatitudeSpan() {
        return mMapView.getLatitudeSpan();
    }

    public int getLongitudeSpan() {
        return mMapView.getLongitudeSpan();
    }

    public IGeoPoint getMapCenter() {
        return mMapView.getMapCenter();
    }

    public IMapController getController() {
        return mMapView.getController();
    }
}
