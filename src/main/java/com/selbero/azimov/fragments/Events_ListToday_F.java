package com.selbero.azimov.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.CalendarActivity;
import com.selbero.azimov.Events_ListToday_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.Ad;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Proximity;
import com.selbero.azimov.model.TimeFilter;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.view.AdGallery;
import com.selbero.azimov.view.DaySelector;
import com.selbero.azimov.view.EventAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The list of events for the selected day, sorted by start time. Events can be filtered by top
 * filter, categories, time frame and proximity.
 *
 * Children: CalendarActivity
 *
 */
public final class Events_ListToday_F extends AzimovList_F implements AzimovLocationManager.OnLocationChangedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /* Public constants
     * ***************************************************************************************** */
    public static final String INTENT_ACTION_REFRESH_DATA = "com.selbero.azimov.fragments.Events_ListToday_F.INTENT_ACTION_REFRESH";

    /* Private constants
     * ***************************************************************************************** */
    private static final String TAG = "Events_ListToday_F";

    /* Fragment Private data
     * ****************************************************************************************** */

    private int mCurCheckPosition = -1;
    private Object mCurCheckTag;
    private boolean mDualPane;
    private Bundle savedInstanceState;
    private EventAdapter mEventAdapter = null;
    private boolean hasPaused = false;
    private AzimovLocationManager mLocManager = null;
    private Location mLocation = null;
    private AdGallery adGalleryView;
    private EmptyViewAdapter mEmptyViewAdapter;
    private OnEventSelectedListener mOnEventSelectedListener;
    private Integer mTopFilterSerial = null;

    /* Constructor and init
     * ***************************************************************************************** */

    public static Events_ListToday_F getInstance(final int topFilterSerial) {
        Events_ListToday_F f = new Events_ListToday_F();
        f.mTopFilterSerial = topFilterSerial;
        return f;
    }

    /* Android Activity methods
     * ****************************************************************************************** */

    @Override
    public void onPause() {
        super.onPause();
        hasPaused = true;
        disableProximityListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repaint the rows after returning from a pause
        if (hasPaused) {
            this.getListView().invalidateViews();
        }

        // Enable proximity updates where appropriate
        refreshProximityListener();
    }

    private void refreshProximityListener() {
        if (Proximity.isActive(this.getActivity().getApplicationContext())) {

            // Uses the application context, so the shared manager does not hold on to this
            // activity.
            mLocManager = AzimovLocationManager.getInstance(this.getActivity()
                    .getApplicationContext());
            mLocation = mLocManager.getLastLocation();
            mLocManager.addOnLocationChangedListener(this);
        } else {
            // Manager is created - we need to disable it
            if (mLocManager != null) {
                disableProximityListener();
            }
        }
    }

    private void disableProximityListener() {
        if (mLocManager != null) {
            mLocManager.removeOnLocationChangedListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // The receiver is registered in onActivityCreated, so unregistering a receiver that
            // was never registered throws IllegalArgumentException. That case is only logged.
            getActivity().unregisterReceiver(mReceiverRefreshData);
        } catch (IllegalArgumentException iae) {
            Logger.e(TAG, "onDestroyView().unregisterReceiver(mReceiverRefreshData)");
        }

        if (adGalleryView != null) {
            adGalleryView.removeAllViews();
            // Stops the banner rotation timer so it does not keep running after the view is gone.
            adGalleryView.cancelTimer();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restore the top filter serial set by getInstance
        if (savedInstanceState != null && savedInstanceState.containsKey("topFilterSerial")) {
            mTopFilterSerial = savedInstanceState.getInt("topFilterSerial");
        }

        // Args?
        Bundle args = getArguments();
        if (args != null) {
            // A top filter name in the arguments replaces any serial set by getInstance.
            if (args.containsKey("com.selbero.azimov.model.TopFilter.KEY_NAME")) {
                mTopFilterSerial = TopFilter.getTopFilterSerialByName(getActivity()
                        .getApplicationContext(), args.getString("com.selbero.azimov.model.TopFilter.KEY_NAME"));
            }
        }

        this.savedInstanceState = savedInstanceState;

        // this fragment requires the Activity to implement OnEventSelectedListener.
        mOnEventSelectedListener = (OnEventSelectedListener) getActivity();

        // savedInstanceState is stored before calling super so that initDataset can read it.
        super.onActivityCreated(savedInstanceState);

        getActivity().registerReceiver(mReceiverRefreshData,
                new IntentFilter(INTENT_ACTION_REFRESH_DATA));
    }

    /* Data set
     * ******************************************************************************************** */

    @Override
    public void initDataset() {

        updateListToday();

        // The right pane is only present and visible in dual-pane layouts
        View pagerLayout = this.getActivity().findViewById(R.id.layoutright);

        // Dual-pane needs both the resource flag and a visible right pane, so a tablet layout with
        // the pane hidden acts as single-pane.
        mDualPane = getResources().getBoolean(R.bool.dualPane)
                && pagerLayout != null
                && pagerLayout.getVisibility() == View.VISIBLE;

        // The saved position is only restored where the layout resource says dual-pane. The row is
        // checked only when the right pane is missing or hidden.
        if (savedInstanceState != null) {
            if (getResources().getBoolean(R.bool.dualPane)) {
                // Restore last state for checked position.
                mCurCheckPosition = savedInstanceState.getInt("position", 0);
                getListView().setSelection(mCurCheckPosition);
                if (!mDualPane) {
                    getListView().setItemChecked(mCurCheckPosition, true);
                }
            }
        }
        if (mDualPane) {
            // In dual-pane mode, the list view highlights the selected item.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Make sure our UI is in the correct state.
            if (mCursor != null && mCursor.getCount() > 0) {
                if (mCurCheckPosition == -1) {
                    mCurCheckPosition = 0;
                }
                // Advance to the next list item backed by a cursor row
                Object objectAtPosition = getListView().getItemAtPosition(mCurCheckPosition);
                // The merged list can start with the banner gallery and the empty view, whose
                // items are not cursors, so positions are stepped past until a cursor-backed row
                // is found. The starting position is read first, so it is checked too.
                while (!(objectAtPosition instanceof Cursor)) {
                    mCurCheckPosition++;
                    objectAtPosition = getListView().getItemAtPosition(mCurCheckPosition);
                }
                // The list hands back the events cursor moved to that row, so column 0 is read
                // from the row being shown.
                mCursor = (Cursor) objectAtPosition;
                Event event = new Event(mCursor.getInt(0));
                showEvent(event.serial(), event.top_filter_ref());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mCurCheckPosition);
        if (mTopFilterSerial != null) {
            outState.putInt("topFilterSerial", mTopFilterSerial.intValue());
        }
    }

    /**
     * Does nothing in this list.
     *
     */
    public void highlightSelectedEvent() {
        // Not activated
    }

    /**
     * Passes the selected event to the OnEventSelectedListener, if any.
     *
     * @param eventSerial
     * @param topFilterRef
     */
    void showEvent(int eventSerial, int topFilterRef) {
        if (mOnEventSelectedListener != null) {
            mOnEventSelectedListener.onEventSelected(eventSerial, topFilterRef);
        }
    }

    /* Android List Activity methods
     * ****************************************************************************************** */

    /**
     * Builds the list adapter (banners, empty view and events) and launches the loader.
     */
    public void updateListToday() {

        // Init custom list adapter
        mEventAdapter = new EventAdapter(this.getActivity(), null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Store the currently checked position
                        mCurCheckTag = v.getTag();

                        // Extract the event
                        Event event = EventAdapter.getEventFromViewTag(v);

                        if (event != null) {

                            // Track
                            AnalyticsUtils.getInstance(getActivity()
                                    .getApplicationContext())
                                    .trackEvent("List", "Select in List", event.name(), 0);

                            // The tapped row is looked up again by its tag to get its current list
                            // position, which is saved with the instance state.
                            View v2 = getListView().findViewWithTag(mCurCheckTag);
                            if (v2 != null) {
                                mCurCheckPosition = getListView().getPositionForView(v2);

                                // Position 0 with an interstitial picture set is swapped for the
                                // last visible position.
                                if (mCurCheckPosition == 0
                                        && Settings.getBitmap(
                                        "info_interstitial_picture") != null) {
                                    mCurCheckPosition = getListView()
                                            .getLastVisiblePosition();
                                }
                            }

                            // Show the event
                            showEvent(event.serial(),
                                    event.top_filter_ref());
                        }
                    }
                });


        // Add to list view by merging adapters
        MergeAdapter adapter = new MergeAdapter();

        // Any whats on banners? - add as top item
        ArrayList<Ad> banners = Ad.whatsonBanners();
        if (banners.size() > 0) {

            // Set up gallery
            int delay = (int) (Settings.getDouble(
                    "CONFIG_whatson_banner_duration_sec", 5.0) * 1000);
            adGalleryView = new AdGallery(getActivity(), banners, delay);
            adapter.addView(adGalleryView);
        }

        // Instantiate empty view
        mEmptyViewAdapter = new EmptyViewAdapter();
        // The empty view starts hidden so it does not show before the first load finishes.
        mEmptyViewAdapter.hide();

        // Events
        adapter.addAdapter(mEmptyViewAdapter);
        adapter.addAdapter(mEventAdapter);

        setListAdapter(adapter);

        // Launch the loader
        refreshProximityListener();
        launchLoader();
    }

    // ID of the loader providing the events cursor.
    private static final int LOADER_EVENT_ADAPTER = 0;

    /**
     * A refresh broadcast re-reads the proximity setting before reloading, so the loader gets the
     * current location state.
     */
    private BroadcastReceiver mReceiverRefreshData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshProximityListener();
            launchLoader();
        }
    };

    private void launchLoader() {

        // The list stays hidden until onLoadFinished shows it again; if the activity is gone or
        // finishing, no load starts and the list stays hidden.
        setListShown(false);
        // The loader arguments are built on a worker thread, and the restart is posted back to the
        // UI thread because the loader manager must be used there. The activity is checked again
        // after building because the fragment may have been detached meanwhile.
        new Thread(new Runnable() {
            public void run() {

                final Bundle loaderArgs = prepareLoader();

                final FragmentActivity activity = Events_ListToday_F.this.getActivity();
                if (activity != null && !activity.isFinishing()) {

                    if (loaderArgs != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                getLoaderManager().restartLoader(LOADER_EVENT_ADAPTER, loaderArgs,
                                        Events_ListToday_F.this);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private static final String LOADER_ARG_FROM = "LOADER_ARG_FROM";
    private static final String LOADER_ARG_TO = "LOADER_ARG_TO";
    private static final String LOADER_ARG_TOPFILTER = "LOADER_ARG_TOPFILTER";
    private static final String LOADER_ARG_CATEGORIES = "LOADER_ARG_CATEGORIES";
    private static final String LOADER_ARG_PROXIMITY = "LOADER_ARG_PROXIMITY";

    /**
     * Prepares a Bundle for Cursor Loader containing all parameters
     *
     * @return null if the activity is missing or finishing
     */
    private Bundle prepareLoader() {
        Bundle args = null;
        final FragmentActivity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            // Calendars in the festival's time zone
            TimeZone festivalTimeZone = DateUtil.getFestivalTimeZone();
            Calendar from = Calendar.getInstance(festivalTimeZone);

            // Set the From time as the start of the day we are after without
            // timefilter
            long selectedDayMillis = DaySelector.getSelectedDayLong(activity);
            from.setTimeInMillis(selectedDayMillis);

            // Are we enabling time-based filtering?
            Calendar to = null;
            if (Settings.getBoolean(
                    "CONFIG_filter_screen_filter_time_slider",
                    false)) {
                to = Calendar.getInstance(festivalTimeZone);
                to.setTimeInMillis(selectedDayMillis);

                // What timeframe?
                int timeStart = TimeFilter.getStartTime(activity);
                int timeEnd = TimeFilter.getEndTime(activity);

                // Apply From/To timeframe on this day
                from.set(Calendar.HOUR_OF_DAY, timeStart);
                to.set(Calendar.HOUR_OF_DAY, timeEnd);
                // The end hour is inclusive, so the window runs up to the last minute of that
                // hour.
                to.set(Calendar.MINUTE, 59);

                // A start hour before the midnight hour belongs to the following calendar day
                if (timeStart < getResources().getInteger(R.integer.midnight_hour)) {
                    from.add(Calendar.DATE, 1);
                    to.add(Calendar.DATE, 1);
                }
                else if (timeEnd < timeStart) {
                    // Ending time is actually in the early hours of tomorrow
                    to.add(Calendar.DATE, 1);
                }
            }

            // From & to
            Date fromDate = from.getTime();
            Date toDate = null;

            if (to != null) {
                toDate = to.getTime();
            }

            // Current top filter (or -1)
            int topFilterSerial = -1;
            if (mTopFilterSerial != null) {
                topFilterSerial = mTopFilterSerial.intValue();
            } else if (Settings.getBoolean(
                    "CONFIG_enable_schedule_tab_top_filter", false)) {
                topFilterSerial = TopFilter.getSelected(activity);
            }

            // Current categories
            ArrayList<Integer> selectedCategoriesAL = EventCategory.getSelected(activity);
            String cats = ArrayUtil.joinArrayList(selectedCategoriesAL, ",");

            // If using proximity filter
            double proximity = Proximity.getSelected(activity);

            // We support Miles, so convert to km params
            if (proximity != -1) {
                if (LocationUtil.useMiles()) {
                    proximity = LocationUtil.milesToKilometers(proximity);
                }
            }

            // Build args for load manager
            args = new Bundle();
            // With no time filter, LOADER_ARG_TO is left out, and onCreateLoader then passes a
            // null end date.
            args.putLong(LOADER_ARG_FROM, fromDate.getTime());
            if (toDate != null) {
                args.putLong(LOADER_ARG_TO, toDate.getTime());
            }
            args.putInt(LOADER_ARG_TOPFILTER, topFilterSerial);
            args.putString(LOADER_ARG_CATEGORIES, cats);
            args.putDouble(LOADER_ARG_PROXIMITY, proximity);
        }
        return args;
    }

    /* Location listener event
     * ****************************************************************************************** */
    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    /* Loader Callbacks
     * ****************************************************************************************** */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_EVENT_ADAPTER:
                // args must be the bundle from prepareLoader; if it is null, this line throws.
                Date from = new Date(args.getLong(LOADER_ARG_FROM));
                Date to = null;

                if (args.containsKey(LOADER_ARG_TO)) {
                    to = new Date(args.getLong(LOADER_ARG_TO));
                }

                // Proximity
                Location loc = null;
                double proximity = args.getDouble(LOADER_ARG_PROXIMITY);
                // The location is only passed when proximity is on. It is the last fix from
                // refreshProximityListener or a later update, and it may still be null.
                if (proximity != -1) {
                    loc = mLocation;
                }

                return Event.eventsCursorLoader(
                        Events_ListToday_F.this.getActivity().getApplicationContext(),
                        from,
                        to,
                        args.getInt(LOADER_ARG_TOPFILTER),
                        args.getString(LOADER_ARG_CATEGORIES),
                        loc,
                        proximity,
                        "event.time_start, event.name", true);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swap the new cursor in.
        mEventAdapter.swapCursor(cursor);
        toggleEmptyView(cursor);

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        int timeISOCol = Event.PROJECTION_EVENTS.index("event.time_start");
        if (cursor != null && cursor.getCount() > 0) {
            // The cursor is rewound to before the first row so the loop below visits every row,
            // even if an earlier pass left it moved.
            cursor.moveToPosition(-1);
            long now = System.currentTimeMillis();
            while (cursor.moveToNext()) {
                // Extract the timestamp
                Date d = DateUtil.datetime_from_iso(cursor.getString(timeISOCol));
                if (d != null && d.getTime() > now) {
                    break;
                }
            }
            // If no event starts after now, the loop ends past the last row, with position equal
            // to the count; only a break leaves the position inside the cursor.
            if (cursor.getPosition() < cursor.getCount()) {
                // put the cursor back on the nearest event
                setSelection(cursor.getPosition());
            } else {
                // Every event has already started, so the list selects position 1 rather than a
                // row index.
                setSelection(1);
            }
        }
    }

    private void toggleEmptyView(Cursor data) {
        // A null cursor is treated as empty. Dividers are hidden so the single empty row shows no
        // line.
        if (data == null || data.getCount() <= 0) {
            if (mEmptyViewAdapter != null) {
                mEmptyViewAdapter.show();
                getListView().setDivider(getResources().getDrawable(R.color.transparent));
                getListView().setDividerHeight(0);
            }
        } else {
            if (mEmptyViewAdapter != null) {
                mEmptyViewAdapter.hide();
                getListView().setDivider(getResources().getDrawable(R.color.divider_line));
                getListView().setDividerHeight(1);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to
        // onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mEventAdapter.swapCursor(null);
    }

    /**
     * Provides an empty view for the listview when there is no content to be shown
     */
    private class EmptyViewAdapter extends BaseAdapter {

        private boolean mShow;

        public void hide() {
            mShow = false;
            notifyDataSetChanged();
        }

        public void show() {
            mShow = true;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // This adapter shows at most one row, and only while show() is in effect.
            return mShow ? 1 : 0;
        }

        @Override
        public Object getItem(int i) {
            // The item is a plain Object and never a Cursor, which is what lets the dual-pane
            // search skip this row.
            return new Object();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Listeners are only attached when the view is first inflated; a recycled view keeps
            // the ones it already has.
            if (view == null) {
                view = View.inflate(viewGroup.getContext(), R.layout.empty_whatson, null);
                Button changeDate = (Button) view.findViewById(R.id.change_date);
                changeDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Open the calendar activity with the currently selected date
                        Date currentDate = DaySelector.getSelectedDayDate(getActivity());
                        CalendarActivity.launch(getActivity(), currentDate);
                    }
                });
                Button changeFilter = (Button) view.findViewById(R.id.change_filter);
                changeFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Events_ListToday_Activity) getActivity()).launchEventsFilters();
                    }
                });
            }
            return view;
        }
    }
}
