package com.selbero.azimov;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.DaySelector_F;
import com.selbero.azimov.fragments.EventsFilters_F;
import com.selbero.azimov.fragments.Events_ListToday_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.LocogEventDetails_F;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.azimov.fragments.Tabs_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.interfaces.OnEventCategorySelectedListener;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnEventTypeCategorySelectedListener;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnInvalidateOptionsMenuListener;
import com.selbero.azimov.interfaces.OnTabsChangedListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.view.DaySelector;

import net.hockeyapp.android.CheckUpdateTask;
import net.hockeyapp.android.CrashManager;

/**
 * Activity which display a list of events (according to the selected day) and a
 * top filter bar.
 */
public class Events_ListToday_Activity extends Azimov_Activity implements
		TopFilter_F.OnTopFilterChangedListener,
		DaySelector_F.OnDaySelectorChangedListener, OnTabsChangedListener,
		OnEventSelectedListener, OnVenueSelectedListener,
		OnIndexSelectedListener, OnEventCategorySelectedListener,
		OnEventTypeCategorySelectedListener, OnInvalidateOptionsMenuListener {

	/**
	 * Broadcast action signalling that the event data changed
	 */
	public static final String INTENT_ACTION_URI = "com.selbero.azimov.Events_ListToday_Activity.INTENT_ACTION_URI";

	/**
	 * Broadcast action signalling that the day changed
	 */
	public static final String INTENT_ACTION_URI_DAYCHANGED = "com.selbero.azimov.Events_ListToday_Activity.INTENT_ACTION_URI_DAYCHANGED";

	private int mUpperTabsResId = R.id.layout_topbar1;
	private int mLowerTabResId = R.id.layout_topbar2;

	/**
	 * Mode flag indicates if the event detail link on the list points to a
	 * leaf, or a dispatched detailed screen
	 */
	private boolean mEventScreenEnabled = false;

	private CheckUpdateTask checkUpdateTask = null;

	public static final String TAG = "Events_ListToday_Activity";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// When the base activity reports that it still needs initialisation, nothing below runs:
		// no receivers are registered, no layout is set and no fragments are added.
		if (super.requiresInit) {
			return;
		}

		setupActionBarSherlockWithProgress();

		// check if swiping top filters is enabled
		boolean useTopFilters = Settings.getBoolean(
				"CONFIG_enable_schedule_tab_top_filter", false)
				&& !TopFilter.isEmpty();
		// Swiping top filters needs the top filter option too, so useSwipingTopFilters can only be
		// true when useTopFilters is true.
		useSwipingTopFilters = Settings.getBoolean("useSwipingTopFilters",
				false) && useTopFilters;

		// Start listening for Top Filter (serial) change
		this.registerReceiver(mReceiverTopFilterChange, new IntentFilter(
				"com.selbero.azimov.model.TopFilter.INTENT_URL"));

		// Start listening for data change
		this.registerReceiver(mReceiverDataChange, new IntentFilter(
				Events_ListToday_Activity.INTENT_ACTION_URI));

		// Start listening for days change
		this.registerReceiver(mReceiverDayChange, new IntentFilter(
				Events_ListToday_Activity.INTENT_ACTION_URI_DAYCHANGED));

		// The layout has to be inflated before the dual-pane block below calls findViewById; the
		// transaction only commits into container ids.
		setContentView(R.layout.fragment_events_listtoday_activity);

		// if layout resources were swapped
		if (getResources().getBoolean(
				R.bool.events_listtoday_swap_tab_layouts)) {
			// These swap before any fragment is added, so every later add and lookup by
			// mUpperTabsResId or mLowerTabResId uses the swapped containers.
			mUpperTabsResId = R.id.layout_topbar2;
			mLowerTabResId = R.id.layout_topbar1;
		}

		// Whether selecting an event opens the event details screen
		mEventScreenEnabled = Settings.getBoolean(
				"CONFIG_force_detail_event_view", false);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// The action bar fragment is replaced even when restoring from saved state, so there is at
		// most one in the container.
		if (!useActionBarSherlock) {
			ft.replace(R.id.layout_actionbar, getActionBar_f());
		}

		// Only add the fragments when not restoring from a saved state
		if (savedState == null) {

			if (useSwipingTopFilters) {
				TabsPager_F tabsPager_f = new TopFiltersPager_F();

				Bundle bundle = new Bundle();

				// The pager gets every top filter name, and the tab named by the serial saved in
				// prefs opens first.
				String[] names = TopFilter.getTopFilterNames(this, true);
				bundle.putStringArray("KEY_ARRAY_NAMES", names);

				String name = TopFilter.getTopFilterNameBySerial(
						getApplicationContext(), TopFilter
								.getSerialFromPrefs(getApplicationContext()));
				bundle.putString("KEY_DEFAULT_TAB", name);

				tabsPager_f.setArguments(bundle);
				ft.add(R.id.layout, tabsPager_f);
			} else {
				if (useTopFilters) {
					Fragment topfilter = new TopFilter_F();
					ft.add(mUpperTabsResId, topfilter);
				}

				ft.add(R.id.layout, new Events_ListToday_F());

			}

			String dayselectorCustomName = Settings
					.getString("dayselector_custom");
			// A non-empty dayselector_custom names a Fragment class to create by reflection; it
			// takes precedence over dayselector_tabs and the default DaySelector_F.
			if (!dayselectorCustomName.equals("")) {
				Fragment dayselectorCustom = null;
				try {
					dayselectorCustom = (Fragment) Android
							.getClassFromString(dayselectorCustomName)
							.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}

				// If the class cannot be created, the error is only printed and no day selector is
				// added to the lower container.
				if (dayselectorCustom != null) {
					Bundle args = new Bundle();
					args.putStringArray("KEY_NAMES_ARRAY", Event
							.getEventDaysNames());

					// Select the current day of the festival by default
					args.putInt("KEY_DEFAULT", Event
							.nbCurrentDayFromBeginFestival(this));

					dayselectorCustom.setArguments(args);
					ft.add(mLowerTabResId, dayselectorCustom);
				}
			} else if (Settings.getBoolean("dayselector_tabs", false)) {

				Tabs_F fragment = new Tabs_F();

				Bundle args = new Bundle();
				args.putStringArray("KEY_NAMES_ARRAY", Event
						.getEventDaysNames());

				// Select the current day of the festival by default
				args.putInt("KEY_DEFAULT", Event
						.nbCurrentDayFromBeginFestival(this));

				fragment.setArguments(args);

				ft.add(mLowerTabResId, fragment);

			} else {
				// In swiping mode the pager fills R.id.layout and no TopFilter_F is added, so the
				// day selector goes into the upper container instead.
				if (useSwipingTopFilters) {
					ft.add(mUpperTabsResId, new DaySelector_F());
				} else {
					ft.add(mLowerTabResId, new DaySelector_F());
				}
			}

			FooterAds_F ads_f = new FooterAds_F();

			// send arg to let the fragment know what tag name to use for the
			// ads
			Bundle args = new Bundle();
			args.putString("KEY_TAG_NAME", Settings
					.getString("dfp_ad_tag_whats_on"));
			ads_f.setArguments(args);

			ft.add(R.id.layout_footer_ads, ads_f);

			if (!useActionBarSherlock) {
				FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
				mFooterTabbarFragment.setArguments(getIntent().getExtras());
				ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
			}
		}

		ft.commit();

		// If we are in dual pane, show the event detail pane
		if (getResources().getBoolean(R.bool.dualPane)
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.layoutright).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_actionbar).setVisibility(View.GONE);
			// The lower tab container is hidden here, so in dual-pane landscape the day selector
			// placed there does not show.
			findViewById(mLowerTabResId).setVisibility(View.GONE);
		}

		registerHockeyApp();

		requestToRateApp();

		// Hide the progress indicator on the action bar
		hideActivityIndicator();
	}

	// Database key to indicate if the user was asked to rate app
	private static final String PREF_RATE_APP_DIALOG_SHOWN = "rate_app_dialog_shown";

	// Database key to indicate when the app was first installed
	private static final String PREF_RATE_APP_INSTALL_TIME = "rate_app_install_time";

	/**
	 * Request the user should rate this app if
	 * <code>CONFIG_days_before_rate_request</code> days have elapsed from the
	 * time of the first install (and only if the user hasn't already been asked
	 * yet)
	 */
	private void requestToRateApp() {
		boolean rateDialogShown = Prefs.getInstance(this).get(
				PREF_RATE_APP_DIALOG_SHOWN, false);
		// The dialog is shown at most once: the flag is stored right after it is shown, whichever
		// button is pressed.
		if (rateDialogShown == false) {
			// dialog has not been shown, so retrieve install time
			long now = System.currentTimeMillis();
			// get from database
			long installTime = Prefs.getInstance(this).get(
					PREF_RATE_APP_INSTALL_TIME, now);
			long daysBeforeRateMs = DateUtil.getMillisecondsFromDays(Settings
					.getInt("CONFIG_days_before_rate_request", 4));
			// check if first time install
			if (installTime == now) {
				// set the install time
				Prefs.getInstance(this).put(PREF_RATE_APP_INSTALL_TIME, now);
			} else if ((installTime + daysBeforeRateMs) < now) {
				// more than CONFIG_days_before_rate_request days have elapsed
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.rate_this_app)
						.setMessage(R.string.rate_this_app_question)
						.setPositiveButton("Rate",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										AnalyticsUtils.getInstance(
												Events_ListToday_Activity.this)
												.trackEvent("DetailApp",
														"Rate this App", "", 0);
										Android.playStore(
												Events_ListToday_Activity.this,
												getString(R.string.rate_this_app)
														+ "...");
									}
								})
						.setNegativeButton("No Thanks",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										AnalyticsUtils
												.getInstance(
														Events_ListToday_Activity.this)
												.trackEvent(
														"DetailApp",
														"Rate this App - No Thanks",
														"", 0);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				// set a flag indicating dialog was shown
				Prefs.getInstance(this).put(PREF_RATE_APP_DIALOG_SHOWN, true);
			}
		}
	}

	/**
	 * Check to see if hockey app is enabled
	 */
	private void registerHockeyApp() {
		// Get Hockey app ID from settings (if empty, no hockey app id has been
		// set so skip).
		final String hockeyapp_id = Settings.getString("hockeyapp_id");
		if (TextUtils.isEmpty(hockeyapp_id) == false) {
			// register hockey app
			CrashManager.register(this,
					"https://rink.hockeyapp.net/",
					hockeyapp_id);
		}
	}

	@Override
	public void OnInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean mbResult = false;
		if (useActionBarSherlock) {
			// Filters
			boolean isActive = EventsFilters_F
					.isEventsFilterSet(getBaseContext());
			int icon = isActive ? R.drawable.ic_filters_on
					: R.drawable.ic_filters_off;
			menu.add(R.string.filters)
					.setIcon(icon)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									launchEventsFilters();
									return true;
								}
							}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mbResult = true;
		}
		// The filters item is added before the base menu; the menu is shown when either part asks
		// for it.
		return super.onCreateOptionsMenu(menu) || mbResult;
	}

	/**
	 * Launch the events filters
	 */
	public void launchEventsFilters() {
		// On xlarge screens the filters open as a dialog fragment over this activity; elsewhere
		// they open in their own activity.
		if (getResources().getBoolean(R.bool.screen_xlarge)) {
			EventsFilters_F newFragment = new EventsFilters_F();
			newFragment
					.show(this.getSupportFragmentManager(), "dialog");
		} else {
			Intent intent = new Intent(getBaseContext(), EventsFilters_Activity.class);
			startActivity(intent);
		}
	}

	/**
	 * Update the day selector fragment (tabs or dropdown) if present
	 */
	private void updateDaySelector() {
		// The upper container is checked first because in swiping mode the DaySelector_F sits
		// there; otherwise it is in the lower one.
		Fragment dayselector = getSupportFragmentManager().findFragmentById(
				mUpperTabsResId);

		if (!(dayselector instanceof DaySelector_F)) {
			dayselector = getSupportFragmentManager().findFragmentById(
					mLowerTabResId);
		}

		// Tabs_F and custom selectors are not DaySelector_F, so they are not refreshed here.
		if ((dayselector != null) && (dayselector instanceof DaySelector_F)) {
			((DaySelector_F) dayselector).updateDaySelector();
		}
	}

	/**
	 * Update the list of events to display
	 */
	private void updateListToday() {
		// In swiping mode each list lives inside the pager and is not in R.id.layout, so the
		// refresh goes out as a broadcast.
		if (useSwipingTopFilters) {
			// the fragment refreshed are embedded in a tabs pager
			Intent intent = new Intent("com.selbero.azimov.fragments.Events_ListToday_F.INTENT_ACTION_REFRESH");
			sendBroadcast(intent);
		} else {
			Fragment layout_today = getSupportFragmentManager()
					.findFragmentById(R.id.layout);
			if (layout_today != null
					&& layout_today instanceof Events_ListToday_F) {
				((Events_ListToday_F) layout_today).updateListToday();
			}
		}
	}

	/**
	 * @see com.selbero.azimov.fragments.TopFilter_F.OnTopFilterChangedListener
	 *      #onTopFilterChanged()
	 */
	@Override
	public void onTopFilterChanged() {
		updateListToday();
	}

	/**
	 * @see com.selbero.azimov.fragments.DaySelector_F.OnDaySelectorChangedListener
	 *      #onDaySelectorChanged()
	 */
	@Override
	public void onDaySelectorChanged() {
		updateListToday();
	}

	/**
	 * Return the action bar fragment to display in the layout
	 * 
	 * @return the action bar fragment
	 */
	@Deprecated
	public ActionBar_F getActionBar_f() {
		ActionBar_F actionBar_f = new ActionBar_F();

		// Create the 'Events List' button
		ImageButton eventsList = ActionBar_F
				.createImageButton(R.drawable.ic_menu_sort_alphabetically);
		eventsList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchEventsList();
			}
		});

		actionBar_f.addButton(eventsList);
		actionBar_f.addSearchButton();

		return actionBar_f;
	}

	private void launchEventsList() {
		// Track in Google Analytics
		AnalyticsUtils.getInstance(getBaseContext()).trackEvent("List",
				"List Button In ViewSchedule", "", 0);

		// Launch event list
		Intent intent = null;
		if (EventCategory.isEmpty()) {
			// No Event Categories defined, launch the project event list
			intent = new Intent(getBaseContext(), EventList_Activity.class);
		} else {
			// Event Categories defined, launch activity with categories
			intent = new Intent(getBaseContext(),
					EventCategoryList_Activity.class);
		}

		startActivity(intent);
	}

	@Override
	public void onTabsChanged(int tab_id) {
		// tab_id is mapped to a day through Event.dayFromFirstEvent and stored before the list is
		// refreshed, so the list reads the new day.
		DaySelector.setSelectedDay(this, Event.dayFromFirstEvent(tab_id));
		updateListToday();
	}

	@Override
	public void onEventSelected(long serial, int categoryRef) {
		ViewPager viewPager;
		Fragment fragment;
		Fragment layout;

		if (useSwipingTopFilters) {
			viewPager = (ViewPager) findViewById(R.id.pager);
			// The pager's fragments are found by the tag built from the pager id and the current
			// item, which gives the page on screen.
			String fragmentName = makeFragmentName(viewPager.getId(),
					viewPager.getCurrentItem());
			fragment = getSupportFragmentManager().findFragmentByTag(
					fragmentName);
			if (fragment != null && fragment instanceof Events_ListToday_F) {
				Events_ListToday_F currentFragment = (Events_ListToday_F) fragment;

				currentFragment.highlightSelectedEvent();
			}
		} else {
			layout = getSupportFragmentManager().findFragmentById(R.id.layout);
			if (layout != null && layout instanceof Events_ListToday_F) {

				Events_ListToday_F fragToRefresh = (Events_ListToday_F) layout;

				fragToRefresh.highlightSelectedEvent();
			}
		}

		View eventDetails_layout = findViewById(R.id.layoutright);
		Fragment layoutright;

		boolean mDualPane = false;
		// The pane has to exist and be visible as well, so a dualPane device in portrait opens the
		// details activity.
		if (getResources().getBoolean(R.bool.dualPane)
				&& eventDetails_layout != null
				&& eventDetails_layout.getVisibility() == View.VISIBLE) {
			mDualPane = true;
		}

		// If we are in dual pane then show the event details in the fragment on
		// the right, otherwise launch the event details in another
		// activity.
		if (mDualPane) {
			LocogEventDetails_F eventDetails_f = null;
			layoutright = getSupportFragmentManager().findFragmentById(
					R.id.layoutright);

			if ((layoutright != null)
					&& (layoutright instanceof LocogEventDetails_F)) {
				eventDetails_f = (LocogEventDetails_F) layoutright;
			}

			// If there is either no details view or the details view serial is
			// different then replace with updated info
			if ((eventDetails_f == null)
					|| (eventDetails_f.getSerial() != serial)) {
				// Create a new details fragment for the selected event
				LocogEventDetails_F mContentFragment = new LocogEventDetails_F();

				Bundle bundle = new Bundle();

				if (mEventScreenEnabled) {
					// The serial is cast to int for the bundle, so serials above Integer.MAX_VALUE
					// would overflow.
					bundle.putInt("com.selbero.azimov.model.Event.KEY_SERIAL", (int) serial);
				} else {
					Event e = new Event((int) serial);
					int eventTypeSerial = e.event_type_serial();
					// An event type serial of 0 means the event has no type, so the pane shows the
					// event itself and not its index entry.
					if (eventTypeSerial != 0) {
						bundle.putInt("com.selbero.azimov.model.Index.KEY_SERIAL", eventTypeSerial);
					} else {
						bundle.putInt("com.selbero.azimov.model.Event.KEY_SERIAL", (int) serial);
					}
				}
				mContentFragment.setArguments(bundle);

				// Execute a transaction, replacing any existing fragment with
				// this one inside the frame
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.layoutright, mContentFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		} else {
			if (mEventScreenEnabled) {
				Event.launchDetailsActivity(this, serial, categoryRef);
			} else {
				Index.launchDetailsActivityFromEventSerial(this, serial, categoryRef);
			}
		}
	}

	@Override
	public void onVenueSelected(long serial, int categoryRef) {
	}

	@Override
	public void onIndexSelected(long serial, int categoryRef) {
	}

	@Override
	public void onEventCategorySelected(long serial) {

	}

	@Override
	public void onEventTypeCategorySelected(long serial) {

	}

	// Receive data change
	private BroadcastReceiver mReceiverDataChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateListToday();
		}
	};

	// Receive day change
	private BroadcastReceiver mReceiverDayChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateDaySelector();
			updateListToday();
		}
	};

	@Override
	protected void analyticsTrack() {
		AnalyticsUtils.getInstance(this).trackPageView("TabWhatson");
	}

	/**
	 * Called when the activity is exiting; do any cleanup/stopping here.
	 */
	@Override
	protected void onDestroy() {

		// Each unregister is wrapped on its own because onCreate may return before registering, in
		// which case Android throws IllegalArgumentException and the other receivers must still be
		// released.
		try {
			this.unregisterReceiver(mReceiverTopFilterChange);
		} catch (IllegalArgumentException e) {
		}

		try {
			this.unregisterReceiver(mReceiverDataChange);
		} catch (IllegalArgumentException e) {
		}

		try {
			this.unregisterReceiver(mReceiverDayChange);
		} catch (IllegalArgumentException e) {
		}

		// The receivers are released before the base teardown runs.
		super.onDestroy();
	}

	public static void launchActivity(final Context c) {
		Intent intent = new Intent(c, Events_ListToday_Activity.class);
		// Clear the activities on top of this one
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(intent);

	}

	public static class TopFiltersPager_F extends TabsPager_F {
		
		private OnInvalidateOptionsMenuListener listener;

		@Override
		protected Fragment getCustomFragmentInstance(int position) {
			// Tab 0 asks for the instance with -1 instead of 0; every other tab passes its own
			// position unchanged, so tab 2 loads instance 2.
			return Events_ListToday_F.getInstance(position == 0 ? -1 : position);
		}

		@Override
		protected void onTabChanged(int position) {
			// set the new top filter (1 is added because the position is 0
			// based)
			int topFilterSerial = TopFilter_F.getSerialFromTabId(position + 1);
			TopFilter.select(getActivity().getApplicationContext(),
					topFilterSerial);
			
			// redraw the options menu because some menu items depend on the
			// top filters
			listener.OnInvalidateOptionsMenu();
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			// Verify that the host activity implements the callback interface
			try {
				// Keep the host as listener so we can send events to it
				listener = (OnInvalidateOptionsMenuListener) activity;

			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString()
						+ " must implement " + "OnInvalidateOptionsMenuListener");
			}
		}
	}
}
