/*
 * Extends the base map fragment with locating the user, pins the user places and saves, and venue
 * filtering driven by the fragment arguments; concrete map screens subclass it. onCreate reads the
 * arguments that choose one venue, one venue category or a top-filter subset, and subclasses read
 * them through the protected accessors. onActivityCreated stores the festival center, wires the
 * locate-me button, loads saved pins from PersistentStorage into a MyPinsOverlay and registers a
 * receiver whose refresh broadcast resets the bounding box and redraws; onDestroyView unregisters
 * it. Locate-me either centres once on the last fix, waiting 5 s when there is none, or tracks
 * continuously through a LocationManager listener until the touch view is touched, while a Handler
 * loop blinks the button. Every pin action works on the pin held in the balloon view's tag and
 * replaces items in the overlay instead of changing them.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.PersistentOverlayItem;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.view.maps.MyPinsOverlay;

import java.net.URLDecoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMyLocationOverlay;
import org.osmdroid.util.GeoPoint;

public abstract class AzimovMapExtended_F extends AzimovMap_F {

    /**
     * Broadcast action that, while the receiver is registered between onActivityCreated and
     * onDestroyView, resets the map's bounding box and calls cleanMapAndShow.
     */
    public static final String REFRESH_DATA_INTENT = "com.selbero.azimov.fragments.AzimovMapExtended_F.REFRESH_DATA_INTENT";
    /**
     * Request code used by checkGPS when it opens the location source settings; onActivityResult
     * compares the returned result code with this value, 0.
     */
    private static final int RESULT_GPS_LOCATE_ME = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the blink task, and
     * disableMyLocation and stopBlinkingLocateMeButton remove that task from it.
     */
    private Handler mHandler = new Handler();    //LOCATE ME
    /**
     * True from the moment doLocateMe schedules its 5 s wait for a first fix until that task runs
     * or a second call cancels it; while it is true, doLocateMe cancels the wait instead of
     * locating.
     */
    private boolean mTimerFindMyLocationRunning = false;
    /**
     * Set together with mVenueCategorySerial when the arguments carry venueCategorySerial;
     * onCreate checks that key before serial, so it never coexists with mOnlyShowOneVenue.
     */
    private boolean mOnlyShowVenueInCategory = false;
    private boolean mFilterVenuesByTopFilter = false;
    private boolean mOnlyShowOneVenue = false;
    /**
     * Stays -1 unless onCreate finds the matching argument; mVenueSerial follows the same rule.
     */
    private int mVenueCategorySerial = -1;
    private int mVenueSerial = -1;
    /**
     * Null until onActivityCreated; addMyPin uses it as the fallback drop point and as the
     * reference for the distance check.
     */
    private GeoPoint mFestivalCenter;
    /**
     * The host activity cast in onAttach; attaching to an activity that does not implement the
     * interface throws.
     */
    private DaySelectorVisibilityListener mListenerDaySelector;
    /**
     * Created lazily by doLocateMe and set back to null after cancel, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer mTimerFindMyLocation;
    /** Is a continuous locate me tracking running */
    protected boolean mTrackUserLocation = false;
    /** The overlay to display the custom markers */
    private MyPinsOverlay mMyPinsOverlay;
    /**
     * Marker resource names from R.array.my_pin_marker_resources. Index 0 is the default icon for
     * new and shared pins, and showEditOptions maps dialog labels to these names by position.
     */
    private String[] mMyPinMarkerNames;
    /**
     * Balloon shown for a custom pin; its tag is read as the PersistentOverlayItem that every
     * share, rename, icon and delete action works on.
     */
    private View mMyPinBalloon;
    /**
     * Time of the last touch that stopped tracking; the locate-me click ignores taps within 500 ms
     * of it.
     */
    private long mTimeMilliScreenTouched = 0;
    /** The locationListener for tracking the location continuously */
    private LocationListener mLocationListener = null;
    /**
     * Balloon touch state: whether a move happened since ACTION_DOWN, where the touch started, and
     * the largest squared pixel distance seen so far.
     */
    private boolean mBalloonTouchMoved;
    private float mBalloonTouchStartX = 0.0f;
    private float mBalloonTouchStartY = 0.0f;
    private double mBalloonTouchMaxDistance = 0;
    /**
     * Compared with squared pixel distances, so 1000 corresponds to about 31.6 pixels of movement
     * from the touch start.
     */
    private static final double TOUCH_THREASHOLD = 1000d;

    /**
     * Registered with a filter that holds only REFRESH_DATA_INTENT, so the action check matches
     * every delivery from that registration.
     */
    private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(REFRESH_DATA_INTENT)) {
                getBoundingBox().reset();
                cleanMapAndShow();
            }
        }
    };

    /**
     * Blink loop for the locate-me button: each run flips the selected state and reposts itself
     * 1000 ms later through blinkLocateMeButton, so one on-off cycle takes 2 s and the loop lasts
     * until the task is removed from mHandler.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            View btnLocateMe = getView().findViewById(R.id.map_locateme);
            btnLocateMe.setSelected(!btnLocateMe.isSelected());
            blinkLocateMeButton();
        }
    };


    /**
     * Reads the filter arguments once. If venueCategorySerial and serial are both present, only
     * the category applies; the top-filter flag is independent of both. With no arguments every
     * flag stays false and both serials stay -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("venueCategorySerial")) {
                mVenueCategorySerial = bundle.getInt("venueCategorySerial");
                mOnlyShowVenueInCategory = true;
            } else if (bundle.containsKey("serial")) {
                mOnlyShowOneVenue = true;
                mVenueSerial = bundle.getInt("serial");
            }

            if (bundle.containsKey("com.selbero.azimov.model.Venue.KEY_FILTERBY_TOPFILTER")) {
                mFilterVenuesByTopFilter = bundle.getBoolean("com.selbero.azimov.model.Venue.KEY_FILTERBY_TOPFILTER");
            }
        }
    }


    /**
     * Re-enables both zoom buttons; cleanMapAndShow calls it on every refresh.
     */
    protected void resetZoomButtons() {
        getView().findViewById(R.id.btn_zoom_up).setEnabled(true);
        getView().findViewById(R.id.btn_zoom_down).setEnabled(true);
    }

    /**
     * Read-only access for subclasses to the argument values set in onCreate.
     */
    protected boolean onlyShowOneVenue() {
        return mOnlyShowOneVenue;
    }

    protected boolean onlyShowVenueOnCategory() {
        return mOnlyShowVenueInCategory;
    }

    protected int venueCategorySerial() {
        return mVenueCategorySerial;
    }

    protected int oneVenueSerial() {
        return mVenueSerial;
    }

    protected boolean filterVenuesByTopFilter() {
        return mFilterVenuesByTopFilter;
    }

    /**
     * @return the balloon view to display the my pin data
     */
    protected View getMyPinBalloonView() {
        return mMyPinBalloon;
    }

    /**
     * @return the geopoint of the center of the festival
     */
    public GeoPoint getFestivalCenter() {
        return mFestivalCenter;
    }

    /**
     * @return the current day selector visibility listener
     */
    public DaySelectorVisibilityListener getDaySelectorVisibilityListener() {
        return mListenerDaySelector;
    }

    /**
     * Does nothing while there is no location overlay; doLocateMe adds the overlay first and then
     * calls this.
     */
    protected void enableMyLocation() {
        if (getMyLocationOverlay() != null) {
            getMyLocationOverlay().enableMyLocation();
        }
    }

    /**
     * Tears down the whole locate-me display: stops location fixes, removes the overlay from the
     * map, stops the blink loop and clears the button selection. With no overlay nothing changes,
     * not even the button state.
     */
    protected void disableMyLocation() {
        if (getMyLocationOverlay() != null) {
            if (getMyLocationOverlay().isMyLocationEnabled()) {
                getMyLocationOverlay().disableMyLocation();
            }
            getMapViewWrapper().removeMyLocationOverlay();
            mHandler.removeCallbacks(mUpdateTimeTask);
            getView().findViewById(R.id.map_locateme).setSelected(false);
        }
    }

    /**
     * stopUserLocationTracking leaves the button selected, so the selection is cleared again after
     * it; both happen before the superclass pauses.
     */
    @Override
    public void onPause() {
        disableMyLocation();
        stopUserLocationTracking();
        getView().findViewById(R.id.map_locateme).setSelected(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Pairs with the registration in onActivityCreated; the IllegalArgumentException raised for a
     * receiver that is not registered is only logged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().unregisterReceiver(mDataChangedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            //We might have never registered the receiver, that might be the cause for the exception
        }
    }

    /**
     * The cast fails at once with the activity named in the message, so a host without
     * isDaySelectorVisible is rejected before any view work starts.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListenerDaySelector = (DaySelectorVisibilityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DaySelectorVisibilityListener");
        }
    }

    /**
     * The festival center is stored first so later addMyPin clicks have a fallback point. The
     * receiver is registered last, after the pins overlay exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFestivalCenter = LocationUtil.getFestivalCenterGeoPointOSM();
        initLocateMe();
        initMyPins();
        IntentFilter intentFilter = new IntentFilter(REFRESH_DATA_INTENT);
        getActivity().registerReceiver(mDataChangedReceiver, intentFilter);
    }

    /**
     * Initialize location tracking
     */
    protected void initLocateMe() {
        // Unless both resource flags are true, the button keeps its layout visibility and gets no
        // click handler.
        if (getResources().getBoolean(R.bool.map_user_location_enabled)
                && getResources().getBoolean(R.bool.map_user_find_me_button_displayed)) {
            View mLocateMe = getView().findViewById(R.id.map_locateme);
            mLocateMe.setVisibility(View.VISIBLE);
            mLocateMe.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps within 500 ms of a touch that stopped tracking are ignored: with that
                    // touch at 10 000 ms, a click at 10 300 ms does nothing and one at 10 600 ms
                    // starts tracking again.
                    if (System.currentTimeMillis() - mTimeMilliScreenTouched > 500) {
                        trackUserLocation();
                    }
                }
            });
        }
    }

    /**
     * start tracking the user location continuously until the user moves the map
     */
    protected void trackUserLocation() {
        // Set before locateMe so the delayed fix check in doLocateMe treats tracking as active and
        // keeps the button blinking. locateMe may show the GPS dialog, but the listener below is
        // registered whatever the answer.
        mTrackUserLocation = true;
        locateMe(true);
        //force the screen to display even when it will go into standby
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // Tell the system to keep the screen when the app is diplayed.
        // Any touch on this view ends tracking; returning false leaves the event unconsumed, so
        // normal touch handling continues.
        getView().findViewById(R.id.view_to_listen_for_touch).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The user touched the screen, stop tracking
                if (mTrackUserLocation) {
                    stopUserLocationTracking();
                    mTimeMilliScreenTouched = System.currentTimeMillis();
                }
                return false;
            }
        });
        // GPS is preferred over the network provider. With neither enabled no listener is
        // registered, and only the one-off locate from locateMe happens.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            //register listener for location change
            String provider = null;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            if (provider != null) {
                mLocationListener = new LocationListener() {

                    @Override
                    public void onStatusChanged(String provider, int status,
                            Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        locateMeCenter(location);
                    }
                };
                // Zero minimum time and distance request every update the provider delivers, and
                // each update recentres the map through locateMeCenter.
                locationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
            }
        }
    }

    /**
     * stop tracking the user location
     */
    protected void stopUserLocationTracking() {
        // The flag is cleared first so the touch listener and a pending fix task treat tracking as
        // over. Updates are removed only when a listener exists, which covers onPause before
        // tracking ever started. The button is left selected.
        mTrackUserLocation = false;
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (mLocationListener != null) {
                locationManager.removeUpdates(mLocationListener);
            }
        }
        stopBlinkingLocateMeButton();
        getView().findViewById(R.id.map_locateme).setSelected(true);
    }

    /**
     * Locate the user on the map
     */
    protected void locateMe(boolean checkGPS) {
        // Every call counts as a locate-me click, including the repeat from onActivityResult and
        // each start of tracking.
        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                .trackEvent("Clicks", "Button", "Map Locate Me click", 0);

        // With checkGPS the locate runs only after the GPS prompt is skipped or answered No; if
        // the user opens the settings, doLocateMe is not run from here.
        if (checkGPS) {
            checkGPS(new CheckGpsCallback() {
                @Override
                public void run() {
                    doLocateMe();
                }
            });
        } else {
            doLocateMe();
        }
    }

    /**
     * One-method callback that lets checkGPS defer doLocateMe until the dialog is answered.
     */
    private interface CheckGpsCallback {

        void run();
    }

    protected void doLocateMe() {

        // The overlay is created on first use, so the first call may have no fix yet and take the
        // waiting path below.
        if (getMyLocationOverlay() == null) {
            getMapViewWrapper().addMyLocationOverlay();
            enableMyLocation();
        }

        // With no wait running, a known last fix centres the map at once. Without a fix the user
        // is told to wait, the button blinks, and the fix is read again after 5000 ms.
        if (!mTimerFindMyLocationRunning) {
            Location loc = getMyLocationOverlay().getLastFix();
            if (loc == null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.waiting_for_location),
                        Toast.LENGTH_SHORT).show();
                blinkLocateMeButton();
                mTimerFindMyLocationRunning = true;
                if (mTimerFindMyLocation == null) {
                    mTimerFindMyLocation = new Timer();
                }
                int timeOutTimer = 5000;
                // Runs on the Timer's background thread, so view work is posted to the UI thread
                // and skipped when the activity is gone or finishing; the running flag is cleared
                // in every case.
                mTimerFindMyLocation.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        //Get the activity
                        final FragmentActivity activity = getActivity();
                        if (activity != null && !activity.isFinishing() && getMyLocationOverlay() != null) {
                            final Location loc = getMyLocationOverlay().getLastFix();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Outside tracking the blink ends and the button is left
                                    // selected whatever the outcome; during tracking the blink
                                    // goes on unless the fix is still missing.
                                    if (!mTrackUserLocation) {
                                        stopBlinkingLocateMeButton();
                                        getView().findViewById(R.id.map_locateme).setSelected(true);
                                    }
                                    if (loc == null) {
                                        stopBlinkingLocateMeButton();
                                        Toast.makeText(activity, getResources().getString(R.string.location_unavailable),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        locateMeCenter(loc);
                                    }
                                }
                            });
                        }
                        mTimerFindMyLocationRunning = false;
                    }
                }, timeOutTimer);
            } else {
                // A fix is already known: a one-off locate shows the button selected, while
                // tracking starts the blink loop.
                if (!mTrackUserLocation) {
                    getView().findViewById(R.id.map_locateme).setSelected(true);
                } else {
                    blinkLocateMeButton();
                }
                locateMeCenter(loc);
            }
        } else {
            // A call while the 5 s wait is pending cancels it; the timer is dropped so the next
            // wait builds a fresh one.
            mTimerFindMyLocation.cancel();
            mTimerFindMyLocation = null;
            mTimerFindMyLocationRunning = false;
        }
    }

    /**
     * Centres on the fix and forces Google zoom level 16. The zoom is only set when it differs, so
     * tracking updates at level 16 only pan the map.
     */
    protected void locateMeCenter(Location loc) {
        GeoPoint myLocation = new GeoPoint(loc.getLatitude(), loc.getLongitude());
        getMapView().getController().setCenter(myLocation);
        if (getMapViewWrapper().getZoomLevelGoogle() != 16) {
            getMapViewWrapper().setZoomLevelGoogle(16);
        }

    }

    /**
     * Start blink LocateMe button
     */
    protected void blinkLocateMeButton() {
        // Posts the first toggle 1000 ms ahead; mUpdateTimeTask then reposts itself.
        mHandler.postDelayed(mUpdateTimeTask, 1000);
    }

    /**
     * Stop blink LocateMe button
     */
    protected void stopBlinkingLocateMeButton() {
        // Removes every queued copy of the task, leaving the button in whatever selected state the
        // last toggle set.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * Initialize the custom pin marker names and the balloon displayed for custom pins
     */
    protected void initMyPinSettings() {
        //init the custom market - the names are placeholder to the resources
        mMyPinMarkerNames = getResources().getStringArray(R.array.my_pin_marker_resources);
        //init the balloon for the ballon
        mMyPinBalloon = View.inflate(getActivity(), R.layout.balloon_2lines_picture, null);
        // The balloon uses the two-line picture layout with the settings image as its note icon,
        // and starts hidden.
        ImageView noteImage = (ImageView) mMyPinBalloon.findViewById(R.id.note_image);
        noteImage.setImageResource(R.drawable.mapbubble_settings);
        mMyPinBalloon.setVisibility(View.GONE);
        //init the ballon touch event and boubble event
        initMyPinBalloonControls();
    }

    /**
     * The string has predetermined format: "lat_long_pinName"
     */
    public void displaySharedPin(String pinUri) {
        // The limit of 3 keeps underscores in the name: "48.85_2.35_My_Tent" splits into "48.85",
        // "2.35" and "My_Tent". Input with fewer than three parts is ignored.
        String[] singlePins = pinUri.split("_", 3);
        int partCount = singlePins.length;
        // Needs initMyPins to have run with custom pins enabled, because the marker names and the
        // pins overlay are set up there.
        try {
            if (partCount == 3) {
                // Double.valueOf throws NumberFormatException, a subclass of
                // IllegalArgumentException, for non-numeric coordinates, so the catch below drops
                // such input without a pin. URLDecoder.decode also throws IllegalArgumentException
                // for a malformed percent escape.
                Double latitude = Double.valueOf(singlePins[0]);
                Double longitude = Double.valueOf(singlePins[1]);
                GeoPoint geoPoint = new GeoPoint(latitude.doubleValue(), longitude.doubleValue());
                String pinName;
                //get pin name and add pin
                if (singlePins[2] != null) {
                    // The one-argument decode uses the platform default charset and turns '+' into
                    // a space.
                    pinName = URLDecoder.decode(singlePins[2]);
                } else {
                    pinName = getString(R.string.pin_share_default_label);
                }
                // Shared pins get the default marker and no balloon.
                addMyPinToMap(geoPoint, pinName,
                        mMyPinMarkerNames.length > 0 ? mMyPinMarkerNames[0] : null, false);
                AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                        .trackEvent("Clicks", "Button", "Map Share Pin Added From External", 0);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize the behavior of the custom popup attach to pins
     */
    protected void initMyPinBalloonControls() {
        // Does nothing before initMyPinSettings has inflated the balloon. initMyPins calls this
        // again after initMyPinSettings, and the later call replaces the same two listeners.
        if (mMyPinBalloon != null) {
            View innerBallon = mMyPinBalloon.findViewById(R.id.balloon);
            //record touch screen coordinate to check if fast click
            innerBallon.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // ACTION_DOWN resets the movement tracking and marks the balloon pressed.
                        case MotionEvent.ACTION_DOWN: {
                                mBalloonTouchMoved = false;
                                mBalloonTouchMaxDistance = 0;
                                mBalloonTouchStartX = event.getX();
                                mBalloonTouchStartY = event.getY();
                                mMyPinBalloon.setPressed(true);
                                break;
                            }
                        // An up after a small movement keeps the pressed look. An up with no
                        // movement, or with a squared distance of 1000 or more, falls through to
                        // ACTION_OUTSIDE and clears it: moves of 20 px in x and y give 800 and
                        // stay pressed, while 30 px each give 1800 and release.
                        case MotionEvent.ACTION_UP:
                            if (mBalloonTouchMoved && mBalloonTouchMaxDistance < TOUCH_THREASHOLD) {
                                break;
                            }
                        case MotionEvent.ACTION_OUTSIDE: {
                                mMyPinBalloon.setPressed(false);
                                break;
                            }
                        case MotionEvent.ACTION_MOVE: {
                                mBalloonTouchMoved = true;
                                float newMx = event.getX();
                                float newMy = event.getY();
                                // Squared distance from the down point; the square root is not
                                // taken because only the comparison with TOUCH_THREASHOLD uses the
                                // value.
                                double newDistance = Math.pow(newMx - mBalloonTouchStartX, 2) + Math.pow(newMy - mBalloonTouchStartY,
                                        2);
                                mBalloonTouchMaxDistance = Math.max(newDistance, mBalloonTouchMaxDistance);
                                break;
                            }
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still fires.
                    return false;
                }
            });
            //show the share and edit options when the balloon is clicked
            innerBallon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Index 0 shares and index 1 edits; only the edit path checks that the balloon
                    // tag holds a pin.
                    final String[] items = {getString(R.string.share_pin), getString(R.string.edit_pin)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Choose ");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                        .trackEvent("Clicks", "Button", "Map Pin Balloon Share", 0);
                                showShareOptions();
                            } else if (item == 1) {
                                Object curOverlay = mMyPinBalloon.getTag();
                                if (curOverlay != null) {
                                    AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                            .trackEvent("Clicks", "Button", "Map Pin Balloon Options", 0);
                                    showEditOptions((PersistentOverlayItem) curOverlay);

                                }
                            }

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        }
    }

    /**
     * Shows the edit options followed by the marker labels in one list. The actions read the pin
     * from the balloon tag again at click time; the item argument only supplies the title, and the
     * click parameter named item shadows it.
     */
    private void showEditOptions(final PersistentOverlayItem item) {
        final String[] edit_items = getResources().getStringArray(R.array.my_pin_options);
        final String[] pin_items = getResources().getStringArray(R.array.my_pin_marker_labels);
        final String[] combined_items = ArrayUtil.CombineStringArrays(edit_items, pin_items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(item.getTitle());
        builder.setItems(combined_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                //remove or rename
                if (item < edit_items.length) {
                    String item_selected = combined_items[item];
                    //delete pin if user choose it
                    if (item_selected.equals(getString(R.string.option_remove_pin))) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                .trackEvent("Clicks", "Button", "Map Delete Pin", 0);
                        removeMyPin(mMyPinBalloon.getTag());
                    } else if (item_selected.equals(getString(R.string.option_rename_pin))) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                .trackEvent("Clicks", "Button", "Map Rename Pin", 0);
                        showRenameMyPinDialog(mMyPinBalloon.getTag());
                    }
                } else { //change picture
                    // Marker choices are offset by the edit option count: with 2 edit options and
                    // 3 labels, index 3 gives resource_ind 1 and the icon mMyPinMarkerNames[1].
                    // The bounds check ignores labels with no matching resource name.
                    int resource_ind = item - edit_items.length;
                    if (resource_ind >= 0 && resource_ind < mMyPinMarkerNames.length) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                .trackEvent("Clicks", "Button", "Map Change Pin Icon", 0);
                        String pinResourceName = mMyPinMarkerNames[resource_ind];
                        changePinIcon(mMyPinBalloon.getTag(), pinResourceName);
                    }

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The field starts with the current title. OK applies whatever text it holds, empty included,
     * to the pin in the balloon tag at that moment; Cancel changes nothing.
     */
    private void showRenameMyPinDialog(Object overlayItem) {
        String oldName = getPinTitle(overlayItem);
        final EditText nameET = new EditText(getActivity());
        ViewGroup.LayoutParams editLP = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameET.setLayoutParams(editLP);
        nameET.setText(oldName);
        AlertDialog renameDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.option_rename_pin)
                .setView(nameET).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                                .trackEvent("Clicks", "Button", "Map Rename Pin: " + nameET.getText().toString(), 0);
                        changePinTitle(mMyPinBalloon.getTag(), nameET.getText().toString());

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        renameDialog.show();
    }

    /**
     * Display a pop up to let the user choose which social media to share to
     */
    protected void showShareOptions() {
        final String[] share_items = getResources().getStringArray(R.array.share_items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share_location);
        builder.setItems(share_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their displayed text, so a share_items entry equal to
                // none of the four service strings does nothing.
                String item_selected = share_items[item];
                if (item_selected.equals(getString(R.string.Facebook))) {
                    AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                            .trackEvent("Clicks", "Button", "Map Share Pin Facebook", 0);
                    sharePinFacebook(mMyPinBalloon.getTag());
                } else if (item_selected.equals(getString(R.string.Twitter))) {
                    AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                            .trackEvent("Clicks", "Button", "Map Share Pin Twitter", 0);
                    sharePinTwitter(mMyPinBalloon.getTag());
                } else if (item_selected.equals(getString(R.string.email))) {
                    AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                            .trackEvent("Clicks", "Button", "Map Share Pin E-mail", 0);
                    sharePinEmail(mMyPinBalloon.getTag());
                } else if (item_selected.equals(getString(R.string.Sms))) {
                    AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                            .trackEvent("Clicks", "Button", "Map Share Pin SMS", 0);
                    sharePinSms(mMyPinBalloon.getTag());
                }

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Add a custom pin to the map of the current location of the user. If no GPS location is
     * available, drop it in the center of the festival map.
     */
    public void addMyPin() {
        //try to get the current user location
        GeoPoint pinPosition = null;
        // A fix is used only when user location is enabled and the location overlay exists, which
        // doLocateMe creates.
        IMyLocationOverlay myLocOverlay = getMyLocationOverlay();
        if (getResources().getBoolean(R.bool.map_user_location_enabled) && myLocOverlay != null) {
            Location loc = myLocOverlay.getLastFix();
            if (loc != null) {
                pinPosition = new GeoPoint(loc);
            }
        }
        if (pinPosition != null) {
            //check the distance between the user position and the center of the event
            //the pin should be dropped in the center of the event if the distance is too far
            if (pinPosition.distanceTo(getFestivalCenter()) > Settings.getInt("CONFIG_map_drop_pin_max_distance", 20000)) {
                pinPosition = getFestivalCenter();
            }
            Toast.makeText(getActivity(), R.string.tap_and_hold_to_move, Toast.LENGTH_LONG).show();
        } else {
            //the user needs to drag it manually
            pinPosition = getFestivalCenter();
            Toast.makeText(getActivity(), R.string.location_unavailable_manual_pin, Toast.LENGTH_LONG).show();
        }
        //get the default marker name
        String defaultIconName = mMyPinMarkerNames.length > 0 ? mMyPinMarkerNames[0] : null;
        addMyPinToMap(pinPosition, getString(R.string.default_map_pin_label), defaultIconName, true);
    }

    /**
     * Add a custom pin to the map at the specified position, with a specified label and icon
     * @param showBalloon true if the balloon should be shown
     */
    protected void addMyPinToMap(GeoPoint sharedPinPosition, String label, String iconName, boolean showBalloon) {
        // The new item has a null snippet, while pins loaded in initMyPins get an empty one. When
        // showBalloon is true the balloon opens on the pin, the map animates to it and a redraw is
        // posted.
        PersistentOverlayItem sharedPin = new PersistentOverlayItem(getActivity(), sharedPinPosition, label, null,
                iconName);
        mMyPinsOverlay.add(sharedPin, true);
        if (showBalloon) {
            mMyPinsOverlay.displayMyPinBalloon(sharedPin);
            getMapView().getController().animateTo(sharedPinPosition);
            mGoogleMapView.postInvalidate();
        }
    }

    /**
     * Remove a custom pin from the map
     */
    protected void removeMyPin(Object overlayItem) {
        // The argument is the balloon tag, cast to PersistentOverlayItem.
        mMyPinsOverlay.remove((PersistentOverlayItem) overlayItem);
    }

    /**
     * Remove all the user markers
     */
    public void removeAllUserMarkers() {
        // Uses mMyPinsOverlay, which exists only when initMyPins ran with custom pins enabled.
        mMyPinsOverlay.removeAllPins();
    }

    /**
     * Handle the sharing on facebook
     */
    protected void sharePinFacebook(Object overlayItem) {
        // Builds a JSON object with name, description and, when a share URL can be built, href. A
        // configured description wins over the resource text formatted with the event name, and
        // its {:pin_share_url_http:} placeholder is replaced only when the URL exists. A
        // JSONException is only logged, and whatever was already added is still shared.
        OverlayItem pin = (OverlayItem) overlayItem;
        JSONObject jsonFb = new JSONObject();
        try {
            //build the string message
            String description = Settings.getString("SEMANTICS_share_pin_facebook_msg_description", null);
            if (TextUtils.isEmpty(description)) {
                description = getString(R.string.pin_share_fb_body, Settings.getString("info_event_name"));
            }
            //add the link
            String shareUrl = ShareUtil.buildMyPinShareUrl(getActivity(), pin);
            if (shareUrl != null) {
                description = description.replace("{:pin_share_url_http:}", shareUrl);
                jsonFb.put("href", shareUrl);
            }
            jsonFb.put("name", pin.getTitle());
            jsonFb.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ShareUtil.shareViaFacebook(getActivity(), jsonFb.toString());
    }

    protected void sharePinTwitter(Object overlayItem) {
        // A configured template gets its placeholder replaced with the share URL, or keeps it when
        // no URL can be built. With no template, ShareUtil supplies the whole text and no
        // replacement happens here; the email and SMS methods follow the same pattern.
        String message = Settings.getString("SEMANTICS_share_pin_twitter_msg_body", null);
        if (TextUtils.isEmpty(message)) {
            message = ShareUtil.buildMyPinShareTwitterBody(getActivity(), (OverlayItem) overlayItem);
        } else {
            String shareUrl = ShareUtil.buildMyPinShareUrl(getActivity(), (OverlayItem) overlayItem);
            if (shareUrl != null) {
                message = message.replace("{:pin_share_url_http:}", shareUrl);
            }
        }
        ShareUtil.shareViaTwitter(getActivity(), message);

    }

    protected void sharePinEmail(Object overlayItem) {
        // Subject and body fall back independently, so a configured body can go out with a
        // generated subject.
        String subject = Settings.getString("SEMANTICS_share_pin_email_msg_subject", null);
        if (TextUtils.isEmpty(subject)) {
            subject = ShareUtil.buildMyPinShareEmailSubject(getActivity());
        }
        String message = Settings.getString("SEMANTICS_share_pin_email_msg_body", null);
        if (TextUtils.isEmpty(message)) {
            message = ShareUtil.buildMyPinShareEmailBody(getActivity(), (OverlayItem) overlayItem);
        } else {
            String shareUrl = ShareUtil.buildMyPinShareUrl(getActivity(), (OverlayItem) overlayItem);
            if (shareUrl != null) {
                message = message.replace("{:pin_share_url_http:}", shareUrl);
            }
        }
        // No recipient is passed.
        Android.email(getActivity(), null, subject, message, getString(R.string.Share) + "...");
    }

    protected void sharePinSms(Object overlayItem) {
        // Same template-or-builder choice as the Twitter message, with no recipient passed.
        String message = Settings.getString("SEMANTICS_share_pin_sms_msg_body", null);
        if (TextUtils.isEmpty(message)) {
            message = ShareUtil.buildMyPinShareSmsBody(getActivity(), (OverlayItem) overlayItem);
        } else {
            String shareUrl = ShareUtil.buildMyPinShareUrl(getActivity(), (OverlayItem) overlayItem);
            if (shareUrl != null) {
                message = message.replace("{:pin_share_url_http:}", shareUrl);
            }
        }
        Android.sendSms(getActivity(), null, message);
    }

    /**
     * change a pin icon to an existing pin and display it on the map
     */
    protected void changePinIcon(Object overlayItem, String iconResName) {
        // The pin is replaced, not modified: a new item copies point, title and snippet with the
        // new icon, and the old item is removed before the new one is added.
        PersistentOverlayItem oldPin = (PersistentOverlayItem) overlayItem;
        PersistentOverlayItem newPin = new PersistentOverlayItem(getActivity(), oldPin.getPoint(), oldPin.getTitle(),
                oldPin.getSnippet(), iconResName);
        mMyPinsOverlay.remove(oldPin);
        mMyPinsOverlay.add(newPin, true);
    }

    /**
     * change a pin text to an existing pin and display it on the map
     */
    protected void changePinTitle(Object overlayItem, String newTitle) {
        // Same replacement pattern as changePinIcon, keeping the point, snippet and icon.
        PersistentOverlayItem oldPin = (PersistentOverlayItem) overlayItem;
        PersistentOverlayItem newPin = new PersistentOverlayItem(getActivity(), oldPin.getPoint(), newTitle,
                oldPin.getSnippet(), oldPin.getIcon());
        mMyPinsOverlay.remove(oldPin);
        mMyPinsOverlay.add(newPin, true);
    }

    /**
     * @return the pin title
     */
    protected String getPinTitle(Object overlayItem) {
        // The tag passed in is cast to PersistentOverlayItem.
        return ((PersistentOverlayItem) overlayItem).getTitle();
    }

    /**
     * Initialize the ability to display custom marker on the map
     */
    protected void initMyPins() {
        // Custom pins need both the user location and custom pin flags; otherwise the overlay, the
        // balloon and the add-pin button are never set up, and the pin methods that use them must
        // not be called.
        if (getResources().getBoolean(R.bool.map_user_location_enabled)
                && getResources().getBoolean(R.bool.map_allow_custom_pins)) {
            initMyPinSettings();
            // The balloon becomes a child of the map view and is also handed to the pins overlay.
            mGoogleMapView.addView(getMyPinBalloonView());
            mMyPinsOverlay = new MyPinsOverlay(getActivity(), getView(), mGoogleMapView,
                    getResources().getDrawable(R.drawable.pin_mypin),
                    getMyPinBalloonView());
            mGoogleMapView.getOverlays().add(mMyPinsOverlay);
            //get the user pins from persistent storage
            PersistentStorage storageDb = new PersistentStorage();
            storageDb.open(getActivity());
            Cursor savedPins = storageDb.userLocationsCursor();
            // Cursor columns are read by position: 0 row id, 1 label, 2 latitude, 3 longitude, 4
            // icon. Coordinates are stored as integer strings and go to the integer GeoPoint
            // constructor in microdegrees, so 48856600 is 48.8566°. Each pin also widens the
            // bounding box.
            while (savedPins.moveToNext()) {
                String label = savedPins.getString(1);
                String icon = savedPins.getString(4);
                int lat = Integer.valueOf(savedPins.getString(2));
                int lon = Integer.valueOf(savedPins.getString(3));
                long rowId = savedPins.getInt(0);
                GeoPoint pinPosition = new GeoPoint(lat, lon);
                mMyPinsOverlay.add(new PersistentOverlayItem(getActivity(), pinPosition, label, "", icon, rowId));
                getBoundingBox().update(pinPosition);
            }
            // The cursor and the storage are closed once every row has been added.
            savedPins.close();
            storageDb.close();
            initMyPinBalloonControls();
            mGoogleMapView.postInvalidate();
            //add event handler for add pin button
            ImageButton addMyPinButton = (ImageButton) getView().findViewById(R.id.map_addpin);
            addMyPinButton.setVisibility(View.VISIBLE);
            addMyPinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addMyPin();
                }
            });

            //add the shared pin passed in the launch params
            if (getArguments() != null && getArguments().containsKey("launchParams")) {
                String sharedPinDirty = getArguments().getString("launchParams");
                displaySharedPin(sharedPinDirty);
            }
        }
    }

    /**
     * Moves the pin overlay to the end of the overlay list so it is drawn above overlays added
     * after it. List.remove returns false when the overlay is absent, so it is appended in either
     * case.
     */
    protected void refreshMyPinsOverlay() {
        if (mMyPinsOverlay != null) {
            //remove the overlay and place it on top of all the pins
            List<Overlay> overlays = mGoogleMapView.getOverlays();
            overlays.remove(mMyPinsOverlay);
            overlays.add(mMyPinsOverlay);
        }
    }

    /**
     * hide the balloon, reset the zoom buttons and refresh the map
     */
    public void cleanMapAndShow() {
        hideBalloon();
        resetZoomButtons();
        refreshMap();
    }

    /**
     * Helper interface that can be implemented by the parent activity to
     * communicate its UI state with this fragment.
     */
    public interface DaySelectorVisibilityListener {

        public boolean isDaySelectorVisible();
    }

    /**
     * A wrapper method that calls <code>populateBalloon(ViewGroup, Venue, boolean)</code> with one venue flag correctly set.
     */
    protected void populateBalloon(ViewGroup layout, final Venue venue) {
        super.populateBalloon(layout, venue, mOnlyShowOneVenue);
    }

    /**
	 * Check the state of the GPS. If it is off and the user has not opted out of the prompt,
	 * the user is asked to turn it on. The callback is run unless the user goes to the
	 * location settings.
	 *
	 * @param checkGpsCallback Callback to run when no prompt is needed or the user says no.
	 */
	private void checkGPS( final CheckGpsCallback checkGpsCallback ){

		// The callback runs at once when the opt-out is stored, when the location manager is
		// unavailable, or when GPS is already enabled. Only a disabled GPS with no opt-out shows
		// the dialog.
		if(!isDontShowAgainPrefSet()){
			LocationManager manager = (LocationManager)getActivity().getSystemService( Context.LOCATION_SERVICE );
			if(manager != null && !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )){

					// Create base builder
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					// Inflate checkbox layout
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					View dontShowAgainView = inflater.inflate(R.layout.dont_show_this_again, null);
					final CheckBox dontShowAgainCheckbox = (CheckBox) dontShowAgainView.findViewById(R.id.dont_show_this_again);
					builder.setView(dontShowAgainView);

					// The dialog cannot be dismissed without a button. Either button stores the
					// opt-out when the box is ticked. Yes opens the location source settings and
					// leaves any retry to onActivityResult; No runs the callback.
					builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
							.setCancelable(false)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									if(dontShowAgainCheckbox.isChecked()){
										setDontShowAgainPref();
									}
									final Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
									startActivityForResult(intent, RESULT_GPS_LOCATE_ME);
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
								if(dontShowAgainCheckbox.isChecked()){
									setDontShowAgainPref();
								}
									dialog.cancel();
									checkGpsCallback.run();
								}
							});

					final AlertDialog alert = builder.create();
					alert.show();
			}else {
				checkGpsCallback.run();
			}
		}else{
			checkGpsCallback.run();
		}
	}

	private static final String PREF_KEY_DONT_SHOW_GPS_PROMPT = "dontShowGpsPromptAgain";

	/**
	 * commit writes synchronously, so the next isDontShowAgainPrefSet sees the change; nothing in
	 * this class sets the value back to false.
	 */
	private void setDontShowAgainPref(){
		// Set dont ask again preference
		final SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_KEY_DONT_SHOW_GPS_PROMPT, true);
		editor.commit();

	}

	/**
	 * Returns false when the key was never written, so the prompt shows by default.
	 */
	private boolean isDontShowAgainPrefSet(){
		// Check shared dont ask again preference
		final SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(getActivity());
		return prefs.getBoolean(PREF_KEY_DONT_SHOW_GPS_PROMPT, false);
	}

	/**
	 * The switch tests the result code, not the request code. A result code of 0, the value of
	 * both RESULT_GPS_LOCATE_ME and Activity.RESULT_CANCELED, runs locateMe(true) again, so GPS is
	 * checked once more before locating.
	 */
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case AzimovMapExtended_F.RESULT_GPS_LOCATE_ME:
                locateMe(true);
                break;
        }
    }
}
