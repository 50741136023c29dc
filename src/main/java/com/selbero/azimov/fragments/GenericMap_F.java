/*
 * Shows a venue, its sub-venue pins, event pins and KML routes on a Google-backed map, all driven
 * by the fragment arguments. onResume reads the arguments and either traces the routes at once,
 * first looks up an overlay tile URL (sport maps), or starts the event-pin query; it also starts
 * the venue query when a venue serial is given. onLoadFinished receives every cursor: the venue
 * result sets zoom and centre and downloads a tiles package, and once the tiles are ready,
 * loadMapOverlay adds the venue pin and asks for sub-venues at the current zoom. All overlays are
 * cleared in onPause and rebuilt on the next resume, with mGoogleMapView, set in
 * onActivityCreated, shared by every step.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.google.android.maps.OverlayItem;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.KmlRoute;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.BoundingBox;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.MapUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.view.maps.GMapOverlay;
import com.selbero.azimov.view.maps.MapWrapperView;

import java.util.Vector;

import org.osmdroid.google.wrapper.MapView;
import org.osmdroid.util.GeoPoint;

/**
 * A generic map fragment with overlays.
 */
public class GenericMap_F extends AzimovMapExtended_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private String TAG = "GenericMap_F";

    //
    // Loader ids.
    //
    private static final int LOADER_VENUE = 0;
    /**
     * Each id selects one query in onCreateLoader and one branch in onLoadFinished; restartLoader
     * with the same id replaces a run still in progress.
     */
    private static final int LOADER_SUBVENUES = 1;
    private static final int LOADER_EVENT_PINS = 2;
    private static final int LOADER_MAP_OVERLAY = 3;

    private OverlayItem mItem;
    /**
     * Read from the isTorch argument in onResume; gates showTorchTracking and presizes the route
     * vector.
     */
    private boolean mIsTorch;
    /**
     * From the isSport argument; with an overlay venue serial it sends route loading through the
     * overlay query first, and it turns start/finish pins on at any zoom.
     */
    private boolean mIsSport;

    /**
     * Bundle keys used only between getSubVenuesMapPins and the LOADER_SUBVENUES query.
     */
    private static final String LOADER_ARG_VENUE_SERIAL = "LOADER_ARG_VENUE_SERIAL";

    private static final String LOADER_ARG_GOOGLE_ZOOM = "LOADER_ARG_GOOGLE_ZOOM";

    @Override
    protected MapWrapperView.MapType getMapType() {
        // Must stay Google, because onActivityCreated casts getMapView() to the osmdroid Google
        // wrapper to reach the underlying view.
        return MapWrapperView.MapType.Google;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mGoogleMapView is assigned below and must be set before onResume, since route tracing,
        // overlays and onPause all dereference it.
        super.onActivityCreated(savedInstanceState);
        //
        // Get the google map view.
        //
        mGoogleMapView = ((MapView)getMapView()).getGoogleMapView();
        //
        // Clickable.
        //
        mGoogleMapView.setClickable(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        //
        // Remove the tiles overlays.
        //
        MapOverlaysUtils.removeTilesOverlays(mGoogleMapView);
        //
        // Remove all overlays.
        //
        mGoogleMapView.getOverlays().clear();
        //
        // Reset the start / finish pins overlay.
        //
        mStartFinishOverlay = null;
    }

    @Override
    public void onResume() {

        Bundle args = getArguments();

        // Flags are set before super.onResume() so isStartFinishPinsDisplayed and
        // showTorchTracking, which read them, report current values from then on; a missing key
        // leaves the previous value.
        if (args != null && args.containsKey("isTorch")) {
            mIsTorch = args.getBoolean("isTorch", false);
        }
        
        if (args != null && args.containsKey("isSport")) {
            mIsSport = args.getBoolean("isSport", false);
        }

        super.onResume();

        //
        // Load the route, event pins and venue given in the arguments.
        //
        if (args != null) {

            // With routes, a sport map that names an overlay venue waits for the overlay query,
            // which traces the route after the tiles or at once when no URL comes back; otherwise
            // the route is traced now.
            if (args.containsKey("kmlUrl")) {
                if (mIsSport && args.containsKey("mapOverlayVenueSerial")) {
                    getLoaderManager().restartLoader(LOADER_MAP_OVERLAY, args, this);
                } else {
                    traceTorchRoute(args);
                }
            } else if (args.containsKey("mapEventSerial")) {
                // Event pins are queried here only without routes; when routes exist,
                // traceTorchRoute restarts this loader after drawing them.
                getLoaderManager().restartLoader(LOADER_EVENT_PINS, args, this);
            }

            if (args.containsKey("mapVenueSerial")) {
                // Runs regardless of the route branch above.
                getLoaderManager().restartLoader(LOADER_VENUE, args, this);
            }
        }

    }

    @Override
    protected void refreshMap() {
        Bundle args = getArguments();
        // Re-queries sub-venues at the current zoom, only when a venue is shown.
        if(args != null && args.containsKey("mapVenueSerial")) {
            getSubVenuesMapPins();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Stays null for an unknown id, which makes this method return no loader.
        String sql = null;
        String[] bind = null;

        switch (id) {

            // Get the venue details.
            case LOADER_VENUE: {

                // LEFT JOIN keeps venues with no overlay map; their overlay columns come back
                // null.
                long serial = args.getLong("mapVenueSerial");
                //
                // The venue sql.
                //
                sql = String.format("SELECT %s FROM %s LEFT JOIN %s ON %s=%s WHERE %s=?",
                        LocogVenueDetails_F.PROJ_VENUE.columnsSql(),
                        "venue",
                        "overlay_map",
                        "overlay_map.serial",
                        "venue.overlay_map_ref",
                        "venue.serial");

                bind = new String[]{serial + ""};
            }
            break;

            // Get the sub venue pins.
            case LOADER_SUBVENUES: {

                // Sub-venues of the venue whose category pin zoom range contains the current zoom;
                // e.g. zoom 16 binds "16" twice, giving min <= 16 AND max >= 16. A venue with no
                // category has null bounds, so both comparisons fail and it is left out.
                sql = String.format("SELECT %s FROM %s LEFT JOIN %s ON %s=%s WHERE %s=? AND %s<=? AND %s>=?",
                        LocogVenueDetails_F.PROJ_SUBVENUES.columnsSql(),
                        "venue",
                        "venue_category",
                        "venue_category.serial",
                        "venue.venue_category_ref",
                        "venue.parent_ref",
                        "venue_category.pin_zoomlevel_min",
                        "venue_category.pin_zoomlevel_max");

                long venueSerial = args.getLong(LOADER_ARG_VENUE_SERIAL);
                String googleMapZoom = String.valueOf(args.getInt(LOADER_ARG_GOOGLE_ZOOM));
                bind = new String[]{String.valueOf(venueSerial), googleMapZoom, googleMapZoom};

            }
            break;

            // Get event pins.
            case LOADER_EVENT_PINS: {

                long serialEvent = args.getLong("mapEventSerial");

                // Three selects joined by UNION, which also drops duplicate rows: events linked as
                // children of the given event, each with its venue; the event itself with its
                // venue; and venues whose parent_ref equals the serial. All three use the same
                // projection, so every branch yields the same columns.
                String sqlTemplate = "SELECT %s FROM %s e_parent, %s, %s, %s "

                        // Where linked venue serial= venue serial.
                        + "WHERE %s = %s "

                        // Link to destination event.
                        + "AND e_parent.%s = %s AND %s = %s "

                        // Destination event.
                        + "AND e_parent.%s=? "

                        // Select UNION
                        + "UNION "

                        // The event itself.
                        + "SELECT %s FROM %s, %s WHERE %s = %s AND %s=%s "

                        // Select UNION
                        + "UNION "

                        // Venues whose parent is the given serial.
                        + "SELECT %s FROM %s WHERE %s=%s";

                sql = String.format(sqlTemplate,

                        // SELECT
                        LocogEventDetails_F.PROJECTION_EVENT_PINS.columnsSql(),

                        // FROM
                        "event",
                        "venue",
                        "event_event_links",
                        "event",

                        // WHERE clause
                        "event.venue",
                        "venue.serial",

                        // Link from the parent event to the child event

                        "serial",
                        "event_event_links.event_parent",
                        "event_event_links.event_child",
                        "event.serial",

                        // Predicate for the event

                        "serial",

                        // The event and its venue

                        LocogEventDetails_F.PROJECTION_EVENT_PINS.columnsSql(),
                        "event",
                        "venue",
                        "event.venue",
                        "venue.serial",

                        "event.serial",
                        serialEvent,
                        // Child venues

                        LocogEventDetails_F.PROJECTION_EVENT_PINS.columnsSql(),
                        "venue",
                        "venue.parent_ref",
                        serialEvent);

                // Fills the single ? in the first select; the other two selects have the serial
                // formatted into the text.
                bind = new String[]{serialEvent + ""};
            }
            break;

            // Get the overlay map url for the venue.
            case LOADER_MAP_OVERLAY:

                // Selects only tiles_url, which onLoadFinished reads as column 0.
                int serialVenue = args.getInt("mapOverlayVenueSerial");
                //
                // The venue sql.
                //
                sql = String.format("SELECT %s FROM %s LEFT JOIN %s ON %s=%s WHERE %s=?",
                        "overlay_map.tiles_url",
                        "venue",
                        "overlay_map",
                        "overlay_map.serial",
                        "venue.overlay_map_ref",
                        "venue.serial");
                bind = new String[]{serialVenue + ""};
                break;
        }

        return sql != null ? new SqlCursorLoader(getActivity(), Database.DB.get_sqlite_database(), sql, bind) : null;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // The number of records.
        final int count = data.getCount();

        if (count > 0) {

            // Nothing is dispatched on an empty cursor; the else branch below covers that case.
            switch (cursorLoader.getId()) {

                case LOADER_VENUE: {
                    // The venue query matches a single serial, so only the first row is used.
                    data.moveToFirst();
                    populateVenue(data);
                }
                break;

                case LOADER_SUBVENUES:
                case LOADER_EVENT_PINS:
                    // Sub-venue and event rows share one projection layout and are turned into
                    // pins the same way.
                    populateMapPins(data);
                    break;

                case LOADER_MAP_OVERLAY: {

                    data.moveToFirst();
                    String mapOverlayUrl = data.getString(0);

                    if (!TextUtils.isEmpty(mapOverlayUrl)) {
                        // onlyTiles skips the venue pin and sub-venue query, and the route is
                        // traced once the tiles are in place; an empty or null URL, which the LEFT
                        // JOIN gives for a venue without an overlay, traces the route right away.
                        displayMapOverlay(mapOverlayUrl, true, true);
                    } else {
                        traceTorchRoute(getArguments());
                    }

                }
                break;

            }

        } else {
            // With no rows the pin loaders only hide the activity indicator, the overlay query
            // still traces the route, and an empty venue result changes nothing.
            switch (cursorLoader.getId()) {

                case LOADER_SUBVENUES:
                case LOADER_EVENT_PINS:
                    hideActivityIndicator();
                    break;

                case LOADER_MAP_OVERLAY: {
                    traceTorchRoute(getArguments());
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * Populate the venue from the cursor.
     */
    private void populateVenue(final Cursor data) {

        double latFromDb = data.getDouble(LocogVenueDetails_F.PROJ_VENUE.index("venue.gps_lat"));
        double lonFromDb = data.getDouble(LocogVenueDetails_F.PROJ_VENUE.index("venue.gps_long"));

        double lat = latFromDb;
        double lon = lonFromDb;

        GeoPoint geoPointDefaultLoc = new GeoPoint(lat, lon);

        // Sets the map zoom level and center.
        int googleZoomLevel = 18;
        // 18 survives only if reading the zoom column throws; a zoom of 0 is replaced by 15 below.
        try {
            googleZoomLevel = data.getInt(LocogVenueDetails_F.PROJ_VENUE.index("overlay_map.zoom"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (googleZoomLevel == 0) {
            googleZoomLevel = 15;
        }

        getMapViewWrapper().setZoomLevelGoogle(googleZoomLevel);

        // Null when the venue has no overlay map, which also rules out the overlay coordinate
        // fallback.
        String db_tiles_url = data.getString(LocogVenueDetails_F.PROJ_VENUE.index("overlay_map.tiles_url"));

        //
        // If we cannot find the dereived GPS position and we have an overlay
        // use the overlay GPS.
        //
        if (db_tiles_url != null && latFromDb == 0 && lonFromDb == 0) {

            // Used only when both venue coordinates are exactly 0 and an overlay exists; e.g. a
            // venue at (0, 0) with an overlay at (51.5, -0.1) is centred on the overlay point.
            lat = data.getDouble(LocogVenueDetails_F.PROJ_VENUE.index("overlay_map.gps_lat"));
            lon = data.getDouble(LocogVenueDetails_F.PROJ_VENUE.index("overlay_map.gps_long"));

            geoPointDefaultLoc = new GeoPoint(lat, lon);
        }

        getMapViewWrapper().getController().setCenter(geoPointDefaultLoc);

        // Both flags false: after the tiles load, the venue pin is added and sub-venues are
        // queried.
        displayMapOverlay(db_tiles_url);
    }

    /**
     * Displays a map overlay.
     */
    private void displayMapOverlay(String mapOverlayUrl) {
        displayMapOverlay(mapOverlayUrl, false, false);
    }

    /**
     * Downloads / displays the overlay map.
     */
    private void displayMapOverlay(String mapOverlayUrl, final boolean onlyTiles, final boolean traceKmlRouteWhenFinish) {

        // The listener may be called on a worker thread, shown by newThread, and the map work is
        // then posted to the UI thread.
        MapOverlaysUtils.downloadTilesPackage(getActivity(), mapOverlayUrl, new OnStringListener() {

            @Override
            public void onStringReady(final String tilesPackageName, boolean newThread) {

                // The download can finish after the fragment is detached or the activity is
                // closing, when getActivity() would be null or the map no longer matters.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (newThread) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            loadMapOverlay(tilesPackageName, onlyTiles, traceKmlRouteWhenFinish);

                        }
                    });
                } else {
                    loadMapOverlay(tilesPackageName, onlyTiles, traceKmlRouteWhenFinish);
                }

            }
        });

    }

    /**
     * Loads the overlay map from the package.
     */
    private void loadMapOverlay(final String tilesPackageName, boolean onlyTiles, boolean traceKmlRouteWhenFinish) {

        //
        // Add the tiles overlay.
        //
        if (tilesPackageName != null) {
            MapOverlaysUtils.setupTilesOverlay(getActivity(), mGoogleMapView, tilesPackageName, true);
        }

        // False for the venue path, true for the sport overlay path, which only needs tiles before
        // the route.
        if (!onlyTiles) {

            // Central to the overlay.
            addVenuePin();

            // Get the subvenues.
            getSubVenuesMapPins();

        }

        if (traceKmlRouteWhenFinish) {
            traceTorchRoute(getArguments());
        }
    }

    /**
     * Expects kmlUrl to hold an Object[] of KmlRoute; every route grows one bounding box, so
     * setCenterAndZoom fits the view around all routes together.
     */
    private void traceTorchRoute(Bundle args) {
        //
        // If we have an KML route display it.
        //
        Object[] objects = (Object[]) args.get("kmlUrl");
        if (objects != null) {

            BoundingBox boundingBox = new BoundingBox(mGoogleMapView);
            
            //
            // Collect the route overlays.
            //
            mRouteOverlays = this.mIsTorch ? new Vector<>(objects.length) : new Vector<>();
            
            for (int i = 0; i < objects.length; i++) {
                KmlRoute kmlRoute = (KmlRoute) objects[i];
                MapUtil.traceKmlRoute(getActivity(), kmlRoute, boundingBox, null, mRouteOverlays, mGoogleMapView);
            }

            //
            // Add the route overlays.
            //
            mGoogleMapView.getOverlays().addAll(mRouteOverlays);
            boundingBox.setCenterAndZoom();

            //
            // Start / finish pins.
            //
            toggleStartFinishPins();

            // Restarted here because onResume skips the event-pin query when routes exist; the
            // activity check matters since this can run from the tiles download callback.
            if (args.containsKey("mapEventSerial")) {

                // Restart the event pin loader.

                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                getLoaderManager().restartLoader(LOADER_EVENT_PINS, args, this);
            }
        }
    }

    @Override
    protected boolean isStartFinishPinsDisplayed(int zoomLevel) {
        // Sport maps always show the start/finish pins, whatever the zoom.
        return super.isStartFinishPinsDisplayed(zoomLevel) || mIsSport;
    }

    //
    // Events.
    //

    /**
     * Get the sub venues for the current zoom level.
     */
    private void getSubVenuesMapPins() {

        // Build the arguments for the subvenues loader.
        Bundle args = new Bundle();
        // Callers reach here only when mapVenueSerial is present: refreshMap checks it, and
        // loadMapOverlay runs after the venue query that needs it.
        args.putLong(LOADER_ARG_VENUE_SERIAL, getArguments().getLong("mapVenueSerial"));
        // The zoom is captured now; later zoom changes need another call, through refreshMap, to
        // refresh the pins.
        args.putInt(LOADER_ARG_GOOGLE_ZOOM, getMapViewWrapper().getZoomLevelGoogle());

        //
        // Start the loader.
        //
        getLoaderManager().restartLoader(LOADER_SUBVENUES, args, this);

    }

    protected void addVenuePin() {

        // The centre pin is built from the serial alone, in its own marker overlay.
        int venueSerial = (int) getArguments().getLong("mapVenueSerial");

        //
        // Add the pin for the center of the map.
        //
        GMapOverlay markersOverlay = new GMapOverlay(getResources().getDrawable(R.drawable.pin_default),
                getActivity(), this.mGoogleMapView, R.layout.balloon_2lines_picture);

        Venue venue = new Venue(venueSerial);

        addVenueToOverlay(venue, markersOverlay, false);

        // Populate
        markersOverlay.populateOverlay();

        mGoogleMapView.getOverlays().add(markersOverlay);

        mGoogleMapView.postInvalidate();

    }
    
    @Override
    protected boolean showTorchTracking() {
        // Torch tracking shows only on torch maps, and only if the superclass also allows it.
        return super.showTorchTracking() && mIsTorch;
    }
}
