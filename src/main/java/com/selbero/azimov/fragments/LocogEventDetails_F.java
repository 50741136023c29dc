/*
 * Shows the details of one event, chosen by a serial in the fragment arguments, as a stack of
 * sections held in a merge adapter that the base details fragment provides. addSection builds the
 * views for a section id. Cursor loaders then run SQL against the app database, and onLoadFinished
 * sends each result, by loader id, to populate methods that fill, theme or hide those sections.
 * The main event row drives the header, the links and the media buttons. When the event has KML
 * routes it also opens the map, whose KML load later starts the venue pins load. Activity
 * indicators are shown for pending loads and hidden as they finish. Photo sharing takes an image
 * from the gallery or the camera and passes its path to the Twitter screen.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.Overlay;
import com.selbero.azimov.GalleryPreview_Activity;
import com.selbero.azimov.GenericMap_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.Twitter_Activity;
import com.selbero.azimov.TwoFourVideoList_Activity;
import com.selbero.azimov.Venue_Activity;
import com.selbero.azimov.adapter.JsonUrlAdapter;
import com.selbero.azimov.adapter.LineBarAdapter;
import com.selbero.azimov.adapter.LineBarWithHeaderAdapter;
import com.selbero.azimov.adapter.RssUrlAdapter;
import com.selbero.azimov.adapter.ShowMoreCursorAdapter;
import com.selbero.azimov.adapter.UrlImageAdapter;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.KmlRoute;
import com.selbero.azimov.model.LocogTopFilterEnum;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.BoundingBox;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MapUtil;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ThemeUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.LineButton;
import com.selbero.azimov.view.maps.MapViewWithCallback;
import com.selbero.azimov.view.maps.MapWrapperView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * Event details Fragment
 */
public class LocogEventDetails_F extends LocogDetails_F {

	/**
	 * Tag used when logging a failure while reading the camera photo path in onActivityResult.
	 */
	private static final String LOG_TAG = "locog_event_details";

	/**
	 * Loader ids. Each one keys the switches in onCreateLoader and onLoadFinished, so the values
	 * must stay distinct.
	 */
	private static final int LOADER_EVENT = 0;
	private static final int LOADER_EVENT_PINS = 1;
	private static final int LOADER_KMLS = 2;
	private static final int LOADER_SUB_EVENTS = 3;
	private static final int LOADER_EVENT_TYPES = 4;
	private static final int LOADER_SPONSORS = 5;
	private static final int LOADER_EVENT_CATEGORIES = 6;

	/**
	 * Starting zoom. loadCenterVenueMap recenters only while mMapZoomLevel still equals this
	 * value, so a zoom stored after KML fitting stops later venue recentering.
	 */
	private static final int INIT_MAP_ZOOM_LEVEL = 8;

	/**
	 * Returned by getSectionIds. populate walks this array to recolour whichever section
	 * separators exist.
	 */
	private static final int[] SECTION_IDS = { R.id.time_and_place,
			R.id.main_map, R.id.social_check_in, R.id.description,
			R.id.sub_events, R.id.event_types, R.id.event_categories,
			R.id.getting_there, R.id.ticket_information, R.id.weather_forecast,
			R.id.about_torch, R.id.media, R.id.news, R.id.follow,
			R.id.the_london_2012_shop, R.id.sponsors };

	/**
	 * Request code for the camera intent, matched in onActivityResult. It must differ from
	 * GALLERY_PIC_REQUEST.
	 */
	private static final int CAMERA_PIC_REQUEST = 1;

	/**
	 * Request code for the gallery pick intent, matched in onActivityResult.
	 */
	private static final int GALLERY_PIC_REQUEST = 0;

	/**
	 * Columns of the LOADER_EVENT query. Code reads values by name through index(), so the
	 * position of a column comes from this list. The event_category, venue and event_kml columns
	 * come from LEFT JOINs and can be null.
	 */
	static final Projection PROJECTION_EVENT = new Projection(
			"event.picture_url", "event.picture_big_url",
			"event.name", "event.subtitle",
			"event.venue", "event.time_start",
			"event.time_display", "event.time_stop",
			"event.traffic_atom_url",
			"event.tickets_url",
			"event.weather_atom_url",
			"event.photos_atom_url",
			"event.photos_ugc_url", "event.videos_atom_url",
			"event.news_atom_url", "event.shop_atom_url",
			"event.description", "event.hashtag",
			"event.tickets_url",
			"event.detail_color_theme",
			"event.ugc_hashtag",
			"event_category.serial",
			"event_category.picture_url",
			"event_category.name", "venue.name",
			"venue.top_filter_ref", "venue.gps_lat",
			"venue.gps_long", "venue.address_street",
			"venue.foursquare_id_v2",
			"venue.facebook_places_id",
			"venue.spectator_journey_serial",
			"venue.realtime_traffic_serial",
			"event_kml.serial");

	/**
	 * One column shared by all three UNION branches of the pins query. Each branch must select the
	 * same number of columns.
	 */
	static final Projection PROJECTION_EVENT_PINS = new Projection(
			"venue.serial");

	/**
	 * KML URL and style per route row, read back in traceKmls to build KmlRoute objects.
	 */
	static final Projection PROJECTION_KML_ROUTES = new Projection(
			"event_kml.kml_url", "event_kml.style");

	/**
	 * The child event serial is aliased as _id, and SubEventsAdapter.bindView reads it back
	 * through index("_id").
	 */
	static final Projection PROJ_SUB_EVENTS = new Projection(
			"event.name", "event.picture_url",
			"event.time_start", "event.time_stop",
			"event.time_display", "event.top_filter_ref",
			"event.serial _id");
	/**
	 * The event type serial is aliased as _id and read through index("_id") in
	 * EventTypesAdapter.bindView.
	 */
	static final Projection PROJ_EVENT_TYPES = new Projection(
			"event_type.name", "event_type.picture_url",
			"event_type.subtitle", "event_type.twitter_link",
			"event_type.serial _id");
	/**
	 * Unqualified sponsor columns. The query joins the sponsor table as s with the link table as
	 * l.
	 */
	static final Projection PROJECTION_SPONSORS = new Projection(
			"title", "subtitle",
			"logo_url", "visit_url");
	/**
	 * Starts null and is created when the first shown route is traced. It is then passed as an
	 * array to the fullscreen map activity.
	 */
	private List<KmlRoute> mKmlRoutes;

	/**
	 * Gallery whose left margin adjustGalleryAlignment shifts.
	 */
	private Gallery mMediaGallery;

	/**
	 * Created in addSection only for torch or see-and-do events. It stays null otherwise, and
	 * populateSponsors checks for that.
	 */
	private LinearLayout mSponsorContainer;

	/**
	 * Built by the view_results branch of addSection.
	 */
	private LineButton mViewResultsView;

	/**
	 * Created in addSection. onCreateLoader calls setSelectionArgs on them, so the sections must
	 * be built before their loaders start. onActivityCreated keeps that order by calling super
	 * before initLoader.
	 */
	private ShowMoreCursorAdapter mShowMoreAdapterSubEvents,
			mShowMoreAdapterEventTypes, mShowMoreAdapterCategories;

	/**
	 * Set to the venue position first. If routes are traced, it is replaced by the bounding box
	 * centre.
	 */
	private GeoPoint mMapCenter = null;
	/**
	 * Stays INIT_MAP_ZOOM_LEVEL until the KML bounding box supplies a fitted zoom.
	 */
	private int mMapZoomLevel = INIT_MAP_ZOOM_LEVEL;
	/**
	 * True when the joined event_kml.serial is non-empty. displayMapView does nothing while this
	 * is false.
	 */
	private boolean mShowMapView = false;

	private UrlImageAdapter mMediaGalleryAdapter;

	/**
	 * File the camera was told to write to. It is saved in onSaveInstanceState and restored in
	 * onActivityCreated, because the fragment can be recreated while the camera app is in front.
	 */
	private String mCameraPhotoPath;
	/**
	 * Hashtags from event.ugc_hashtag, sent as the tweet text in sharePhotoOnTwitter.
	 */
	private String mSharePhotoHashTags;

	
	/**
	 * Created in addSection only when its configured URL is non-empty, so it may be null.
	 */
	private LineButton mLbOlympicTorch;
	/**
	 * Created only when its configured URL is non-empty. A divider goes before it when
	 * mLbOlympicTorch exists.
	 */
	private LineButton mLbCelebrateTorch;
	/**
	 * Row buttons looked up in addMediaSectionContent. populateMedia wires or hides them.
	 */
	private LineButton mLbPhotos;
	private LineButton mLbVideos;
	private LineButton mLbOwnPhotos;
	private LineButton mLbUGCPhotos;
	/**
	 * Inflated media layout. It holds the four row buttons and their dividers.
	 */
	private View mMediaView;

	/**
	 * Merge adapter of "time and place"
	 */
	LineBarWithHeaderAdapter mTimeAndPlaceAdapter = new LineBarWithHeaderAdapter(
			R.id.view_type_linebar, R.id.view_type_linebar) {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.selbero.azimov.adapter.LineBarWithHeaderAdapter#onItemClick
		 * (android.view.View,
		 * com.selbero.azimov.adapter.LineBarAdapter.LineBarItem, int)
		 */
		@Override
		public void onItemClick(View view,
				com.selbero.azimov.adapter.LineBarAdapter.LineBarItem item,
				int position) {

			// These bundle keys are written in populateTimeAndPlace and must match the ones read
			// here.
			int venueSerial = item.extras.getInt("serial");
			int venueTopFilter = item.extras.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");

			// Opens the venue screen for the event's venue, using the venue's own top filter.
			Venue_Activity.launch(getActivity(), venueSerial, venueTopFilter);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.selbero.azimov.adapter.LineBarWithHeaderAdapter#getHeaderTitle
		 * ()
		 */
		@Override
		public String getHeaderTitle() {
			return "Time and place";
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.selbero.azimov.adapter.LineBarWithHeaderAdapter#configureFavButton
		 * (android.view.View)
		 */
		@Override
		public boolean configureFavButton(View view) {
			// The favourite button is bound to an Event built from the fragment serial, narrowed
			// to int.
			ViewUtil.configureFavButton(view, new Event((int) getSerial()),
					getActivity(), null);
			return true;
		}

	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.LocogDetails_F#getSectionIds()
	 */
	@Override
	protected int[] getSectionIds() {
		// The same fixed array on every call.
		return SECTION_IDS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.LocogDetails_F#onActivityCreated(android
	 * .os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// look in the bundle for the "top filter ref" in order to determine the
		// theme
		// before setting the content
		if (getArguments().containsKey("top_filter_ref")) {
			// Picks the top filter, and through it the theme, before super builds the sections. An
			// explicit top_filter_ref argument takes priority over looking up the event. If
			// neither key is present, mTopFilterEnum keeps its previous value.
			mTopFilterEnum = LocogTopFilterEnum.fromSerial(getArguments()
					.getInt("top_filter_ref", 1));
		} else if (getArguments().containsKey("com.selbero.azimov.model.Event.KEY_SERIAL")) {
			// Without a top_filter_ref argument, the filter comes from the Event built for the
			// given serial. The serial defaults to 0 when absent.
			final int serial = getArguments().getInt("com.selbero.azimov.model.Event.KEY_SERIAL",
					0);
			final Event event = new Event(serial);

			mTopFilterEnum = LocogTopFilterEnum.fromSerial(event
					.top_filter_ref());
		}

		// restore the path the camera was asked to write to
		if (savedInstanceState != null) {
			mCameraPhotoPath = savedInstanceState.getString("camera_photo_path");
		}

		// let the super method render the content of the view
		super.onActivityCreated(savedInstanceState);

		// show 4 activity indicators
		showActivityIndicators(4);

		// now start loading elements
		getLoaderManager().initLoader(LOADER_EVENT, null, this);

		// These three and LOADER_EVENT account for the four indicators shown above, and each hides
		// one in onLoadFinished. The KML loader is started by displayMapView once the event row
		// shows a route. The pins loader is started by traceKmls.
		getLoaderManager().initLoader(LOADER_SUB_EVENTS, null, this);
		getLoaderManager().initLoader(LOADER_EVENT_TYPES, null, this);
		getLoaderManager().initLoader(LOADER_EVENT_CATEGORIES, null, this);

		// Only torch and see-and-do events build a sponsor section. The extra indicator here is
		// hidden again in the LOADER_SPONSORS case of onLoadFinished.
		if (isTorch() || isSeeAndDo()) {
			showActivityIndicator();
			getLoaderManager().initLoader(LOADER_SPONSORS, null, this);
		}

	}

	/**
	 * Builds the views for one section id and registers them in the merge adapter under that id.
	 * Ids matched by no branch add nothing. about_torch adds views only for torch events, and
	 * sponsors only for torch or see-and-do events.
	 */
	@Override
	protected void addSection(int sectionId) {

		// The base context is used to construct the views built directly here.
		Context myContext = getActivity().getBaseContext();

		// view_results is not in SECTION_IDS, so this branch runs only if that id is passed in
		// some other way.
		if (sectionId == R.id.view_results) {

			mViewResultsView = new LineButton(myContext);
			mViewResultsView.changeLayoutHeight(myContext, 40);
			mViewResultsView.changeIconSize(myContext, 0.6);
			mViewResultsView.getIconView().setImageResource(
					R.drawable.ic_viewlive);
			mViewResultsView.setTitle("View Results");
			addToMergeAdapter(sectionId, mViewResultsView);

		} else if (sectionId == R.id.media) {
			addSeparator(sectionId);
			addMediaSectionContent();
		} else if (sectionId == R.id.event_categories) {
			addSeparator(sectionId);
			// The category, sub-event and event-type adapters must exist before their loaders are
			// created, because onCreateLoader sets their selection args.
			mShowMoreAdapterCategories = new EventCategoriesAdapter(
					getActivity());
			addToMergeAdapter(sectionId, mShowMoreAdapterCategories);
		} else if (sectionId == R.id.time_and_place) {

			addToMergeAdapter(R.id.time_and_place, mTimeAndPlaceAdapter);

		} else if (sectionId == R.id.main_map) {

			// An empty map container is inflated now. displayMapView adds the map view to it
			// later, and an empty KML result removes it through getMapLayout.
			setMapLayout((ViewGroup) View.inflate(
					getActivity().getBaseContext(), R.layout.details_map, null));

			// creates an empty layout that will be filled with a map later
			addToMergeAdapter(R.id.map, getMapLayout());

		} else if (sectionId == R.id.social_check_in) {
			addSocialCheckinSectionContent();
		} else if (sectionId == R.id.description) {
			addSeparator(sectionId);
			// The text view is kept in mDescription, which populateDescription fills from the
			// event row.
			mDescription = createTextViewAndAddToMergeAdapter();
		} else if (sectionId == R.id.sub_events) {
			addSeparator(sectionId);
			mShowMoreAdapterSubEvents = new SubEventsAdapter(getActivity());
			addToMergeAdapter(sectionId, mShowMoreAdapterSubEvents);
		} else if (sectionId == R.id.event_types) {
			addSeparator(sectionId);
			mShowMoreAdapterEventTypes = new EventTypesAdapter(getActivity());
			addToMergeAdapter(sectionId, mShowMoreAdapterEventTypes);
		} else if (sectionId == R.id.the_london_2012_shop) {
			addSeparator(sectionId);
			// the shop section gets a 'More Items' button
			RssUrlAdapter rssAdapter = new RssUrlAdapter(
					R.drawable.details_icon_online_store_transparent,
					R.string.n_more_items, R.string.browse_official_merchandise);
			addToMergeAdapter(sectionId, rssAdapter);
		} else if (sectionId == R.id.follow) {
			// The follow and getting-there sections are built by helpers and filled from the event
			// row in populate.
			addFollowSection();
		} else if (sectionId == R.id.getting_there) {
			addGettingThereSection();
		} else if (sectionId == R.id.news || sectionId == R.id.ticket_information || sectionId == R.id.weather_forecast) {
			// News, ticket information and weather each get their own JsonUrlAdapter instance,
			// with the same icon and "more" strings. The sections are filled separately in
			// populate.
			addSeparator(sectionId);
			JsonUrlAdapter rssAdapter = new JsonUrlAdapter(
					R.drawable.details_icon_news_items_transparent,
					R.string.more_news_items, R.string.load_more_news_items);
			addToMergeAdapter(sectionId, rssAdapter);
		} else if (sectionId == R.id.about_torch) {
			// Builds up to two link buttons. Each appears only when its configuration URL is
			// non-empty, so the section can end up with just its separator.
			if (isTorch()) {
				addSeparator(sectionId);

			
				// The URL is final so the click listener can capture it.
				final String olympicTorchUrl = Settings.getString("CONFIG_torch_about_the_torch_url");
				
				if(!TextUtils.isEmpty(olympicTorchUrl)){
					mLbOlympicTorch = createWrappedLineButtonAndAddToMergeAdapter();
					mLbOlympicTorch.setTitle("Olympic Torch Relay");
					mLbOlympicTorch.getIconView().setImageResource(R.drawable.details_icon_news_items_transparent);
					mLbOlympicTorch.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Android.openWebsite(getActivity(), olympicTorchUrl,getString(R.string.open_in_browser_title),false,false);
							
						}
					});
				}
				
				
				
				final String celebrateTorchUrl = Settings.getString("CONFIG_torch_linethestreets_url");
				
				if(!TextUtils.isEmpty(celebrateTorchUrl)){
					
					// The divider is added only when a button already sits above, so it never
					// opens the section.
					if(mLbOlympicTorch !=null){
						createWrappedDividerAndAddToMergeAdapter();
					}
					
					mLbCelebrateTorch = createWrappedLineButtonAndAddToMergeAdapter();
					mLbCelebrateTorch.setTitle("Line the Streets");
					mLbCelebrateTorch.getIconView().setImageResource(R.drawable.details_icon_news_items_transparent);
					mLbCelebrateTorch.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Android.openWebsite(getActivity(), celebrateTorchUrl,getString(R.string.open_in_browser_title),false,false);
							
						}
					});
				}
				
				
			}
		} else if (sectionId == R.id.sponsors
				&& (isTorch() || isSeeAndDo())) {
			addSeparator(R.id.sponsors);
			mSponsorContainer = new LinearLayout(myContext);
			mSponsorContainer.setOrientation(LinearLayout.VERTICAL);
			addToMergeAdapter(R.id.sponsors, mSponsorContainer);
		}
	}// end of addSection()

	/**
	 * Add "media" section related views to adapter
	 */
	private void addMediaSectionContent() {
		// The layout is inflated once and its four row buttons are looked up here. populateMedia
		// later attaches click handlers or hides rows whose feed URL is empty.
		mMediaView = getActivity().getLayoutInflater().inflate(
				R.layout.event_details_media, null);

		addToMergeAdapter(R.id.media, mMediaView);

		mLbPhotos = (LineButton) mMediaView.findViewById(R.id.photo_gallery);
		mLbPhotos.getIconView().setImageResource(
				R.drawable.details_icon_photos_transparent);
		mLbPhotos.setTitle("Photos");

		mLbVideos = (LineButton) mMediaView.findViewById(R.id.videos);
		mLbVideos.getIconView().setImageResource(
				R.drawable.details_icon_videos_transparent);
		mLbVideos.setTitle("Videos");

		mLbOwnPhotos = (LineButton) mMediaView
				.findViewById(R.id.share_your_own_photo);
		mLbOwnPhotos.getIconView().setImageResource(
				R.drawable.details_icon_add_twitter_photo_transparent);
		mLbOwnPhotos.setTitle("Share your own photo");
		mLbOwnPhotos.setSubTitle("Using Twitter");

		mLbUGCPhotos = (LineButton) mMediaView
				.findViewById(R.id.photo_ugc_gallery);
		mLbUGCPhotos.getIconView().setImageResource(
				R.drawable.details_icon_user_photos_transparent);
		mLbUGCPhotos.setTitle("User photos");
		mLbUGCPhotos.setSubTitle("Photo highlights from Twitter");

	}// end of addMediaSectionContent()

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.LocogDetails_F#onCreateLoader(int,
	 * android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Every loader binds the event serial as its single argument. The pins query has one
		// placeholder, and its other two branches get the serial formatted directly into the SQL
		// text.
		final String[] selectionArgs = new String[] { ""
				+ getSerial() };

		String sql = "";

		switch (id) {

		case LOADER_EVENT: {
			// The event is LEFT JOINed to categories, venue and KMLs, so the row survives when any
			// of them is missing. Several categories or KMLs multiply the rows: two categories and
			// three KMLs give six rows, and onLoadFinished reads only the first.
			sql = String
					.format("SELECT %s FROM %s LEFT JOIN %s ON %s=%s LEFT JOIN %s ON %s=%s LEFT JOIN %s ON %s=%s LEFT JOIN %s ON %s=%s WHERE %s=?",
							PROJECTION_EVENT.columnsSql(), "event",
							"event_event_category_links",
							"event_event_category_links.event",
							"event.serial", "event_category",
							"event_category.serial",
							"event_event_category_links.event_category",
							"venue", "event.venue",
							"venue.serial", "event_kml",
							"event.serial", "event_kml.event",
							"event.serial");
			break;
		}

		case LOADER_EVENT_PINS: {
			// 1st select: venues of the sub events, 2nd select: venue of the
			// selected event, 3rd select: venues whose parent is the event
			sql = String
					.format("SELECT %s FROM %s e_parent, %s, %s, %s WHERE %s = %s AND e_parent.%s = %s AND %s = %s AND e_parent.%s=? "
							+ "UNION SELECT %s FROM %s, %s WHERE %s = %s AND %s=%s UNION SELECT %s FROM %s WHERE %s=%s",
							PROJECTION_EVENT_PINS.columnsSql(), "event",
							"venue", "event_event_links",
							"event",
							"event.venue", "venue.serial",

							"serial", "event_event_links.event_parent",
							"event_event_links.event_child",
							"event.serial", "serial",
							PROJECTION_EVENT_PINS.columnsSql(), "event",
							"venue", "event.venue",
							"venue.serial", "event.serial", getSerial(),

							PROJECTION_EVENT_PINS.columnsSql(), "venue",
							"venue.parent_ref", getSerial());
			break;
		}

		case LOADER_KMLS: {
			// Selects every KML row linked to the event, in no specified order.
			sql = String.format("SELECT %s FROM %s WHERE %s=?",
					PROJECTION_KML_ROUTES.columnsSql(), "event_kml",
					"event_kml.event");
			break;
		}

		case LOADER_SUB_EVENTS: {
			// The adapter receives the same args as the loader, so it can rerun its SQL itself.
			sql = SubEventsAdapter.SQL;
			mShowMoreAdapterSubEvents.setSelectionArgs(selectionArgs);
			break;
		}

		case LOADER_EVENT_TYPES: {
			sql = EventTypesAdapter.SQL;
			mShowMoreAdapterEventTypes.setSelectionArgs(selectionArgs);
			break;
		}

		case LOADER_SPONSORS: {
			// Sponsors are reached through the link table. An event with no links returns zero
			// rows, and its separator is then hidden.
			sql = String.format("SELECT %s FROM %s s "
							+ "JOIN %s l ON s.%s = l.%s WHERE l.%s = ?",
					PROJECTION_SPONSORS.columnsSql(),
					"sponsor", "sponsor_event_links",
					"serial", "sponsor",
					"event");
			break;
		}
		case LOADER_EVENT_CATEGORIES: {

			sql = EventCategoriesAdapter.SQL;
			mShowMoreAdapterCategories.setSelectionArgs(selectionArgs);

			break;
		}

		}

		// The loader runs the chosen SQL with the serial argument on the shared SQLite database.
		return sql != null ? new SqlCursorLoader(getActivity().getBaseContext(),
				Database.DB.get_sqlite_database(), sql, selectionArgs) : null;
	}// end of onCreateLoader()

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.LocogDetails_F#onLoadFinished(android
	 * .support.v4.content.Loader, android.database.Cursor)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {

		// The base class handles the result first. The rest of this method then dispatches on the
		// loader id.
		super.onLoadFinished(cursorLoader, data);

		if (data.getCount() > 0) {

			switch (cursorLoader.getId()) {

			case LOADER_EVENT: {
				// Only the first row is used, even when the joins returned several.
				data.moveToFirst();
				populate(data);

				// change the background color of the header according to type
				// of
				// event
				final ThemeUtil.CustomTheme customTheme = getCustomTheme(data);

				// change the color of the header also
				getHeaderView().setBackgroundResource(
						customTheme.headerBackgroundResId);

				break;
			}

			case LOADER_EVENT_PINS: {
				// Passes the column position of venue.serial so the base class can read pins from
				// the union result.
				populateMapPins(data, PROJECTION_EVENT_PINS
						.index("venue.serial"));
				break;
			}

			case LOADER_KMLS: {
				traceKmls(data);
				break;
			}

			case LOADER_SUB_EVENTS: {
				populateSubEvents(data);
				break;
			}

			case LOADER_EVENT_TYPES: {
				populateEventTypes(data);
				break;
			}

			case LOADER_SPONSORS: {
				populateSponsors(data);
				break;
			}

			case LOADER_EVENT_CATEGORIES: {
				populateEventCategories(data);
				break;
			}

			}// end of switch()

		} else {

			// if count is 0 it means to hide some elements
			switch (cursorLoader.getId()) {

			// With no rows, the section's separator is hidden so an empty header is not shown.
			case LOADER_SUB_EVENTS: {
				// remove sub events header text
				hideSeparator(R.id.sub_events);
				break;
			}

			case LOADER_EVENT_TYPES: {
				// remove event types separator
				hideSeparator(R.id.event_types);
				break;
			}

			case LOADER_SPONSORS: {
				hideSeparator(R.id.sponsors);
				break;
			}

			// No KMLs means no map. The container is removed and the indicator shown by
			// displayMapView is hidden here.
			case LOADER_KMLS: {
				// remove the map layout from the merge adapter
				removeFromMergeAdapter(getMapLayout());
				hideActivityIndicator();
				break;
			}

			case LOADER_EVENT_CATEGORIES: {
				// remove section if no values so not to show the "Category"
				// header
				hideSeparator(R.id.event_categories);

				break;
			}

			}// end of switch()
		}

		// hide main activity indicator if no more is loading
		switch (cursorLoader.getId()) {
		// The KML loader is left out here. Its indicator is hidden in the empty case above, or by
		// the pins loader that traceKmls starts, which has its own case here.
		case LOADER_EVENT:
		case LOADER_EVENT_PINS:
		case LOADER_SUB_EVENTS:
		case LOADER_EVENT_TYPES:
		case LOADER_SPONSORS:
		case LOADER_EVENT_CATEGORIES: {
			hideActivityIndicator();
		}
		}

	}// end of onLoadFinished()

	/**
	 * Populate the view with information from the cursor
	 * 
	 * @param data
	 */
	private void populate(Cursor data) {

		// The theme is computed once and passed to the populate steps that need it. Every step
		// reads the same current cursor row.
		final ThemeUtil.CustomTheme customTheme = getCustomTheme(data);

		// populate the header
		populateHeader(data);

		// populate "view results" if available
		populateViewResults(data);

		// populate "Time and place" with information
		populateTimeAndPlace(data, customTheme);

		// populate the social checkin section
		populateSocialCheckin(data, PROJECTION_EVENT);

		// populate the description
		populateDescription(data.getString(PROJECTION_EVENT
				.index("event.description")));

		// populate transport alternatives
		populateGettingThere(data, PROJECTION_EVENT);

		// populate "Ticket information" with information on tickets
		populateTicketInformation(data);

		// populate "Weather forecast" link
		populateWeatherForcast(data, PROJECTION_EVENT,
				"event.weather_atom_url");

		// checks if for news and if exists it populates the news url
		populateNews(data);

		// checks of for twitter and if exists populates with twitter
		populateFollowSection(data, PROJECTION_EVENT,
				"event.hashtag", customTheme);

		// populate "The London 2012 Shop" with information on shop
		populateShop(data);

		// populate media section
		populateMedia(data);

		// The LEFT JOIN gives null here when the event has no KML, which keeps the map hidden.
		mShowMapView = !TextUtils.isEmpty(data.getString(PROJECTION_EVENT
				.index("event_kml.serial")));

		// displayMapView runs first so the map wrapper exists when loadCenterVenueMap tries to
		// center it.
		if (mShowMapView) {

			// shows the map view of the "main map" section and adds the
			// fullscreen button
			displayMapView();

			// Centers the map to "the venue of the event/item that you are
			// viewing
			loadCenterVenueMap(data);

			populateMapInfoButton(data);
		}
		if (isTorch()) {
			populateAboutTorch(data);
		}

		// The raw theme string goes to the sub-events adapter. The other sections receive the
		// resolved CustomTheme.
		final String customThemeString = data.getString(PROJECTION_EVENT
				.index("event.detail_color_theme"));

		// apply the theme to the adapter
		mShowMoreAdapterSubEvents.setTheme(customThemeString);

		// change the color of all the section separators where available
		for (int sid : getSectionIds()) {

			// Sections that were not built have no separator, so null is skipped.
			final View view = getSectionSeparator(sid);

			if (view != null) {
				view.setBackgroundResource(customTheme.sectionSeparatorBackgroundResId);
			}
		}
	}// end of populate()

	private void populateAboutTorch(Cursor data) {
		// The theme is re-derived from the event row and applied to both torch link buttons.
		ThemeUtil.CustomTheme theme = getCustomTheme(data);
		ThemeUtil.applyCustomTheme(mLbCelebrateTorch, theme);
		ThemeUtil.applyCustomTheme(mLbOlympicTorch, theme);
	}

	/**
	 * Shows a legend button on the map. The theme string is checked before isSport, so a torch
	 * theme wins over a sport event. Without a match the button is left as it was.
	 */
	private void populateMapInfoButton(Cursor data) {
		String theme = data.getString(PROJECTION_EVENT
				.index("event.detail_color_theme"));
		if ("olytorch".equals(theme)) {
			View mapInfoBtn = getMapLayout().findViewById(R.id.map_btn_info);
			mapInfoBtn.setVisibility(View.VISIBLE);
			mapInfoBtn.setBackgroundResource(R.drawable.btn_map_info_olytorch);
			mapInfoBtn.setOnClickListener(showMapInfoListOlympic);
			// The button is raised above the map view that displayMapView has just added to the
			// same layout.
			mapInfoBtn.bringToFront();
		} else if ("paratorch".equals(theme)) {
			View mapInfoBtn = getMapLayout().findViewById(R.id.map_btn_info);
			mapInfoBtn.setVisibility(View.VISIBLE);
			mapInfoBtn.setBackgroundResource(R.drawable.btn_map_info_paratorch);
			mapInfoBtn.setOnClickListener(showMapInfoListParalympic);
			mapInfoBtn.bringToFront();
		} else if (isSport()) {
			View mapInfoBtn = getMapLayout().findViewById(R.id.map_btn_info);
			mapInfoBtn.setVisibility(View.VISIBLE);
			mapInfoBtn.setBackgroundResource(R.drawable.btn_map_info_race);
			mapInfoBtn.setOnClickListener(showMapInfoRoadRace);
			mapInfoBtn.bringToFront();

		}
	}

	/**
	 * Populate "Ticket information" with information from the cursor
	 * 
	 * @param data
	 */
	private void populateTicketInformation(Cursor data) {

		// Ticket entries come from the feed.entry array of the JSON at event.tickets_url, mapped
		// to title, summary and the text/html link.
		populateSectionWithJson(R.id.ticket_information, data, 
				PROJECTION_EVENT, "event.tickets_url", "feed.entry",
				null,
				"title", "summary", "link[type='text/html'].href"
				
				);
	}// end of populateTicketInformation()

	/**
	 * Populate "The London 2012 Shop" with information from the cursor
	 * 
	 * @param data
	 */
	private void populateShop(Cursor data) {

		// set what expression rules should be removed from the title
		final String[] exprToRemoveInTitle = { "London 2012 Olympic Games ",
				"London 2012 Olympic ", "London 2012 Paralympic Games ",
				"London 2012 Paralympic " };

		// Shop items take their image, title, price and link from the RSS at event.shop_atom_url.
		// A pound sign is passed along with the price.
		populateSectionWithRss(R.id.the_london_2012_shop, data, PROJECTION_EVENT, "event.shop_atom_url",
				"g:image_link", "title",
				"g:price", "link",
				"\u00a3", exprToRemoveInTitle);

	}// end of populateShop()

	/**
	 * Populate "News" with information from the cursor
	 * 
	 * @param data
	 */
	private void populateNews(Cursor data) {
		// Same JSON shape as tickets, but the body text comes from content.value.
		populateSectionWithJson(R.id.news, data, PROJECTION_EVENT, 
				"event.news_atom_url", "feed.entry",
				null,
				"title", "content.value", "link[type='text/html'].href");

	}// end of populateNews()

	/**
	 * Populate "View results" with information from the cursor
	 * 
	 * @param data
	 */
	private void populateViewResults(Cursor data) {

	}// end of populateViewResults()

	/**
	 * Populate the "media" section with the feed from the URL stored in the
	 * cursor
	 * 
	 * @param data
	 */
	private void populateMedia(Cursor data) {

		// The flag starts from the gallery result. Each feed or share option that leaves a visible
		// row sets it true, and if none does, the media separator is hidden at the end.
		boolean isSectionFilled = populateMediaPhotoGallery(data);

		ThemeUtil.CustomTheme customTheme = getCustomTheme(data);

		// The event theme is applied to the whole media layout before rows are hidden.
		ThemeUtil.applyCustomTheme(mMediaView, customTheme);

		final String photoRssUrl = data.getString(PROJECTION_EVENT
				.index("event.photos_atom_url"));

		// The photo row opens the gallery preview for the photo feed. With no URL, the row is
		// hidden.
		if (!TextUtils.isEmpty(photoRssUrl)) {
			isSectionFilled = true;
			mLbPhotos
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v == mLbPhotos
									&& !TextUtils.isEmpty(photoRssUrl)
								) {
								GalleryPreview_Activity.launch(getActivity(),
										photoRssUrl, 1);
							}
						}
					});

		} else {
			mLbPhotos.setVisibility(View.GONE);
		}

		final String videoJsonUrl = data.getString(PROJECTION_EVENT
				.index("event.videos_atom_url"));

		if (!TextUtils.isEmpty(videoJsonUrl)) {
			isSectionFilled = true;
			mLbVideos.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(videoJsonUrl)) {
						// YouTube URLs go to the YouTube helper. Any other URL opens the video
						// list activity with the URL as an extra.
						if (videoJsonUrl.contains("youtube.com")) {
							Android.youtubeIntent(getActivity(), videoJsonUrl,
									"Open video");
						} else {
							Intent i = new Intent(getActivity(),
									TwoFourVideoList_Activity.class);
							i.putExtra("com.selbero.azimov.model.Constants.KEY_URL", videoJsonUrl);
							startActivity(i);
						}
					}

				}
			});

		} else {
			mLbVideos.setVisibility(View.GONE);
			// The row's divider is hidden with it so no stray line is left.
			mMediaView.findViewById(R.id.videos_divider).setVisibility(
					View.GONE);
		}

		final String photoUGCJsonUrl = data.getString(PROJECTION_EVENT
				.index("event.photos_ugc_url"));
		// The user-photo row opens the gallery preview on the UGC feed URL.
		if (!TextUtils.isEmpty(photoUGCJsonUrl)) {
			isSectionFilled = true;
			mLbUGCPhotos
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (v == mLbUGCPhotos
									&& !TextUtils.isEmpty(photoUGCJsonUrl)) {

								GalleryPreview_Activity.launch(getActivity(),
										photoUGCJsonUrl,
										0);

							}
						}
					});
		} else {
			mLbUGCPhotos.setVisibility(View.GONE);
			mMediaView.findViewById(R.id.photo_ugc_gallery_divider)
					.setVisibility(View.GONE);
		}

		// The hashtags are kept in a field because sharePhotoOnTwitter runs later, from
		// onActivityResult. The share row needs both a hashtag and the config flag, which defaults
		// to false.
		mSharePhotoHashTags = data.getString(PROJECTION_EVENT
				.index("event.ugc_hashtag"));
		if (!TextUtils.isEmpty(mSharePhotoHashTags)
				&& Settings.getBoolean(
						"CONFIG_enable_share_your_photo_12android", false)) {
			isSectionFilled = true;

			mLbOwnPhotos
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v == mLbOwnPhotos) {
								// The dialog offers Gallery as the neutral button and Camera as
								// the positive one. Each starts an activity for result.
								AlertDialog.Builder alertbox = new AlertDialog.Builder(
										getActivity());
								alertbox.setTitle("Share on Twitter");
								alertbox.setMessage("Images may be used by LOCOG in accordance with the London 2012 Join In App Terms of Use");
								alertbox.setNeutralButton(
										"Gallery",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int which) {
												// Picks an image from external media.
												// onActivityResult resolves the returned URI to a
												// file path.
												Intent pictureActionIntent = new Intent(
														Intent.ACTION_PICK,
														android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
												startActivityForResult(
														pictureActionIntent,
														GALLERY_PIC_REQUEST);
											}
										});

								alertbox.setPositiveButton(
										"Camera",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int which) {
												Intent cameraIntent = new Intent(
														"android.media.action.IMAGE_CAPTURE");
												// The camera writes to a fixed file name in external
												// storage, so each capture replaces the previous
												// one. The path is stored before the camera starts
												// because the result intent does not carry it.
												File photo = new File(
														Environment
																.getExternalStorageDirectory(),
														"londonPhotoTwitter.jpg");
												mCameraPhotoPath = photo
														.getAbsolutePath();
												cameraIntent.putExtra(
														MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(photo));
												startActivityForResult(
														cameraIntent,
														CAMERA_PIC_REQUEST);
											}
										});
								// Nothing is started until the user chooses a button.
								AlertDialog alert = alertbox.create();
								alert.show();

							}
						}
					});

		} else {
			mLbOwnPhotos.setVisibility(View.GONE);
			mMediaView.findViewById(R.id.share_your_own_photo_divider)
					.setVisibility(View.GONE);
		}

		// None of the media rows were filled, so the section header is hidden as well.
		if (!isSectionFilled) {
			// remove media separator
			hideSeparator(R.id.media);
		}

	}// end of populateMedia()

	/**
	 * Populate photo gallery in "media" section
	 * 
	 * @param data
	 * @return <code>true</code> if gallery should be displayed, otherwise
	 *         <code>false</code>
	 */
	private boolean populateMediaPhotoGallery(Cursor data) {
		boolean isSectionFilled = false;
		final String photoRssUrl = data.getString(PROJECTION_EVENT
				.index("event.photos_atom_url"));

		if (!TextUtils.isEmpty(photoRssUrl)) {
		}
		return isSectionFilled;
	}// end of populateMediaPhotoGallery()

	/**
	 * Adjust gallery alignment
	 */
	private void adjustGalleryAlignment() {

		// The activity is null once the fragment is detached, and then nothing is adjusted.
		FragmentActivity act = getActivity();

		if (act != null) {

			final DisplayMetrics metrics = new DisplayMetrics();

			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// shift the gallery left by half the screen width plus one image
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mMediaGallery
					.getLayoutParams();

			int imageWidth = 120;
			// Shifts the gallery left by half the screen plus one image width. With widthPixels
			// 720, the left margin becomes -(360 + 120) = -480.
			mlp.setMargins(-(metrics.widthPixels / 2 + imageWidth),
					mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
		}

	}// end of adjustGalleryAlignment()

	/**
	 * Returns the separator title for a section id. Ids not listed, such as main_map or
	 * social_check_in, get "Title". Sub-event and event-type titles depend on isTorch, and the
	 * sponsor title depends on isSeeAndDo.
	 */
	@Override
	protected String getSectionSeparatorText(int sectionResId) {

		String text = "Title";

		if (sectionResId == R.id.time_and_place) {
			text = "Time and place";
		} else if (sectionResId == R.id.description) {
			text = "Description";
		} else if (sectionResId == R.id.event_categories) {
			text = "Categories";
		} else if (sectionResId == R.id.sub_events && isTorch()) {
			text = "Communities";
		} else if (sectionResId == R.id.sub_events && !isTorch()) {
			text = "Detailed schedule";
		} else if (sectionResId == R.id.event_types && isTorch()) {
			text = "Torchbearers";
		} else if (sectionResId == R.id.event_types && !isTorch()) {
			text = "Participating";
		} else if (sectionResId == R.id.getting_there) {
			text = "Getting There";
		} else if (sectionResId == R.id.ticket_information) {
			text = "Ticket information";
		} else if (sectionResId == R.id.weather_forecast) {
			text = "Weather forecast";
		} else if (sectionResId == R.id.about_torch) {
			text = "About the Torch Relay";
		} else if (sectionResId == R.id.news) {
			text = "News";
		} else if (sectionResId == R.id.follow) {
			text = "Follow";
		} else if (sectionResId == R.id.media) {
			text = "Gallery";
		} else if (sectionResId == R.id.the_london_2012_shop) {
			text = "The London 2012 Shop";
		} else if (sectionResId == R.id.sponsors) {

			if (isSeeAndDo()) {
				text = "Premier Partners and Funders";
			} else {
				text = "Presenting Partners";
			}
		}

		return text;
	}// end of getSectionSeparatorText()

	/**
	 * Populate the time and place section with information from cursor
	 * 
	 * @param data
	 * @param theme
	 *            The theme
	 */
	private void populateTimeAndPlace(Cursor data, ThemeUtil.CustomTheme theme) {

		// This runs from a loader callback, so it does nothing when the activity is gone or
		// finishing.
		FragmentActivity activity = getActivity();

		if (activity != null && !activity.isFinishing()) {

			// change theme
			mTimeAndPlaceAdapter.setTheme(theme);

			// create a new list with line bar items
			final ArrayList<LineBarAdapter.LineBarItem> items = new ArrayList<LineBarAdapter.LineBarItem>();

			// create a new line bar item
			final LineBarAdapter.LineBarItem item = new LineBarAdapter.LineBarItem();

			// Get date information
			final String start = data.getString(PROJECTION_EVENT
					.index("event.time_start"));
			final String end = data.getString(PROJECTION_EVENT
					.index("event.time_stop"));
			final String timeDisplay = data.getString(PROJECTION_EVENT
					.index("event.time_display"));

			// Start, stop and display mode are formatted into one date-time title.
			item.title = Event.getDateTimeFormatted(activity.getBaseContext(),
					start, end, false, false, timeDisplay);

			// get venue name if available
			final String venue = data.getString(PROJECTION_EVENT
					.index("venue.name"));

			if (!TextUtils.isEmpty(venue)) {
				item.subtitle = venue;
			}

			// get picture URL from cursor and store it in the image URL
			final String pictureUrl = data.getString(PROJECTION_EVENT
					.index("event.picture_url"));
			// The generic placeholder shows until the icon URL loads, or stays when the URL is
			// empty.
			item.iconRes = R.drawable.placeholder_generic;
			item.iconUrl = pictureUrl;

			// get distance information is available
			final String eventVenueAddress = data.getString(PROJECTION_EVENT
					.index("venue.address_street"));
			// Null coordinates read as 0.0 from an SQLite cursor. Venue.isDirectionsAvailable
			// decides whether the coordinates or the address allow a distance.
			final Double eventVenueGpsLat = data.getDouble(PROJECTION_EVENT
					.index("venue.gps_lat"));
			final Double eventVenueGpsLon = data.getDouble(PROJECTION_EVENT
					.index("venue.gps_long"));

			if (Venue.isDirectionsAvailable(eventVenueGpsLat, eventVenueGpsLon,
					eventVenueAddress)) {
				item.distance = LocationUtil.distance(getActivity()
						.getApplicationContext(), Venue.location(
						eventVenueGpsLat, eventVenueGpsLon));
			}

			// attach venue serial and top filter
			Bundle b = new Bundle();
			// The venue serial and its top filter ride in the extras, and the adapter's
			// onItemClick reads them back.
			b.putInt("serial", data.getInt(PROJECTION_EVENT
					.index("event.venue")));
			b.putInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL", data.getInt(PROJECTION_EVENT
					.index("venue.top_filter_ref")));
			item.extras = b;

			// add item to list and set it to the adapter
			items.add(item);
			// The section always holds a single item.
			mTimeAndPlaceAdapter.setItems(items);
		}
	}// end of populateTimeAndPlace()

	/**
	 * Displays the Google map when the event has KML routes and starts
	 * loading them
	 */
	@Override
	protected void displayMapView() {

		// mShowMapView is set in populate from the KML join, so this does nothing before the event
		// row is loaded.
		if (mShowMapView && getMapLayout() != null) {

			getMapLayout().setVisibility(View.VISIBLE);

			String googleApiKey;
			// Debug and release builds use different map API key resources.
			if (Android.isDebugBuild(getActivity())) {
				googleApiKey = getString(R.string.GoogleMapsApiKeyDebug);
			} else {
				googleApiKey = getString(R.string.GoogleMapsApiKeyRelease);
			}

			// The map wrapper is created once. Later calls reapply the existing layout params to
			// the current map view.
			if (getMapViewWrapper() == null) {
				setMapViewWrapper(new MapViewWithCallback(getActivity(),
						MapWrapperView.MapType.Google, googleApiKey));
				getMapLayout().addView(getMapViewWrapper());
			} else {
				ViewGroup.LayoutParams lp = getGoogleMapView().getLayoutParams();
				getGoogleMapView().setLayoutParams(lp);
			}

			// Only ACTION_UP opens the fullscreen map. Other touch actions return false and pass
			// through.
			setupFullScreenButton(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = true;

					if (event.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent(getActivity(),
								GenericMap_Activity.class);

						// Routes are attached only after traceKmls has traced at least one.
						// Without them the fullscreen map gets just the serial and the flags.
						if (mKmlRoutes != null) {
							intent.putExtra("kmlUrl",
									(Serializable) mKmlRoutes.toArray());
						}
						
						intent.putExtra("mapEventSerial", getSerial());
						intent.putExtra("isTorch", isTorch());
						intent.putExtra("isSport", isSport());
						
						// For sport events the fullscreen map also receives the event's venue
						// serial for an overlay.
						if(isSport()){
							intent.putExtra("mapOverlayVenueSerial",
									new Event((int)getSerial()).venue_serial());
						}
						
						startActivity(intent);

					} else {
						consumed = false;
					}
					return consumed;
				}
			});

			// The button is raised above the newly added map view when it is already visible.
			final View btnInfo = getMapLayout().findViewById(R.id.map_btn_info);
			if (btnInfo.getVisibility() == View.VISIBLE) {
				btnInfo.bringToFront();
			}
			// This indicator is balanced by the KML result. An empty result hides it directly;
			// otherwise the pins load started by traceKmls hides one.
			showActivityIndicator();
			// load any KMLs
			getLoaderManager().restartLoader(LOADER_KMLS, null, this);

		}
	}// end of displayMapView()

	/**
	 * Load and center the map on the venue
	 * 
	 * @param data
	 */
	private void loadCenterVenueMap(Cursor data) {

		// center and zoom map
		double lat = data.getDouble(PROJECTION_EVENT
				.index("venue.gps_lat"));
		// Venue coordinates from the event row. Null columns read as 0.0.
		double lon = data.getDouble(PROJECTION_EVENT
				.index("venue.gps_long"));
		mMapCenter = new GeoPoint(lat, lon);

		// Centers on the venue only while the zoom is still the initial value. After KML fitting
		// has stored, say, zoom 11, a reloaded event row no longer recenters the map.
		if (mMapZoomLevel == INIT_MAP_ZOOM_LEVEL) {
			zoomAndCenterMap();
		}
	}// end of loadCenterVenueMap()

	/**
	 * Zoom and center the map, based on the stored map center and zoom level
	 */
	private void zoomAndCenterMap() {

		// Does nothing before displayMapView has created the map wrapper.
		if (getMapViewWrapper() != null) {
			getMapViewWrapper().getController().setCenter(mMapCenter);
			getMapViewWrapper().setZoomLevelGoogle(mMapZoomLevel);
		}

	}// end of zoomAndCenterMap()

	/**
	 * Trace any KMLs associated with the event and zoom the map to fit all
	 * these KMLs
	 * 
	 * @param data
	 */
	private void traceKmls(Cursor data) {

		// With more than one route and multiple-KML display disabled, no route is traced and only
		// the pins are loaded.
		if ((data.getCount() > 1) && !MapUtil.isMultipleKmlShown()) {

			// preload pins
			getLoaderManager().initLoader(LOADER_EVENT_PINS, null, this);

		} else {

			// Every traced route extends this bounding box, which is later used to fit center and
			// zoom.
			final BoundingBox boundingBox = new BoundingBox(getMapViewWrapper());

			// Shared list that each trace adds its overlays to. For torch events it is sized to
			// the row count.
			final Vector<Overlay> rawItemizedOverlays = isTorch() ? new Vector<Overlay>(
					data.getCount()) : new Vector<Overlay>();
			// Cursor position of the last route that will be shown.
			final int lastShownPosition = KmlRoute.lastShownPosition(data,
					PROJECTION_KML_ROUTES.index("event_kml.kml_url"),
					PROJECTION_KML_ROUTES.index("event_kml.style"));
			while (data.moveToNext()) {
				// get KML URL and its style from the cursor
				final String kmlUrl = data.getString(
						PROJECTION_KML_ROUTES
								.index("event_kml.kml_url"))
						;
				final String styleString = data.getString(PROJECTION_KML_ROUTES
						.index("event_kml.style"));
				// KmlRoute parses the style string. Routes whose isShown is false are skipped
				// entirely.
				final KmlRoute kmlRoute = new KmlRoute(kmlUrl, styleString);

				if (kmlRoute.isShown()) {

					OnFinishListener onFinishListener = null;
					// Only the last shown route gets a finish listener, so overlays, fitting
					// and pins happen once.
					if (data.getPosition() == lastShownPosition) {

						final Vector<Overlay> overlays = rawItemizedOverlays;

						// once the last KML is traced, add the overlays, fit
						// the map and load the pins
						onFinishListener = new OnFinishListener() {

							@Override
							public void onFinish() {
								// The finish callback can arrive after the fragment is detached,
								// and its view work is posted to the UI thread.
								final FragmentActivity activity = getActivity();

								if (activity != null && !activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {

											// The overlays gathered from every traced route are
											// added to the map in one go.
											getGoogleMapView().getOverlays().addAll(overlays);

											boundingBox.setCenterAndZoom();

											// adjust zoom and center
											final com.google.android.maps.GeoPoint center = boundingBox
													.getMapCenter();
											// The bounding box center is in integer microdegrees
											// and is copied into an osmdroid GeoPoint. For
											// example, 51500000 means 51.5 degrees.
											mMapCenter = new GeoPoint(center
													.getLatitudeE6(), center
													.getLongitudeE6());
											// Storing a fitted zoom that differs from
											// INIT_MAP_ZOOM_LEVEL stops loadCenterVenueMap from
											// recentering on the venue later.
											mMapZoomLevel = boundingBox
													.getMapZoomLevel();

											// add the start and finish
											// markers
											if (getMapViewWrapper().getZoomLevelGoogle() >= 
													Settings.getInt("CONFIG_min_zoom_torch_pin_start_finish", 12) 
													|| isSport()) {
												getGoogleMapView()
															.getOverlays()
															.add(MapUtil.getStartFinishPins(
																	activity,
																	getGoogleMapView(),
																	overlays));
											}

											// Pins load only after the routes are drawn, and this
											// load hides the indicator shown in displayMapView.
											getLoaderManager().initLoader(
													LOADER_EVENT_PINS, null,
													LocogEventDetails_F.this);
										}
									});
								}
							}

						};
					}


					// trace each KML
					MapUtil
							.traceKmlRoute(getActivity(), kmlRoute,
									boundingBox, onFinishListener,
									rawItemizedOverlays, 
									getGoogleMapView());

					// set the KML overlay
					if (mKmlRoutes == null)
						mKmlRoutes = new ArrayList<KmlRoute>();
					// Collects each shown route for the fullscreen map intent.
					mKmlRoutes.add(kmlRoute);


				}// end of isShown()
			}// end of while()
			// Rewinds the cursor to before the first row so later readers can start from the
			// beginning.
			data.moveToPosition(-1);
		}

	}// end of traceKmls()

	/**
	 * Populate the "Event categories" with information from the cursor
	 * 
	 * @param data
	 */
	private void populateEventCategories(Cursor data) {
		// Hands the loader cursor to the adapter, which then shows the rows.
		mShowMoreAdapterCategories.swapCursor(data);

	}// end of populateEventCategories()

	/**
	 * Populate the "Sub events" with information from the cursor
	 * 
	 * @param data
	 */
	private void populateSubEvents(Cursor data) {

		// Sub-event rows, ordered by start time in the SQL, go straight to the adapter.
		mShowMoreAdapterSubEvents.swapCursor(data);

	}// end of populateSubEvents()

	/**
	 * Populate the "Event types" with information from the cursor
	 * 
	 * @param data
	 */
	private void populateEventTypes(Cursor data) {
		// Event type rows go straight to the adapter.
		mShowMoreAdapterEventTypes.swapCursor(data);

	}// end of populateEventTypes()

	/**
	 * Populate "Sponsors" with information from the cursor
	 * 
	 * @param data
	 */
	private void populateSponsors(Cursor data) {

		// Runs only with a live activity and a sponsor container, since the container exists only
		// for torch or see-and-do events.
		FragmentActivity activity = getActivity();

		if (activity != null && !activity.isFinishing()
				&& mSponsorContainer != null) {

			final LayoutInflater inflater = LayoutInflater.from(activity);

			// remove all items before inserting new ones
			mSponsorContainer.removeAllViews();

			// Rewinds first, because the cursor may already have been read before being delivered
			// here.
			data.moveToPosition(-1);

			while (data.moveToNext()) {

				// Inflated with the parent for layout params but not attached yet. addView
				// attaches it below.
				final ViewGroup v = (ViewGroup) inflater.inflate(
						R.layout.row_sponsors, mSponsorContainer, false);

				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

				// set title
				final TextView titleTV = (TextView) v.findViewById(R.id.title);
				titleTV.setText(data.getString(PROJECTION_SPONSORS
						.index("title")));

				// set subtitle
				final String subtitle = data.getString(PROJECTION_SPONSORS
						.index("subtitle"));

				// The subtitle is made visible and filled only when it is non-empty.
				if (!TextUtils.isEmpty(subtitle)) {
					final TextView subtitleTV = (TextView) v
							.findViewById(R.id.subtitle);
					subtitleTV.setVisibility(View.VISIBLE);
					subtitleTV.setText(subtitle);
				}

				// set the logo from its URL
				final String imgUrl = data.getString(PROJECTION_SPONSORS
						.index("logo_url"));

				if (!TextUtils.isEmpty(imgUrl)) {
					final ImageView iv = (ImageView) v
							.findViewById(R.id.thumbnail);
					ImageUtil.populateImageView(iv, imgUrl);
				}

				mSponsorContainer.addView(v);

				// Separators go between rows only, so three sponsors give three rows and two
				// separators.
				if (!data.isLast()) {
					// add separator
					mSponsorContainer.addView(ViewUtil
							.makeListSeparatorItem(inflater.getContext()));
				}

			}// end of while()

		}// end of if()

	}// end of populateSponsors()

	/**
	 * Populate the header section of the details with information from the
	 * cursor
	 * 
	 * @param data
	 */
	private void populateHeader(Cursor data) {

		// Fills the header views that the base class provides, from the first event row.
		final View headerView = getHeaderView();

		final TextView title = (TextView) headerView.findViewById(R.id.title);
		final TextView subtitle1 = (TextView) headerView
				.findViewById(R.id.subtitle1);
		final TextView subtitle2 = (TextView) headerView
				.findViewById(R.id.subtitle2);

		title.setText(data.getString(PROJECTION_EVENT
				.index("event.name")));

		final String subtitleString = data.getString(PROJECTION_EVENT
				.index("event.subtitle"));

		// subtitle1 is made visible only when the event has a subtitle. subtitle2 is only
		// recoloured or padded here.
		if (!TextUtils.isEmpty(subtitleString)) {
			subtitle1.setVisibility(View.VISIBLE);
			subtitle1.setText(subtitleString);
		}

		// The olytorch theme recolours the three header texts. The festival theme instead changes
		// the text background, right padding, ribbon and separators.
		if ("olytorch".equals(data.getString(PROJECTION_EVENT
				.index("event.detail_color_theme")))) {

			title.setTextColor(getResources().getColor(
					R.color.torch_header_text));
			subtitle1.setTextColor(getResources().getColor(
					R.color.torch_header_text));
			subtitle2.setTextColor(getResources().getColor(
					R.color.torch_header_text));
		} else if ("festival".equals(data.getString(PROJECTION_EVENT
				.index("event.detail_color_theme")))) {

			final View headerTextView = headerView
					.findViewById(R.id.header_text_bg);
			headerTextView.setBackgroundColor(getResources().getColor(
					R.color.festival_header_bg));

			final TextView[] headerTextFields = new TextView[] { title,
					subtitle1, subtitle2 };

			// adjust padding for each header text field
			for (TextView textView : headerTextFields) {
				// Only the right padding changes, to 20dp converted to pixels. The other sides are
				// kept.
				textView.setPadding(textView.getPaddingLeft(),
						textView.getPaddingTop(),
						Android.dpToPixel(getActivity(), 20),
						textView.getPaddingBottom());
			}

			// change ribbon asset and remove separators
			((ImageView) headerView.findViewById(R.id.ribbon))
					.setImageResource(R.drawable.ribbon_festival);
			headerView.findViewById(R.id.header_separator1).setVisibility(
					View.GONE);
			headerView.findViewById(R.id.header_separator2).setVisibility(
					View.GONE);
			headerView.findViewById(R.id.header_separator3).setVisibility(
					View.GONE);

		}

		final ImageView imageThumb = (ImageView) headerView
				.findViewById(R.id.thumb);

		// Prefers the big picture, falls back to the small one, and uses the placeholder when both
		// are empty.
		String url = data.getString(PROJECTION_EVENT
				.index("event.picture_big_url"));

		if (TextUtils.isEmpty(url)) {
			url = data.getString(PROJECTION_EVENT
					.index("event.picture_url"));
		}

		if (TextUtils.isEmpty(url)) {
			imageThumb.setImageResource(R.drawable.placeholder_generic);
		} else {
			ImageUtil.populateImageView(imageThumb, url,
					R.drawable.placeholder_generic);
		}

	}// end of populateHeader()

	/**
	 * Get the custom theme of the event in the cursor
	 * 
	 * @param cursor
	 */
	private ThemeUtil.CustomTheme getCustomTheme(Cursor cursor) {
		// Resolves the theme from the event row using this fragment's event projection.
		return super.getCustomTheme(cursor, PROJECTION_EVENT);
	}// end of getCustomTheme()

	/**
	 * Saves the camera path, which is needed when the fragment is rebuilt before the camera
	 * returns.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("camera_photo_path", mCameraPhotoPath);
	}

	/**
	 * Successful gallery or camera results become a photo path for sharing. Unsuccessful results
	 * go to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String selectedImagePath = null;
			switch (requestCode) {

			case GALLERY_PIC_REQUEST: {

				// The gallery returns a content URI, and FileUtil turns it into a filesystem path
				// for the Twitter screen.
				Uri selectedImageUri = data.getData();
				selectedImagePath = FileUtil.getRealPathFromURI(
						getActivity(), selectedImageUri);

				break;
			}

			case CAMERA_PIC_REQUEST:
				try {
					// The camera result has no path of its own, so the stored output path is used.
					selectedImagePath = mCameraPhotoPath;
				} catch (Exception e) {
					Logger.e(LOG_TAG, e);
				}
				break;

			}
			// A result code other than the two requests leaves the path null, so nothing is
			// shared.
			sharePhotoOnTwitter(selectedImagePath);

		} else {
			super.onActivityResult(requestCode, resultCode, data);

		}
	}

	/**
	 * Share a photo on Twitter
	 * 
	 * @param photoPath
	 */
	private void sharePhotoOnTwitter(String photoPath) {

		// A null path, from an unresolved URI or a missing camera path, starts nothing.
		if (photoPath != null) {
			Intent twitterInetnt = new Intent(getActivity(),
					Twitter_Activity.class);
			// The event's hashtags become the tweet text, and the image goes by file path.
			twitterInetnt.putExtra("message", mSharePhotoHashTags);
			twitterInetnt.putExtra("EXTRA_INTENT_IMAGE_PATH",
					photoPath);
			getActivity().startActivity(twitterInetnt);
		}
	}// end of sharePhotoOnTwitter

	/**
	 * Show more adapter for "Sub events"
	 */
	public static class SubEventsAdapter extends ShowMoreCursorAdapter {

		/**
		 * The SQL query
		 */
		public static final String SQL = String
				.format("SELECT %s FROM %s e_parent, %s, %s WHERE e_parent.%s = %s AND %s = %s AND e_parent.%s=? ORDER BY %s",
						PROJ_SUB_EVENTS.columnsSql(), "event",
						"event_event_links", "event",
						"serial", "event_event_links.event_parent",
						"event_event_links.event_child", "event.serial",
						"serial", "event.time_start");

		/**
		 * Constructor
		 * 
		 * @param context
		 */
		public SubEventsAdapter(Context context) {
			// The query args are left null here and supplied later through setSelectionArgs in
			// onCreateLoader.
			super(context, SQL, null, true);
		}// end of SubEventsAdapter()

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.selbero.azimov.adapter.ShowMoreCursorAdapter#bindView(
		 * android.view.View, android.content.Context,
		 * android.database.Cursor)
		 */
		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			// The row's child views come from the ViewHolder stored in the view tag.
			final ViewHolder vh = (ViewHolder) view.getTag();
			final TextView title = (TextView) vh.getView(R.id.title);

			title.setText(cursor.getString(PROJ_SUB_EVENTS
					.index("event.name")));

			// get the time display into a nice formatted time string
			final String start = cursor.getString(PROJ_SUB_EVENTS
					.index("event.time_start"));
			final String end = cursor.getString(PROJ_SUB_EVENTS
					.index("event.time_stop"));
			final String timeDisplay = cursor.getString(PROJ_SUB_EVENTS
					.index("event.time_display"));

			// Only the time is formatted here, unlike the date-time used in the time-and-place
			// section.
			final String formattedTime = Event.getTimeFormatted(context, start,
					end, false, false, timeDisplay);

			final TextView subtitle = (TextView) vh.getView(R.id.subtitle);
			subtitle.setText(formattedTime);
			subtitle.setVisibility(View.VISIBLE);

			// get picture URL from cursor and store it in a image view
			final String pictureUrl = cursor.getString(PROJ_SUB_EVENTS
					.index("event.picture_url"));
			final ImageView thumbnail = (ImageView) vh
					.getView(R.id.thumbnail);
			ImageUtil.populateImageView(thumbnail, pictureUrl);

			// The child event serial comes through the _id alias and is captured, with its top
			// filter, for the click handler.
			final int eventSerial = cursor.getInt(PROJ_SUB_EVENTS
					.index("_id"));
			final int topFilter = cursor.getInt(PROJ_SUB_EVENTS
					.index("event.top_filter_ref"));
			view.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Event.launchDetailsActivity(context, eventSerial,
							topFilter);
				}
			});
			// The action button is hidden on every bind, because a recycled row could otherwise
			// keep it visible.
			vh.getView(R.id.action_button).setVisibility(View.GONE);

		}// end of bindView()

	}// end of class

	/**
	 * Show more adapter for "Event types"
	 */
	public static class EventTypesAdapter extends ShowMoreCursorAdapter {
		/**
		 * The SQL query
		 */
		public static final String SQL = String
				.format("SELECT %s FROM %s, %s, %s WHERE %s = %s AND %s = %s AND %s=?",
						PROJ_EVENT_TYPES.columnsSql(), "event",
						"event_event_type_links", "event_type",
						"event.serial",
						"event_event_type_links.event",
						"event_event_type_links.event_type",
						"event_type.serial", "event.serial");

		/**
		 * Constructor
		 * 
		 * @param activity
		 */
		public EventTypesAdapter(Context activity) {
			// The context must be an Activity, because the Twitter button casts it when tweeting.
			// addSection passes getActivity().
			super(activity, SQL, null, true);
		}

		/**
		 * @param view
		 * @param context
		 * @param cursor
		 */
		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			// Title, subtitle and thumbnail come from the event type columns of the current row.
			final ViewHolder vh = (ViewHolder) view.getTag();
			final TextView title = (TextView) vh.getView(R.id.title);
			title.setText(cursor.getString(PROJ_EVENT_TYPES
					.index("event_type.name")));
			TextView subtitle = (TextView) vh.getView(R.id.subtitle);
			subtitle.setText(cursor.getString(PROJ_EVENT_TYPES
					.index("event_type.subtitle")));
			subtitle.setVisibility(View.VISIBLE);
			// populated the image
			ImageUtil.populateImageView((ImageView) vh.getView(R.id.thumbnail),
					cursor.getString(PROJ_EVENT_TYPES
							.index("event_type.picture_url")));
			// The event type serial comes through the _id alias. A click opens details looked up
			// from that serial.
			final int eventTypeSerial = cursor.getInt(PROJ_EVENT_TYPES
					.index("_id"));

			view.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Index.launchDetailsActivityFromEventTypeSerial(context,
							eventTypeSerial);

				}
			});

			final String twitterLink = cursor.getString(PROJ_EVENT_TYPES
					.index("event_type.twitter_link"));
			ImageButton twitterBtn = (ImageButton) vh
					.getView(R.id.action_button);
			// The button is shown only when there is a link and the Twitter config flag is on,
			// which defaults to false. Both branches set visibility because rows are recycled.
			if (!TextUtils.isEmpty(twitterLink)
					&& Settings.getBoolean("CONFIG_twitter_enable", false)) {
				twitterBtn.setVisibility(View.VISIBLE);
				twitterBtn.setBackgroundResource(R.drawable.btn_twitter_gold);
				twitterBtn.setOnTouchListener(new ImageButton.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Every touch is consumed, but a tweet is sent only on ACTION_UP.
						if (event.getAction() == MotionEvent.ACTION_UP)
							tweetTorchBearer((Activity) context, twitterLink);
						return true;
					}
				});
			} else {
				twitterBtn.setVisibility(View.GONE);
			}
		}// end of bindView()

	}// end of class

	/**
	 * Configure dialog for the button showing the Olympic "info list"
	 */
	View.OnClickListener showMapInfoListOlympic = new View.OnClickListener() {

		// Builds the legend dialog in code: a coloured header, then rows of icon and label
		// separated by list separators.
		@Override
		public void onClick(View v) {

			Context myContext = getActivity().getBaseContext();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());

			View map_zooms_layout = View.inflate(myContext,
					R.layout.list_popup, null);

			LinearLayout linearLayout = (LinearLayout) map_zooms_layout
					.findViewById(R.id.linear_layout);

			// The same view instance is set before create, so rows added afterwards still appear
			// when the dialog is shown.
			builder.setView(map_zooms_layout);

			final AlertDialog alert = builder.create();

			linearLayout.addView(ViewUtil.makeListHeaderItem(myContext,
					"Olympic Torch Relay key", "#FFFFFFFF", "#ffeda72a"));

			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_torchbearer_route, "Torchbearer route",
					0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_alternative,
					"Alternative mode of transport", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_community, "Communities on the route", 0,
					null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_pointsofinterest, "Points of interest",
					0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_convoy, "Convoy mode", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_day, "Start of a Torch day", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_communitystartfinish,
					"Community start/finish", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_evening, "Evening celebration", 0, null));

			alert.show();
		}
	};
	/**
	 * Configure dialog for the button showing the Paralympic "info list"
	 */
	View.OnClickListener showMapInfoListParalympic = new View.OnClickListener() {

		// Same dialog structure as the Olympic legend, with paralympic route icons and a different
		// header colour.
		@Override
		public void onClick(View v) {

			Context myContext = getActivity().getBaseContext();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());

			View map_zooms_layout = View.inflate(myContext,
					R.layout.list_popup, null);

			LinearLayout linearLayout = (LinearLayout) map_zooms_layout
					.findViewById(R.id.linear_layout);

			builder.setView(map_zooms_layout);

			final AlertDialog alert = builder.create();

			// The header text and colours are passed as literal strings to ViewUtil.
			linearLayout.addView(ViewUtil.makeListHeaderItem(myContext,
					"Olympic Torch Relay key", "#FFFFFFFF", "#ff00b3d5"));

			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_para_route, "Torch route", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_para_start, "Route start", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_para_finish, "Route end", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_para_festival, "Flame Festival", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_para_celebration, "Flame Celebration", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_para_lantern, "Light a Lantern", 0, null));



			alert.show();
		}
	};
	/**
	 * Configure dialog for the button showing the Road Race "info list"
	 */
	View.OnClickListener showMapInfoRoadRace = new View.OnClickListener() {

		// Legend for sport road races, opened from the map info button when no torch theme
		// matched.
		@Override
		public void onClick(View v) {

			Context myContext = getActivity().getBaseContext();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());

			View map_zooms_layout = View.inflate(myContext,
					R.layout.list_popup, null);

			LinearLayout linearLayout = (LinearLayout) map_zooms_layout
					.findViewById(R.id.linear_layout);

			builder.setView(map_zooms_layout);

			final AlertDialog alert = builder.create();

			// Race header with its own colour. It is followed by four icon rows.
			linearLayout.addView(ViewUtil.makeListHeaderItem(myContext,
					"Race key", "#FFFFFFFF", "#ffe6007e"));

			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_race_route, "Race route", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_race_start, "Route start", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_race_end, "Route end", 0, null));
			linearLayout.addView(ViewUtil.makeListSeparatorItem(myContext));
			linearLayout.addView(ViewUtil.makeRow1LineItem(myContext, null,
					R.drawable.legend_race_time, "Timing points", 0, null));

			alert.show();
		}
	};
}// end of class
