/*
 * Builds a details screen as one merged list: a header, sections chosen by a subclass, and
 * trailing divider rows. Subclasses give the section ids and build each section with the helpers
 * here. Once their loader delivers a cursor, they call the populate methods, which fill the
 * Follow, Getting there, description, social check-in, JSON and RSS sections. Each section's
 * separator views and adapter are kept in maps keyed by section id, so a section whose data turns
 * out empty can be collapsed later. The subclass attaches a map view, which is redrawn in onResume
 * and stripped of overlays in onPause. Descriptions, feeds, traffic alerts and check-in counts can
 * arrive off the UI thread, so their results are posted to the UI thread after checking that the
 * activity is still there.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.EventList_Activity;
import com.selbero.azimov.GenericMap_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.WebView_Activity;
import com.selbero.azimov.adapter.JsonUrlAdapter;
import com.selbero.azimov.adapter.LineBarAdapter;
import com.selbero.azimov.adapter.LineBarWithHeaderAdapter;
import com.selbero.azimov.adapter.LocogMergeAdapter;
import com.selbero.azimov.adapter.RssUrlAdapter;
import com.selbero.azimov.adapter.ShowMoreCursorAdapter;
import com.selbero.azimov.interfaces.OnFbPlacesResultListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.LocogTopFilterEnum;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.RealTimeTrafficService;
import com.selbero.azimov.social.Foursquare;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.ThemeUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.LineButton;
import com.selbero.azimov.view.maps.GMapOverlay;
import com.selbero.azimov.view.maps.MapViewWithCallback;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocogDetails_F extends AzimovList_F implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Columns for the category query. The third selects the category serial under the alias _id,
     * because Android cursor adapters need a column with that name; bindView reads all three
     * through this projection.
     */
    static final Projection PROJ_CATEGORIES = new Projection(
            "event_category.name",
            "event_category.picture_url",
            "event_category.serial _id");
    /**
     * The map view inside the osmdroid wrapper, set in setMapViewWrapper. Overlays are added to
     * and cleared from this view, and it stays null until a subclass calls that method, so
     * cleanMapView skips it in that case.
     */
    private MapView mGoogleMapView;
    private View mHeaderView;
    private View mLoadingView;
    private ViewGroup mMapLayout;
    /**
     * Wrapper handed in by the subclass; only read back through getMapViewWrapper.
     */
    private MapViewWithCallback mMapView;
    /**
     * The single adapter behind the list. Rows appear in the order they are added, so initDataset
     * and addSeparator decide the visual order of the header, separators, sections and trailing
     * spacers.
     */
    private LocogMergeAdapter mMergeAdapter;
    /**
     * Serial taken from the fragment arguments in onActivityCreated; it stays 0 when none of the
     * three keys is present.
     */
    private int mSerial;
    protected View mSocialCheckinView;
    /**
     * Category filter that decides the torch, sport and see-and-do checks below; it is null unless
     * a subclass sets it, and every check then returns false.
     */
    protected LocogTopFilterEnum mTopFilterEnum;
    /**
     * Adapter registered for each section id by addToMergeAdapter(int, ListAdapter). Sections
     * added as plain views have no entry, so getSectionAdapter returns null for them.
     */
    private HashMap<Integer, ListAdapter> mSectionAdapterMap = new HashMap<Integer, ListAdapter>();
    /**
     * This map and the next two hold the text, line and space views made by addSeparator for each
     * section id, so hideSeparator can collapse all three together.
     */
    private HashMap<Integer, View> mSectionSeparatorMap = new HashMap<Integer, View>();
    private HashMap<Integer, View> mSectionSeparatorLineMap = new HashMap<Integer, View>();
    private HashMap<Integer, View> mSectionSeparatorSpaceMap = new HashMap<Integer, View>();
    /**
     * Follow section
     */
    LineBarWithHeaderAdapter mFollowAdapter = new LineBarWithHeaderAdapter(R.id.view_type_linebar, R.id.view_type_linebar) {
        @Override
        public String getHeaderTitle() {
            return "Follow";
        }

        // Works out the action by comparing the tapped item's title with string resources, so item
        // titles must match those strings exactly. Only the first two branches set a URL to open
        // in the in-app web view; the tweet branch shares directly and leaves url null.
        @Override
        public void onItemClick(View v, LineBarAdapter.LineBarItem item, int pos) {
            String url = null;
            if (item.title.equals(getString(R.string.london_2012_on_twitter))) {
                url = Settings.getString("info_twitter_url", "http://twitter.com/#!/london2012");
            } else if (item.title.equals(getString(R.string.view_related_tweets))) {
                // The subtitle holds the hashtag. Encoding '#' as %23 keeps it in the search query
                // instead of turning it into a URL fragment, for example "#torch" becomes
                // "%23torch".
                String hash = ((LineButton) v).getSubtitle().replaceAll("#", "%23");
                url = String.format("http://twitter.com/search/%s", hash);
            } else if (item.title.equals(getString(R.string.tweet_torchbearer))) {
                // The subtitle here is passed on as the link placed into the tweet text.
                LocogDetails_F.tweetTorchBearer(getActivity(), ((LineButton) v).getSubtitle());
            }
            if (url != null) {
                WebView_Activity.launch(getActivity(), url);
            }
        }

    };
    /**
     * Getting there section
     */
    LineBarWithHeaderAdapter mGettingThereAdapter = new LineBarWithHeaderAdapter(R.id.view_type_linebar, R.id.view_type_linebar) {
        @Override
        public String getHeaderTitle() {
            return "Getting there";
        }

        @Override
        public void onItemClick(View v, LineBarAdapter.LineBarItem item, int pos) {
            // The extras keys are checked in priority order: a "url" opens the web view, venue
            // coordinates open an external Google Maps intent, and a venue serial opens the in-app
            // map. Items without extras, or with none of these keys, do nothing when tapped.
            if (item.extras != null) {
                if (item.extras.containsKey("url")) {
                    WebView_Activity.launch(getActivity(), item.extras.getString("url"));
                } else if (item.extras.containsKey("com.selbero.azimov.model.Venue.KEY_LAT")) {
                    Android.gmapsCenterIntent(getActivity(), LocationUtil.geoPointFromLatLon(item.extras.getDouble("com.selbero.azimov.model.Venue.KEY_LAT"),
                            item.extras.getDouble("com.selbero.azimov.model.Venue.KEY_LONG")),
                            item.extras.getString("com.selbero.azimov.model.Venue.KEY_NAME"),
                            "Plan your journey");
                } else if (item.extras.containsKey("mapVenueSerial")) {
                    // The in-app map also gets the current torch and sport flags.
                    GenericMap_Activity.launch(getActivity(), item.extras.getInt("mapVenueSerial"), isTorch(), isSport());
                }
            }
        }
    };
    /**
     * Description section
     */
    protected TextView mDescription;

    public View getHeaderView() {
        return mHeaderView;
    }

    public View getLoadingView() {
        return mLoadingView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the loading indicator is looked up here. The list and its rows are built later, in
        // initDataset.
        View view = inflater.inflate(R.layout.fragment_locog_details, container, false);
        mLoadingView = view.findViewById(R.id.loading);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Get the args
        Bundle bundle = getArguments();
        // The serial is read from the first of three keys that is present. Because containsKey was
        // checked first, the getInt default only applies if the stored value is not an int.
        if (bundle.containsKey("serial")) {
            // Created with a serial
            mSerial = bundle.getInt("serial", 9000017);
        } else if (bundle.containsKey("com.selbero.azimov.model.Event.KEY_SERIAL")) {
            mSerial = bundle.getInt("com.selbero.azimov.model.Event.KEY_SERIAL", 9000017);
        } else if (bundle.containsKey("com.selbero.azimov.model.Index.KEY_SERIAL")) {
            mSerial = bundle.getInt("com.selbero.azimov.model.Index.KEY_SERIAL", 9000017);
        }

        // Call through super
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    protected void initDataset() {
        // A fresh merge adapter is created and set as the list adapter, so calling this again
        // replaces the whole list and leaves the section maps holding views from the old one.
        mMergeAdapter = new LocogMergeAdapter();
        setListAdapter(mMergeAdapter);
        mHeaderView = View.inflate(getActivity(), R.layout.details_header_locog, null);
        mMergeAdapter.addView(mHeaderView, false);
        // Sections are added in the order the subclass returns its ids. Each addSection call is
        // expected to add a separator and content through the helpers here.
        for (int sectionId : getSectionIds()) {
            addSection(sectionId);
        }
        // add final divider line to merge adapter
        View line = new View(getActivity());
        // A one-pixel closing divider after the last section.
        line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundResource(R.color.divider_line);
        mMergeAdapter.addView(line);
        // add divider space line to merge adapter
        View space = new View(getActivity());
        // A 60dp spacer row at the bottom of the list, after the closing divider.
        space.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToPixel(getActivity(), 60)));
        space.setBackgroundResource(R.color.divider_space_line);
        mMergeAdapter.addView(space);
    }

    /**
     * Text for a section's separator, used by addSeparator.
     */
    protected abstract CharSequence getSectionSeparatorText(int sectionId);

    /**
     * Adds the rows of one section to the merge adapter; called once per id from initDataset.
     */
    protected abstract void addSection(int sectionId);

    /**
     * Ids of the sections to build, in display order. The same ids are the keys used with the
     * separator and adapter maps.
     */
    protected abstract int[] getSectionIds();

    @Override
    public void onResume() {
        super.onResume();
        // The subclass redraws the map each time the fragment resumes; this matches cleanMapView
        // in onPause, which removes every overlay.
        displayMapView();
    }

    protected abstract void displayMapView();

    @Override
    public void onPause() {
        super.onPause();
        // Overlays are cleared on pause, so displayMapView must add them again on the next resume.
        cleanMapView();
    }

    public long getSerial() {
        return mSerial;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Hides the loading indicator whether the loader finishes or is reset; subclasses that
        // override these should keep this.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Goes through getLoadingView, which returns the same view as mLoadingView.
        getLoadingView().setVisibility(View.GONE);
    }

    /**
     * Adds a divider line and empty space line to the merge adapter and adds a text view with the section text
     */
    protected void addSeparator(int sectionId) {
        // add divider line to merge adapter
        View line = new View(getActivity());
        // A one-pixel-high divider line. It, the 10dp space and the text view are added in that
        // order, so the separator sits just above whatever the section adds next.
        line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundResource(R.color.divider_line);
        mMergeAdapter.addView(line);
        // Each view is stored under the section id. Calling addSeparator twice for one id replaces
        // the stored views, and the earlier ones stay in the adapter where hideSeparator can no
        // longer reach them.
        mSectionSeparatorLineMap.put(sectionId, line);
        // add divider space line to merge adapter
        View space = new View(getActivity());
        // A 10dp coloured gap between the divider and the separator text.
        space.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToPixel(getActivity(), 10)));
        space.setBackgroundResource(R.color.divider_space_line);
        mMergeAdapter.addView(space);
        mSectionSeparatorSpaceMap.put(sectionId, space);
        // add text view section separator
        TextView separator = (TextView) getActivity().getLayoutInflater().inflate(R.layout.details_separator, null);
        // The subclass supplies the text for this section id.
        separator.setText(getSectionSeparatorText(sectionId));
        mMergeAdapter.addView(separator);
        mSectionSeparatorMap.put(sectionId, separator);
    }

    /**
     * Collapses the three separator views of a section. The section's own rows are left alone;
     * callers remove or empty them themselves. Ids without a separator are ignored.
     */
    protected void hideSeparator(int sectionId) {
        // hide divider line
        View line = mSectionSeparatorLineMap.get(sectionId);
        if (line != null) {
            line.setVisibility(View.GONE);
            // The height is set to 0 as well as GONE so the row keeps no space in the list.
            line.getLayoutParams().height = 0;
        }
        // hide divider space line
        View space = mSectionSeparatorSpaceMap.get(sectionId);
        if (space != null) {
            space.setVisibility(View.GONE);
            space.getLayoutParams().height = 0;
        }
        // hide separator text view
        TextView separator = (TextView) mSectionSeparatorMap.get(sectionId);
        if (separator != null) {
            separator.setVisibility(View.GONE);
            // A TextView sets its height through setHeight instead of layout params.
            separator.setHeight(0);
        }
    }

    /**
     * The LineButton is wrapped in a RelativeLayout and the wrapper is what the adapter holds. To
     * remove it later, pass the returned button to removeWrappedViewFromMergeAdapter, which
     * removes its parent.
     */
    protected LineButton createWrappedLineButtonAndAddToMergeAdapter() {
        RelativeLayout parent = new RelativeLayout(getActivity());
        LineButton lb = new LineButton(getActivity());
        parent.addView(lb);
        mMergeAdapter.addView(parent);
        return lb;
    }

    /**
     * Same wrapping as the line button: the adapter holds the RelativeLayout parent, and the
     * divider inside it is returned.
     */
    protected View createWrappedDividerAndAddToMergeAdapter() {
        RelativeLayout parent = new RelativeLayout(getActivity());
        View lineDivider = ViewUtil.makeListSeparatorItemNoPadding(getActivity());
        parent.addView(lineDivider);
        mMergeAdapter.addView(parent);
        return lineDivider;
    }

    protected TextView createTextViewAndAddToMergeAdapter() {
        TextView textView = new TextView(getActivity());
        // The same computed padding goes on all four sides, and the text is black; the caller sets
        // the text.
        int padding = Android.pixelToDp(getActivity(), 4);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(getResources().getColor(R.color.black));
        mMergeAdapter.addView(textView);
        return textView;
    }

    /**
     * Returns the adapter registered for this id, or null if the section was added as a view or
     * never registered. The JSON and RSS populate methods cast this result, so their sections must
     * have been registered with the matching adapter type.
     */
    protected ListAdapter getSectionAdapter(int sectionId) {
        return mSectionAdapterMap.get(sectionId);
    }

    protected View getSectionSeparator(int sid) {
        return mSectionSeparatorMap.get(sid);
    }

    /**
     * Registers the adapter by section id, then appends it to the list, so getSectionAdapter can
     * find it later.
     */
    protected void addToMergeAdapter(int sectionId, ListAdapter adapter) {
        mSectionAdapterMap.put(sectionId, adapter);
        mMergeAdapter.addAdapter(adapter);
    }

    /**
     * The section id is not used; the view is appended without an entry in the adapter map.
     */
    protected void addToMergeAdapter(int sectionId, View view) {
        mMergeAdapter.addView(view);
    }

    protected void removeFromMergeAdapter(View view) {
        mMergeAdapter.removeView(view);
    }

    /**
     * Expects the inner view returned by one of the createWrapped helpers and removes its
     * RelativeLayout parent from the adapter.
     */
    protected void removeWrappedViewFromMergeAdapter(View view) {
        mMergeAdapter.removeView((View) view.getParent());
    }

    protected void setMapViewWrapper(MapViewWithCallback mapViewWithCallback) {
        mMapView = mapViewWithCallback;
        // The wrapper's map must be the osmdroid Google wrapper, otherwise this cast fails. The
        // Google MapView taken from it is where overlays are added and cleared.
        mGoogleMapView = ((org.osmdroid.google.wrapper.MapView) mMapView.getMapView()).getGoogleMapView();
        // Set to non-clickable, and given a fixed height of 220dp inside a LinearLayout parent.
        mMapView.setClickable(false);
        mMapView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Android.dpToPixel(getActivity(), 220)));
    }

    protected MapViewWithCallback getMapViewWrapper() {
        return mMapView;
    }

    protected MapView getGoogleMapView() {
        return mGoogleMapView;
    }

    protected void setMapLayout(ViewGroup mapLayout) {
        mMapLayout = mapLayout;
        // The map layout starts hidden and its full-screen button is hidden as well. A subclass
        // shows the layout when it has a map, and calls setupFullScreenButton to show the button.
        getMapLayout().setVisibility(View.GONE);
        View fullScreen = getMapLayout().findViewById(R.id.map_btn_full_screen);
        fullScreen.setVisibility(View.GONE);
    }

    protected ViewGroup getMapLayout() {
        return mMapLayout;
    }

    /**
     * Needs setMapLayout to have run first, because it looks the button up in mMapLayout.
     * bringToFront keeps the button above the map within the layout.
     */
    protected void setupFullScreenButton(View.OnTouchListener onTouchListener) {
        ImageButton fullScreen = (ImageButton) mMapLayout.findViewById(R.id.map_btn_full_screen);
        fullScreen.setVisibility(View.VISIBLE);
        fullScreen.setOnTouchListener(onTouchListener);
        fullScreen.bringToFront();
    }

    /**
     * Removes the tile overlays through MapOverlaysUtils, then clears the overlay list, which
     * drops the markers too.
     */
    protected void cleanMapView() {
        // remove tile overlays and all other overlays if map present
        if (mGoogleMapView != null) {
            MapOverlaysUtils.removeTilesOverlays(mGoogleMapView);
            mGoogleMapView.getOverlays().clear();
        }
    }

    protected void addVenuePin(final int venueSerial) {
        // Posted to the UI thread because the map's overlays are changed here, so callers may run
        // on any thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // create marker overlay
                GMapOverlay markersOverlay = new GMapOverlay(getResources().getDrawable(R.drawable.pin_default),
                        getActivity(), getGoogleMapView(), R.layout.balloon_2lines_picture);
                // add venue marker(s) to overlay
                LocogDetails_F.this.addVenueToOverlay(new Venue(venueSerial), markersOverlay, false);
                // The venue is added with populate false, and the overlay is populated once here
                // before it goes on the map.
                markersOverlay.populateOverlay();
                // add marker overlay to map
                getGoogleMapView().getOverlays().add(markersOverlay);
                getGoogleMapView().postInvalidate();
            }
        });
    }

    /**
     * Adds one pin for each remaining cursor row, reading the venue serial from the given column.
     * Iteration starts with moveToNext, so the cursor should be before the first row to include
     * every row. Afterwards it is moved back to before the first row so later readers start from
     * the beginning.
     */
    protected void populateMapPins(Cursor cursor, int venueColIndex) {
        // create marker overlay
        GMapOverlay markersOverlay = new GMapOverlay(getResources().getDrawable(R.drawable.pin_default), getActivity(),
                getGoogleMapView(), R.layout.balloon_2lines_picture);
        // add venue marker(s) to overlay
        while (cursor.moveToNext()) {
            // Each serial becomes a Venue, whose point and name decide whether a marker is added.
            int venueSerial = cursor.getInt(venueColIndex);
            // get venue
            Venue venue = new Venue(venueSerial);
            addVenueToOverlay(venue, markersOverlay, false);
        }
        // move cursor back in place
        cursor.moveToPosition(-1);
        // if there are any markers
        if (markersOverlay.size() > 0) {
            // populate overlay
            markersOverlay.populateOverlay();
            // add marker overlay to map
            getGoogleMapView().getOverlays().add(markersOverlay);
            // The overlay is added only when at least one venue produced a marker, so a cursor
            // without usable venues leaves the map unchanged.
            getGoogleMapView().postInvalidate();
        }
    }

    private void addVenueToOverlay(Venue venue, GMapOverlay markersOverlay, boolean populate) {
        // get activity
        final Activity activity = getActivity();
        // Skipped when the fragment is detached or its activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            // get venue location
            GeoPoint venuePoint = venue.point();
            String venueName = venue.name();
            // Venues without a location or with an empty name get no marker. For the others, the
            // marker's snippet holds the venue serial as a string.
            if (venuePoint != null && !TextUtils.isEmpty(venueName)) {
                // create marker item
                OverlayItem overlayItem = new OverlayItem(venuePoint, venueName, Integer.toString(venue.serial()));

                // ImageUtil builds the marker from the venue, and the populate flag decides
                // whether the overlay is populated there too.
                ImageUtil.populateMapViewMarker(getGoogleMapView(), markersOverlay, activity, overlayItem, venue,
                        populate);
            }
        }
    }

    protected void addFollowSection() {
        // Registers the Follow adapter under the follow id, so getSectionAdapter can return it.
        addToMergeAdapter(R.id.follow, mFollowAdapter);
    }

    protected void populateFollowSection(Cursor cursor, Projection proj, String hashtagCol, ThemeUtil.CustomTheme customTheme) {
        // Builds the Follow list from the cursor's current row: a fixed Twitter account line
        // always, and a related-tweets line when the hashtag column is non-empty. The cursor must
        // already be on a row, because it is read without moving.
        ArrayList<LineBarAdapter.LineBarItem> items = new ArrayList<LineBarAdapter.LineBarItem>();
        // always add @london2012
        items.add(new LineBarAdapter.LineBarItem(getString(R.string.london_2012_on_twitter),
                "@london2012", R.drawable.details_icon_twitter_transparent, null));
        // add hashtag if not null or empty
        String hashtag = cursor.getString(proj.index(hashtagCol));
        // The hashtag becomes the subtitle, and mFollowAdapter's click handler later turns it into
        // a Twitter search.
        if (!TextUtils.isEmpty(hashtag)) {
            items.add(new LineBarAdapter.LineBarItem(getString(R.string.view_related_tweets),
                    hashtag, R.drawable.details_icon_twitter_transparent, null));
        }
        // set items
        mFollowAdapter.setItems(items);
        // The theme is applied after the items are set.
        mFollowAdapter.setTheme(customTheme);
    }

    protected void populateDescription(String descriptionField) {
        // mDescription must already have been created by the subclass. A non-empty result goes
        // into it; an empty or null result removes it and collapses the description separator.
        getDescription(descriptionField, new OnStringListener() {
            @Override
            public void onStringReady(final String string, boolean newThread) {
                if (!TextUtils.isEmpty(string)) {
                    // When the result arrives on a worker thread, it is posted to the UI thread,
                    // and dropped if the activity is gone or finishing.
                    if (newThread) {
                        FragmentActivity act = getActivity();
                        if (act != null && !act.isFinishing()) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDescription.setText(string);
                                }
                            });
                        }
                    } else {
                        mDescription.setText(string);
                    }
                } else {
                    // hide description if empty
                    if (newThread) {
                        // Same thread check as the non-empty branch, here for removing the empty
                        // section.
                        FragmentActivity act = getActivity();
                        if (act != null && !act.isFinishing()) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // remove description section and its separator
                                    hideSeparator(R.id.description);
                                    // Hiding the separator and removing the text view together
                                    // makes the section disappear.
                                    removeFromMergeAdapter(mDescription);
                                }
                            });
                        }
                    } else {
                        // remove description section and its separator
                        hideSeparator(R.id.description);
                        removeFromMergeAdapter(mDescription);
                    }
                }
            }
        });
    }

    /**
     * The field is treated as a URL if java.net.URL accepts it; otherwise it is the description
     * text itself. For example, plain text with no protocol throws MalformedURLException and is
     * passed straight to the listener with newThread false.
     */
    protected static void getDescription(String descriptionField, final OnStringListener stringListener) {
        URL descriptionURL = null;
        try {
            descriptionURL = new URL(descriptionField);
        } catch (MalformedURLException e) {
            // not an url
        }
        // description can be a url to a text file
        if (descriptionURL != null) {
            // The text is fetched through the shared file cache at resource priority. The
            // newThread flag from the cache is passed to the listener, so callers know whether to
            // move to the UI thread.
            FileCache.getInstance().getFile(descriptionField, HttpQueue.PRIORITY_RESOURCE, new FileCache.Listener() {
                public void resourceLoaded(String uri, File fileDownloaded, boolean newThread) {
                    String result = null;
                    if (fileDownloaded != null) {
                        try {
                            // If reading fails, result stays null, and the listener receives null,
                            // which populateDescription treats as empty.
                            result = Util.readFile(fileDownloaded);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Reached whenever a file was returned, so the listener gets either its
                        // contents or null.
                        stringListener.onStringReady(result, newThread);
                    } else {
                        if (newThread) {
                            stringListener.onStringReady(null, newThread);
                        }
                    }
                }
            });

        } else {
            // display description field directly
            stringListener.onStringReady(descriptionField, false);
        }
    }

    /**
     * Resolves the description the same way as populateDescription. When it is ready, it is stored
     * on the button and the given click handler is attached, on the UI thread.
     */
    protected void setDescriptionLineButton(String description, final View.OnClickListener onClickListener,
                                            final LineButton lineButton) {
        getDescription(description, new OnStringListener() {
            @Override
            public void onStringReady(final String string, boolean newThread) {
                // Background results are posted to the UI thread, and dropped if the activity is
                // gone or finishing.
                if (newThread) {
                    FragmentActivity act = getActivity();
                    if (act != null && !act.isFinishing()) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDescriptionOnClick(string, lineButton, onClickListener);
                            }
                        });
                    }
                } else {
                    setDescriptionOnClick(string, lineButton, onClickListener);
                }
            }
        });
    }

    private void setDescriptionOnClick(String string, final LineButton lineButton, final View.OnClickListener onClickListener) {
        // The resolved text is kept as the button's tag, where the click handler can read it
        // through the view it receives.
        lineButton.setTag(string);
        lineButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // implement click with on touch events
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The click fires on ACTION_UP and the event is consumed. Other touch actions
                    // return false.
                    onClickListener.onClick(view);
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * The check-in view is added without a section adapter. populateSocialCheckin later shows it,
     * wires it up or removes it.
     */
    protected void addSocialCheckinSectionContent() {
        // add social check-in section content
        mSocialCheckinView = getActivity().getLayoutInflater().inflate(R.layout.event_details_social_checkin, null);
        addToMergeAdapter(R.id.social_check_in, mSocialCheckinView);
    }

    protected void populateSocialCheckin(Cursor cursor, Projection proj) {
        // get foursquare and facebook id
        final String fsVenueId = cursor.getString(proj.index("venue.foursquare_id_v2"));
        final String fbVenueId = cursor.getString(proj.index("venue.facebook_places_id"));
        final String venueName = cursor.getString(proj.index("venue.name"));
        // With neither a Foursquare nor a Facebook id there is nothing to check in to, so the view
        // is removed from the list.
        if (TextUtils.isEmpty(fsVenueId) && TextUtils.isEmpty(fbVenueId)) {
            // remove it from the adapter
            removeFromMergeAdapter(mSocialCheckinView);
        } else {
            // Each present id starts its own count request. Both counts are summed into the same
            // view by updateCheckinCount.
            mSocialCheckinView.setVisibility(View.VISIBLE);
            // check if fb places id present
            if (!TextUtils.isEmpty(fbVenueId)) {
                // update check-in count
                updateFacebookCheckinCount(fbVenueId);
            }
            // check if fs places id present
            if (!TextUtils.isEmpty(fsVenueId)) {
                // update check-in count
                updateFoursquareCheckinCount(fsVenueId);
            }
            // get lat long
            final double lat = cursor.getDouble(proj.index("venue.gps_lat"));
            final double lon = cursor.getDouble(proj.index("venue.gps_long"));
            final org.osmdroid.util.GeoPoint pointVenue = new org.osmdroid.util.GeoPoint(lat, lon);
            // get users current location
            org.osmdroid.util.GeoPoint pointCurrentLocation = LocationUtil.geoPointOSMFromLocation(
                    AzimovLocationManager.getInstance(getActivity()).getLastLocation());
            // Without a known location, the distance defaults to 1000000 metres. That is above the
            // default limit of 250, so the button is disabled unless the configured limit is
            // larger.
            float distanceFromVenue = 1000000;
            if (pointCurrentLocation != null) {
                distanceFromVenue = pointVenue.distanceTo(pointCurrentLocation);
            }
            // Torch items use a separate configured distance limit; both fall back to 250 when the
            // setting is absent.
            String maxDistanceKey = isTorch() ? "CONFIG_foursquare_max_distance_checkin_torch" :
                    "CONFIG_foursquare_max_distance_checkin_other";
            // max distance for check in
            int maxDistance = Settings.getInt(maxDistanceKey, 250);
            // check if user within the specified max distance
            Button socialCheckinBtn = (Button) mSocialCheckinView.findViewById(R.id.check_in_button);
            // Example: a venue 300 metres away with a limit of 250 gets a disabled button whose
            // label shows the limit. At 180 metres, the click handler below is attached.
            if (distanceFromVenue > maxDistance) {
                // user outside max distance
                socialCheckinBtn.setEnabled(false);
                String maxDistanceFormatted = LocationUtil.formatDistance(maxDistance);
                // The label is rewritten to include the formatted limit.
                socialCheckinBtn.setText("Social check in (within " + maxDistanceFormatted + ")");
                socialCheckinBtn.setTextColor(getResources().getColor(R.color.social_checkin_disabled));
            } else {
                // Checked at click time: with both ids present, a dialog lets the user pick the
                // service. Otherwise the one present id is used.
                socialCheckinBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // check if both facebook and foursquare present, if so display dialog to choose
                        if (!TextUtils.isEmpty(fbVenueId) && !TextUtils.isEmpty(fsVenueId)) {
                            // ask user which channel to share the check-in to
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Facebook is on the neutral button and Foursquare on the positive
                            // button.
                            builder.setTitle("Social check in");
                            // use neutral button for facebook
                            builder.setNeutralButton("Facebook", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // facebook selected
                                    checkIntoFbPlaces(fbVenueId, lat, lon);
                                }
                            });
                            // use positive button for foursquare
                            builder.setPositiveButton("Foursquare", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // foursquare selected
                                    checkIntoFsPlaces(venueName, fsVenueId);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if (!TextUtils.isEmpty(fbVenueId)) {
                            // only fb places present
                            checkIntoFbPlaces(fbVenueId, lat, lon);
                        } else {
                            // Reached only when the Facebook id is empty. Since the section is
                            // shown only when one id is set, the Foursquare id is present here.
                            checkIntoFsPlaces(venueName, fsVenueId);
                        }
                    }
                });
            }
        }
    }

    /**
     * The response is parsed as JSON and its "checkins" integer is passed on. A parse error, a
     * failure or a cancel all report -1, which updateCheckinCount ignores.
     */
    private void updateFacebookCheckinCount(String fbVenueId) {
        ShareUtil.getFbTotalCheckins(getActivity(), fbVenueId, new OnFbPlacesResultListener() {
            @Override
            public void onFbPlacesResultLoad(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    updateCheckinCount(json.getInt("checkins"));
                } catch (JSONException e) {
                    updateCheckinCount(-1);
                }
            }

            @Override
            public void onFbPlacesResultFail(String errorMsg) {
                updateCheckinCount(-1);
                Logger.e("LocogDetails_F", errorMsg);
            }

            @Override
            public void onFbPlacesResultCancel() {
                updateCheckinCount(-1);
            }
        });
    }

    /**
     * Passes the Foursquare user count on; a failure is logged and reported as -1.
     */
    private void updateFoursquareCheckinCount(String fsVenueId) {
        ShareUtil.getFsUsersCount(getActivity(), fsVenueId,
                new Foursquare.OnFoursquareIntRequestListener() {
                    @Override
                    public void onFoursquareIntRequestLoad(int result) {
                        updateCheckinCount(result);
                    }

                    @Override
                    public void onFoursquareIntRequestLoadFail(String error) {
                        updateCheckinCount(-1);
                        Logger.e("LocogDetails_F", error);
                    }
                }
        );
    }

    /**
     * Posted to the UI thread because results come from network callbacks. A result of -1 leaves
     * the view as it is.
     */
    private void updateCheckinCount(final int result) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View checkedUserView = mSocialCheckinView.findViewById(R.id.checked_users_view);
                    // A valid result shows the count view. It adds to a count already shown
                    // instead of replacing it: for example, 12 from Facebook followed by 5 from
                    // Foursquare displays 17.
                    if (result != -1) {
                        checkedUserView.setVisibility(View.VISIBLE);
                        TextView checkedUsersCount = (TextView) checkedUserView.findViewById(R.id.checked_users_count);
                        // The count view's current text must parse as an integer, otherwise
                        // parseInt throws.
                        int previousCount = Integer.parseInt(checkedUsersCount.getText().toString());
                        if (previousCount > 0) {
                            // Reached only when a positive count is already shown; at zero or
                            // below, the new result replaces it.
                            checkedUsersCount.setText(Integer.toString(result + previousCount));
                        } else {
                            checkedUsersCount.setText(Integer.toString(result));
                        }
                    }
                }
            });

        }
    }

    /**
     * The venue id and name are passed to ShareUtil in a Bundle under the keys "venueId" and
     * "venueName".
     */
    private void checkIntoFsPlaces(String venueName, String fsVenueId) {
        // put params in bundle
        Bundle params = new Bundle();
        params.putString("venueId", fsVenueId);
        params.putString("venueName", venueName);
        // check into foursquare place
        ShareUtil.checkIntoFsPlace(getActivity(), params);
    }

    /**
     * Coordinates are passed as decimal strings. A successful check-in adds one to the displayed
     * count and shows a toast; a failure is logged and the user is told; a cancel does nothing.
     */
    private void checkIntoFbPlaces(String fbVenueId, double lat, double lon) {
        // check into fb place
        ShareUtil.checkIntoFbPlaces(getActivity(), fbVenueId, Double.toString(lat), Double.toString(lon),
                new OnFbPlacesResultListener() {
                    @Override
                    public void onFbPlacesResultLoad(String response) {
                        // update count
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Adds 1 to the count shown, for example 17 becomes 18. When
                                    // no positive count is shown, the display becomes 1.
                                    updateCheckinCount(1);
                                    Toast.makeText(getActivity(), "Checked in successfully", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFbPlacesResultFail(String errorMsg) {
                        Logger.e("LocogDetails_F", errorMsg);
                        // notify user of unsuccessful check in
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "The check in failed, please try again later.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFbPlacesResultCancel() {

                    }
                }
        );
    }

    /**
     * Registers the Getting there adapter so getSectionAdapter can return it.
     */
    protected void addGettingThereSection() {
        addToMergeAdapter(R.id.getting_there, mGettingThereAdapter);
    }

    /**
     * Builds the Getting there list from the first cursor row. It can hold a spectator journey
     * link, a Google Maps link, and a travel alert that is looked up in the background and
     * appended once it is found.
     */
    protected void populateGettingThere(Cursor cursor, Projection proj) {
        // adapter
        ThemeUtil.CustomTheme customColorTheme = getCustomTheme(cursor, proj);
        mGettingThereAdapter.setTheme(customColorTheme);
        ArrayList<LineBarAdapter.LineBarItem> items = new ArrayList<LineBarAdapter.LineBarItem>();
        // The cursor is moved to its first row; every column read below comes from that row.
        cursor.moveToFirst();
        // Read without a default, so the spectator journey item depends on this setting and on the
        // venue's journey serial both being non-empty.
        String journeyPlannerUrl = Settings.getString("CONFIG_detail_spectator_journey_url");
        String venueSerial = cursor.getString(proj.index("venue.spectator_journey_serial"));
        // Only when both values are present is the journey planner URL built and added as a link
        // item.
        if (!TextUtils.isEmpty(journeyPlannerUrl) && !TextUtils.isEmpty(venueSerial)) {
            // add plan your journey (spectator)
            LineBarAdapter.LineBarItem itemSpectatorJourney = new LineBarAdapter.LineBarItem("Plan your journey",
                    "To your Games venue",
                    R.drawable.details_icon_transport_transparent,
                    null);
            // With no last known location, the latitude and longitude placeholders are replaced
            // with empty strings.
            Location userLocation = AzimovLocationManager.getInstance(getActivity().getBaseContext()).getLastLocation();
            // if location present set location, otherwise leave blank
            String userLat = "", userLong = "";
            if (userLocation != null) {
                userLat = String.valueOf(userLocation.getLatitude());
                userLong = String.valueOf(userLocation.getLongitude());
            }
            // replace occurrences
            journeyPlannerUrl = journeyPlannerUrl.replace("{:user_lat:}", userLat);
            // Each placeholder in the configured template is replaced with a value; placeholders
            // missing from the template are ignored.
            journeyPlannerUrl = journeyPlannerUrl.replace("{:user_long:}", userLong);
            // The venue's journey serial from the cursor fills its own placeholder.
            journeyPlannerUrl = journeyPlannerUrl.replace("{:spectator_journey_serial:}", venueSerial);
            // get current date
            Date currentDate = new Date(System.currentTimeMillis());
            // The date comes from the event's start time when it parses, and today otherwise. Any
            // parse error, including a missing column value, falls back to today.
            Date eventDate = null;
            try {
                eventDate = DateUtil.datetime_from_iso(cursor.getString(proj.index("event.time_start")));
            } catch (Exception e) {
                // no date related to event
            }
            if (eventDate == null) {
                eventDate = currentDate;
            }
            // Both the date and the time are formatted in the festival time zone with US locale
            // digits.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
            sdfDate.setTimeZone(DateUtil.getFestivalTimeZone());
            String dateTimeFormatted = sdfDate.format(eventDate);
            journeyPlannerUrl = journeyPlannerUrl.replace("{:date:}", dateTimeFormatted);
            SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm", Locale.US);
            sdfTime.setTimeZone(DateUtil.getFestivalTimeZone());
            // The time always comes from the current clock, not the event: for example 09:07
            // festival time becomes "0907".
            String timeFormatted = sdfTime.format(currentDate);
            journeyPlannerUrl = journeyPlannerUrl.replace("{:time:}", timeFormatted);
            // create extras bundle with final url
            Bundle bundle = new Bundle();
            bundle.putString("url", journeyPlannerUrl);
            itemSpectatorJourney.extras = bundle;
            items.add(itemSpectatorJourney);
        }
        // if venue lat long not zero add plan your journey (google maps)
        String venueName = cursor.getString(proj.index("venue.name"));
        double venueLat = cursor.getDouble(proj.index("venue.gps_lat"));
        double venueLong = cursor.getDouble(proj.index("venue.gps_long"));
        // The Google Maps item needs both coordinates to be non-zero, and is left out for torch
        // and sport items. Its extras carry the venue name and coordinates that the click handler
        // reads.
        if (venueLat != 0 && venueLong != 0 && !isTorch() && !isSport()) {
            LineBarAdapter.LineBarItem itemPlanYourJourney = new LineBarAdapter.LineBarItem("Plan your journey",
                    "Using Google Maps", R.drawable.details_icon_transport_transparent, null);
            // create extras bundle with venue details
            Bundle bundle = new Bundle();
            bundle.putString("com.selbero.azimov.model.Venue.KEY_NAME", venueName);
            bundle.putDouble("com.selbero.azimov.model.Venue.KEY_LAT", venueLat);
            bundle.putDouble("com.selbero.azimov.model.Venue.KEY_LONG", venueLong);
            itemPlanYourJourney.extras = bundle;
            items.add(itemPlanYourJourney);
        }
        // A non-empty traffic serial starts a background check for an active incident.
        final String realtimeTrafficSerial = cursor.getString(proj.index("venue.realtime_traffic_serial"));
        // if not empty -> check realtime traffic service
        if (!TextUtils.isEmpty(realtimeTrafficSerial)) {
            // check incident state off the ui thread
            new AsyncTask<String, Void, Boolean>() {
                // Runs on a worker thread, because isActiveIncident is called off the UI thread
                // here.
                protected Boolean doInBackground(String... id) {
                    return RealTimeTrafficService.getInstance().isActiveIncident(realtimeTrafficSerial);
                }

                // If the incident is active and a URL is known, a Travel alerts item is appended
                // to the adapter, after the items set at the end of this method. Nothing is added
                // if the fragment is detached or its activity is finishing.
                protected void onPostExecute(final Boolean isActiveIncident) {
                    // in case fragment no longer attached ignore callback
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // check if in active service
                                if (isActiveIncident != null && isActiveIncident) {
                                    // get url
                                    String journeyAlertUrl = RealTimeTrafficService.getInstance().getUrl(realtimeTrafficSerial);
                                    // if not empty add to items
                                    if (!TextUtils.isEmpty(journeyAlertUrl)) {
                                        // add realtime traffic item
                                        LineBarAdapter.LineBarItem itemRealtimeTraffic = new LineBarAdapter.LineBarItem(
                                                "Travel alerts",
                                                "Data from Transport Direct",
                                                R.drawable.details_icon_realtime_traffic_alerts, null);
                                        // create extras bundle with final realtime traffic url
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url", journeyAlertUrl);
                                        itemRealtimeTraffic.extras = bundle;
                                        // Uses addItem, so the alert is appended to the adapter's
                                        // current list.
                                        mGettingThereAdapter.addItem(itemRealtimeTraffic);
                                    }
                                }
                            }
                        });
                    }
                }
            }.execute(realtimeTrafficSerial);
        }
        // Sets the items built so far; the traffic alert, if any, arrives later through addItem.
        mGettingThereAdapter.setItems(items);
    }

    /**
     * The projection must include the event's colour theme column. ThemeUtil turns its value into
     * the theme used by the section adapters.
     */
    protected ThemeUtil.CustomTheme getCustomTheme(Cursor cursor, Projection proj) {
        String colourConfig = cursor.getString(proj.index("event.detail_color_theme"));
        return ThemeUtil.getCustomTheme(getActivity(), colourConfig);
    }

    protected void populateWeatherForcast(Cursor cursor, Projection proj, String jsonCol) {
        // Weather uses the JSON section loader: the entries are found under "feed.entry", each
        // one's icon, title and subtitle fields are read from it, and no link field is used.
        populateSectionWithJson(R.id.weather_forecast, cursor, proj, jsonCol, "feed.entry", "mediaThumbnail", "title", "summary", null);
    }

    protected void populateSectionWithJson(final int sectionId, Cursor cursor, Projection proj, String urlColName,
                                           String repeatingEntryRef, String iconUrlEntryRef, String titleEntryRef,
                                           String subtitleEntryRef, String linkEntryRef) {
        // The URL comes from the given column. The section id must be registered with a
        // JsonUrlAdapter, because the adapter is cast below.
        String url = cursor.getString(proj.index(urlColName));
        final ThemeUtil.CustomTheme customTheme = getCustomTheme(cursor, proj);
        ThemeUtil.applyCustomTheme(getSectionSeparator(R.id.weather_forecast), customTheme);
        // if url not null or empty
        if (!TextUtils.isEmpty(url)) {
            // use json adapter
            JsonUrlAdapter adapter = (JsonUrlAdapter) getSectionAdapter(sectionId);
            // The adapter gets the theme and the entry paths, and loads the URL itself. If the
            // feed has no entries, its empty listener collapses the section separator on the UI
            // thread.
            adapter.setTheme(customTheme);
            adapter.setData(url, repeatingEntryRef, iconUrlEntryRef, titleEntryRef, subtitleEntryRef, linkEntryRef,
                    new JsonUrlAdapter.JsonEmptyListener() {
                        @Override
                        public void onJsonEmpty() {
                            // remove section and its separator
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only the separator is hidden here; the adapter stays in
                                        // the list.
                                        hideSeparator(sectionId);
                                    }
                                });
                            }
                        }

                    }
            );
        } else {
            // remove section and its separator
            hideSeparator(sectionId);
        }
    }

    protected void populateSectionWithRss(final int sectionId, Cursor cursor, Projection proj, String rssUrlCol,
                                          String iconUrlEntry, String titleEntry, String subtitleEntry,
                                          String linkEntry, String subtitlePrefix, String[] exprToRemoveInTitle) {
        // get url
        String url = cursor.getString(proj.index(rssUrlCol));
        // Same flow as the JSON section, except the section id must be registered with an
        // RssUrlAdapter. An empty URL collapses the separator at once.
        ThemeUtil.CustomTheme customTheme = getCustomTheme(cursor, proj);
        // check if not null or empty
        if (!TextUtils.isEmpty(url)) {
            // use rss adapter
            RssUrlAdapter adapter = (RssUrlAdapter) getSectionAdapter(sectionId);
            // The theme, the subtitle prefix and the title expressions to strip are set on the
            // adapter before its data is set.
            adapter.setTheme(customTheme);
            adapter.setSubtitlePrefix(subtitlePrefix);
            adapter.setExprToRemoveInTitle(exprToRemoveInTitle);
            // The data is set before the failure listener is attached.
            adapter.setData(url, iconUrlEntry, titleEntry, subtitleEntry, linkEntry);
            adapter.setRssFeedFailedListener(new RssUrlAdapter.RssFeedFailedListener() {
                @Override
                public void onRssFeedLoadFailed() {
                    // remove section and its separator
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On a failed feed load, the separator is collapsed on the UI
                                // thread if the activity is still there.
                                hideSeparator(sectionId);
                            }
                        });
                    }
                }
            });
        } else {
            // remove section and its separator
            hideSeparator(sectionId);
        }
    }

    /**
     * These checks compare mTopFilterEnum with one value each, and return false when it is null.
     */
    protected boolean isTorch() {
        return isTorch(mTopFilterEnum);
    }

    protected static boolean isTorch(LocogTopFilterEnum topFilterEnum) {
        return topFilterEnum != null && topFilterEnum == LocogTopFilterEnum.TORCH;
    }

    protected boolean isSport() {
        return isSport(mTopFilterEnum);
    }

    protected static boolean isSport(LocogTopFilterEnum topFilterEnum) {
        return topFilterEnum != null && topFilterEnum == LocogTopFilterEnum.SPORT;
    }

    protected boolean isSeeAndDo() {
        return isSeeAndDo(mTopFilterEnum);
    }

    protected static boolean isSeeAndDo(LocogTopFilterEnum topFilterEnum) {
        return topFilterEnum != null && topFilterEnum == LocogTopFilterEnum.SEE_AND_DO;
    }

    public static void tweetTorchBearer(Activity activity, String torchbearerTweetLink) {
        // The message body comes from settings, with a built-in default. Its {:twitter_link:}
        // placeholder is replaced by the given link; for example, the default becomes "GO GO GO "
        // followed by the link.
        final String TWITTER_LINK_MESSAGE = Settings.getString("SEMANTICS_torchbearer_twitter_msg_body", "GO GO GO {:twitter_link:}");
        // replaceAll treats its first argument as a regex, which is why the braces are escaped.
        String twitterLinkMessage = TWITTER_LINK_MESSAGE.replaceAll("\\{:twitter_link:\\}", torchbearerTweetLink);
        ShareUtil.shareViaTwitter(activity, twitterLinkMessage);
    }

    /**
     * A cursor adapter for an event's categories, built on ShowMoreCursorAdapter. Each row shows
     * the category's name and picture, and a tap opens the event list for that category.
     */
    protected static class EventCategoriesAdapter extends ShowMoreCursorAdapter {
        /**
         * Joins the categories to the event links table on the category serial and keeps the rows
         * whose event equals the single bound parameter.
         */
        public static final String SQL = String.format("SELECT %s FROM %s JOIN %s ON %s = %s WHERE %s=?",
                PROJ_CATEGORIES.columnsSql(),
                "event_category",
                "event_event_category_links",
                "event_category.serial",
                "event_event_category_links.event_category",
                "event_event_category_links.event"

        );
        /**
         * Kept to start the event list activity from row click handlers, so it must be a context
         * that can start activities.
         */
        Context mActivity;

        /**
         * Uses the default category query.
         */
        public EventCategoriesAdapter(Context activity) {
            this(activity, SQL);
        }

        /** The same rows from another query of categories, which "Show more" runs again. */
        public EventCategoriesAdapter(Context activity, String sql) {
            // The query is passed to ShowMoreCursorAdapter with null and true.
            super(activity, sql, null, true);
            mActivity = activity;
        }

        /**
         * Rows reuse the view holder stored in the view's tag, so the row view must have been
         * created with one.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Holder pattern
            ViewHolder vh = (ViewHolder) view.getTag();
            ((TextView) vh.getView(R.id.title)).setText(cursor.getString(PROJ_CATEGORIES.index("event_category.name")));
            // subtitle
            TextView subtitle = ((TextView) vh.getView(R.id.subtitle));
            // Every row shows the same subtitle text, and the subtitle is made visible.
            subtitle.setText("View more events like this");
            subtitle.setVisibility(View.VISIBLE);
            // display image
            String imageUrl = cursor.getString(PROJ_CATEGORIES.index("event_category.picture_url"));
            // The thumbnail is loaded from the category's picture URL, with a generic placeholder.
            ImageUtil.populateImageView(((ImageView) vh.getView(R.id.thumbnail)), imageUrl,
                    R.drawable.placeholder_generic);
            // register listener
            final int eventCategorySerial = cursor.getInt(PROJ_CATEGORIES.index("_id"));
            // The category serial is captured per row, so each row opens its own category even
            // when rows are recycled, because the listener is replaced on every bind.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the event list with the category serial as an extra under
                    // Category.KEY_SERIAL.
                    Intent intent = new Intent(mActivity, EventList_Activity.class);
                    intent.putExtra(Category.KEY_SERIAL, eventCategorySerial);
                    mActivity.startActivity(intent);
                }
            });
            // remove action button
            vh.getView(R.id.action_button).setVisibility(View.GONE);
        }

    }
}
