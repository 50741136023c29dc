package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.GenericMap_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.TwoFourVideoList_Activity;
import com.selbero.azimov.Venue_Activity;
import com.selbero.azimov.adapter.JsonUrlAdapter;
import com.selbero.azimov.adapter.LineBarAdapter;
import com.selbero.azimov.adapter.ShowMoreCursorAdapter;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.LocogTopFilterEnum;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ThemeUtil;
import com.selbero.azimov.view.LineButton;
import com.selbero.azimov.view.maps.MapViewWithCallback;
import com.selbero.azimov.view.maps.MapWrapperView;

import org.osmdroid.util.GeoPoint;

public class LocogVenueDetails_F extends LocogDetails_F {

	public static final String LOG_TAG = LocogVenueDetails_F.class.getSimpleName();
	private static final String DEFAULT_THEME = "blue";
	/**
	 * Loader ids
	 */
	private static final int LOADER_VENUE = 0;
	private static final int LOADER_SPOTS_AT_THIS_VENUE = 1;
	private static final int LOADER_VENUE_MAPS = 2;
	private static final int LOADER_SUBVENUES = 3;
	private static final int LOADER_SCHEDULES = 4;
	private static final int LOADER_LAST_MILE = 5;

	public static final int DEFAULT_ZOOM_LEVEL = 15;
	private GeoPoint mMapCenter = null;
	private int mMapZoomLevel = DEFAULT_ZOOM_LEVEL;
	private String mMapOverlayUrl = null;

	/**
	 * Maximum number of lines per section
	 */
	private static final int MAX_LINES_PER_SECTION = 3;
	/**
	 * The theme that is applied to all buttons on screen
	 */
	private String mTheme;

	private static final String LOADER_ARG_GOOGLE_ZOOM = "LOADER_ARG_GOOGLE_ZOOM";

	/**
	 * Venue details
	 */
	static final Projection PROJ_VENUE = new Projection("venue.name", "venue.subtitle", "venue.picture_url", "venue.picture_big_url",
			"venue.gps_lat", "venue.gps_long", "venue.detail_color_theme", "venue.foursquare_id_v2", "venue.facebook_places_id",
			"venue.description", "venue.description_about", "venue.description_visitorinfo", "venue.description_top_tips",
			"venue.spectator_journey_serial", "venue.realtime_traffic_serial", "venue.phone", "venue.web_link", "venue.weather_url",
			"venue.flyby_url", "overlay_map.tiles_url", "overlay_map.zoom", "overlay_map.gps_lat", "overlay_map.gps_long");
	/**
	 * Spots at this venue list
	 */
	static final Projection PROJ_SPOTS_AT_THIS_VENUE = new Projection("venue.name", "venue.venue_category_ref", "venue.picture_url",
			"venue.top_filter_ref", "venue.serial _id");
	/**
	 * Sub-venue map pins
	 */
	static final Projection PROJ_SUBVENUES = new Projection("venue.serial");
	/**
	 * Venue maps list
	 */
	static final Projection PROJ_VENUE_MAPS = new Projection("venue.name", "venue.top_filter_ref", "venue.picture_url", "venue.serial _id");
	/**
	 * Schedule list
	 */
	static final Projection PROJ_SCHEDULES = new Projection("event.name", "event.picture_url", "event.time_start", "event.time_stop",
			"event.time_display", "event.top_filter_ref", "event.serial _id");
	/**
	 * Last mile venue details
	 */
	static final Projection PROJ_LAST_MILE = new Projection("venue.name", "venue.venue_category_ref", "venue.picture_url", "venue.serial _id");

	/**
	 * Views
	 */
	private LineButton mDescription;
	private View mDescriptionAboutDivider;
	private LineButton mDescriptionAbout;
	private View mDescriptionVisitorInfoDivider;
	private LineButton mDescriptionVisitorInfo;
	private View mDescriptionTopTipsDivider;
	private LineButton mDescriptionTopTips;
	private View mPhoneNumberDivider;
	private LineButton mPhoneNumber;
	private View mWebLinkDivider;
	private LineButton mWebLink;
	private LineButton mLbFlyByVideos;

	public LocogVenueDetails_F() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// set the filter if one is provided
		if (getArguments().containsKey("top_filter_ref")) {
			// The explicit filter takes precedence; the venue's own filter is looked up only when
			// no filter argument is given.
			this.mTopFilterEnum = LocogTopFilterEnum.fromSerial(getArguments().getInt("top_filter_ref", 1));
		}
		else if (getArguments().containsKey("serial")) {
			final int serial = getArguments().getInt("serial", 0);
			Venue venue = new Venue(serial);
			this.mTopFilterEnum = LocogTopFilterEnum.fromSerial(venue.topFilterRef());
		}
		// finish creation
		super.onActivityCreated(savedInstanceState);
		// change UI
		showActivityIndicator();
		// call db
		getLoaderManager().initLoader(LOADER_VENUE, null, this);
	}

	@Override
	protected int[] getSectionIds() {
		return new int[] { R.id.main_map, R.id.social_check_in, R.id.venue_info, R.id.media, R.id.venue_maps, R.id.getting_there,
				R.id.spots_at_this_venue, R.id.schedule, R.id.weather_forecast };
	}

	@Override
	protected void addSection(int section) {
		// main
		if (section == R.id.main_map) {
			// map layout
			setMapLayout((ViewGroup) View.inflate(getActivity(), R.layout.details_map, null));
			// add to adapter
			addToMergeAdapter(section, getMapLayout());
		}
		// venue info
		else if (section == R.id.venue_info) {
			// add separator
			addSeparator(section);
			// wrap composite view and add to adapter
			mDescription = createWrappedLineButtonAndAddToMergeAdapter();
			mDescription.setTitle("Description");
			mDescription.getIconView().setImageResource(R.drawable.details_icon_info_transparent);
			// add dividers
			mDescriptionAboutDivider = createWrappedDividerAndAddToMergeAdapter();
			mDescriptionAbout = createWrappedLineButtonAndAddToMergeAdapter();
			mDescriptionAbout.setTitle("About the venue");
			mDescriptionAbout.getIconView().setImageResource(R.drawable.details_icon_info_transparent);
			// add dividers
			mDescriptionVisitorInfoDivider = createWrappedDividerAndAddToMergeAdapter();
			mDescriptionVisitorInfo = createWrappedLineButtonAndAddToMergeAdapter();
			mDescriptionVisitorInfo.setTitle("Visitor information");
			mDescriptionVisitorInfo.getIconView().setImageResource(R.drawable.details_icon_info_transparent);
			// add dividers
			mDescriptionTopTipsDivider = createWrappedDividerAndAddToMergeAdapter();
			mDescriptionTopTips = createWrappedLineButtonAndAddToMergeAdapter();
			mDescriptionTopTips.setTitle("Top tips");
			mDescriptionTopTips.getIconView().setImageResource(R.drawable.details_icon_toptips_transparent);
			// add dividers
			mPhoneNumberDivider = createWrappedDividerAndAddToMergeAdapter();
			mPhoneNumber = createWrappedLineButtonAndAddToMergeAdapter();
			mPhoneNumber.setTitle("Phone number");
			mPhoneNumber.getIconView().setImageResource(R.drawable.details_icon_phone_number_transparent);
			// add dividers
			mWebLinkDivider = createWrappedDividerAndAddToMergeAdapter();
			mWebLink = createWrappedLineButtonAndAddToMergeAdapter();
			mWebLink.setTitle("Web link");
			mWebLink.getIconView().setImageResource(R.drawable.details_icon_web_link_transparent);
		}
		// social check in
		else if (section == R.id.social_check_in) {
			// add social check in section
			addSocialCheckinSectionContent();
		}
		// getting there
		else if (section == R.id.getting_there) {
			// add section
			addGettingThereSection();
		}
		else if (section == R.id.spots_at_this_venue) {
			// add a new adapter
			final ShowMoreCursorAdapter adapter = new SpotsAtThisVenueAdapter(getActivity());
			// add separator and adapter, setup adapter
			addSeparator(section);
			addToMergeAdapter(section, adapter);
		}
		else if (section == R.id.venue_maps) {
			// add a new adapter
			final ShowMoreCursorAdapter adapter = new VenueMapsAdapter(getActivity());
			// add separator and adapter, setup adapter
			addSeparator(section);
			addToMergeAdapter(section, adapter);
		}
		else if (section == R.id.schedule) {
			// add a new adapter
			final ShowMoreCursorAdapter adapter = new ScheduleAdapter(getActivity());
			// add separator and adapter, setup adapter
			addSeparator(section);
			addToMergeAdapter(section, adapter);
		}
		else if (section == R.id.weather_forecast) {
			// add separator
			addSeparator(section);
			// add the adapter
			JsonUrlAdapter adapter = new JsonUrlAdapter();
			addToMergeAdapter(section, adapter);
		}
		// add media
		else if (section == R.id.media) {
			// add separator
			addSeparator(section);
			// add fly by button
			mLbFlyByVideos = createWrappedLineButtonAndAddToMergeAdapter();
			mLbFlyByVideos.getIconView().setImageResource(R.drawable.details_icon_videos_transparent);
			mLbFlyByVideos.setTitle("Venue video tours");
		}
	}

	@Override
	protected CharSequence getSectionSeparatorText(int sectionId) {
		return (sectionId == R.id.venue_maps) ? "Venue maps" : (sectionId == R.id.spots_at_this_venue) ? "Spots at this venue" : (sectionId == R.id.schedule) ? "Schedule" : (sectionId == R.id.venue_info) ? "Venue Information"
				: (sectionId == R.id.getting_there) ? "Getting There" : (sectionId == R.id.weather_forecast) ? "Weather forecast" : (sectionId == R.id.media) ? "Media" : null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		String sql = null, selectionArgs[] = null;
		switch (id) {
		case (LOADER_VENUE): {
			// LEFT JOIN keeps the venue row even when it has no overlay map; the overlay_map
			// columns then come back null.
			sql = String.format("SELECT %s FROM %s LEFT JOIN %s ON %s=%s WHERE %s=?", PROJ_VENUE.columnsSql(), "venue", "overlay_map", "overlay_map.serial",
					"venue.overlay_map_ref", "venue.serial");
			// copy arguments
			selectionArgs = new String[] { "" + getSerial() };
			break;
		}
		case (LOADER_SPOTS_AT_THIS_VENUE): {
			// select arguments
			sql = SpotsAtThisVenueAdapter.SQL;
			selectionArgs = new String[] { "" + getSerial() };
			((ShowMoreCursorAdapter) getSectionAdapter(R.id.spots_at_this_venue)).setSelectionArgs(selectionArgs);
			break;
		}
		case (LOADER_VENUE_MAPS): {
			// select arguments
			sql = VenueMapsAdapter.SQL;
			selectionArgs = new String[] { "" + getSerial() };
			((ShowMoreCursorAdapter) getSectionAdapter(R.id.venue_maps)).setSelectionArgs(selectionArgs);
			break;
		}
		case (LOADER_SUBVENUES): {
			// select arguments
			sql = String.format("SELECT %s FROM %s LEFT JOIN %s ON %s=%s WHERE %s=? AND %s<=? AND %s>=?", PROJ_SUBVENUES.columnsSql(), "venue", "venue_category", "venue_category.serial",
					"venue.venue_category_ref", "venue.parent_ref", "venue_category.pin_zoomlevel_min", "venue_category.pin_zoomlevel_max");
			// extract google map zoom argument
			final String googleMapZoom = String.valueOf(arg1.getInt(LOADER_ARG_GOOGLE_ZOOM));
			// copy arguments
			selectionArgs = new String[] { String.valueOf(getSerial()), googleMapZoom, googleMapZoom };
			break;
		}
		case (LOADER_SCHEDULES): {
			// select arguments
			sql = ScheduleAdapter.SQL;
			selectionArgs = new String[] { "" + getSerial() };
			((ShowMoreCursorAdapter) getSectionAdapter(R.id.schedule)).setSelectionArgs(selectionArgs);
			break;
		}
		case (LOADER_LAST_MILE): {
			// select arguments
			sql = String.format("SELECT %s FROM %s JOIN %s ON %s=%s WHERE %s=? AND %s=1 AND %s=1", PROJ_LAST_MILE.columnsSql(), "venue", "overlay_map", "overlay_map.serial",
					"venue.overlay_map_ref", "parent_ref", "is_floorplan", "overlay_map.is_lastmile");
			// copy arguments
			selectionArgs = new String[] { "" + getSerial() };
			break;
		}
		}
		// An unknown loader id gives no SQL, and null is returned instead of a loader.
		return (sql == null) ? null : new SqlCursorLoader(getActivity(), Database.DB.get_sqlite_database(), sql, selectionArgs);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// finished this load, modify upper level logic
		super.onLoadFinished(loader, data);
		// change UI
		hideActivityIndicator();
		// populate UI
		switch (loader.getId()) {
		case (LOADER_VENUE): {
			// An unknown serial yields an empty cursor, and then none of the dependent loaders
			// below are started and the sections stay unpopulated.
			if (data.moveToFirst()) {
				// populate header
				populateMain(data);
				// venue information
				populateVenueInfo(data);
				// getting there
				populateGettingThere(data, PROJ_VENUE);
				// populate media
				populateMedia(data);
				// secondary data, weather forcast
				populateWeatherForcast(data, PROJ_VENUE, "venue.weather_url");
				// get rest of the data
				showActivityIndicators(4);
				// These loaders run only after the venue row is read, so the theme stored by
				// populateMain is set before their sections apply it.
				LoaderManager loaderManager = getLoaderManager();
				loaderManager.initLoader(LOADER_VENUE_MAPS, null, this);
				loaderManager.initLoader(LOADER_LAST_MILE, null, this);
				loaderManager.initLoader(LOADER_SPOTS_AT_THIS_VENUE, null, this);
				loaderManager.initLoader(LOADER_SCHEDULES, null, this);
			}
			break;
		}
		case (LOADER_SPOTS_AT_THIS_VENUE): {
			// populate spots at this place
			populateSpotsAtThisPlace(data);
			break;
		}
		case (LOADER_VENUE_MAPS): {
			// populate venue maps
			populateVenueMaps(data);
			break;
		}
		case (LOADER_SUBVENUES): {
			// add sub-venues pins to map
			populateMapPins(data, PROJ_SUBVENUES.index("serial"));
			break;
		}
		case (LOADER_SCHEDULES): {
			// populate schedules
			populateSchedules(data);
			break;
		}
		case (LOADER_LAST_MILE): {
			// populate last mile map
			populateGettingThereLastMile(data);
			break;
		}
		}
	}

	/**
	 * Populate schedule list
	 */
	private void populateSchedules(Cursor data) {
		// set the section color
		ThemeUtil.applyCustomTheme(getSectionSeparator(R.id.schedule), getTheme());
		// get adapter
		final ShowMoreCursorAdapter adapter = (ShowMoreCursorAdapter) getSectionAdapter(R.id.schedule);
		// set theme
		adapter.setTheme(getTheme());
		// swap the cursor
		adapter.swapCursor(data);
		// hide separator if empty
		hideSeparatorIfEmpty(R.id.schedule, data);
	}

	/**
	 * Populate the spots at this venue list
	 */
	private void populateSpotsAtThisPlace(Cursor data) {
		final String theme = getTheme();
		// set the section color
		ThemeUtil.applyCustomTheme(getSectionSeparator(R.id.spots_at_this_venue), theme);
		// get adapter
		final ShowMoreCursorAdapter adapter = (ShowMoreCursorAdapter) getSectionAdapter(R.id.spots_at_this_venue);
		// set theme
		adapter.setTheme(theme);
		// swap the cursor
		adapter.swapCursor(data);
		// hide separator if empty
		hideSeparatorIfEmpty(R.id.spots_at_this_venue, data);
	}

	/**
	 * Populate the venue maps
	 */
	private void populateVenueMaps(Cursor data) {
		final String theme = getTheme();
		// set the section color
		ThemeUtil.applyCustomTheme(getSectionSeparator(R.id.venue_maps), theme);
		// get adapter
		final ShowMoreCursorAdapter adapter = (ShowMoreCursorAdapter) getSectionAdapter(R.id.venue_maps);
		// set theme
		adapter.setTheme(theme);
		// swap the cursor
		adapter.swapCursor(data);
		// hide separator if empty
		hideSeparatorIfEmpty(R.id.venue_maps, data);
	}

	private void populateGettingThereLastMile(Cursor cursor) {
		// get the last mile map
		if (cursor.moveToFirst()) {
			// add a floor map to venues
			final LineBarAdapter.LineBarItem lastMile = new LineBarAdapter.LineBarItem("Local area map", null, R.drawable.details_icon_venuemaps_transparent, null);
			// get venue serial
			final int venueSerial = cursor.getInt(PROJ_LAST_MILE.index("_id"));
			// copy data to extras
			Bundle extras = new Bundle();
			// The serial of the last-mile floorplan venue is stored for the map screen opened from
			// this item.
			extras.putInt("mapVenueSerial", venueSerial);
			// assign
			lastMile.extras = extras;
			// add item
			mGettingThereAdapter.getItems().add(lastMile);
			// notify change
			mGettingThereAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides a section separator if there are no items
	 */
	private void hideSeparatorIfEmpty(int id, Cursor cursor) {
		// A separator is hidden only for an empty result; the adapter still receives the empty
		// cursor.
		if (cursor.getCount() == 0) {
			hideSeparator(id);
		}
	}

	/**
	 * Activity main refresh
	 */
	private void populateMain(Cursor cursor) {
		// populate header
		populateHeader(cursor);
		// map
		populateMapOverlay(cursor);
		// social check in
		populateSocialCheckin(cursor, PROJ_VENUE);
		// save the current theme
		mTheme = cursor.getString(PROJ_VENUE.index("detail_color_theme"));
		// set the header color
		ThemeUtil.applyCustomTheme(getHeaderView(), getTheme());
	}

	/**
	 * Gets the current theme name, defaults to default theme if there is none
	 * set
	 */
	private String getTheme() {
		return (mTheme == null) ? DEFAULT_THEME : mTheme;
	}

	private void populateMapOverlay(Cursor cursor) {
		// find map center
		double mapCenterLat = cursor.getDouble(PROJ_VENUE.index("venue.gps_lat"));
		double mapCenterLon = cursor.getDouble(PROJ_VENUE.index("venue.gps_long"));
		mMapCenter = new GeoPoint(mapCenterLat, mapCenterLon);
		// find zoom level
		try {
			// The zoom column is null for venues without an overlay map because of the LEFT JOIN;
			// a failure to read it is logged and the previous zoom kept.
			mMapZoomLevel = cursor.getInt(PROJ_VENUE.index("overlay_map.zoom"));
		}
		catch (Exception e) {
			Logger.e("LocogVenueDetails_F.populateMapOverlay()", e);
		}
		// handle zoom level exception
		if (mMapZoomLevel == 0) {
			mMapZoomLevel = LocogVenueDetails_F.DEFAULT_ZOOM_LEVEL;
		}
		// find overlay url
		mMapOverlayUrl = cursor.getString(PROJ_VENUE.index("overlay_map.tiles_url"));
		// find different GPS center
		if (mMapOverlayUrl != null && mapCenterLat == 0 && mapCenterLon == 0) {
			mapCenterLat = cursor.getDouble(PROJ_VENUE.index("overlay_map.gps_lat"));
			mapCenterLon = cursor.getDouble(PROJ_VENUE.index("overlay_map.gps_long"));
			mMapCenter = new GeoPoint(mapCenterLat, mapCenterLon);
		}
		// refresh map view
		displayMapView();
	}

	private void populateMedia(Cursor cursor) {
		// get the flyby URL
		final String flyByJsonUrl = cursor.getString(PROJ_VENUE.index("venue.flyby_url"));
		// check for empty
		if (!TextUtils.isEmpty(flyByJsonUrl)) {
			// apply theme
			final String theme = getTheme();
			// set the section color
			ThemeUtil.applyCustomTheme(getSectionSeparator(R.id.media), theme);
			ThemeUtil.applyCustomTheme(mLbFlyByVideos, theme);
			// add listener
			mLbFlyByVideos.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// verify state
					if (!TextUtils.isEmpty(flyByJsonUrl)) {
						// A YouTube link opens as a video directly; any other URL is passed to the
						// video list screen.
						if (flyByJsonUrl.contains("youtube.com")) {
							Android.youtubeIntent(getActivity(), flyByJsonUrl, "Open video");
						}
						else {
							Intent intent = new Intent(getActivity(), TwoFourVideoList_Activity.class);
							intent.putExtra("com.selbero.azimov.model.Constants.KEY_URL", flyByJsonUrl);
							startActivity(intent);
						}
					}
				}
			});
		}
		else {
			// remove view and hide separator
			removeWrappedViewFromMergeAdapter(mLbFlyByVideos);
			hideSeparator(R.id.media);
		}
	}

	@Override
	protected void displayMapView() {
		// check for map center
		if (mMapCenter != null) {
			// show map layout
			getMapLayout().setVisibility(View.VISIBLE);
			// get api key
			final String mapsApiKey = (Android.isDebugBuild(getActivity())) ? getString(R.string.GoogleMapsApiKeyDebug) : getString(R.string.GoogleMapsApiKeyRelease);
			// create the google maps
			if (getMapViewWrapper() == null) {
				// create Google Map view
				setMapViewWrapper(new MapViewWithCallback(getActivity(), MapWrapperView.MapType.Google, mapsApiKey));
				// add the view
				getMapLayout().addView(getMapViewWrapper());
			}
			// setup fullscreen click button
			setupFullScreenButton(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					// single tap
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// launch activity
						final Intent intent = new Intent(getActivity(), GenericMap_Activity.class);
						// add data
						intent.putExtra("mapVenueSerial", getSerial());
						// check for theme
						intent.putExtra("isTorch", isTorch());
						intent.putExtra("isSport", isSport());
						// start activity
						startActivity(intent);
						// mark as handled
						handled = true;
					}
					return handled;
				}

			});
			// set center
			getMapViewWrapper().getController().setCenter(mMapCenter);
			// set zoom level
			getMapViewWrapper().setZoomLevelGoogle(mMapZoomLevel);
			// add the tiles overlay
			// change UI
			showActivityIndicator();
			// download package
			MapOverlaysUtils.downloadTilesPackage(getActivity(), mMapOverlayUrl, new OnStringListener() {
				@Override
				public void onStringReady(final String tilesPackageName, boolean newThread) {
					// The callback can arrive after the fragment has left its activity, so a
					// missing or finishing activity stops the map from being updated.
					final FragmentActivity activity = getActivity();
					if (activity != null && !activity.isFinishing()) {
						// on the UI thread, which the map's views need (a download ends on a worker thread)
						activity.runOnUiThread(new Runnable() {
							public void run() {
						// setup the map
						if (tilesPackageName != null) {
							MapOverlaysUtils.setupTilesOverlay(getActivity(), getGoogleMapView(), tilesPackageName, true);
						}
						// add this venue to the map
						addVenuePin((int) getSerial());
						// find the related sub-venues
						getSubVenuesMapPins();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Loads the sub-venue pins for the current map zoom level
	 */
	private void getSubVenuesMapPins() {
		final FragmentActivity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			// The tiles callback may run on a background thread, so the loader is started on the
			// UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// prepare the parameters
					Bundle arg = new Bundle();
					// add current google zoom level
					arg.putInt(LOADER_ARG_GOOGLE_ZOOM, getMapViewWrapper().getZoomLevelGoogle());
					// make the query and process async
					getLoaderManager().initLoader(LOADER_SUBVENUES, arg, LocogVenueDetails_F.this);
				}
			});
		}
	}

	private void populateHeader(Cursor cursor) {
		// title
		final String title = cursor.getString(PROJ_VENUE.index("venue.name"));
		final TextView titleView = (TextView) getHeaderView().findViewById(R.id.title);
		titleView.setText(title);
		// subtitle
		final String subtitleString = cursor.getString(PROJ_VENUE.index("venue.subtitle"));
		final TextView subtitleView = (TextView) getHeaderView().findViewById(R.id.subtitle1);
		// The subtitle is only made visible when it has text, so the layout is expected to hide it
		// by default.
		if (!TextUtils.isEmpty(subtitleString)) {
			// change UI
			subtitleView.setVisibility(View.VISIBLE);
			// populate
			subtitleView.setText(subtitleString);
		}
		// thumb
		final ImageView imageThumb = (ImageView) getHeaderView().findViewById(R.id.thumb);
		// get the image url
		String url = cursor.getString(PROJ_VENUE.index("venue.picture_big_url"));
		// fallback
		if (TextUtils.isEmpty(url)) {
			url = cursor.getString(PROJ_VENUE.index("venue.picture_url"));
		}
		// check for valid url
		if (TextUtils.isEmpty(url)) {
			imageThumb.setImageResource(R.drawable.placeholder_generic);
		}
		else {
			ImageUtil.populateImageView(imageThumb, url, R.drawable.placeholder_generic);
		}
		// check for torch
		if (isTorch()) {
			titleView.setTextColor(getResources().getColor(R.color.torch_header_text));
			subtitleView.setTextColor(getResources().getColor(R.color.torch_header_text));
		}
	}

	private void populateVenueInfo(Cursor cursor) {
		final String theme = getTheme();
		// apply color
		ThemeUtil.applyCustomTheme(getSectionSeparator(R.id.venue_info), theme);
		// wrap click listener and fill the view
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((v == mPhoneNumber) || (v == mWebLink)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// default
					String urlString = ((LineButton) v).getSubtitle();
					// phone numbers use the tel scheme
					if (v == mPhoneNumber) {
						// The phone subtitle is turned into a tel: URI so ACTION_VIEW offers a
						// dialer; the web link is parsed as it is.
						urlString = "tel:" + urlString;
					}
					Uri url = Uri.parse(urlString);
					intent.setData(url);
					startActivity(intent);
				}
				else {
					// The description buttons keep their text in the view tag, presumably set by
					// the superclass setDescriptionLineButton.
					String text = (String) v.getTag();
					if (TextUtils.isEmpty(text)) {
						text = "Venue Information unavailable.";
					}
					DialogFragment newFragment = AzimovDialog_F.newInstance(((LineButton) v).getTitle(), text);
					newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				}
			}
		};
		// description
		String description = cursor.getString(PROJ_VENUE.index("venue.description"));
		// fill the line button
		boolean filledSection = setDescriptionLineButton(description, onClickListener, mDescription, theme);
		// description about
		String descriptionAbout = cursor.getString(PROJ_VENUE.index("venue.description_about"));
		// fill the line button
		boolean descriptionAboutFilled = setDescriptionLineButton(descriptionAbout, onClickListener, mDescriptionAbout, theme);
		if (!descriptionAboutFilled) {
			// remove divider
			removeWrappedViewFromMergeAdapter(mDescriptionAboutDivider);
		}
		// filledSection stays false only if every description, the phone and the web link are
		// empty; then the section separator is removed too.
		filledSection |= descriptionAboutFilled;
		// description info
		String descriptionVisitorInfo = cursor.getString(PROJ_VENUE.index("venue.description_visitorinfo"));
		// fill the line button
		boolean descriptionVisitorInfoFilled = setDescriptionLineButton(descriptionVisitorInfo, onClickListener, mDescriptionVisitorInfo, theme);
		if (!descriptionVisitorInfoFilled) {
			// remove divider
			removeWrappedViewFromMergeAdapter(mDescriptionVisitorInfoDivider);
		}
		filledSection |= descriptionVisitorInfoFilled;
		// description top tips
		String descripitonTopTips = cursor.getString(PROJ_VENUE.index("venue.description_top_tips"));
		// fill the line button
		boolean descriptionTopTipsFilled = setDescriptionLineButton(descripitonTopTips, onClickListener, mDescriptionTopTips, theme);
		if (!descriptionTopTipsFilled) {
			// remove divider
			removeWrappedViewFromMergeAdapter(mDescriptionTopTipsDivider);
		}
		filledSection |= descriptionTopTipsFilled;
		// phone number
		String phoneNumber = cursor.getString(PROJ_VENUE.index("venue.phone"));
		if (!TextUtils.isEmpty(phoneNumber)) {
			filledSection = true;
			ThemeUtil.applyCustomTheme(mPhoneNumber, theme);
			mPhoneNumber.setSubTitle(phoneNumber);
			mPhoneNumber.setOnClickListener(onClickListener);
		}
		else {
			// hide the view
			mPhoneNumber.setVisibility(View.GONE);
			// remove divider
			removeWrappedViewFromMergeAdapter(mPhoneNumberDivider);
		}
		// web link
		String webLink = cursor.getString(PROJ_VENUE.index("venue.web_link"));
		if (!TextUtils.isEmpty(webLink)) {
			filledSection = true;
			ThemeUtil.applyCustomTheme(mWebLink, theme);
			mWebLink.setSubTitle(webLink);
			mWebLink.setOnClickListener(onClickListener);
		}
		else {
			// hide the view
			mWebLink.setVisibility(View.GONE);
			// remove divider
			removeWrappedViewFromMergeAdapter(mWebLinkDivider);
		}
		if (!filledSection) {
			removeFromMergeAdapter(getSectionSeparator(R.id.venue_info));
		}
	}

	/**
	 * Fills a description line button with one of the venue's description
	 * strings, or removes it when the string is empty
	 * 
	 * @param description
	 *            what will be shown when the user clicks the button
	 * @param onClickListener
	 *            listener attached to the button
	 * @param lineButton
	 *            that will be filled with the description string
	 * @param theme
	 *            will be applied to the line button
	 * @return true if was added to the LineButton
	 */
	protected boolean setDescriptionLineButton(String description, OnClickListener onClickListener, LineButton lineButton, final String theme) {
		boolean filledSection;
		if (!TextUtils.isEmpty(description)) {
			filledSection = true;
			// apply theme
			ThemeUtil.applyCustomTheme(lineButton, theme);
			// fill and wrap new click listener
			super.setDescriptionLineButton(description, onClickListener, lineButton);
		}
		else {
			// remove view
			removeFromMergeAdapter(((View) lineButton.getParent()));
			filledSection = false;
		}
		return filledSection;
	}

	public static class ScheduleAdapter extends ShowMoreCursorAdapter {

		/**
		 * Lists the venue's events ordered by start time; the single placeholder is the venue
		 * serial.
		 */
		public static final String SQL = String.format("SELECT %s FROM %s WHERE %s=? ORDER BY %s", PROJ_SCHEDULES.columnsSql(), "event", "event.venue",
				"event.time_start");

		public ScheduleAdapter(Context context) {
			super(context, SQL, null, true);
		}

		@Override
		public void bindView(View v, final Context context, Cursor item) {

			// Now we get the Date and Time object and create a Date/Time string
			final String dateString = item.getString(PROJ_SCHEDULES.index("event.time_start")), dateStop = item.getString(PROJ_SCHEDULES.index("event.time_stop")), timeZone = item
					.getString(PROJ_SCHEDULES.index("event.time_display")), datetime = Event.getDateTimeFormatted(context, dateString, dateStop, false, false, timeZone);

			// display date time
			final ShowMoreCursorAdapter.ViewHolder vh = (ViewHolder) v.getTag();
			((TextView) vh.getView(R.id.title)).setText(datetime);
			// show the subtitle to allow the name to fit
			final TextView subTitleTxt = (TextView) vh.getView(R.id.subtitle);
			// set the title
			subTitleTxt.setText(item.getString(PROJ_SCHEDULES.index("event.name")));
			// make sure we show the subtitle
			subTitleTxt.setVisibility(View.VISIBLE);
			// set the image
			ImageUtil.populateImageView(((ImageView) vh.getView(R.id.thumbnail)), item.getString(PROJ_SCHEDULES.index("event.picture_url")));
			// extract item's serial
			final int eid = item.getInt(PROJ_SCHEDULES.index("_id"));
			final int topFilter = item.getInt(PROJ_SCHEDULES.index("event.top_filter_ref"));
			// open the event on click
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// start event intent
					Event_Activity.launch(view.getContext(), eid, topFilter);
				}
			});
		}
	}

	public static class VenueMapsAdapter extends ShowMoreCursorAdapter {

		/**
		 * The JOIN drops venues without an overlay map, and last-mile maps are excluded because
		 * they appear under Getting There instead.
		 */
		public static final String SQL = String.format("SELECT %s FROM %s JOIN %s ON %s=%s WHERE %s=? AND %s!=1 ORDER BY %s", PROJ_VENUE_MAPS.columnsSql(), "venue", "overlay_map",
				"overlay_map.serial", "venue.overlay_map_ref", "parent_ref", "overlay_map.is_lastmile", "venue.sort_order,venue.name");

		public VenueMapsAdapter(Context context) {
			super(context, SQL, null, true);
		}

		@Override
		public void bindView(View v, final Context context, Cursor item) {

			final ShowMoreCursorAdapter.ViewHolder vh = (ViewHolder) v.getTag();
			// venue name
			final TextView titleTxt = (TextView) vh.getView(R.id.title);
			titleTxt.setText(item.getString(PROJ_VENUE_MAPS.index("venue.name")));
			// set the symbol
			((ImageView) vh.getView(R.id.thumbnail)).setImageResource(R.drawable.details_icon_venuemaps_transparent);
			// extract item's serial
			final int vid = item.getInt(PROJ_VENUE_MAPS.index("_id"));
			final int vTopFilterRef = item.getInt(PROJ_VENUE_MAPS.index("venue.top_filter_ref"));
			// open the map on click
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// start map intent
					GenericMap_Activity.launch(context, vid, isTorch(LocogTopFilterEnum.fromSerial(vTopFilterRef)), isSport(LocogTopFilterEnum.fromSerial(vTopFilterRef)));
				}
			});

		}

	}

	public static class SpotsAtThisVenueAdapter extends ShowMoreCursorAdapter {

		/**
		 * Child venues that are not floorplans, where null counts as not a floorplan, and whose
		 * category is shown in the detail list. The LEFT JOIN leaves show_detail_list null for
		 * venues without a category, so those are excluded too.
		 */
		static final String SQL = String.format("SELECT %s FROM %s LEFT JOIN %s ON %s=%s WHERE %s=? AND (%s=0 OR %s is null) AND %s=1 ORDER BY %s", PROJ_SPOTS_AT_THIS_VENUE.columnsSql(),
				"venue", "venue_category", "venue_category.serial", "venue.venue_category_ref", "venue.parent_ref",
				"venue.is_floorplan", "venue.is_floorplan", "venue_category.show_detail_list", "venue.sort_order,venue.name");

		public SpotsAtThisVenueAdapter(Context context) {
			super(context, SQL, null, true);
		}

		@Override
		public void bindView(View v, final Context context, Cursor item) {

			final ShowMoreCursorAdapter.ViewHolder vh = (ViewHolder) v.getTag();
			// venue name
			final TextView titleTxt = (TextView) vh.getView(R.id.title);
			titleTxt.setText(item.getString(PROJ_SPOTS_AT_THIS_VENUE.index("venue.name")));
			// set the image
			ImageUtil.populateImageView(((ImageView) vh.getView(R.id.thumbnail)), item.getString(PROJ_SPOTS_AT_THIS_VENUE.index("venue.picture_url")));
			// extract item's serial
			final int vid = item.getInt(PROJ_SPOTS_AT_THIS_VENUE.index("_id"));
			final int vTopFilter = item.getInt(PROJ_SPOTS_AT_THIS_VENUE.index("venue.top_filter_ref"));
			// open the venue on click
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// start venue intent
					Venue_Activity.launch(view.getContext(), vid, vTopFilter);
				}
			});
		}
	}
}
