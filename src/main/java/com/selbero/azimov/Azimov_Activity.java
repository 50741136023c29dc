/*
 * Base activity that the app's screens extend. On creation it records a page view and registers
 * receivers for database-change and finish broadcasts. It then does one of three things: starts
 * model initialisation, sends the user to the Loader, or turns an incoming deep link into
 * deepLinkBundle for subclasses. Subclasses check requiresInit after super.onCreate and build
 * their UI only when it is false. A database-change broadcast, including the one sent by
 * onComplete after a successful initialisation, restarts the activity with its own intent. It also
 * plays shake-triggered mascot videos through an accelerometer listener registered in onResume and
 * removed in onPause, builds the options menu and the dropdown navigation, and keeps the counter
 * behind the progress indicator.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selbero.azimov.adapter.SpinnerAdapterWithIcons;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ShakeEventListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Azimov_Activity extends SherlockFragmentActivity implements Model.OnModelInitializeListener, ShakeEventListener.OnShakeListener {
	/**
	 * Runtime simple name of the concrete subclass, compared with the sender name carried by
	 * top-filter broadcasts.
	 */
	final String simpleName = this.getClass().getSimpleName();
	final static String TAG = "Azimov_Activity";
	private final static int MENU_PREFS = 999;
	private final static int MENU_ABOUT = 998;
	private final static int MENU_CHANGE_EVENT = 997;
	private int tabPosition = -1;
	/**
	 * Set true by initApplication and launchLoader; subclasses read it after super.onCreate to
	 * skip building content while the model is not ready or the activity is closing.
	 */
	protected boolean requiresInit = false;
	/**
	 * Filled in onCreate only when a deep link resolves to a serial; it holds one key chosen by
	 * link type, with venues using the plain "serial" key.
	 */
	protected Bundle deepLinkBundle = null;
	private Uri deepLinkData = null;

	protected boolean useActionBarSherlock = false;

	protected String mTitle;

	/**
	 * Number of outstanding progress requests; the spinner stays visible while it is above zero.
	 */
	private int mActivityIndicators = 0;

	public static final String EXTRA_INTENT_FORCE_TITLE = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE";

	public static final String INTENT_ACTION_FINISH = "com.selbero.azimov.Azimov_Activity.INTENT_ACTION_FINISH";

	/**
	 * Sensor manager (ShakeEvent)
	 */
	private SensorManager mSensorManager;

	/**
	 * Sensor listener (ShakeEvent)
	 */
	private ShakeEventListener mSensorListener;

	/**
	 * Video resources
	 */
	private static List<Integer> mShakeVideosResIds = null;

	/**
	 * Video current index
	 */
	private static int currentShakeVideoIndex = 0;

	/**
	 * CONFIG_enable_mascot_videos
	 */
	private Boolean mIsMascotVideosEnable = null;

	/**
	 * Handle changes in DB.
	 */
	private BroadcastReceiver mReceiverDatabaseChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires for every database intent-action broadcast, including the one sent from
			// onComplete, and restarts this screen.
			onDatabaseChange();
		}
	};

	/**
	 * Broadcast receiver listening to finish application
	 */
	private BroadcastReceiver mReceiverFinishApplication = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Azimov_Activity.this.finish();
		}
	};

	/**
	 * Invoked if there is a change in database after a check with the
	 * Database.checkForUpdate() method. Launches the activity again.
	 */
	protected void onDatabaseChange() {
		// Restarting with the same intent makes the new instance read its deep-link data and
		// extras again against the changed data; finish comes after startActivity so the old
		// instance closes once the new one is requested.
		final Intent intent = getIntent();
		this.startActivity(intent);
		finish();
	}

	/**
	 * When true, top-filter broadcasts sent from other activities move this activity's ViewPager
	 * to the matching tab.
	 */
	protected boolean useSwipingTopFilters = false; // see
													// TopFilter_F.setOnFragmentContentSwipeListener

	/**
	 * Listen for changes in top filters, call invalidate menu (i.e. new progress
	 * label) and swipe index in case the top filters are being updated via
	 * swipe (ViewPager).
	 */
	protected BroadcastReceiver mReceiverTopFilterChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The options menu is rebuilt on every top-filter change, before the optional pager
			// sync below.
			invalidateOptionsMenu();

			// If the topFilters are broadcasted from another Activity, scroll
			// the ViewPager accordingly:
			if (useSwipingTopFilters) {
				final Bundle b = intent.getExtras();
				final String sender = b.getString("com.selbero.azimov.model.TopFilter.SENDER_CLASSNAME");
				// A broadcast sent by an activity of this same class is skipped, since its pager
				// already shows the chosen tab.
				if (simpleName.equals(sender)) {
					// current activity is initiator (see TopFilter_F for state
					// changes)
				} else {
					final int serial = b.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
					// Subtracting one turns the tab id into a pager index, e.g. tab id 3 selects
					// page 2.
					final int id = TopFilter_F.getTabIdFromSerial(serial) - 1;
					final ViewPager pager = ((ViewPager) findViewById(R.id.pager));
					pager.setCurrentItem(id);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Records a page view under the concrete subclass name before any other set-up.
		analyticsTrack();

		// if this is a receiver to changes in database
		registerReceiver(mReceiverDatabaseChange,
				new IntentFilter("com.selbero.azimov.model.Database.INTENT_ACTION_URI"));

		// Finish application
		registerReceiver(mReceiverFinishApplication,
				new IntentFilter(INTENT_ACTION_FINISH));

		// Get Data from intent
		this.deepLinkData = getIntent().getData();

		// Model not ready: start initialisation, whose result arrives in onComplete; deep links
		// are not parsed on this path.
		if (Model.requireInit()) {
			initApplication();
		} else {
			// Silent update check, on unless the setting is turned off; true is passed as the
			// default.
			if (Settings.getBoolean("CONFIG_database_check_auto", true)) { // a
																			// silent
																			// auto
																			// check
				Database.checkForUpdateSilent(this);
			}

			// Deep links are parsed only when the URI host equals the app's configured host; no
			// data or another host goes straight on to the shake set-up.
			if (deepLinkData != null
					&& deepLinkData.getHost() != null
					&& deepLinkData.getHost().equals(
							getString(R.string.app_url_host))) {
				final List<String> paths = deepLinkData.getPathSegments();

				// The expected form is exactly two path segments, type then serial, e.g.
				// /event/1234; any other count sends the user to the Loader.
				if (paths == null || paths.size() != 2) {
					launchLoader();
					return;
				}

				final String type = paths.get(0);
				final String serialString = paths.get(1);

				if (serialString == null) {
					launchLoader();
					return;
				}

				Integer serial = null;

				// Each type pattern comes from resources; the model class first decodes its own
				// deep-link serial format, and if that yields null the segment is parsed as a
				// plain integer.
				if (type.matches(getString(R.string.app_regexp_event))) {
					serial = Event.getSerialFromDeepLinkSerial(serialString);

					// Fall back on old deep Linking format
					if (serial == null) {
						serial = getIntFromString(serialString, serial);
					}

					if (serial != null) {
						deepLinkBundle = new Bundle();
						deepLinkBundle.putInt("com.selbero.azimov.model.Event.KEY_SERIAL", serial);
					}

				} else if (type.matches(getString(R.string.app_regexp_index))) {
					serial = Index.getSerialFromDeepLinkSerial(serialString);

					// Fall back on old deep Linking format
					if (serial == null) {
						serial = getIntFromString(serialString, serial);
					}

					if (serial != null) {
						deepLinkBundle = new Bundle();
						deepLinkBundle.putInt("com.selbero.azimov.model.Index.KEY_SERIAL", serial);
					}
				}

				else if (type.matches(getString(R.string.app_regexp_venue))) {
					serial = Venue.getSerialFromDeepLinkSerial(serialString);

					// Fall back on old deep Linking format
					if (serial == null) {
						serial = getIntFromString(serialString, serial);
					}

					if (serial != null) {
						deepLinkBundle = new Bundle();
						// Venue links store the bare key "serial", unlike the qualified keys used
						// for events and indexes.
						deepLinkBundle.putInt("serial", serial);
					}
				}

				// Reached both for an unrecognised type and for a serial neither decoder could
				// read; both go to the Loader, which also finishes this activity.
				if (serial == null) {
					launchLoader();
					return;
				}
			}
		}

		// Shake events
		if (isMascotVideosEnable()) {
			// obtain a reference to system-wide sensor event manager.
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// init the listener
			mSensorListener = new ShakeEventListener();
			mSensorListener.setOnShakeListener(this);
		}

		// Runs on every path that did not return early, including the initialisation path.
		initActionBarSherlock();
	}

	@Override
	public void onShake() {
		// The video list and playback index are static, so the list is built and shuffled once per
		// process and then shared by every activity.
		if (isMascotVideosEnable()) {
			// Populate shake videos
			if (mShakeVideosResIds == null) {
				mShakeVideosResIds = new ArrayList<Integer>();
				Display display = getWindowManager().getDefaultDisplay();
				String quality = "sd";
				// Picks the hd set when the shorter screen side is at least 480 pixels, e.g.
				// 800x480 gives hd and 480x320 gives sd.
				if (Math.min(display.getWidth(), display.getHeight()) >= 480) {
					quality = "hd";
				}
				// Collects every raw resource whose field name starts with shake_video_, the
				// quality and an underscore; getInt on a static field ignores its argument.
				for (Field field : R.raw.class.getFields()) {
					if (field.getName().startsWith("shake_video_" + quality + "_")) {
						try {
							int resId = field.getInt(field);
							mShakeVideosResIds.add(resId);
						} catch (IllegalAccessException e) {
							Logger.e(TAG, e);
						}
					}
				}
				// Random order
				Collections.shuffle(mShakeVideosResIds);
			}
			// Nothing plays if no matching resources exist or the player is already running; the
			// URI uses the android.resource scheme with the numeric resource id.
			if (!mShakeVideosResIds.isEmpty() && !VideoPlayer_Activity.IS_RUNNING) {
				VideoPlayer_Activity.launch(Azimov_Activity.this, "android.resource://"
								+ this.getApplication().getPackageName() + "/"
								+ mShakeVideosResIds.get(currentShakeVideoIndex)
								);
				// The index wraps round: with three videos it goes 0, 1, 2, 0.
				if (currentShakeVideoIndex == mShakeVideosResIds.size() - 1) {
					currentShakeVideoIndex = 0;
				} else {
					currentShakeVideoIndex++;
				}
			}
		}
	}

	private boolean isMascotVideosEnable() {
		// Read once per activity instance and cached; true is the default passed.
		if (mIsMascotVideosEnable == null) {
			mIsMascotVideosEnable = Settings.getBoolean("CONFIG_enable_mascot_videos", true);
		}
		return mIsMascotVideosEnable;
	}

	/**
	 * Returns the parsed value, or the passed serial unchanged when parsing fails; every caller
	 * passes null, so a segment such as abc yields null.
	 */
	private Integer getIntFromString(String serialString, Integer serial) {
		try {
			serial = Integer.parseInt(serialString);
		} catch (final NumberFormatException e) {
			Logger.e("Deep Linking: no int serial found (" + serialString + ")", e);
		}
		return serial;
	}

	/**
	 * Application initialisation
	 */
	protected void initApplication() {
		// Marks the activity so subclasses skip their content; Model.initialize reports back
		// through onComplete or onDbUpdateCanceled, with this activity as the listener.
		requiresInit = true;

		Model.initDirectories(getBaseContext());
		Model.initialize(this, this);
	}

	/**
	 * Launches the Loader
	 */
	private void launchLoader() {
		// Hands over to the Loader and closes this screen.
		requiresInit = true;
		startActivity(new Intent(this, Loader.class));
		finish();
	}

	@Override
	public void onComplete(boolean success, final String event) {
		if (success) {
			// Caught by mReceiverDatabaseChange, which restarts this activity now that the model
			// is ready.
			sendBroadcast(new Intent("com.selbero.azimov.model.Database.INTENT_ACTION_URI"));
		} else {
			launchLoader();
		}
	}

	@Override
	public void onDbUpdateCanceled() {
		// finish is posted to the UI thread, so this callback may come from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	private void initActionBarSherlock() {
		// The theme and title override apply only when this setting is on. useActionBarSherlock
		// then gates the search menu and the action bar set-up. This runs at the end of onCreate,
		// before subclasses call setContentView, which setTheme needs.
		if (Settings.getBoolean("useActionBarSherlock", false)) {
			useActionBarSherlock = true;
			// Setting theme and has action bar
			if (Model.DEBUG_MODE) {
				setTheme(R.style.Theme_AzimovThemeDebug);
			} else {
				setTheme(R.style.Theme_AzimovTheme);
			}

			if (getIntent().hasExtra(EXTRA_INTENT_FORCE_TITLE)) {
				mTitle = getIntent().getStringExtra(EXTRA_INTENT_FORCE_TITLE);
			}

		}
	}

	@Deprecated
	protected void setupActionBarSherlockWithTextOnIcons() {
	}

	protected void setupActionBarSherlockWithProgress() {
		// This has to be called before setting the content view.
		requestWindowFeature((long) Window.FEATURE_PROGRESS);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on each resume, which also resets the navigation state kept in Prefs.
		setupActionBarSherlock();

		if (isMascotVideosEnable()) {
			// Register sensor listener
			mSensorManager.registerListener(
					mSensorListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null checks guard against sensor objects that were never created.
		if (isMascotVideosEnable() && mSensorManager != null && mSensorListener != null) {
			// Unregister sensor and listener
			mSensorManager.unregisterListener(mSensorListener);
		}

		// Notifies the location manager on every pause, whatever the shake setting.
		AzimovLocationManager.onPause(getApplicationContext());
	}

	protected void setupActionBarSherlock() {
		if (useActionBarSherlock && getSupportActionBar() != null) {
			// -1 means this class is not in the dropdown's class list; such screens get an up
			// button and title instead of the dropdown.
			final int navigationMenuIndex = getNavigationMenuIndex(-1);
			if (isActivityInNavigationMenu(navigationMenuIndex)) {
				//              ACTION BAR DROPDOWN NAVIGATION

				getSupportActionBar().setNavigationMode(
						ActionBar.NAVIGATION_MODE_LIST);

				final SpinnerAdapterWithIcons adapter = new SpinnerAdapterWithIcons(
						this, R.id.label, R.array.navigation_tabs_name,
						R.array.navigation_tabs_icon);

				// 0 = init, 1 = ready to receive onNavigationItemSelected
				// routine
				// This preference is initialised to 0 onResume and set to
				// 1 from getSupportActionBar().setSelectedNavigationItem.
				// It is really a crade solution to ignore the spurious call to
				// selection when you call
				// getSupportActionBar().setSelectedNavigationItem from the
				// main Activity to select the current
				// activity. So we wait from another call before listening.
				Prefs.getInstance(getBaseContext()).put(
						"listNavigationInitialisation", 0);
				// A state kept in shared Prefs filters out spurious selections. Set-up resets it
				// to 0. A first callback for this screen's own index moves it to 2. A first
				// callback for another index moves it to 1 and reselects this screen's index, and
				// that callback moves it to 2. Only in state 2 is the selected class started.
				getSupportActionBar().setListNavigationCallbacks(adapter,
						new ActionBar.OnNavigationListener() {
							@Override
							public boolean onNavigationItemSelected(
									int itemPosition, long itemId) {
								final int init = Prefs.getInstance(
										getBaseContext()).get(
										"listNavigationInitialisation", 0);
								if (init == 0) {
									if (navigationMenuIndex == itemPosition) // case
																				// of
																				// programatical
																				// setting
																				// from
																				// the
																				// main
																				// activity
									{
										// Become ready to sniff in the next
										// call
										Prefs.getInstance(getBaseContext()).put(
												"listNavigationInitialisation",
												2);
									} else {
										Prefs.getInstance(getBaseContext())
												.put("listNavigationInitialisation",
														1); // Known trial flag
										getSupportActionBar()
												.setSelectedNavigationItem(
														navigationMenuIndex); // Attemp
																				// 2
									}
								} else if (init == 1) {
									// Become ready to sniff in the next call
									Prefs.getInstance(getBaseContext()).put(
											"listNavigationInitialisation", 2);
								} else {
									if (init == 2) // No programatical masking, we
													// launch the new activity
									{
										// The position indexes the class-name array in step with
										// the names and icons the adapter shows, e.g. position 2
										// starts the third listed class; CLEAR_TOP with SINGLE_TOP
										// brings an existing instance forward instead of stacking
										// a new one.
										final String stringActivityName = getResources()
												.getStringArray(
														R.array.navigation_tabs_classname)[itemPosition];
										final Class<?> cls = Android
												.getClassFromString(stringActivityName);
										final Intent intent = new Intent(
												getBaseContext(), cls);
										intent.putExtra("KEY_POSITION",
												itemPosition);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
									// Reports the selection as handled only from state 2 on;
									// states 0 and 1 return false.
									return true;
								}
								return false;
							}
						});

				// In dropdown mode the list replaces both the title and the home icon.
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
			} else {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show
																		// the
																		// up
																		// integrated
																		// symbol
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				// mTitle comes from the force-title extra or a subclass; a null or empty title
				// keeps the default.
				if (! TextUtils.isEmpty(mTitle))
					getSupportActionBar().setTitle(mTitle);
			}
			getSupportActionBar().hide();
			getSupportActionBar().show(); // Dirty test to switch back to normal
											// Action bar after ab.setListNavigationCallbacks(adapter,
											// ...)
		}
	}

	/**
	 * Same lookup, but maps not found to index 0.
	 */
	private int getNavigationMenuIndex() {
		final int index = getNavigationMenuIndex(-1);
		return index == -1 ? 0 : index;
	}

	/**
	 * Compares this class's simple name with each entry's text after its last dot, e.g. a.b.Foo
	 * compares as Foo; a later match overrides an earlier one, and no match returns defautIndex.
	 */
	private int getNavigationMenuIndex(final int defautIndex) {
		final String[] dropdown = getResources().getStringArray(R.array.navigation_tabs_classname);
		int res = defautIndex;
		for (int i = 0; i < dropdown.length; i++) {
			String s = dropdown[i];
			final int index = s.lastIndexOf(".");
			if (index > 0) {
				s = s.substring(index + 1);
			}
			final String simpleName = this.getClass().getSimpleName();
			if (simpleName.equals(s)) {
				res = i;
			}
		}
		return res;
	}

	private boolean isActivityInNavigationMenu(final int index) {
		return index != -1;
	}

	protected void analyticsTrack() {
		AnalyticsUtils.getInstance(this).trackPageView(this.getClass().getSimpleName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Ends true if any item was added, here or by addActionBarSherlockMenu.
		boolean res = false;
		
		if (getResources().getBoolean(R.bool.airmail_enabled)) {
			menu.add(0, MENU_PREFS, 0, getString(R.string.preferences));
			res = true;
		}

		if (Settings.getBoolean("CONFIG_enable_about", true)) {
			menu.add(0, MENU_ABOUT, 0, getString(R.string.about));
			res = true;
		}
		
		if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
			menu.add(0, MENU_CHANGE_EVENT, 0, getString(R.string.change_event));
			res = true;
		}

		// The hook is called first, so it always runs even when res is already true.
		return addActionBarSherlockMenu(menu) || res;
	}

	/**
	 * Subclasses override this to supply their own items; the return value says whether any were
	 * added.
	 */
	protected boolean addActionBarSherlockMenu(Menu menu) {
		boolean res = false;
		if (useActionBarSherlock) {

			final MenuItem itemSearch = menu.add(R.string.Search)
					.setIcon(R.drawable.ic_btn_search)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									onSearchRequested();
									return true;
								}
							});
			itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (Model.DEBUG_MODE) // Memory usage in debug mode Only
			{
				// Shows total PSS, which Android reports in kilobytes, so 51200 becomes 50MB;
				// tapping the item refreshes the figure.
				final MenuItem memoryUsage = menu
						.add(getMemUsage() / 1024 + "MB")
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										item.setTitle(getMemUsage() / 1024
												+ "MB");
										return true;
									}
								});
				memoryUsage.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			res = true;
		}
		return res;
	}

	/**
	 * Takes the pid of the first running process whose name contains the given text; if none
	 * matches, pid stays 0 and memory is queried for pid 0.
	 */
	private int getMemUsage() {
		final ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> apps = mgr.getRunningAppProcesses();

		int pid = 0;
		for (final ActivityManager.RunningAppProcessInfo rap : apps) {
			if (rap.processName.contains("joinin"))
			{
				pid = rap.pid;
				break;
			}
		}

		final Debug.MemoryInfo[] memoryInfoArray = mgr
				.getProcessMemoryInfo(new int[] { pid });
		return memoryInfoArray[0].getTotalPss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PREFS:
			AnalyticsUtils
					.getInstance(this)
					.trackEvent("Clicks", "Menu", "Preferences", 0);
			Intent prefsActivityIntent = new Intent(getBaseContext(),
					AppPreferences_Activity.class);
			startActivity(prefsActivityIntent);
			return true;
		case MENU_ABOUT:
			AnalyticsUtils.getInstance(this).trackEvent("Clicks", "Menu",
					"About", 0);
			Intent infoIntent = new Intent(getBaseContext(),
					About_Activity.class);
			startActivity(infoIntent);
			return true;
			
		case MENU_CHANGE_EVENT:
			// Removes the stored multievent_pid before starting the Loader; this activity is not
			// finished here.
			Prefs.getInstance(this).remove("multievent_pid");
			Intent intent = new Intent(this, Loader.class);
			startActivity(intent); 
			return true; 

		// There is no return here, so after onHomeAsUpSelected the item also reaches the
		// superclass handler.
		case android.R.id.home:
			onHomeAsUpSelected();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An attempt to go back to the Main Activity start space is catched here.
	 */
	protected void onHomeAsUpSelected() {
		// Only screens outside the dropdown close on up; dropdown screens ignore it.
		final int navigationMenuIndex = getNavigationMenuIndex(-1);
		if (!isActivityInNavigationMenu(navigationMenuIndex)) {
			finish();
			// overridePendingTransition(0, 0) removes the closing animation; it is called through
			// the nested class and only on API level 5 or later.
			if (Build.VERSION.SDK_INT >= 5) {
				// Work-around to prevent flicker when leaving a tab activity
				OverridePendingTransition.invoke(this);
			}
		}
	}

	private static final class OverridePendingTransition {
		static void invoke(Activity activity) {
			activity.overridePendingTransition(0, 0);
		}
	}

	@Override
	public boolean onSearchRequested() {
		AnalyticsUtils.getInstance(this).trackEvent("Clicks", "Physical Button", "Search", 0);
		show_search(this);

		// Starts the search screen itself and returns false.
		return false;
	}

	public static void show_search(Activity c) {
		Class<?> cc = Search_Activity.class;

		final String custom = c.getString(R.string.search_activity_class);
		// A non-empty class name in the resource replaces Search_Activity; if that class cannot be
		// loaded, the default stays.
		if (custom.length() > 0) {
			try {
				cc = Class.forName(custom);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		final Intent intent = new Intent(c, cc);
		c.startActivity(intent);
	}

	/**
	 * Hides the keyboard.
	 * 
	 * @param windowToken
	 *            Available from: <code>myView.getWindowToken()</code>.
	 */
	public void hideKeyboard(IBinder windowToken) {
		Android.hideKeyboard(this, windowToken);
	}

	/**
	 * Shows or add an activity indicator. Use together with
	 * {@link #hideActivityIndicators()}
	 */
	public void showActivityIndicator() {
		showActivityIndicators(1);
	}

	/**
	 * Shows or add an activity indicator. Use together with
	 * {@link #hideActivityIndicators()}
	 * 
	 * @param total
	 *            Amount of indicators to show
	 */
	public void showActivityIndicators(int total) {
		addActivityIndicators(total);
	}

	/**
	 * Hides all activity indicators.
	 */
	public void hideActivityIndicators() {
		addActivityIndicators(0);
	}
	
	public void hideActivityIndicator() {
		addActivityIndicators(-1);
	}

	/**
	 * Add activity indicators. Use together with
	 * {@link #hideActivityIndicators()} or {@link #showActivityIndicators(int)}
	 * 
	 * @param number
	 *            Amount of activity indicators to add
	 */
	private synchronized void addActivityIndicators(int number) {
		// Positive numbers add, negative ones subtract and zero resets. E.g. two show calls reach
		// 2 and turn the spinner on once; hideActivityIndicator then leaves 1, and a second call
		// leaves 0 and hides it. A negative number at or above the total clamps to 0 and hides.
		if (number > 0) {
			if (mActivityIndicators == 0) {
				setSupportProgressBarIndeterminateVisibility(true);
			}
			mActivityIndicators += number;
		} else if(number < 0) { //only hide once no indicator is left
			if(mActivityIndicators > (-number)){
				mActivityIndicators += number;
			} else {
				mActivityIndicators = 0;
				setSupportProgressBarIndeterminateVisibility(false);
			}	
		} else {
			mActivityIndicators = 0;
			setSupportProgressBarIndeterminateVisibility(false);
		}

	}

	@Override
	protected void onDestroy() {

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; logging it lets the second receiver and super.onDestroy still run.
		try {
			unregisterReceiver(mReceiverDatabaseChange);
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "onDestroy().unregisterReceiver(mReceiverDatabaseChange)");
		}

		try {
			unregisterReceiver(mReceiverFinishApplication);
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "onDestroy().unregisterReceiver(mReceiverFinishApplication)");
		}

		super.onDestroy();
	}

	/**
	 * Builds the same tag format FragmentPagerAdapter gives its pages, e.g. view id 7 and index 0
	 * give android:switcher:7:0, so a page can be found with findFragmentByTag.
	 */
	protected static String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}
}
