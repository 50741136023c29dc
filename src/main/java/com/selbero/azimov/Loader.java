package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selbero.azimov.fragments.Interstitial_F;
import com.selbero.azimov.fragments.SplashMultiEventPicker_F;
import com.selbero.azimov.fragments.TermsOfUse_F;
import com.selbero.azimov.fragments.VideoPlayer_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.services.C2DMBroadcastReceiver;
import com.selbero.azimov.util.AnalyticsUtils;

import java.util.TimerTask;

/**
 * Drives the launch flow as a chain of steps held in mLoaderSteps; each callback re-enters
 * loadSteps at the step to resume from, and fall-through cases skip steps that have nothing to
 * show.
 */
public class Loader extends SherlockFragmentActivity implements
		Model.OnModelInitializeListener, TermsOfUse_F.OnTermsOfUseListener,
		MediaPlayer.OnCompletionListener, SplashMultiEventPicker_F.OnSplashListener {

	/**
	 * Logger TAG
	 */
	private static final String TAG = "Loader";

	/**
	 * To be used when openning this activity via Intents, and specifying the uri
	 */
	public static final String LAUNCH_URI = "launchUri";
	/**
	 * To be used when openning this activity via Intents, and specifying the
	 * get parameters
	 */
	public static final String LAUNCH_PARAMS = "launchParams";

	/**
	 * Minimum time for the Splash screen display, 1sec 500ms
	 */
	public static final int MIN_SPLASH_TIME = 1500;

	/**
	 * The start time, to know how much time the Splash has been displayed
	 */
	public long mSplashTimeStart = 0;

	/**
	 * Set in onSaveInstanceState and cleared in onResume; while true, loadSteps finishes the
	 * activity instead of committing fragments after state is saved.
	 */
	private boolean mIsActivityHiding = false;

	private final static String PREF_VIDEO_PLAYED = "com.selbero.azimov.Loader.PREF_VIDEO_PLAYED";

	private final static int MIN_INTERSTITIAL_TIME_SECS = 2;

	/**
	 * The steps of the loading flow
	 */
	private enum LoaderStepsEnum {
		/**
		 * Order matters: loadSteps falls through from one case to the next, so reordering or
		 * inserting cases changes which steps are skipped.
		 */
		START, SHOW_SPLASH_MULTI_EVENT_PICKER, SPLASH_COMPLETED, INIT_MODEL, MODEL_LOADED, SHOW_INTERSTITIAL_VIDEO,
		SHOW_INTERSTITIAL_PICTURE, SHOW_TERMS_OF_USE, LAUNCH_NEXT_ACTIVITY
	}

	/**
	 * To remember the current step in the flow
	 */
	private LoaderStepsEnum mLoaderSteps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loader_layout);

		// Send finish intent to any running Azimov_Activity to close all
		Intent finishIntent = new Intent("com.selbero.azimov.Azimov_Activity.INTENT_ACTION_FINISH");
		sendBroadcast(finishIntent);

		// Registers for C2DM
		C2DMBroadcastReceiver.registerC2DM(this.getApplicationContext());

		// Initiates model directories
		Model.initDirectories(this.getApplicationContext());

		// debug logic, read HOST parameter from Uri
		// we need to do this to know to load staging or production server
		boolean debugmode = false;
		// Only a link whose host equals R.string.debug_host turns on debug mode; each staging flag
		// deletes the current database so data from the other server is not reused.
		Uri data = getIntent().getData();
		if (data != null) {
			String host = data.getHost();
			if (host != null && host.equals(getString(R.string.debug_host))) {
				// we are in debug mode!

				// check for server_staging parameter
				String server = data.getQueryParameter("server_staging");
				if (server != null && server.equals("1")) {
					// reset the DB
					Database.deleteCurrentDatabase(this.getApplicationContext());

					debugmode = true;
					XomoAPI.DEBUG_API_ROOT = getString(R.string.server_root_staging);
				}
				// check for pid_staging parameter
				String pidStaging = data.getQueryParameter("pid_staging");
				if (pidStaging != null && pidStaging.equals("1")) {
					// reset the DB
					Database.deleteCurrentDatabase(this.getApplicationContext());

					debugmode = true;
					XomoAPI.DEBUG_PID = getString(R.string.pid_staging);
				}
			}
		}

		// Always reset the static debug fields when not in debug mode, because statics survive
		// across launches within the same process.
		if (debugmode) {
			Model.DEBUG_MODE = true;
		} else {
			Model.DEBUG_MODE = false;
			XomoAPI.DEBUG_API_ROOT = null;
			XomoAPI.DEBUG_PID = null;
		}

		loadSteps(LoaderStepsEnum.START);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Indicates that this activity is hiding, to prevent further
		// interaction
		mIsActivityHiding = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		mIsActivityHiding = false;
		super.onResume();
	}

	private void loadSteps(LoaderStepsEnum steps) {
		mLoaderSteps = steps;
		loadSteps();
	}

	/**
	 * This method is called several time during setup, it is basically the
	 * steps of routing a user to the right and first activity
	 */
	private void loadSteps() {

		// Timer callbacks can arrive after the activity has been hidden or finished; the flow then
		// ends here rather than touching fragments.
		if (mIsActivityHiding || isFinishing()) {
			finish();
			return;
		}

		switch (mLoaderSteps) {

		case START:
		case SHOW_SPLASH_MULTI_EVENT_PICKER:
			Log.i(TAG, "step SHOW_SPLASH_MULTI_EVENT_PICKER");
			showSplashMultiEventPicker();
			break;

		case SPLASH_COMPLETED:
			Log.i(TAG, "step SPLASH_COMPLETED");
			// intentional fall through

		case INIT_MODEL:
			Log.i(TAG, "step INIT_MODEL");
			initModel();
			break;

		case MODEL_LOADED:
			Log.i(TAG, "step MODEL_LOADED");
			afterModelLoaded();
			// intentional fall through

		case SHOW_INTERSTITIAL_VIDEO:
			Log.i(TAG, "step SHOW_INTERSTITIAL_VIDEO");

			// The video plays on at most two launches: the stored count is read, compared against
			// 2, and written back incremented, e.g. 0 -> 1 -> 2, after which this step falls
			// through.
			int numberPlayed = Prefs.getInstance(this.getApplicationContext())
					.get(PREF_VIDEO_PLAYED, 0);
			if (getResources().getBoolean(R.bool.info_interstitial_video_enabled)
					&& numberPlayed < 2) {
				showInterstitialVideo();

				// increment and save the number of times this video was played
				// before
				Prefs.getInstance(this.getApplicationContext()).put(
						PREF_VIDEO_PLAYED, ++numberPlayed);
				break;
			}
			// intentional fall through

		case SHOW_INTERSTITIAL_PICTURE:
			Log.i(TAG, "step SHOW_INTERSTITIAL_PICTURE");

			// get the interstitial picture
			// if this exists, then show the interstitial

			Bitmap interstitialBmp = Interstitial_F.getInterstitialBitmap(this);
			if (interstitialBmp != null) {
				showInterstitialPicture(interstitialBmp);
				break;
			}

			// intentional fall through

		case SHOW_TERMS_OF_USE:
			Log.i(TAG, "step SHOW_TERMS_OF_USE");

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			boolean termsOfUseAcceptedPref = preferences.getBoolean(
					"PREF_TERMSOFUSE_ACCEPTED", false);

			// Terms are shown only if the terms file exists and the default preference
			// PREF_TERMSOFUSE_ACCEPTED is still false; otherwise the flow routes straight on.
			if (TermsOfUse_F.fileExists() && !termsOfUseAcceptedPref) {
				showTermsOfUse();
				break;
			}
			// intentional fall through

		case LAUNCH_NEXT_ACTIVITY:
			Log.i(TAG, "step LAUNCH_NEXT_ACTIVITY");
			routeToFirstActivity();
			break;

		default:
			break;
		}

	}

	@SuppressWarnings("unused")
	private void showMultiEventPicker() {
		Intent launcher = new Intent(this, MultiEventPicker_Activity.class);
		startActivity(launcher);
	}

	private void showSplashMultiEventPicker() {

		// Get the start of the Splash Screen time for display
		mSplashTimeStart = System.currentTimeMillis();

		SplashMultiEventPicker_F fragment = new SplashMultiEventPicker_F();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.container, fragment);
		ft.commit();
	}

	private boolean mSplashCompleted = false;

	@Override
	public void OnSplashCompleted() {
		// The first call starts model loading; any later call, presumably after the video back
		// stack pops, resumes at the picture interstitial so the model is not initialised twice.
		if (!mSplashCompleted) {
			mSplashCompleted = true;
			loadSteps(LoaderStepsEnum.SPLASH_COMPLETED);
		} else {
			loadSteps(LoaderStepsEnum.SHOW_INTERSTITIAL_PICTURE);
		}
	}

	/**
	 * Initiates the model and start fetching resources and updating
	 */
	private void initModel() {
		// Start loading model, receive callback to OnModelInitializeListener
		Model.initialize(this, this);
	}

	@Override
	public void onComplete(boolean success, String errorResponse) {
		if (success) {

			// we will make sure we will display the splash screen for at least
			// {@link MIN_SPLASH_TIME} milliseconds

			long elapsedTime = System.currentTimeMillis() - mSplashTimeStart;
			// May run on a timer thread, so the step is posted to the UI thread.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// go the next step
							loadSteps(LoaderStepsEnum.MODEL_LOADED);
						}
					});

				}
			};

			// Keeps the splash up for at least MIN_SPLASH_TIME; e.g. after 600 ms elapsed the step
			// is scheduled 900 ms later.
			if (elapsedTime > MIN_SPLASH_TIME) {
				// run immediately
				task.run();
			} else {
				// schedule the display
				Model.TIMER.schedule(task, MIN_SPLASH_TIME - elapsedTime);
			}

		} else {
			// Error from API
			crash(errorResponse);
		}
	}

	/**
	 * Non-cancelable dialog; its only button finishes the activity.
	 */
	private void crash(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.can_not_run)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(message)
				.setCancelable(false)
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				}).show();
	}

	@Override
	public void onDbUpdateCanceled() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Performs the analytics pageview after the model has been initialized
	 */
	private void afterModelLoaded() {
		// The cached analytics instance is cleared first so the next lookup builds a fresh one
		// after the model has loaded.
		AnalyticsUtils.clearAnalyticsInstance();

		// Track pageviews with Google Analytics
		AnalyticsUtils.getInstance(getApplicationContext()).trackPageView(
				getClass().getSimpleName());

		// check external storage availability
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			AnalyticsUtils.getInstance(getApplicationContext()).trackEvent(
					"Model", "External Storage", "Available", 0);
		} else {
			AnalyticsUtils.getInstance(getApplicationContext()).trackEvent(
					"Model", "External Storage", "Not Available", 0);
		}
	}

	private void showInterstitialVideo() {
		VideoPlayer_F videoPlayerFrag = new VideoPlayer_F();
		Bundle args = new Bundle();
		args.putString(
				"com.selbero.azimov.model.Constants.KEY_URL",
				"android.resource://" + getApplication().getPackageName() + "/"
						+ R.raw.video);
		videoPlayerFrag.setArguments(args);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.container, videoPlayerFrag);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Popping the video fragment off the back stack is what continues the flow.
		getSupportFragmentManager().popBackStack();
	}

	private void showInterstitialPicture(Bitmap interstitialBmp) {
		Interstitial_F interstitialF = new Interstitial_F(interstitialBmp);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.container, interstitialF);
		ft.commit();

		// The timer fires off the UI thread after the configured duration, default 2 s, e.g. 2 *
		// 1000 = 2000 ms, then continues at the terms-of-use step on the UI thread.
		Model.TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadSteps(LoaderStepsEnum.SHOW_TERMS_OF_USE);
					}
				});
			}

		}, Settings.getInt("info_interstitial_duration_secs", MIN_INTERSTITIAL_TIME_SECS) * 1000);
	}

	private void showTermsOfUse() {
		TermsOfUse_F termsOfUse_F = new TermsOfUse_F();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.container, termsOfUse_F);
		ft.commit();
	}

	@Override
	public void OnTermsOfUseDeclined() {
		finish();
	}

	@Override
	public void OnTermsOfUseAccepted() {
		loadSteps(LoaderStepsEnum.LAUNCH_NEXT_ACTIVITY);
	}

	private void routeToFirstActivity() {
		String lastPathSegment = null;
		String host = null;
		String scheme = null;

		Uri data = getIntent().getData();
		if (data != null) {
			scheme = data.getScheme();
			host = data.getHost();
			lastPathSegment = data.getLastPathSegment();
		}

		Intent intent = null;
		// check if it was launched with a pin
		if (host != null && host.equals("pin") && scheme != null) {

			intent = new Intent(this, Places_GMap_Activity.class);
			intent.putExtra(LAUNCH_PARAMS, lastPathSegment);

		} else if (getIntent().hasExtra(
				"PushMessageList_Activity.KEY_MESSAGE_ID")) {

			intent = new Intent(this, PushMessageList_Activity.class);
			intent.putExtras(getIntent().getExtras());

		} else {

			// Launch normally
			intent = new Intent(this, Events_ListToday_Activity.class);
		}
		intent.setData(getIntent().getData());
		startActivity(intent);
		finish();
	}
}
