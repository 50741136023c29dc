/*
 * Draws map tiles from an osmdroid tile provider over a Google MapView and can stretch them to
 * follow a pinch gesture. On each draw, the visible latitude and longitude span becomes a range of
 * tile indices one zoom level below the Google level. Each tile is fetched from the provider and
 * drawn at the pixel position of its top-left corner. With auto-fix on, the first draw installs a
 * touch listener that feeds the scale detector, and its ScaleListener updates the scale factor
 * that draw reads when sizing tiles.
 */
package com.selbero.azimov.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.MyMath;
import org.osmdroid.views.util.Mercator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleTilesOverlay extends org.osmdroid.google.overlay.GoogleTilesOverlay {

	private static final boolean DEBUGMODE = false;
    private static final Logger logger = LoggerFactory.getLogger(GoogleTilesOverlay.class);

    private final Rect mTileRect = new Rect();
    private final Point mTilePos = new Point();

    /**
     * When true, the first draw hooks pinch detection into the map view; only the three-argument
     * constructor sets it.
     */
    private boolean mAutoFixZoomingArtifacts = false;
    /**
     * Set once the touch listener is installed, so later draws do not install it again.
     */
    public boolean setMapViewOnTouchListener = false;

    public ScaleGestureDetector mScaleDetector = null;
    /**
     * Multiplier applied to the tile size in draw; it is 1 while no pinch is in progress.
     */
    public float mScaleFactor = 1.f;

    public int previousZoomLevel = -1;

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // Resetting here returns tiles to their normal size as soon as the pinch ends.
            mScaleFactor = 1.0f;
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Accumulates the gesture's incremental factors, e.g. steps of 1.1 and 1.2 give 1.32,
            // so tiles keep growing with the pinch.
            mScaleFactor *= detector.getScaleFactor();
            return true;
        }
    }

    /**
     * GoogleTilesOverlay constructs a tileOverlay (for Google) from a tileProvider and a context
     */
    public GoogleTilesOverlay(final MapTileProviderBase aTileProvider, final Context aContext) {

        super(aTileProvider, aContext);
        mScaleDetector = new ScaleGestureDetector(aContext, new ScaleListener());
    }
    public GoogleTilesOverlay(final MapTileProviderBase aTileProvider, final Context aContext, boolean autoFixZoomingArtifacts) {

        super(aTileProvider, aContext);
        mScaleDetector = new ScaleGestureDetector(aContext, new ScaleListener());
        mAutoFixZoomingArtifacts = autoFixZoomingArtifacts;
    }

    /**
     * @see com.google.android.maps.Overlay#draw(android.graphics.Canvas,
     *      com.google.android.maps.MapView, boolean)
     */
    @Override
    public void draw(final android.graphics.Canvas c, final MapView googleMapView, final boolean shadow) {

        if (mAutoFixZoomingArtifacts && !setMapViewOnTouchListener) {
            // Replaces any touch listener previously set on the map view.
            googleMapView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    mScaleDetector.onTouchEvent(event);
                    // Returning false lets the map view still handle the touch itself, so its own
                    // panning and zooming keep working.
                    return false;
                }
            });
            setMapViewOnTouchListener = true;
        }
        
        // Get the current map zoom level.
        final int googleMapZoomLevel = googleMapView.getZoomLevel();      
        final Projection pj = googleMapView.getProjection();

        // The zoom levels differ by one
        final int zoomLevel = googleMapZoomLevel - 1;

        final int tileSizePx = mTileProvider.getTileSource().getTileSizePixels();

        // Calculate the corners
        final int latSpan = googleMapView.getLatitudeSpan();
        final int longSpan = googleMapView.getLongitudeSpan();
        // Spans are in microdegrees, so half a span on either side of the center gives the visible
        // top, bottom, left and right edges.
        final int topLatitude  = (googleMapView.getMapCenter().getLatitudeE6() + (latSpan / 2));
        final int leftLongitude  = (googleMapView.getMapCenter().getLongitudeE6() - (longSpan / 2));
        final int bottomLatitude  = (googleMapView.getMapCenter().getLatitudeE6() - (latSpan / 2));
        final int rightLongitude  = (googleMapView.getMapCenter().getLongitudeE6() + (longSpan / 2));
     
        // Convert the lat long to tile indices.
        final Point leftTopXY = Mercator.projectGeoPoint((double)topLatitude / 1E6
                                                       , (double)leftLongitude / 1E6
                                                       , zoomLevel
                                                       , new Point(0, 0));
        final Point rightBottomXY = Mercator.projectGeoPoint((double)bottomLatitude / 1E6
                                                           , (double)rightLongitude / 1E6
                                                           , zoomLevel
                                                           , new Point(0, 0));
        
        final int tileNeededAtLeft = leftTopXY.x;
        final int tileNeededAtRight = rightBottomXY.x;
        final int tileNeededAtTop = leftTopXY.y;
        final int tileNeededAtBottom = rightBottomXY.y;
        
        // Number of tiles per axis at this zoom, e.g. 8 at zoom 3.
        final int mapTileUpperBound = 1 << zoomLevel;

        // E.g. rows 2 to 4 and columns 5 to 7 give 3 * 3 = 9 tiles, so the provider is asked to
        // hold the whole visible set at once.
        int numNeeded = (tileNeededAtBottom - tileNeededAtTop + 1) * (tileNeededAtRight - tileNeededAtLeft + 1);
        mTileProvider.ensureCapacity(numNeeded);

        for (int y = tileNeededAtTop; y <= tileNeededAtBottom; y++) {
            for (int x = tileNeededAtLeft; x <= tileNeededAtRight; x++) {
                // Wraps indices that fall past the map edge, e.g. x = -1 at zoom 3 fetches column
                // 7. The position below still uses the unwrapped x, so the repeated tile appears
                // beside the edge.
                final int tileY = MyMath.mod(y, mapTileUpperBound);
                final int tileX = MyMath.mod(x, mapTileUpperBound);
                final MapTile tile = new MapTile(zoomLevel, tileX, tileY);
                final Drawable currentMapTile = mTileProvider.getMapTile(tile);
                if (currentMapTile != null) {
                    // We have found the tile and will now try to draw it
                    // If the currentMapTile is in the processing of downloading
                    //  then the currentMapTile is present but the Drawable inside will
                    //  not be drawn
                    // This logic is therefore necessary
                    GeoPoint gp = new GeoPoint((int) (Mercator.tile2lat(y,  zoomLevel) * 1E6), (int) (Mercator.tile2lon(x,  zoomLevel) * 1E6));
                    pj.toPixels(gp, mTilePos);
                    // The tile is stretched by the pinch factor with its top-left corner fixed,
                    // e.g. a 256-pixel tile at factor 1.5 spans 384 pixels.
                    int right = (int)(mTilePos.x + tileSizePx * mScaleFactor);
                    int bottom = (int)(mTilePos.y + tileSizePx * mScaleFactor);
                    mTileRect.set(mTilePos.x, mTilePos.y, right, bottom);
                    currentMapTile.setBounds(mTileRect);                    
                    currentMapTile.draw(c);
                }
            }
        }
    }

    public MapTileProviderBase getTileProvider() {

        return mTileProvider;
    }

    /**
     * Empties the provider's tile cache first, then detaches the provider.
     */
    public void unlinkTileProvider() {

        mTileProvider.clearTileCache();
        mTileProvider.detach();
    }
}
