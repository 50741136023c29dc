/*
 * Shows the details of one venue, looked up from the int "serial" argument, and offers actions on
 * it. onActivityCreated builds the parts that do not depend on location: sponsors, parent venue,
 * subvenues, action rows (directions, map, call, Facebook and Foursquare check-in), address,
 * phone, description and the upcoming events list. onResume rebuilds the parts that can change:
 * location tracking, the header name and distance, the scavenger-hunt button and the header
 * bitmap. onPause detaches the location listener and recycles the bitmap, so every resume reloads
 * it. The subvenue and event lists share a paging scheme: a cursor kept in a field is walked a few
 * rows at a time, and each "show more" button calls the same init method again to continue from
 * the cursor's position. Results that arrive later, such as location fixes, downloaded images and
 * the Facebook check-in count, re-render through listeners, a Handler or runOnUiThread.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.selbero.azimov.FbPlacesFriendsList_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.Venue_Activity;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnFbPlacesResultListener;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.Art;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.ScavengerHunt;
import com.selbero.azimov.model.Sponsor;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Venue details
 * 
 * <br>
 * <b>Arguments</b><br>
 * serial : int, make sure the Venue exists
 * <br>
 */

public class Venue2_F extends Azimov_F implements AzimovLocationManager.OnLocationChangedListener {

	public static final String TAG = "Venue_F";
	/**
	 * Handler message code posted after the Facebook total check-in count has been parsed, so
	 * mHandler refreshes the subtitle.
	 */
	private static final int MSG_UPDATE_COUNT = 1;

	private Venue mVenue;
	private String mFbPlaceId;
	private String mFsVenueId;
	/**
	 * -1 means the count has not arrived yet, and updateTotalCheckins then shows the loading
	 * string instead of a number.
	 */
	private int mTotalCheckins = -1;
	private int mFriendsCheckins = -1;

	/**
	 * Kept open between "show more" clicks because its position records how many rows are already
	 * shown; onDestroy closes it.
	 */
	private Cursor mSubvenueCursor;
	private LinearLayout mEventsListLayout;
	private Cursor mScheduleCursor;
	/**
	 * The first call adds up to 3 rows and each "show more" click adds up to 10 more. The subvenue
	 * sizes below work the same way.
	 */
	private int mScheduleItemsSizeInitial = 3;
	private int mScheduleItemsSizeIncrement = 10;
	private int mSubvenueItemsSizeInitial = 3;
	private int mSubvenueItemsSizeIncrement = 10;
	
	private LinearLayout mDetailsLayout;
	private LinearLayout mHeaderLayout;
	private View mCheckinsDetails;
	private ImageView mThumbnailView;
	/**
	 * Shared by the header thumbnail and the fullscreen view. It holds the loaded venue or
	 * category image, or Art.PLACEHOLDER_VENUE when displayHeaderBitmap finds null.
	 */
	private Bitmap mHeaderBitmap;
	private OnEventSelectedListener mOnEventSelectedListener;
	private boolean mShowEndTime;
	/**
	 * Created lazily by initLocation, and only when scavenger hunt or Facebook Places is enabled.
	 * Until then it stays null, and initScavengerHunt and initHeader treat that as "no fix yet".
	 */
	private AzimovLocationManager mLocManager;

	/**
	 * Kept from the last built scavenger-hunt button so scavengerHuntCheckIn can switch its text
	 * and icon in place without rebuilding the row.
	 */
	private ImageView mScavengerHuntIcon;
	private TextView mScavengerHuntLabel;
	private View.OnClickListener mEventOnClickListener;
	private ImageView mImgFullscreenView;
	private View mContentView;

	public Venue2_F() {

	}

	/**
	 * Builds a Venue from the serial argument only to read its name for the tracking event.
	 * Without that argument only the superclass tracking runs.
	 */
	@Override
	public void analyticsTrack() {
		super.analyticsTrack();
		if ((getArguments() != null)
				&& (getArguments().containsKey("serial"))) {
			int serial = getArguments().getInt("serial");
			
			Venue venue = new Venue(serial);

			AnalyticsUtils.getInstance(
					getActivity().getApplicationContext()).trackEvent(
							"Venue Details", "Detail Venue View",
							venue.name(), 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_venue_details, container,
				false);
	}

	/**
	 * Set from the arguments in onActivityCreated. All venue lookups in this fragment go through
	 * mVenue, which is built from this value.
	 */
	public int serial;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host activity must implement OnEventSelectedListener, otherwise this cast throws
		// ClassCastException. Event row clicks are forwarded to it.
		mOnEventSelectedListener = (OnEventSelectedListener) getActivity();

		mShowEndTime = Settings
				.getBoolean("CONFIG_start_stop_time_display", false);

		// try to set serial from args, else return
		try {
			// When there are no arguments, the early return leaves mVenue and every layout field
			// unset.
			serial = getArguments().getInt("serial");
		} catch (NullPointerException e) {
			return;
		}

		mVenue = new Venue(serial);
		mHeaderLayout = (LinearLayout) getView().findViewById(R.id.header);
		mDetailsLayout = (LinearLayout) getView().findViewById(R.id.venueDetails);
		mContentView = getView().findViewById(R.id.content);
		mFbPlaceId = mVenue.facebook_places_ref();
		mFsVenueId = mVenue.foursquarePlaceId();

		// Each init step looks up views under getView(), so it needs the layout inflated in
		// onCreateView. initEventsSchedule runs last and assigns mEventOnClickListener before it
		// builds any event row.
		initSponsors();
		initParentVenue();
		initSubvenues();
		initVenueButtons();
		initVenueDetails();
		initEventsSchedule();
	}

	@Override
	public void onDestroy() {
		// The cursors stay open for the whole life of the fragment so "show more" can keep paging,
		// and they are closed only here.
		super.onDestroy();
		if (mScheduleCursor != null && !mScheduleCursor.isClosed()) {
			mScheduleCursor.close();
		}
		if (mSubvenueCursor != null && !mSubvenueCursor.isClosed()) {
			mSubvenueCursor.close();
		}
	}

	@Override
	public void onPause() {
		// Unregistering keeps a paused fragment from rebuilding views on location callbacks.
		// onResume registers again through initLocation when needed.
		if (mLocManager != null) {
			mLocManager.removeOnLocationChangedListener(this);
		}
		recycleBitmaps();
		super.onPause();
	}

	@Override
	public void onResume() {

		// Location is tracked only when it is needed, for the scavenger-hunt distance or a
		// Facebook check-in. Otherwise mLocManager can stay null and no distance is shown.
		if (Settings.getBoolean("CONFIG_scavenger_hunt", false)
				|| getResources().getBoolean(R.bool.fb_places_enabled)) {

			initLocation();

			// The count is fetched again on every resume, and the subtitle shows "loading" until
			// the result comes back.
			if (mFbPlaceId != null) {
				getTotalCheckins();
				getFriendCheckins();
			}
		}
		initHeader();
		initScavengerHunt();

		// init the background
		initBitmaps();
		// recycleBitmaps cleared the fullscreen image on pause. If the preview was still showing,
		// it gets the freshly loaded bitmap here.
		if (isInImagePreview()) {
			mImgFullscreenView.setImageBitmap(mHeaderBitmap);
		}
		super.onResume();
	}

	/**
	 * Registers for updates when there is no fix yet. It also registers for a scavenger-hunt venue
	 * that is not yet checked in, so the button can be re-evaluated against a newer position.
	 * onLocationChanged unregisters on the first non-null location.
	 */
	private void initLocation() {
		if (mLocManager == null) {
			mLocManager = AzimovLocationManager.getInstance(getActivity());
		}

		if (mLocManager.getLastLocation() == null) {
			mLocManager.addOnLocationChangedListener(this);
		}
		else if (mVenue.location() != null
				&& Settings.getBoolean("CONFIG_scavenger_hunt", false)
				&& mVenue.isScavengerHunt()
				&& !ScavengerHunt.isCheckedIn(getActivity(), mVenue.serial())) {
			// in case current location is too far and need to refresh when user approaches location
			mLocManager.addOnLocationChangedListener(this);
		}
	}
	
	/**
	 * Adds a view for each sponsor of the venue
	 */
	protected void initSponsors() {
		
		// Each cursor row's first column is a sponsor id. The cursor is closed on both paths: when
		// it is empty and after the loop.
		Cursor c = mVenue.sponsors();
		
		if (c != null) {
			
			// close and return if no sponsors available
			if (c.getCount() == 0) {
				c.close();
				return;
			}
			
			// show container
			LinearLayout container = (LinearLayout) getView().findViewById(R.id.sponsorsContainer);
			container.setVisibility(View.VISIBLE);

			// label
			TextView label = (TextView) getView().findViewById(R.id.sponsorsLabel);
			label.setText(Settings.getString("SEMANTICS_detail_venue_header_sponsor").toUpperCase());
			label.setVisibility(View.VISIBLE);
			
			// create the views
			while (c.moveToNext()) {
				
				// create the sponsor
				Sponsor s = new Sponsor(c.getInt(0));
				
				// sponsor item view
				View v = makeSponsorListitemView(getActivity(), s, new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// open the link in a browser
						Sponsor s = (Sponsor) view.getTag();
						String url = s.getActionUrl();
						if (!TextUtils.isEmpty(url)) {
							Android.openWebsite(getActivity(), url, "...", false, false);
						}
					}
				});
				container.addView(v);
			}
			
			c.close();
		}
	}

	/**
	 * Adds action rows in a fixed order: directions, map, call, Facebook check-in with the
	 * friends/total row, then Foursquare check-in, each followed by a separator. The section label
	 * is shown only if at least one row was added, which showHeader tracks.
	 */
	private void initVenueButtons() {
		boolean showHeader = false;
		final GeoPoint venuePoint = mVenue.point();
		Resources res = getResources();
		LinearLayout contextLayout = (LinearLayout) getView().findViewById(R.id.contextActions);
		
		// Get directions (map)
		if (venuePoint != null) {
			// The directions row needs a venue point, the venue's own directions flag and a
			// non-empty provider string. The map row below needs only the point.
			if ((mVenue.isDirectionsAvailable())
					&& (!getString(R.string.map_directions_provider).equals(""))) {

				View directions = ViewUtil.makeContextActionItem(
						getActivity().getLayoutInflater(),
						R.drawable.ic_menu_directions, R.string.Directions,
						new OnClickListener() {

							public void onClick(View v) {
								AnalyticsUtils.getInstance(
										getActivity().getApplicationContext()).trackEvent(
												"Venue Details", "Open Google Maps Button",
												mVenue.name(), 0);
								String chooser = getString(R.string.Directions) + "...";

								// The configured provider string is compared with four known
								// provider names. If it matches none of them, the click only logs
								// the analytics event.
								if (getString(R.string.map_directions_provider).equals(
										getString(R.string.mapquest))) {
									Android.mapquestMapWebpageMobile(getActivity(),
											venuePoint,
											mVenue.name(),
											chooser);
								}
								else if (getString(R.string.map_directions_provider).equals(
										getString(R.string.gmapsnavigation))) {
									Android.gmapsNavigationIntent(getActivity(),
											venuePoint,
											mVenue.name(),
											chooser);
								}
								else if (getString(R.string.map_directions_provider).equals(
										getString(R.string.gmapsdirections))) {
									Android.gmapsDirectionsIntent(getActivity(),
											venuePoint,
											chooser);
								}
								else if (getString(R.string.map_directions_provider).equals(
										getString(R.string.gmaps))) {
									Android.gmapsCenterIntent(getActivity(),
											venuePoint,
											mVenue.name(),
											chooser);
								}
							}
						});
				contextLayout.addView(directions);
				
				// separator
				View divider = ViewUtil.makeListSeparatorItem(getActivity());
				contextLayout.addView(divider);
			}
			
			// show on map
			View map = ViewUtil.makeContextActionItem(getActivity().getLayoutInflater(), R.drawable.ic_dialog_map, R.string.map, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The map activity class comes from FooterTabbar_F.getMapClass. The extras
					// centre the map on this venue and turn off the day selector, filters and
					// venue list. SINGLE_TOP reuses the map activity if it is already on top.
					Intent intent = new Intent(getActivity(), FooterTabbar_F.getMapClass(getActivity()));
					intent.putExtra("displayVenue", mVenue.serial());
					intent.putExtra("serial", mVenue.serial());
					intent.putExtra("com.selbero.azimov.Places_GMap_Activity.EXTRA_DISABLE_DAY_SELECTOR", true);
					intent.putExtra("com.selbero.azimov.Places_GMap_Activity.EXTRA_DISABLE_FILTERS", true);
					intent.putExtra("com.selbero.azimov.Places_GMap_Activity.EXTRA_DISABLE_VENUE_LIST", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("com.selbero.azimov.fragments.FooterTabbar_F.KEY_POSITION", FooterTabbar_F.footerMap);
					getActivity().startActivity(intent);
				} 
			});
			contextLayout.addView(map);

			View divider = ViewUtil.makeListSeparatorItem(getActivity());
			contextLayout.addView(divider);
			
			showHeader = true;
		}

		// Phone call
		if ((mVenue.phone() != null)
				&& (!mVenue.phone().equals(""))) {
			
			showHeader = true;

			View phone = ViewUtil.makeContextActionItem(
					getActivity().getLayoutInflater(),
					R.drawable.ic_menu_call, R.string.Call,
					new OnClickListener() {

						public void onClick(View v) {

							Android.dialIntent(
									getActivity(),
									mVenue.phone(),
									getString(R.string.Call)
									+ "...");
						}
					});
			contextLayout.addView(phone);
			
			View divider = ViewUtil.makeListSeparatorItem(getActivity());
			contextLayout.addView(divider);
		}

		// FB Places
		if (  res.getBoolean(R.bool.fb_places_enabled)
				&& !TextUtils.isEmpty(mFbPlaceId)) {

			showHeader = true;
			
			// check in
			View fbPlaces = ViewUtil.makeContextActionItem2Lines(
					getActivity().getLayoutInflater(),
					R.drawable.facebook_icon,
					R.string.check_in,
					getString(R.string.with_fb_places),
					new OnClickListener() {

						public void onClick(View v) {
							checkIntoFbPlaces();
						}
					});
			contextLayout.addView(fbPlaces);

			// separator
			View divider = ViewUtil.makeListSeparatorItem(getActivity());
			contextLayout.addView(divider);
			
			// friends and total checkins
			mCheckinsDetails = ViewUtil.makeContextActionItem2Lines(
					getActivity().getLayoutInflater(),
					R.drawable.facebook_icon,
					R.string.view_friends_here,
					"", // subtitle will be updated later
					new OnClickListener() {

						public void onClick(View v) {
							showFbFriends();
						}
					});
			contextLayout.addView(mCheckinsDetails);

			// separator
			contextLayout.addView(ViewUtil.makeListSeparatorItem(getActivity()));
			// mTotalCheckins is still -1 at this point, so the subtitle first reads with the
			// loading string. The Handler refreshes it once getTotalCheckins succeeds.
			updateTotalCheckins();
		}

		// FS Places
		if (  res.getBoolean(R.bool.fs_places_enabled)
				&& !TextUtils.isEmpty(mFsVenueId)) {
			
			showHeader = true;
			
			// check in
			View fsPlaces = ViewUtil.makeContextActionItem2Lines(
					getActivity().getLayoutInflater(),
					R.drawable.foursquare_icon_grey,
					R.string.check_in,
					getString(R.string.with_fs_places),
					new OnClickListener() {

						public void onClick(View v) {
							checkIntoFsPlaces();
						}
					});
			contextLayout.addView(fsPlaces);

			// separator
			View divider = ViewUtil.makeListSeparatorItem(getActivity());
			contextLayout.addView(divider);
		}
		
		if (showHeader) {
			TextView t = (TextView) getView().findViewById(R.id.contextActionsLabel);
			t.setText(t.getText().toString().toUpperCase());
			t.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called from onResume and onLocationChanged. The container is emptied first so each call
	 * replaces the previous button. It picks one of four states: already checked in, no fix yet,
	 * too far, or check-in allowed.
	 */
	protected void initScavengerHunt() {
		if (mVenue.location() != null
				&& Settings.getBoolean("CONFIG_scavenger_hunt", false)
				&& mVenue.isScavengerHunt()) {
			
			View btn;
			
			// show container
			LinearLayout container = (LinearLayout) getView().findViewById(R.id.scavengerHuntContainer);
			container.setVisibility(View.VISIBLE);
			container.removeAllViews();

			// label
			TextView label = (TextView) getView().findViewById(R.id.scavengerHuntLabel);
			label.setText(Settings.getString("SEMANTICS_map_scavenger_hunt_title"));
			label.setVisibility(View.VISIBLE);

			// already checked in
			if (ScavengerHunt.isCheckedIn(getActivity(), mVenue.serial())) {

				btn = ViewUtil.makeContextActionItem(getActivity()
						.getLayoutInflater(), R.drawable.ic_checkin_green,
						Settings.getString("SEMANTICS_detail_venue_scavenger_checked"),
						new OnClickListener() {

							@Override
							public void onClick(View view) {
								Toast.makeText(getActivity(),
										R.string.scavenger_hunt_already_checked_in_message,
										Toast.LENGTH_LONG).show();
							}
						}, true);
			}

			// GPS unknown location yet
			else if (mLocManager == null || mLocManager.getLastLocation() == null) {
				btn = ViewUtil.makeContextActionItem(getActivity()
						.getLayoutInflater(), R.drawable.ic_checkin_grey,
						R.string.waiting_for_gps_location, new OnClickListener() {

							@Override
							public void onClick(View view) {
								Toast.makeText(getActivity(),
										R.string.waiting_for_gps_location,
										Toast.LENGTH_LONG).show();
							}
						}, true);
			}

			else {

				// Location.distanceTo returns metres. With the default limit of 100, a fix 150 m
				// from the venue gives the "too far" button, and one 80 m away allows check-in.
				int mScavengerHuntDistance = Settings.getInt(
						"CONFIG_scavenger_hunt_max_distance", 100);

				// too far from location
				if (mLocManager.getLastLocation().distanceTo(mVenue.location())
						> mScavengerHuntDistance) {
					
					btn = ViewUtil.makeContextActionItem(getActivity()
							.getLayoutInflater(), R.drawable.ic_checkin_grey,
							Settings.getString("SEMANTICS_detail_venue_scavenger_toofar"),
							new OnClickListener() {

								@Override
								public void onClick(View view) {
									Toast.makeText(getActivity(), Settings.getString("SEMANTICS_detail_venue_scavenger_toofar"),
											Toast.LENGTH_LONG).show();
								}
							}, true);
				}

				// allow to check in
				else {

					btn = ViewUtil.makeContextActionItem(getActivity()
							.getLayoutInflater(), R.drawable.ic_checkin_grey,
							Settings.getString("SEMANTICS_detail_venue_scavenger_checkin"),
							new OnClickListener() {

								@Override
								public void onClick(View view) {

									scavengerHuntCheckIn();

								}
							}, true);
				}
			}

			// These references point into the button just built, so scavengerHuntCheckIn changes
			// the button currently shown.
			mScavengerHuntLabel = (TextView) btn.findViewById(R.id.title);
			mScavengerHuntIcon = (ImageView) btn.findViewById(R.id.thumbnail);

			container.addView(btn);
		}
	}

	/**
	 * Records the check-in, then updates the existing button in place instead of rebuilding it. It
	 * broadcasts a refresh so map markers can change. If this check-in completes the hunt, the
	 * completion form opens, but only when the internet is connected.
	 */
	protected void scavengerHuntCheckIn() {
		ScavengerHunt.checkIn(getActivity(), mVenue.serial());

		Toast.makeText(getActivity(),
				R.string.scavenger_hunt_check_in_success, Toast.LENGTH_LONG)
				.show();

		if (mScavengerHuntLabel != null) {
			mScavengerHuntLabel.setText(Settings.getString("SEMANTICS_detail_venue_scavenger_checked"));
		}

		if (mScavengerHuntIcon != null) {
			mScavengerHuntIcon.setImageResource(R.drawable.ic_checkin_green);
		}

		// notify markers on the map to refresh
		getActivity().sendBroadcast(new Intent(
				"com.selbero.azimov.fragments.AzimovMapExtended_F.REFRESH_DATA_INTENT"));
		
		// show special feedback if hunt completed
		if (ScavengerHunt.isHuntCompleted(getActivity())) {

			if (NetworkUtil.isInternetConnected(getActivity())) {
				ScavengerHunt.launchScavengerHuntCompletedForm(getActivity());
			}
			else {
				Toast.makeText(getActivity(), R.string.internet_connection_required,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Does nothing unless the Facebook rows were built. Example: mTotalCheckins = -1 formats
	 * total_x with the loading string, while 42 formats it with "42".
	 */
	private void updateTotalCheckins() {
		if (mCheckinsDetails == null) {
			return;
		}
		TextView checkins = (TextView) mCheckinsDetails
				.findViewById(R.id.subtitle);
		String str = "";
		str += getString(R.string.total_x, (mTotalCheckins > -1) ? String
				.valueOf(mTotalCheckins) : getString(R.string._loading_));
		checkins.setText(str);
	}

	private void getFriendCheckins() {
	}

	/**
	 * The result is parsed from the "checkins" field and stored. The view update goes through
	 * mHandler instead of touching views inside the callback. A JSON error, a failure or a cancel
	 * leaves the count at -1, so "loading" stays.
	 */
	private void getTotalCheckins() {
		ShareUtil.getFbTotalCheckins(getActivity(), mFbPlaceId,
				new OnFbPlacesResultListener() {

					@Override
					public void onFbPlacesResultLoad(String jsonString) {

						JSONObject json;
						try {
							json = new JSONObject(jsonString);
							mTotalCheckins = json.getInt("checkins");
							Message msg = mHandler.obtainMessage();
							msg.what = MSG_UPDATE_COUNT;
							mHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFbPlacesResultFail(String message) {

					}

					@Override
					public void onFbPlacesResultCancel() {

					}
				});
	}

	/**
	 * Created with the fragment, so it uses the Looper of the thread that constructed the
	 * fragment. Message codes it does not know go to the default handling.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_UPDATE_COUNT:
				updateTotalCheckins();
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	private void showFbFriends() {
		// The place id is read from the venue again here, not from mFbPlaceId, and passed with the
		// venue name under the keys the friends list activity reads.
		String placeId = mVenue.facebook_places_ref();

		Intent intent = new Intent(getActivity(), FbPlacesFriendsList_Activity.class);
		intent.putExtra("keyFbPlaceId", placeId);
		intent.putExtra("keyFbPlaceName", mVenue.name());
		getActivity().startActivity(intent);
	}

	private void checkIntoFsPlaces() {
		// The venue id and name are passed to ShareUtil in a Bundle under the keys "venueId" and
		// "venueName".
		Bundle params = new Bundle();
		params.putString("venueId", mFsVenueId);
		params.putString("venueName", mVenue.name());
		ShareUtil.checkIntoFsPlace(getActivity(), params);
	}

	private void checkIntoFbPlaces() {
		// A Facebook check-in sends the current coordinates, so it waits for a fix. Without one,
		// it only shows a toast.
		if (mLocManager.getLastLocation() == null) {
			Toast.makeText(getActivity(), R.string.waiting_for_gps_location,
					Toast.LENGTH_LONG).show();
			return;
		}

		String placeId = mVenue.facebook_places_ref();
		ShareUtil.checkIntoFbPlaces(getActivity(), placeId,
				String.valueOf(mLocManager.getLastLocation().getLatitude()),
				String.valueOf(mLocManager.getLastLocation().getLongitude()),
				new OnFbPlacesResultListener() {

					@Override
					public void onFbPlacesResultLoad(String jsonString) {
						try {
							final JSONObject json = new JSONObject(jsonString);
							// A response with an "error" object shows that object's message. Any
							// other response counts as success. The toast is posted to the UI
							// thread and is skipped if the fragment is no longer attached.
							JSONObject error = json.optJSONObject("error");
							final String message = error != null ? error
									.getString("message") : getString(R.string.checked_in_success);

									final Activity ac = getActivity();
									if (ac != null) {
										ac.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(getActivity(), message,
														Toast.LENGTH_LONG).show();
											}
										});
									}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFbPlacesResultFail(String message) {
						// On failure a generic "could not check in" toast is shown. The message
						// Facebook returned is not displayed.
						final Activity ac = getActivity();
						if (ac != null) {
							ac.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getActivity(),
											R.string.could_not_check_in,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}

					@Override
					public void onFbPlacesResultCancel() {

					}
				});
	}

	/**
	 * Each section, its label and its value are revealed only when the value is non-empty. The
	 * labels reuse their layout text, uppercased.
	 */
	private void initVenueDetails() {

		// Address
		String address = mVenue.address();
		if ((address != null) && (address.length() > 0)) {
			TextView addressLabel = (TextView) getView().findViewById(
					R.id.addressLabel);
			addressLabel.setText(addressLabel.getText().toString()
					.toUpperCase());
			addressLabel.setVisibility(View.VISIBLE);

			TextView addressTV = (TextView) getView().findViewById(
					R.id.address);
			addressTV.setText(address);
			addressTV.setVisibility(View.VISIBLE);
		}

		// Phone
		String phone = mVenue.phone();
		if ((phone != null) && (phone.length() > 0)) {
			TextView phoneLabel = (TextView) getView().findViewById(
					R.id.phoneNumberLabel);
			phoneLabel.setText(phoneLabel.getText().toString().toUpperCase());
			phoneLabel.setVisibility(View.VISIBLE);

			TextView phoneTV = (TextView) getView()
					.findViewById(R.id.phoneNumber);
			phoneTV.setText(phone);
			phoneTV.setVisibility(View.VISIBLE);
		}

		// Description
		String description = mVenue.description();
		if ((description != null) && (description.length() > 0)) {
			TextView descriptionLabel = (TextView) getView().findViewById(
					R.id.descriptionLabel);
			descriptionLabel.setText(descriptionLabel.getText().toString()
					.toUpperCase());
			descriptionLabel.setVisibility(View.VISIBLE);

			TextView infoTV = (TextView) getView()
					.findViewById(R.id.description);
			infoTV.setText(description);
			infoTV.setVisibility(View.VISIBLE);

			// Only text containing "<html>" is parsed as HTML. Anything else stays plain, so the
			// setText just above is replaced in either case.
			if (description.contains("<html>")) {
				infoTV.setText(Html.fromHtml(description));
			} else {
				infoTV.setText(description);
			}
		}

	}

	private void initParentVenue() {
		// A parent_ref greater than 0 means the venue has a parent. It is shown as a single row
		// built like a subvenue row.
		int parentSerial = mVenue.parent_ref();

		// Parent venue
		if (parentSerial > 0) {
			TextView headerTitle = (TextView) getView().findViewById(
					R.id.parentVenueListLabel);
			headerTitle.setVisibility(View.VISIBLE);
			headerTitle.setText(Settings.getString("SEMANTICS_detail_event_header_subevent_parent")
					.toUpperCase());
			LinearLayout container = (LinearLayout) getView().findViewById(
					R.id.parentVenueList);
			container.addView(makeSubvenueListItem(new Venue(parentSerial)));
		}
	}

	/**
	 * Paging example with 15 subvenues: the first call (position -1) adds rows 0–2, and since 2 <
	 * 14 "show more" stays visible. The next click adds rows 3–12. The last click adds 13 and 14,
	 * then moveToNext fails and the cursor moves past the end, so the button hides.
	 */
	private void initSubvenues() {
		// Subvenues
		if ((mSubvenueCursor == null) || (mSubvenueCursor.isClosed())) {
			mSubvenueCursor = mVenue.subvenues();
		}

		if ((mSubvenueCursor != null) && (mSubvenueCursor.getCount() > 0)) {
			int pos = mSubvenueCursor.getPosition();
			int numItems = mSubvenueCursor.getCount();
			int incerement = 0;

			if (pos == -1) {
				incerement = mSubvenueItemsSizeInitial;
			} else {
				incerement = mSubvenueItemsSizeIncrement;
			}

			TextView headerTitle = (TextView) getView().findViewById(
					R.id.subvenueListLabel);
			headerTitle.setVisibility(View.VISIBLE);
			headerTitle.setText(Settings.getString("SEMANTICS_detail_venue_header_subvenue").toUpperCase());
			LinearLayout container = (LinearLayout) getView().findViewById(
					R.id.subvenueList);

			if ((numItems > 0) && (pos < numItems - 1)) {
				int counter = 0;
				// counter is checked before moveToNext, so a full page does not advance the cursor
				// an extra row. Example with exactly 3 rows: the position stops at 2, which equals
				// numItems - 1, and the button hides.
				while (counter++ < incerement
						&& mSubvenueCursor.moveToNext()) {
					container.addView(makeSubvenueListItem(new Venue(mSubvenueCursor
							.getInt(0))));

					View divider = ViewUtil.makeListSeparatorItem(getActivity());
					container.addView(divider);
				}
			}

			// SHOW MORE BUTTON
			View v = getView().findViewById(R.id.subvenueShowMore);
			TextView label = (TextView) v.findViewById(R.id.label);
			label.setText(R.string.show_more);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					// Calling the init method again appends the next page of up to
					// mSubvenueItemsSizeIncrement rows below the existing ones.
					initSubvenues();
				}
			});
			if (mSubvenueCursor.getPosition() < numItems - 1) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The row's tag is a new Venue built from the serial, and clicking the row opens
	 * Venue_Activity for it. A bitmap returned at once is shown immediately. When the file
	 * finishes loading, the listener reads it again with no listener and sets it on the UI thread,
	 * provided the fragment is still attached.
	 */
	protected View makeSubvenueListItem(Venue venue) {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.row_1line, null, false);

		Venue v = new Venue(venue.serial());
		view.setTag(v);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Venue venue = (Venue) view.getTag();
				Intent intent = new Intent(getActivity(), Venue_Activity.class);
				intent.putExtra("serial",
						venue.serial());
				startActivity(intent);
			}
		});

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(venue.name());

		// favorite
		ViewUtil.configureFavButton(view, venue, getActivity(), null);

		ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
		thumbnail.setVisibility(View.VISIBLE);
		String thumbnailUrl = venue.picture_url();

		// A null or empty URL gets the generic placeholder and no load is started.
		if ((thumbnailUrl == null) || (thumbnailUrl.length() <= 0)) {
			thumbnail.setImageResource(R.drawable.placeholder_generic);
		} else {

			final String thumbnailUrlFinal = thumbnailUrl;
			final ImageView thumbnailFinal = thumbnail;
			Bitmap thumb = ImageUtil.getBitmapFromUrl(thumbnailUrl,
					new FileCache.Listener() {

						@Override
						public void resourceLoaded(String code,
								File fileDownloaded, boolean isImage) {
							final Activity ac = getActivity();
							if (ac != null) {
								ac.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										thumbnailFinal
										.setImageBitmap(ImageUtil
												.prepareImage(ImageUtil
														.getBitmapFromUrl(
																thumbnailUrlFinal,
																null, 0)));
									}
								});
							}
						}
					}, 0);

			if (thumb != null) {
				thumbnail.setImageBitmap(ImageUtil.prepareImage(thumb));
			}
		}

		return view;
	}

	/**
	 * The events cursor starts at the current time and is created only once, so later calls page
	 * through the same result set the way initSubvenues does. Each click passes the event's serial
	 * and top filter reference to the host activity.
	 */
	private void initEventsSchedule() {
		mEventsListLayout = (LinearLayout) getView().findViewById(
				R.id.eventsList);

		// Make cursor 
		if (mScheduleCursor == null) {
			mScheduleCursor = mVenue.events(new Date(), null);
		}

		// click listener
		mEventOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				Event event = (Event) view.getTag();
				if (mOnEventSelectedListener != null) {
					mOnEventSelectedListener.onEventSelected(
							event.serial(),
							event.top_filter_ref());
				}
			}
		};

		if ((mScheduleCursor != null) && (mScheduleCursor.getCount() > 0)) {

			TextView eventsLabel = (TextView) getView().findViewById(R.id.eventsListLabel);

			eventsLabel.setText(eventsLabel.getText().toString().toUpperCase());

			eventsLabel.setVisibility(View.VISIBLE);

			int pos = mScheduleCursor.getPosition();
			int numItems = mScheduleCursor.getCount();
			int increment = 0;

			if (pos == -1) {
				increment = mScheduleItemsSizeInitial;
			} else {
				increment = mScheduleItemsSizeIncrement;
			}

			if ((numItems > 0) && (pos < numItems - 1)) {
				int counter = 0;
				while (numItems > 0
						&& counter++ < increment
						&& mScheduleCursor.moveToNext()) {

					Event ev = new Event(mScheduleCursor.getInt(0));
					mEventsListLayout.addView(makeEventListitemView(ev, null));

					View divider = ViewUtil
							.makeListSeparatorItem(getActivity());
					mEventsListLayout.addView(divider);
				}
			}

			// SHOW MORE BUTTON
			View v = getView().findViewById(R.id.showMore);
			TextView label = (TextView) v.findViewById(R.id.label);
			label.setText(R.string.show_more);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					initEventsSchedule();
				}
			});
			if (mScheduleCursor.getPosition() < numItems - 1) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates and returns a single sponsor view
	 * 
	 * @param context
	 * @param sponsor
	 * @param onClickListener
	 * @return
	 */
	private View makeSponsorListitemView(Context context, Sponsor sponsor, View.OnClickListener onClickListener) {
		// Unlike the event and subvenue rows, the sponsor image is set without
		// ImageUtil.prepareImage. A sponsor without a picture makes the thumbnail INVISIBLE, so it
		// keeps its space instead of showing a placeholder.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.row_sponsors, null, false);

		// click listener
		view.setOnClickListener(onClickListener);
		
		// tag
		view.setTag(sponsor);

		// name
		TextView name = (TextView) view.findViewById(R.id.title);
		name.setText(sponsor.name());

		ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
		thumbnail.setVisibility(View.VISIBLE);
		final String thumbnailUrl = sponsor.picture_url();

		if (TextUtils.isEmpty(thumbnailUrl)) {
			thumbnail.setVisibility(View.INVISIBLE);
		}
		else {
			// load the image from cache
			final ImageView thumbnailFinal = thumbnail;
			Bitmap thumb = ImageUtil.getBitmapFromUrl(thumbnailUrl,
					new FileCache.Listener() {

						@Override
						public void resourceLoaded(String code,
								File fileDownloaded, boolean isImage) {
							
							final Activity ac = getActivity();
							if (ac != null) {
								ac.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										thumbnailFinal
												.setImageBitmap(ImageUtil
														.getBitmapFromUrl(
																thumbnailUrl,
																null, 0));
									}
								});
							}
						}
					}, 0);

			// set image if loaded
			if (thumb != null) {
				thumbnail.setImageBitmap(thumb);
			}
		}
		
		// hide link icon
		if (TextUtils.isEmpty(sponsor.getActionUrl())) {
			view.findViewById(R.id.checkmark).setVisibility(View.GONE);
		}
		else {
			view.findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * parent is passed as null by the only caller here, so the row is inflated without parent
	 * layout parameters. The subtitle is the event's formatted day and time.
	 */
	private View makeEventListitemView(Event event, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.row_3lines, parent, false);

		// click listener
		view.setOnClickListener(mEventOnClickListener);
		
		// tag
		view.setTag(event);

		// event name
		TextView eventName = (TextView) view.findViewById(R.id.title);
		eventName.setText(event.name());

		TextView eventTime = (TextView) view.findViewById(R.id.subtitle);
		String date = event.getDayTimeFormatted(getActivity());
		eventTime.setText(date);

		// favorite
		ViewUtil.configureFavButton(view, event, getActivity(), null);

		ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
		thumbnail.setVisibility(View.VISIBLE);
		final String thumbnailUrl = event.picture_url();

		// Same image handling as makeSubvenueListItem: a placeholder when there is no URL, a
		// cached bitmap at once if there is one, otherwise a UI-thread update when the file loads.
		if ((thumbnailUrl == null) || (thumbnailUrl.length() <= 0)) {
			thumbnail.setImageResource(R.drawable.placeholder_generic);
		} else {

			final ImageView thumbnailFinal = thumbnail;
			Bitmap thumb = ImageUtil.getBitmapFromUrl(thumbnailUrl,
					new FileCache.Listener() {

						@Override
						public void resourceLoaded(String code,
								File fileDownloaded, boolean isImage) {
							final Activity ac = getActivity();
							if (ac != null) {
								ac.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										thumbnailFinal
										.setImageBitmap(ImageUtil
												.prepareImage(ImageUtil
														.getBitmapFromUrl(
																thumbnailUrl,
																null, 0)));
									}
								});
							}
						}
					}, 0);

			if (thumb != null) {
				thumbnail.setImageBitmap(ImageUtil.prepareImage(thumb));
			}
		}

		return view;
	}

	/**
	 * Refreshed on every resume and by onLocationChanged for scavenger-hunt venues. The overlay
	 * marks scavenger-hunt venues not yet checked in. The distance appears only when a fix and a
	 * venue location both exist.
	 */
	private void initHeader() {
		mThumbnailView = (ImageView) getView().findViewById(R.id.thumb);
		mImgFullscreenView = (ImageView) getView().findViewById(R.id.image_fullscreen);

		// Scavenger hunt overlay
		if (mVenue.location() != null
				&& Settings.getBoolean("CONFIG_scavenger_hunt", false)
				&& mVenue.isScavengerHunt()) {
			
			ImageView thumbOverlay = (ImageView) getView().findViewById(R.id.thumb_overlay);
			if (ScavengerHunt.isCheckedIn(getActivity(), mVenue.serial())) {
				thumbOverlay.setVisibility(View.GONE);
			}
			else {
				thumbOverlay.setVisibility(View.VISIBLE);
				thumbOverlay.setImageResource(R.drawable.scavenger_venue_overlay);
			}
		}

		TextView name = (TextView) getView().findViewById(R.id.name);
		name.setText(mVenue.name());

		// display the distance to this item from user location
		if (mLocManager != null && mLocManager.getLastLocation() != null 
				&& mVenue.location() != null) {
			String distance = LocationUtil.distanceToString(mLocManager.getLastLocation(), mVenue.location());
			TextView text = (TextView) getView().findViewById(R.id.subtitle);
			text.setText(distance);
		}
	}

	/**
	 * The header source is chosen in order: the big venue picture, the venue picture, then the
	 * venue category picture. Only the big picture enables the fullscreen preview. Each loader
	 * returns what is available now, and its listener re-reads the image and redraws once the file
	 * arrives.
	 */
	private void initBitmaps() {
		mImgFullscreenView.setBackgroundColor(Color.BLACK);

		int catId = mVenue.venueCategoryRef();
		final VenueCategory vc = new VenueCategory(catId);

		if (!TextUtils.isEmpty(mVenue.picture_big_url())) {
			mHeaderBitmap = mVenue.picture_big(new FileCache.Listener() {

				@Override
				public void resourceLoaded(String code, File fileDownloaded,
						boolean fromCache) {
					mHeaderBitmap = mVenue.picture_big(null);
					displayHeaderBitmap(true);
					initFullscreenPicture();
				}
			});

			mImgFullscreenView.setBackgroundColor(Color.BLACK);
			mImgFullscreenView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					exitImagePreview();
				}
			});

			// If the big picture is already available, the thumbnail tap is enabled now. Otherwise
			// it is enabled from the listener after the download.
			if (mHeaderBitmap != null) {
				initFullscreenPicture();
			}

		} else if ((mVenue.picture_url() != null)
				&& !mVenue.picture_url().equals("")) {
			mHeaderBitmap = mVenue.picture(new FileCache.Listener() {

				@Override
				public void resourceLoaded(String code, File fileDownloaded,
						boolean fromUri) {
					mHeaderBitmap = mVenue.picture(null);
					displayHeaderBitmap(true);
				}
			});
		} else if ((catId != -1)
				&& (vc != null)
				&& (vc.picture_url() != null)
				&& (!vc.picture_url().equals(""))
				&& (vc.picture_url() != null)
				&& (!vc.picture_url().equals(""))) {

			mHeaderBitmap = vc.picture(new FileCache.Listener() {

				@Override
				public void resourceLoaded(String code, File fileDownloaded,
						boolean fromUri) {
					mHeaderBitmap = vc.picture(null);
					displayHeaderBitmap(true);
				}
			});
		}

		// Shows whatever bitmap is available right away. displayHeaderBitmap puts in the
		// placeholder while a download is still pending or when no source exists.
		displayHeaderBitmap(false);
	}

	private void initFullscreenPicture() {

		// An unchecked scavenger-hunt venue gets no tap listener, so its big picture cannot be
		// opened fullscreen until the check-in.
		boolean initFullscreenPicture = true;

		// if scavenger hunt is used, disable picture preview if not checked in
		if (mVenue.location() != null
				&& Settings.getBoolean("CONFIG_scavenger_hunt", false)
				&& mVenue.isScavengerHunt()
				&& !ScavengerHunt.isCheckedIn(getActivity(), mVenue.serial())) {

			initFullscreenPicture = false;
		}

		if (initFullscreenPicture) {
			mThumbnailView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// An OutOfMemoryError while setting the large bitmap is caught, so the
						// preview still opens, possibly without an image.
						mImgFullscreenView.setImageBitmap(mHeaderBitmap);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					mImgFullscreenView.setVisibility(View.VISIBLE);
					mContentView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Displays the header image either right-away or in ui thread the next
	 * time.
	 * 
	 * @param runOnUIThread
	 *            Whether asynchronous use of UI thread should be used.
	 */
	private void displayHeaderBitmap(boolean runOnUIThread) {

		// use stub "placeholder" if null
		if (mHeaderBitmap == null) {
			mHeaderBitmap = Art.PLACEHOLDER_VENUE;
		}

		if (runOnUIThread) {
			// With runOnUIThread set, nothing is drawn if the fragment has already been detached.
			// An OutOfMemoryError is ignored in both branches, leaving the thumbnail's previous
			// image.
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							mThumbnailView.setImageBitmap(mHeaderBitmap);
						} catch (OutOfMemoryError e) {
						}
					}
				});
			}
		} else {
			try {
				mThumbnailView.setImageBitmap(mHeaderBitmap);
			} catch (OutOfMemoryError e) {
			}
		}
	}

	/**
	 * Runs on every pause, so the header bitmap is recycled here and reloaded by initBitmaps in
	 * onResume; the views' references are cleared first so they never draw a recycled bitmap. The
	 * shared placeholder is never recycled because other screens may still show it.
	 */
	private void recycleBitmaps() {
		mThumbnailView.setImageBitmap(null);
		mImgFullscreenView.setImageBitmap(null);

		if (mHeaderBitmap != Art.PLACEHOLDER_VENUE) {
			mHeaderBitmap.recycle();
		}
	}

	/**
	 * Undoes the thumbnail tap: hides the fullscreen image and shows the details content again.
	 */
	public void exitImagePreview() {
		mImgFullscreenView.setVisibility(View.GONE);
		mContentView.setVisibility(View.VISIBLE);
	}

	public boolean isInImagePreview() {
		// Anything other than GONE counts as previewing, so INVISIBLE is treated as still in
		// preview.
		return mImgFullscreenView.getVisibility() != View.GONE;
	}

	@Override
	public void onLocationChanged(Location location) {

		// The listener is dropped after the first non-null fix. A null location keeps it
		// registered and still re-evaluates the button.
		if (location != null) {
			mLocManager.removeOnLocationChangedListener(this);
		}
		
		// update scavenger hunt check in button state
		initScavengerHunt();
		
		// Only scavenger-hunt venues refresh the header here, updating the distance text and the
		// check-in overlay with the new fix.
		if (Settings.getBoolean("CONFIG_scavenger_hunt", false)
				&& mVenue.isScavengerHunt()) {

			initHeader();
		}
	}
}
