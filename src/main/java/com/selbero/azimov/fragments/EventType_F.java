/*
 * Shows one event type: its header picture with a fullscreen preview, its name, a list of its
 * scheduled events, its description and a row of action buttons for website, video, Twitter,
 * sharing and Facebook Places. newInstance stores the serial in the arguments, and
 * onActivityCreated reads it back and builds the screen in a fixed order. initScheduleList must
 * run before the place id is read and before initContextButtons, because loadEvents sets
 * mFirstEvent, whose venue drives every Facebook Places feature. onResume loads bitmaps and a
 * location fix, and onPause releases both. The venue's check-in count is fetched asynchronously
 * and reaches the view through mHandler and updateTotalCheckins.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.FbPlacesFriendsList_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnFbPlacesResultListener;
import com.selbero.azimov.model.Art;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Favorites;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventType_F extends Azimov_F {

    public static final String TAG = "EventType_F";

    /**
     * Message code that mHandler maps to updateTotalCheckins; it is sent from the check-in count
     * callback in getTotalCheckins.
     */
    private static final int MSG_UPDATE_COUNT = 1;

    /**
     * The serial goes into the arguments Bundle rather than a field, because Android hands the
     * arguments back when it recreates the fragment; onActivityCreated reads it under the same
     * "serial" key.
     */
    public static EventType_F newInstance(int serial) {
        EventType_F df = new EventType_F();

        // Supply the serial as an argument.
        Bundle args = new Bundle();
        args.putInt("serial", serial);
        df.setArguments(args);

        return df;
    }

    /**
     * Set in onActivityCreated from the arguments; it keeps its default of 0 until then.
     */
    public int serial;

    private Index mIndex;

    private LinearLayout mDetailsLayout;

    private LinearLayout mHeaderLayout;

    private OnEventSelectedListener mOnEventSelectedListener;

    private LinearLayout mScheduleList;

    private TextView mScheduleLabel;

    /**
     * Default cap on schedule rows; initScheduleList replaces it with the
     * eventtype_max_event_lines resource before the first loadEvents call.
     */
    private int mMaxEvents = 20;

    private Bitmap mHeaderBitmap;

    private ImageView mThumbnailView;

    private ImageView mImgFullscreenView;

    /**
     * First event added by loadEvents, and later reloads keep it. It stays null when the type has
     * no events, and then getTotalCheckins does nothing and initContextButtons adds no Facebook
     * Places rows.
     */
    private Event mFirstEvent;

    private LayoutInflater mInflater;

    private OnClickListener mEventOnClickListener;

    /**
     * Needed by checkIntoFbPlaces. It is filled in onResume from the shared recent fix or later by
     * the GPS listener, and stays null while fb_places_enabled is false until a check-in attempt
     * starts GPS.
     */
    private Location mUserLocation;

    private LocationListener mLocListener;

    private LocationManager mLocManager;

    /**
     * Facebook place id of the first event's venue. initContextButtons shows the check-in and
     * friends rows only when this is non-null.
     */
    private String mFbPlaceId;

    private int mTotalCheckins = -1; // -1 means not set yet

    private int mFriendsCheckins = -1; // -1 means not set yet

    /**
     * Second Facebook row, created in initContextButtons; its subtitle shows the total check-in
     * count. While it is null, updateTotalCheckins returns without doing anything.
     */
    private View mCheckinsDetails;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // inflate the layout
        final View root = inflater.inflate(R.layout.fragment_eventtype, container, false);
        // Kept for initContextButtons, which passes it to ViewUtil to inflate the action rows.
        mInflater = inflater;

        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get the event type serial
        try {
            // Without an arguments Bundle, getArguments returns null and getInt throws, so the
            // rest of the setup is skipped. A Bundle without the key yields 0.
            this.serial = this.getArguments().getInt("serial");
        } catch (final NullPointerException e) {
            // if we don't have a serial -> we're done
            return;
        }

        // get the event type itself
        mIndex = new Index(this.serial);

        // get the callback
        mOnEventSelectedListener = (OnEventSelectedListener) getActivity();

        // get views
        mHeaderLayout = (LinearLayout) this.getView().findViewById(R.id.header);
        // The header and details layouts are hidden while the fullscreen picture is shown and
        // restored by exitImagePreview.
        mDetailsLayout = (LinearLayout) this.getView().findViewById(R.id.details);

        // initialize the header
        initHeader();

        // initialize the schedule list (all events of this type)
        initScheduleList();

        // initScheduleList has already run at this point, so mFirstEvent is the first listed
        // event, or null for a type with no events. The place id must be read here, before
        // initContextButtons checks it.
        if (mFirstEvent != null) {
            Venue v = new Venue(mFirstEvent.venue_serial());
            mFbPlaceId = v.facebook_places_ref();
        }

        // add the context action buttons (website, video, share, FB places)
        initContextButtons();

        // initialize detailed data box
        initDetails();

        // make FB request for checkin details
        getTotalCheckins();
    }

    /**
     * Stops GPS updates so the listener does not keep running after the fragment leaves the
     * screen. Both fields are cleared so that checkIntoFbPlaces sees no active listener and can
     * start a new one. Bitmaps are recycled here and reloaded by initBitmaps in onResume.
     */
    @Override
    public void onPause() {
        // make sure to remove location listener in case we goback
        if (mLocManager != null) {
            mLocManager.removeUpdates(mLocListener);
            mLocManager = null;
        }
        mLocListener = null;

        recycleBitmaps();

        super.onPause();
    }

    @Override
    public void onResume() {
        // if fb places are enabled and the last fix is stale
        if (getResources().getBoolean(R.bool.fb_places_enabled)) {
            // A shared fix is reused only if it is at most 300000 ms (5 minutes) old. For example,
            // a fix taken 6 minutes ago gives 360000 > 300000, so fresh GPS updates are requested
            // instead.
            long currTime = System.currentTimeMillis();
            if ((currTime - LocationUtil.lastGpsLocationUpdate) > 300000L) {
                initLocation();
            } else { // recent fix
                mUserLocation = LocationUtil.lastGpsLocation;
            }
        }

        // Runs on every resume because onPause recycled the header bitmap and cleared both image
        // views.
        initBitmaps();

        super.onResume();
    }

    /**
     * Does nothing until mCheckinsDetails has been created by initContextButtons, or once the
     * fragment is detached (the count can arrive after the user left). Until the count
     * arrives the line reads "total" with the loading text, for example while mTotalCheckins is
     * still -1.
     */
    private void updateTotalCheckins() {
        if (mCheckinsDetails == null || !isAdded()) {
            return;
        }
        TextView checkins = (TextView) mCheckinsDetails.findViewById(R.id.subtitle);

        // The subtitle is formatted through total_x, with either the count (for example "42") or
        // the loading text while mTotalCheckins is still -1.
        String str = "";
        str +=
                getString(R.string.total_x, (mTotalCheckins > -1) ? String.valueOf(mTotalCheckins)
                        : getString(R.string._loading_));
        checkins.setText(str);
    }

    /**
     * Asks ShareUtil for the venue's check-in total. The callback only stores the number and posts
     * MSG_UPDATE_COUNT, so the view itself is changed by mHandler on its looper thread, not inside
     * the callback.
     */
    private void getTotalCheckins() {
        if (mFirstEvent != null) {
            Venue v = new Venue(mFirstEvent.venue_serial());
            String placeId = v.facebook_places_ref();
            ShareUtil.getFbTotalCheckins(this.getActivity(), placeId, new OnFbPlacesResultListener() {
                @Override
                public void onFbPlacesResultLoad(String jsonString) {
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        // getInt throws JSONException when "checkins" is missing or not a number.
                        // In that case no message is posted and the row keeps showing the loading
                        // text.
                        mTotalCheckins = json.getInt("checkins");

                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_UPDATE_COUNT;
                        mHandler.sendMessage(msg);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Failure and cancel are ignored, so the count line keeps its loading text.
                @Override
                public void onFbPlacesResultFail(String message) {
                }

                @Override
                public void onFbPlacesResultCancel() {
                }
            });

        }
    }

    /**
     * Requests GPS updates with a zero time and distance threshold, so the first available fix
     * arrives as soon as possible. The listener unregisters itself after the first non-null fix.
     */
    private void initLocation() {

        mLocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        mLocListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                mUserLocation = location;
                if (mUserLocation != null) {
                    // update the shared last GPS fix
                    long currTime = System.currentTimeMillis();
                    // The shared fix and its timestamp are replaced only when the stored time is
                    // earlier than now, so other screens reading LocationUtil see this fix as
                    // current.
                    if (LocationUtil.lastGpsLocationUpdate < currTime) {
                        LocationUtil.lastGpsLocationUpdate = currTime;
                        LocationUtil.lastGpsLocation = location;
                    }
                    // once GPS is ready -> we don't need updates anymore
                    mLocManager.removeUpdates(mLocListener);
                }
            }
        };

        mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocListener);
    }

    /**
     * mThumbnailView is looked up here once and is used later by displayHeaderBitmap,
     * initFullscreenPicture and recycleBitmaps.
     */
    private void initHeader() {
        // Get our views
        mThumbnailView = (ImageView) this.getView().findViewById(R.id.thumb);

        TextView name = (TextView) this.getView().findViewById(R.id.name);
        name.setText(mIndex.name());
    }

    /**
     * The big picture is preferred and is the only case that enables the fullscreen viewer; the
     * small picture only fills the thumbnail. A non-null return is used at once. Otherwise the
     * loader's listener reads the picture again with a null listener and shows it. The final
     * displayHeaderBitmap(false) shows what is available now, or the placeholder.
     */
    private void initBitmaps() {
        mImgFullscreenView = (ImageView) this.getView().findViewById(R.id.image_fullscreen);
        // download the big event type pictures
        if (!TextUtils.isEmpty(mIndex.picture_big_url())) {

            mHeaderBitmap = mIndex.picture_big(new FileCache.Listener() {
                @Override
                public void resourceLoaded(String uri, File fileDownloaded,
                        boolean newThread) {
                    mHeaderBitmap = mIndex.picture_big(null);
                    displayHeaderBitmap(true);
                    // the fullscreen viewer is enabled only once the big
                    // picture is available
                    initFullscreenPicture();
                }
            });

            // The fullscreen view gets a black background, and a tap on it leaves the preview.
            mImgFullscreenView.setBackgroundColor(0xFF000000);
            mImgFullscreenView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    exitImagePreview();
                }
            });

            // If the picture was already available, the click handler is set up now, because the
            // download listener will not be called in that case.
            if (mHeaderBitmap != null) {
                initFullscreenPicture();
            }

        } else if (mIndex.picture_url() != null && !mIndex.picture_url().equals("")) {

            mHeaderBitmap = mIndex.picture(new FileCache.Listener() {
                @Override
                public void resourceLoaded(String uri, File fileDownloaded,
                        boolean newThread) {
                    mHeaderBitmap = mIndex.picture(null);
                    displayHeaderBitmap(true);
                }
            });
        }

        // if fail -> set placeholder
        displayHeaderBitmap(false);
    }

    /**
     * Pass true from download callbacks, which may not run on the UI thread: the update is then
     * posted to the activity, or dropped if the fragment is detached. A null bitmap becomes the
     * shared placeholder, which recycleBitmaps leaves alone. An OutOfMemoryError while setting the
     * image is logged, and the view keeps its previous image.
     */
    private void displayHeaderBitmap(final boolean runOnUiThread) {

        if (mHeaderBitmap == null) {

            mHeaderBitmap = Art.PLACEHOLDER_EVENT_TYPE;

        }

        if (runOnUiThread) {

            Activity a = this.getActivity();
            if (a == null) {
                return;
            }

            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mThumbnailView.setImageBitmap(mHeaderBitmap);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {

            try {
                mThumbnailView.setImageBitmap(mHeaderBitmap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A tap on the thumbnail shows the current header bitmap fullscreen and hides the header and
     * details; exitImagePreview reverses all three visibility changes.
     */
    private void initFullscreenPicture() {
        this.mThumbnailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {

                try {
                    mImgFullscreenView.setImageBitmap(mHeaderBitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

                mImgFullscreenView.setVisibility(View.VISIBLE);
                mHeaderLayout.setVisibility(View.GONE);
                mDetailsLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The image views are cleared first so they do not draw a recycled bitmap. The shared
     * placeholder is never recycled because other screens may use it. mHeaderBitmap keeps pointing
     * at the recycled bitmap until initBitmaps assigns it again.
     */
    private void recycleBitmaps() {
        mThumbnailView.setImageBitmap(null);
        mImgFullscreenView.setImageBitmap(null);

        if (mHeaderBitmap != Art.PLACEHOLDER_EVENT_TYPE) {

            mHeaderBitmap.recycle();
        }
    }

    /**
     * Any visibility other than GONE counts as preview, including INVISIBLE.
     */
    public boolean isInImagePreview() {

        return mImgFullscreenView.getVisibility() != View.GONE;

    }

    public void exitImagePreview() {

        mImgFullscreenView.setVisibility(View.GONE);
        mHeaderLayout.setVisibility(View.VISIBLE);
        mDetailsLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Adds action rows in this order: website, video, Twitter, share, Facebook check-in, friends
     * here. Website and video need a non-empty link, while the Twitter row is added for any
     * non-null link.
     */
    private void initContextButtons() {
        LinearLayout contextLayout = (LinearLayout) this.getView().findViewById(R.id.contextActions);

        // add website if there is one
        final String website_link = mIndex.website_link();
        if ((website_link != null) && (website_link.length() > 0)) {
            contextLayout.addView(ViewUtil.makeContextActionItem(mInflater,
                    R.drawable.visitwebsite, R.string.visit_eventtype_website,
                    new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Android.browserIntent(getActivity(), website_link,
                                    getString(R.string.visit_website) + "...");
                        }
                    }));
        }

        final String video_link = mIndex.youtube_link();
        if ((video_link != null) && (video_link.length() > 0)) {
            contextLayout.addView(ViewUtil.makeContextActionItem(mInflater,
                    R.drawable.ic_play, R.string.Video, new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Android.youtubeIntent(getActivity(), video_link,
                                    getString(R.string.Play_Video) + "...");
                        }
                    }));

        }

        final String twitter_feed = mIndex.twitter_link();
        if (twitter_feed != null) {
            contextLayout.addView(ViewUtil.makeContextActionItem(mInflater,
                    R.drawable.twitter_icon, R.string.Twitter_View_Feed,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Android.browserIntent(getActivity(), twitter_feed,
                                    getString(R.string.visit_website) + "...");

                        }
                    }));
        }

        // The share dialog is built once and reused for every tap on the Share row. The tapped
        // index is looked up in share_items and matched against localized labels. Every choice
        // logs "Share Event" plus a target-specific event; the Gowalla choice only logs.
        final String[] share_items = ShareUtil.getShareItems(this.getActivity());
        if (share_items.length > 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(R.string.Share);
            DialogInterface.OnClickListener share_listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {

                    // Event
                    AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                            .trackEvent("Clicks", "Button",
                                    "Share Event", 0);

                    String item_selected = share_items[item];
                    if (item_selected.equals(getString(R.string.Facebook))) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                .trackEvent("Clicks", "Button",
                                        "Share Event Facebook", 0);
                        ShareUtil.shareIndexViaFacebook(getActivity(), mIndex);
                    } else if (item_selected.equals(getString(R.string.Gowalla))) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                .trackEvent("Clicks", "Button",
                                        "Share Event Gowalla", 0);

                    } else if (item_selected.equals(getString(R.string.Twitter))) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                .trackEvent("Clicks", "Button",
                                        "Share Twitter", 0);
                        ShareUtil.shareIndexViaTwitter(getActivity(),
                                mIndex.name());

                    } else if (item_selected.equals(getString(R.string.Mail))) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                .trackEvent("Clicks", "Button",
                                        "Share Email", 0);

                        ShareUtil.shareIndexViaEmail(getActivity(),
                                mIndex.name());
                    } else if (item_selected.equals(getString(R.string.Sms))) {

                        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                .trackEvent("Clicks", "Button",
                                        "Share Event SMS", 0);

                        ShareUtil.shareIndexViaSms(getActivity(),
                                mIndex.name());

                    }
                }
            };

            // The same share_items array backs both the dialog list and the lookup in
            // share_listener, so the item indices match.
            builder.setItems(share_items, share_listener);

            final AlertDialog alert = builder.create();

            contextLayout.addView(ViewUtil.makeContextActionItem(mInflater,
                    R.drawable.ic_menu_share, R.string.Share,
                    new OnClickListener() {

                        @Override
                        public void onClick(final View v) {

                            alert.show();

                        }
                    }));

            // show check-in button for FB places
            if (getResources().getBoolean(R.bool.fb_places_enabled) && mFirstEvent != null
                    && mFbPlaceId != null) {

                // The Facebook rows sit inside the share block, so they also need at least one
                // share item, as well as fb_places_enabled, a first event and a place id.
                Venue venue = new Venue(mFirstEvent.venue_serial());

                contextLayout.addView(ViewUtil.makeContextActionItem2Lines(mInflater,
                        R.drawable.facebook_icon, venue.name(), getString(R.string.check_in) + " "
                                + getString(R.string.with_fb_places), new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                checkIntoFbPlaces();
                            }
                        }));

                // Kept in a field so that updateTotalCheckins can find its subtitle. The call
                // right after the row is added shows either the loading text or a count that
                // arrived earlier.
                mCheckinsDetails =
                        ViewUtil.makeContextActionItem2Lines(mInflater, R.drawable.facebook_icon,
                                R.string.view_friends_here, "", new OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        showFbFriends();
                                    }
                                });
                contextLayout.addView(mCheckinsDetails);

                // update number of check-in(s) and with friend(s)
                updateTotalCheckins();
            }

        }

    }

    /**
     * Opens the friends list for the first event's venue and passes the place id and name as
     * "keyFbPlaceId" and "keyFbPlaceName" extras.
     */
    private void showFbFriends() {
        Venue venue = new Venue(mFirstEvent.venue_serial());
        String placeId = venue.facebook_places_ref();

        Intent intent = new Intent(this.getActivity(), FbPlacesFriendsList_Activity.class);
        intent.putExtra("keyFbPlaceId", placeId);
        intent.putExtra("keyFbPlaceName", venue.name());
        this.getActivity().startActivity(intent);
    }

    /**
     * Without a fix, this shows a waiting toast and starts GPS only if no listener is active, for
     * example after onPause or after onResume reused a recent fix. With a fix, latitude and
     * longitude are sent as strings.
     */
    private void checkIntoFbPlaces() {
        if (mUserLocation == null) {
            Toast.makeText(getActivity(), R.string.waiting_for_gps_location, Toast.LENGTH_LONG)
                    .show();
            if (mLocListener == null) {
                initLocation();
            }
        } else {

            Venue venue = new Venue(mFirstEvent.venue_serial());
            String placeId = venue.facebook_places_ref();

            ShareUtil.checkIntoFbPlaces(getActivity(), placeId,
                    String.valueOf(mUserLocation.getLatitude()),
                    String.valueOf(mUserLocation.getLongitude()), new OnFbPlacesResultListener() {
                        @Override
                        public void onFbPlacesResultLoad(String jsonString) {
                            // The response can arrive after the user has left the screen, so a
                            // missing activity ends the callback before any toast.
                            final Activity ac = getActivity();
                            if (ac == null) {
                                return;
                            }
                            try {
                                JSONObject json = new JSONObject(jsonString);
                                // optJSONObject returns null when there is no "error" member. A
                                // response without one counts as success, and otherwise the
                                // server's error message is shown.
                                JSONObject error = json.optJSONObject("error");
                                String message;
                                if (error != null) {
                                    message = error.getString("message");
                                } else {
                                    message = ac.getString(R.string.checked_in_success);
                                }

                                final String s = message;
                                ac.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(ac, s, Toast.LENGTH_LONG).show();
                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Any failure shows the generic could_not_check_in toast on the UI thread,
                        // and the server message is not used.
                        @Override
                        public void onFbPlacesResultFail(String message) {
                            Activity ac = getActivity();
                            if(ac != null) {
                                ac.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getActivity(),
                                                R.string.could_not_check_in, Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                        }

                        @Override
                        public void onFbPlacesResultCancel() {
                        }
                    });
        }
    }

    /**
     * A single click listener serves every event row. It reads the Event from the view tag set in
     * makeEventListItemView and passes its serial and top filter to the host activity.
     */
    private void initScheduleList() {
        // define the event click listener
        mEventOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Event event = (Event) view.getTag();
                if ((event != null) && (mOnEventSelectedListener != null)) {
                    mOnEventSelectedListener
                            .onEventSelected(event.serial(), event.top_filter_ref());
                }
            }
        };

        // max events - from resources
        mMaxEvents = getResources().getInteger(R.integer.eventtype_max_event_lines);

        // get views
        mScheduleLabel = (TextView) this.getView().findViewById(R.id.scheduleLabel);
        // Rows are loaded only if the layout has a schedule list, and the first load is capped at
        // mMaxEvents.
        mScheduleList = (LinearLayout) this.getView().findViewById(R.id.scheduleList);

        // load the events for this event type
        if (mScheduleList != null)
            loadEvents(false);
    }

    /**
     * Show the description, if there is one
     */
    private void initDetails() {

        String description = mIndex.description();
        if ((description != null) && (description.length() > 0)) {
            TextView label = (TextView) this.getView().findViewById(R.id.descriptionLabel);
            label.setVisibility(View.VISIBLE);

            TextView description_txt = (TextView) this.getView().findViewById(R.id.description);

            if (description.contains("<html>")) {
                description_txt.setText(Html.fromHtml(description));
            } else {
                description_txt.setText(description);
            }
            description_txt.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Column 0 of each cursor row is taken as the event serial. With showAll false and mMaxEvents
     * 5, a cursor of 8 events gives 4 event rows plus a show-all row, and the loop then breaks at
     * i = 5. With exactly 5 events, all 5 are shown with no show-all row. An empty cursor hides
     * both the label and the list.
     */
    private void loadEvents(boolean showAll) {

        // the total number of events
        int numEvents = 0;

        // get the events cursor
        Cursor events = mIndex.events();

        // loop through events
        if (events != null) {

            numEvents = events.getCount();
            if (numEvents > 0) {

                // make sure label and list are visible
                mScheduleLabel.setVisibility(View.VISIBLE);
                mScheduleList.setVisibility(View.VISIBLE);

                int i = 0;
                int maxEventsMinusOne = mMaxEvents - 1;
                while (events.moveToNext()) {

                    // When the list is capped, the loop stops once the slot at index mMaxEvents -
                    // 1 has been filled.
                    if (!showAll && i > maxEventsMinusOne) {
                        break;
                    }

                    // The last allowed slot becomes the show-all row, unless the events exactly
                    // fill the cap. The cursor row at that slot is skipped, not shown.
                    if (i >= maxEventsMinusOne && numEvents != mMaxEvents
                            && !showAll) {
                        mScheduleList.addView(this.makeShowAllEventsView(numEvents));
                    } else {
                        Event event = new Event(events.getInt(0));

                        // save first event
                        if (mFirstEvent == null) {
                            mFirstEvent = event;
                        }

                        mScheduleList.addView(this.makeEventListItemView(event,
                                mScheduleList));
                    }
                    i++;
                }

            } else {
                // hide label and list
                mScheduleLabel.setVisibility(View.GONE);
                mScheduleList.setVisibility(View.GONE);
            }

            // The cursor is closed in both the empty and non-empty cases, once all rows are built.
            events.close();
        }
    }

    /**
     * Show all the events for this event type
     * 
     * @param numEvents
     * @return the view
     */
    private View makeShowAllEventsView(int numEvents) {

        // get an inflator
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());

        // pull our list view xml
        View view = inflater.inflate(R.layout.row_showall, null, false);
        // A tap rebuilds the whole list without a cap. mFirstEvent is already set, so it does not
        // change.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mScheduleList.removeAllViews();
                loadEvents(true);
            }
        });

        return view;
    }

    /**
     * Make an item for our list.
     * 
     * @param event
     * @param parent
     * @return the view
     */
    private View makeEventListItemView(final Event event, ViewGroup parent) {

        // get an inflator
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());

        // pull our list view xml
        View view = inflater.inflate(R.layout.row_3lines, parent, false);

        // open the event on click
        view.setOnClickListener(mEventOnClickListener);

        // The row title is the venue name and the subtitle is the formatted day and time.
        Venue venue = new Venue(event.venue_serial());

        // save the event to the tag
        view.setTag(event);

        // initialize star/favorite
        ImageButton favorite = (ImageButton) view.findViewById(R.id.favorite);
        favorite.setVisibility(View.VISIBLE);
        favorite.setTag(event);
        favorite.setImageResource(Favorites.getDrawableResource(event.isFavorite(getActivity())));
        // invertFavorite flips the stored state, and the icon then follows the new state. Only
        // turning a favorite on flickers the indicator and asks for a sync.
        favorite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                event.invertFavorite(v.getContext());
                if (event.isFavorite(EventType_F.this.getActivity())) {
                    Favorites.flickerFavorite(getActivity());
                    ((ImageButton) v).setImageResource(R.drawable.btn_favorite_on);
                    Favorites.askForSync(getActivity());
                } else {
                    ((ImageButton) v).setImageResource(R.drawable.btn_favorite);
                }
            }
        });

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(venue.name());

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        String date = event.getDayTimeFormatted(this.getActivity());
        subtitle.setText(date);

        // When there is a price, the date line becomes bold 14sp and a second line shows the
        // price; rows without a price keep the default date style.
        String price = event.price();
        if (price != null && !price.equals("")) {
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            subtitle.setTypeface(null, Typeface.BOLD);

            TextView priceLine = (TextView) view.findViewById(R.id.subtitle2);
            priceLine.setVisibility(View.VISIBLE);
            priceLine.setText(getString(R.string.price) + " " + price);
        }

        // The ticket button stays hidden unless the event has a non-empty tickets URL.
        final String tickets_url = event.tickets_url();
        if (tickets_url != null && !tickets_url.equals("")) {
            Button ticket = (Button) view.findViewById(R.id.ticket);
            ticket.setVisibility(View.VISIBLE);
            ticket.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Android.browserIntent(getActivity(), tickets_url,
                            getString(R.string.get_tickets) + "...");

                }
            });
        }

        // return the view
        return view;
    }

    /**
     * Builds a sponsor row with a title and a logo loaded through ImageUtil. If the download
     * finishes later, the logo is set again on the UI thread, but only while the fragment is
     * attached. url must not be null; an empty url leaves the logo without a click action.
     */
    private View makeSponsorListitemView(String title, final String logo, final String url,
            ViewGroup parent) {

        // get an inflator
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        final View view = inflater.inflate(R.layout.row_sponsors, parent, false);
        final TextView titletv = (TextView) view.findViewById(R.id.title);

        titletv.setText(title);

        final ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);

        final Bitmap logoBmp = ImageUtil.getBitmapFromUrl(logo, new FileCache.Listener() {
            @Override
            public void resourceLoaded(String uri, File fileDownloaded, boolean newThread) {
                Activity ac = getActivity();
                if (ac != null) {
                    ac.runOnUiThread(new Runnable() {
                        public void run() {
                            iv.setImageBitmap(ImageUtil.getBitmapFromUrl(logo, null, 0));
                        }
                    });

                }
            }
        }, 0);

        iv.setImageBitmap(logoBmp);

        if (!url.equals("")) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Android.browserIntent(getActivity(), url,
                            getString(R.string.sponsors) + "...");

                }
            });
        }

        // return the view
        return view;
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the fragment instance. Any other message code goes to the default Handler behaviour.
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
                break;
            }
        }
    };

}
