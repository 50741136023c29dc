/*
 * Shows venues as markers on an osmdroid map and swaps the marker overlay on each refresh.
 * refreshMap fills mMapItems on a background thread via loadMapItems, growing the parent's
 * bounding box as it goes. Back on the UI thread it replaces mMarkersOverlay with one built from
 * those items and centers on the top filter or the box. overlayItemFromVenue picks each marker
 * icon from scavenger-hunt check-in state or the venue category picture. A category picture that
 * arrives late is patched into whichever overlay is current at that time.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.ScavengerHuntProgress_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.ScavengerHunt;
import com.selbero.azimov.model.TopFilterVenue;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.MapUtil;
import com.selbero.azimov.view.DaySelector;
import com.selbero.azimov.view.maps.MapWrapperView;
import com.selbero.azimov.view.maps.OSMapOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * An Open Streets Map Fragment using the {@link MapView} class.
 *
 */
public class OSMap_F extends AzimovMapExtended_F {

    // Map objects
    private OSMapOverlay mMarkersOverlay;
    private Drawable mPinDrawbale;
    private MapView mOSMapView;
    private ArrayList<OverlayItem> mMapItems;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get map views from parent
        mOSMapView = (MapView) getMapView();
        // Fallback pin for venues whose category picture is not yet available when the marker is
        // built.
        mPinDrawbale = getResources().getDrawable(R.drawable.pin_default);

        // clean and show markers
        cleanMapAndShow();
    }

    @Override
    protected MapWrapperView.MapType getMapType() {
        // Reports the Bing map type to the parent map wrapper.
        return MapWrapperView.MapType.Bing;
    }

    @Override
    protected void refreshMap() {

        // If we have a top filter
        if (!TopFilterVenue.isEmpty()) {
            // Centers once before loading so the map already shows the filter area; onPostExecute
            // centers again once the markers exist.
            centerToTopFilterVenueLocation();
        }

        // load items in background, then replace the markers overlay
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (mMarkersOverlay != null) {
                    // Drops the previous refresh's overlay so markers are not stacked twice on the
                    // map.
                    mOSMapView.getOverlayManager().remove(mMarkersOverlay);
                }
                // Must run after doInBackground, because the new overlay is built from the
                // mMapItems list that loadMapItems just filled.
                initEventsOverlay();
                mOSMapView.getOverlayManager().add(mMarkersOverlay);

                mOSMapView.postInvalidate();

                // center to filter, if any
                if (!TopFilterVenue.isEmpty()) {
                    centerToTopFilterVenueLocation();
                } else {
                    // Without a top filter, the map fits the bounding box that loadMapItems
                    // extended with each placed venue.
                    getBoundingBox().setCenterAndZoom();
                }

            }

            @Override
            protected Void doInBackground(Void... params) {

                // Runs off the UI thread; it opens a database cursor and creates a Venue per row,
                // and it writes mMapItems, which onPostExecute then reads.
                loadMapItems();

                return null;
            }
        }).execute();
    }

    /**
     * Center Map to top filter location
     */
    protected void centerToTopFilterVenueLocation() {
        // check for filter, select filter counter part
        TopFilterVenue topFilter = new TopFilterVenue(TopFilterVenue.getTopFilterSerialFromPrefs(getActivity()));
        if (topFilter.isGpsValid()) {
            MapController mc = mOSMapView.getController();
            // The int GeoPoint constructor takes microdegrees, so degrees are scaled by one
            // million and truncated, e.g. 48.1372 becomes 48137200.
            GeoPoint point = new GeoPoint((int) (topFilter.getCentral_gps_lat() * 1E6),
                    (int) (topFilter.getCentral_gps_lng() * 1E6));
            mc.setCenter(point);
            mc.setZoom(topFilter.getCentral_gps_zoom_level());
        } else {
            getBoundingBox().setCenterAndZoom();
        }

    }

    /**
     * Load map locations, show markers
     */
    protected void loadMapItems() {

        // init
        mMapItems = new ArrayList<OverlayItem>();

        // do we have a single one?
        if (onlyShowOneVenue()) {

            // Single-venue mode adds at most one item and does not update the bounding box.
            Venue venue = new Venue(oneVenueSerial());
            OverlayItem overlayItem = overlayItemFromVenue(venue);
            if (overlayItem != null) {
                mMapItems.add(overlayItem);
            }

        } else {

            // check day active
            Date dayFilter = null;
            // The day filter applies only while the day selector is visible; otherwise null is
            // passed to Venue.places.
            if (getDaySelectorVisibilityListener().isDaySelectorVisible()) {
                dayFilter = DaySelector.getSelectedDayDate(getActivity());
            }

            // get top filter
            int topFilter = TopFilterVenue.getTopFilterSerialFromPrefs(getActivity());

            Cursor cursor = Venue.places(getActivity(), dayFilter, topFilter);

            while (cursor.moveToNext()) {

                // convert
                int venueSerial = cursor.getInt(0);
                Venue venue = new Venue(venueSerial);
                OverlayItem overlayItem = overlayItemFromVenue(venue);
                if (overlayItem != null) {
                    mMapItems.add(overlayItem);
                    // Only venues that produced a marker (both coordinates present) extend the
                    // bounding box.
                    getBoundingBox().update(venue.gpsLat().doubleValue(), venue.gpsLong().doubleValue());
                }

            }
            cursor.close();
        }

    }

    /**
     * Create an {@link OverlayItem} from a venue
     * 
     * @param venue
     */
    private OverlayItem overlayItemFromVenue(Venue venue) {

        // Venues missing either coordinate get no marker; both callers skip a null result.
        if (venue.gpsLat() == null || venue.gpsLong() == null) {
            return null;
        }

        // The item uid is the venue serial as text; onItemSingleTapUp parses it back to rebuild
        // the Venue.
        OverlayItem venueItem = new OverlayItem(String.valueOf(venue.serial()), venue.name(), "", new GeoPoint(
                venue.gpsLat(), venue.gpsLong()));

        if (venueItem != null) {

            // finally, place marker on map
            if (Settings.getBoolean("CONFIG_scavenger_hunt", false) && venue.isScavengerHunt()) {

                // get icon
                Drawable iconPlace = null;
                if (ScavengerHunt.isCheckedIn(getActivity(), venue.serial())) {
                    Bitmap bitmapIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_checkedin))
                            .getBitmap();
                    iconPlace = MapUtil.prepareDrawableMapMarker(getResources(), bitmapIcon);
                } else {
                    Bitmap bitmapIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_unchecked))
                            .getBitmap();
                    iconPlace = MapUtil.prepareDrawableMapMarker(getResources(), bitmapIcon);
                }

                venueItem.setMarker(iconPlace);

            } else {

                // fix overlay
                final OverlayItem overlayItem = venueItem;

                // check if user-define static map icon should be used
                final VenueCategory venueCategory = new VenueCategory(venue.venueCategoryRef());
                // A bitmap already at hand is used at once; otherwise the default pin is shown,
                // and this listener may later swap in the category picture.
                Bitmap bmpIcon = venueCategory.picture(new FileCache.Listener() {

                    @Override
                    public void resourceLoaded(String url, File files2, boolean refreshed) {
                        // get icon
                        Bitmap bmpIcon = venueCategory.picture(null);

                        // validate
                        if (getActivity() != null && bmpIcon != null && mOSMapView != null && mMarkersOverlay != null) {
                            Drawable iconPin = MapUtil.prepareDrawableMapMarker(getResources(), bmpIcon);

                            // Updates the marker in whatever overlay is current, which may be a
                            // newer overlay than the one the item was first built for.
                            mMarkersOverlay.updateMarker(overlayItem, iconPin);
                            mOSMapView.postInvalidate();
                        }
                    }
                });

                if (bmpIcon != null) {

                    // finally, place marker on map overlays
                    Drawable iconPin = MapUtil.prepareDrawableMapMarker(getResources(), bmpIcon);
                    venueItem.setMarker(iconPin);

                } else {
                    // The default pin stands in until the category picture loads.
                    venueItem.setMarker(mPinDrawbale);
                }
            }

        }

        return venueItem;
    }

    /**
     * Create map events, set them up
     */
    private void initEventsOverlay() {

        // Tapping a marker opens its balloon and fills it from the venue whose serial is stored as
        // the item uid.
        mMarkersOverlay = new OSMapOverlay(getActivity(), mMapItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {

                if (item == null) {
                    return false;
                }

                // display baloon
                mMarkersOverlay.displayBalloon(item, true);

                // find item
                String id = item.getUid();
                Venue venue = new Venue(Integer.parseInt(id));

                populateBalloon(mMarkersOverlay.getBalloonLayout(), venue);

                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                // Long presses are not consumed.
                return false;
            }
        }, mOSMapView, R.layout.balloon_2lines_picture) {
            // A tap on the map first hides any open balloon; the tap is then passed on to the
            // superclass.
            @Override
            public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
                mMarkersOverlay.hideBalloon();
                return super.onSingleTapUp(event, mapView);
            }
        };

        // scavenger hunt button
        int topFilterSerial = TopFilterVenue.getTopFilterSerialFromPrefs(getActivity());
        // The scavenger button starts hidden and is shown only when the top filter's map type is
        // "scavenger".
        ImageView scavengerView = (ImageView) getView().findViewById(R.id.map_scavenger);
        scavengerView.setVisibility(View.GONE);
        if (!TopFilterVenue.isEmpty()) {

            TopFilterVenue topFilter = new TopFilterVenue(topFilterSerial);
            String mapType = topFilter.getMapType();

            // do we have map type?
            if (mapType != null) {

                // scavenger hunt type?
                if (mapType.equals("scavenger")) {
                    // show
                    scavengerView.setVisibility(View.VISIBLE);
                    // Its image is the bitmap Settings keeps under this resource name.
                    scavengerView.setImageBitmap(Settings.getBitmap("RES_scavengerhunt_map"));
                    scavengerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // go
                            Intent scavengerIntent = new Intent(getActivity(), ScavengerHuntProgress_Activity.class);
                            OSMap_F.this.startActivity(scavengerIntent);
                        }
                    });

                }
            }
        }
    }

}
