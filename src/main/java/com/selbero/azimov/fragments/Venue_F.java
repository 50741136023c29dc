/*
 * Shows one venue, picked by the int "serial" argument, with its name, an inline map and two tab
 * buttons that swap a details fragment or an events-list fragment into R.id.tab_layout.
 * onActivityCreated reads the serial, builds a Venue and centers the map on the venue's point, or
 * on austin_Geo when there is none. It also wires the touch and click listeners. For a venue with
 * a point, touching the inline map hides the scroll layout and opens a full-screen map with a
 * focused pin. Both tab methods use the serial field and the buttons that onActivityCreated looks
 * up first.
 */
package com.selbero.azimov.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Venue;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

@Deprecated
public final class Venue_F extends Azimov_F {

    public static final String TAG = "Venue_F";

    /**
     * The serial goes in the arguments bundle, not a field, so onActivityCreated can read it back
     * after the system recreates the fragment.
     */
    public static Venue_F newInstance(int serial) {
        Venue_F f = new Venue_F();
        Bundle args = new Bundle();
        args.putInt("serial", serial);
        f.setArguments(args);

        return f;
    }

    /**
     * Fallback map center for a venue without a point; the int constructor takes latitude and
     * longitude in millionths of a degree, the same E6 units read from the venue's point.
     */
    public static GeoPoint austin_Geo = new GeoPoint(30266000, -97739000);
    /**
     * Venue key from the arguments; it is passed on to the tab fragments and compared with their
     * own serial to decide whether they can be reused.
     */
    public int                       serial;
    private Venue                    venue;
    private LinearLayout             scroll;
    private RelativeLayout           map_fullscreen_layout;
    private MapView                  map_fullscreen, map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.venue, container, false);
    }

    private Venue_Details_F venue_details_fragment;
    private Button          tab_details;

    private Venue_ListEvents_F venue_listevents_fragment;
    private Button             tab_listevents;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no arguments the NPE is caught and the method returns before any view is filled or
        // any listener is set, so the tab buttons stay unbound.
        try {
            this.serial = getArguments().getInt("serial");
        } catch (NullPointerException e) {
            return;
        }

        venue = new Venue(serial);

        TextView name = (TextView) getView().findViewById(R.id.name);
        name.setText(venue.name());

        // venue.point() returns a GeoPoint of another class than the osmdroid one the maps use, so
        // it is copied through its E6 values; it is final because the touch listener reads it.
        final com.google.android.maps.GeoPoint venue_point = venue.point();

        this.map = (MapView) getView().findViewById(R.id.map);
        this.map_fullscreen = (MapView) getView().findViewById(R.id.map_fullscreen);
        this.map_fullscreen_layout = (RelativeLayout) getView().findViewById(
                R.id.map_fullscreen_layout);
        this.scroll = (LinearLayout) getView().findViewById(R.id.scroll);

        map.setTileSource(TileSourceFactory.MAPQUESTOSM);

        if (venue_point != null)
        {
            map.getController().setZoom(16);
            map.getController().setCenter(
                    new GeoPoint(venue_point.getLatitudeE6(), venue_point
                            .getLongitudeE6()));

            // Final because the full-screen overlay built in the touch listener reuses this
            // one-item list, so both maps show the same pin.
            final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
            OverlayItem item = new OverlayItem(venue.name(), venue.address(), new GeoPoint(
                    venue_point.getLatitudeE6(), venue_point.getLongitudeE6()));
            item.setMarker(getResources().getDrawable(R.drawable.pin_default));
            items.add(item);
            // getBitmap returns pin_default whatever bitmap the overlay asks for, so the app's pin
            // replaces the library's default icons on both maps.
            final DefaultResourceProxyImpl mResourceProxy = new DefaultResourceProxyImpl(getActivity())
            {

                @Override
                public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
                    return BitmapFactory.decodeResource(Venue_F.this.getResources(), R.drawable.pin_default);
                }
            };
            ItemizedIconOverlay<OverlayItem> placesLocationOverlay =
                    new ItemizedIconOverlay<OverlayItem>(items, null, mResourceProxy);
            map.getOverlayManager().add(placesLocationOverlay);

            // Returning true consumes the touch, so the inline map never pans or zooms itself;
            // instead it sets up the full-screen map and adds a new focused overlay to it when
            // touched.
            map.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    scroll.setVisibility(View.GONE);
                    map_fullscreen.setTileSource(TileSourceFactory.MAPQUESTOSM);
                    map_fullscreen.setBuiltInZoomControls(true);
                    map_fullscreen.setMultiTouchControls(true);
                    map_fullscreen.getController().setZoom(16);
                    map_fullscreen.getController().setCenter(
                            new GeoPoint(venue_point.getLatitudeE6(), venue_point
                                    .getLongitudeE6()));

                    ItemizedOverlayWithFocus<OverlayItem> placesLocationOverlayWithFocus =
                            new ItemizedOverlayWithFocus<OverlayItem>(items,
                                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                                        @Override
                                        public boolean onItemLongPress(int i, OverlayItem item) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onItemSingleTapUp(int i, OverlayItem item) {
                                            // Yes, I consumed the "ontap-down"
                                            return true;
                                        }
                                    }, mResourceProxy);
                    placesLocationOverlayWithFocus.setMarkerFocusedBackgroundColor(Color.rgb(80, 80,
                            80));
                    placesLocationOverlayWithFocus.setDescriptionTextColor(Color.rgb(255, 255, 255));
                    placesLocationOverlayWithFocus.setDescriptionTextSize(14f);
                    placesLocationOverlayWithFocus.setTitleTextColor(Color.rgb(255, 255, 255));
                    placesLocationOverlayWithFocus.setTitleTextSize(14f);
                    placesLocationOverlayWithFocus.setFocusedItem(0);
                    map_fullscreen.getOverlayManager().add(placesLocationOverlayWithFocus);

                    map_fullscreen_layout.setVisibility(View.VISIBLE);
                    return true;
                }
            });
        }
        else
        {
            map.getController().setZoom(12);
            map.getController().setCenter(austin_Geo);
            // Consumes every touch, so the fallback map stays fixed and, unlike the located case,
            // never opens the full-screen map.
            map.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        tab_details = (Button) getView().findViewById(R.id.tab_details);
        tab_details.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                show_Details_Tab();
            }

        });

        tab_listevents = (Button) getView().findViewById(R.id.tab_events);
        tab_listevents.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                show_Events_Tab();
            }

        });

        // tab_layout is looked up on the activity, not in this fragment's view; the details tab
        // opens by itself only when that container exists and is visible.
        View venue_details_fragment_layout = getActivity().findViewById(R.id.tab_layout);
        if (venue_details_fragment_layout != null
                && venue_details_fragment_layout.getVisibility() == View.VISIBLE)
        {
            show_Details_Tab();
        }
    }

    /**
     * The disabled button marks the active tab. The fragment already in tab_layout is reused only
     * if it is a Venue_Details_F with the same serial; otherwise a new one is swapped in with a
     * fade. Example: the container holds details for serial 5 while this serial is 7, so a fresh
     * details fragment for 7 replaces it.
     */
    public void show_Details_Tab() {
        tab_details.setEnabled(false);
        tab_listevents.setEnabled(true);

        Fragment tab_layout = getFragmentManager().findFragmentById(R.id.tab_layout);

        boolean tab_layout_instanceof = tab_layout instanceof Venue_Details_F;
        if (tab_layout_instanceof)
        {
            venue_details_fragment = (Venue_Details_F) tab_layout;
        }

        // The last clause covers a details fragment still held in the field from an earlier call
        // while the container now shows the events list.
        if (venue_details_fragment == null
                || (tab_layout_instanceof && venue_details_fragment.serial != serial)
                || !tab_layout_instanceof)
        {
            venue_details_fragment = new Venue_Details_F();

            Bundle args = new Bundle();
            args.putInt("serial", serial);
            venue_details_fragment.setArguments(args);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.tab_layout, venue_details_fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    /**
     * Mirror of show_Details_Tab for Venue_ListEvents_F, with the same rule: the current fragment
     * is kept only if it is an events list for this serial.
     */
    public void show_Events_Tab() {
        tab_details.setEnabled(true);
        tab_listevents.setEnabled(false);

        Fragment tab_layout = getFragmentManager().findFragmentById(R.id.tab_layout);

        boolean tab_layout_instanceof = tab_layout instanceof Venue_ListEvents_F;
        if (tab_layout_instanceof)
        {
            venue_listevents_fragment = (Venue_ListEvents_F) tab_layout;
        }

        if (venue_listevents_fragment == null
                || (tab_layout_instanceof && venue_listevents_fragment.serial != serial)
                || !tab_layout_instanceof)
        {
            venue_listevents_fragment = new Venue_ListEvents_F();

            Bundle args = new Bundle();
            args.putInt("serial", serial);
            venue_listevents_fragment.setArguments(args);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.tab_layout, venue_listevents_fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

}
