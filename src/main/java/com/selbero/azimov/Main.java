package com.selbero.azimov;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.util.Logger;

public class Main extends Azimov_Activity {

	private static final String TAG = "Main";

	public static final String ROUTE = "routeToNextActivity";

	// Actionbar fragment
	private Fragment mActionBarFragment;

	// Dashboard fragment
	private Class<?> mDashboardFragmentClass;
	private Fragment mDashboardFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Routing waits until the base class no longer requires initialisation.
		if (super.requiresInit) {
			return;
		}

		// route the user
		route();

	}

	/**
	 * Initialise the dashboard activity
	 */
	protected void initDashboardActivity() {

		setContentView(R.layout.fragments_activity);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		// Initialise action bar -- optional
		if (getResources().getBoolean(R.bool.dashboard_enable_action_bar)) {
			mActionBarFragment = new ActionBar_F();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.layout_actionbar, mActionBarFragment)
					.commit();
		}

		String dashboardClassName = getString(R.string.dashboard_fragment_class);

		// Initialise the dashboard fragment
		try {
			// The dashboard fragment is created by reflection from
			// R.string.dashboard_fragment_class and must have a public no-argument constructor.
			mDashboardFragmentClass = Class.forName(dashboardClassName);
			mDashboardFragment = (Fragment) mDashboardFragmentClass
					.newInstance();

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.layout, mDashboardFragment).commit();
	}

	/**
	 * Routes the user into the first activity.
	 * 
	 * Shows a dashboard or or proceeds to the first activity, depending on the
	 * value of the R.bool.dashboard_enabled bool.
	 * 
	 * The first activity is decided by the setting 'first_activity_class'
	 */
	private void route() {

		boolean enableDashboard = getResources().getBoolean(
				R.bool.dashboard_enabled);
		
		String scheme = null;
		String host = null;
		String lastPathSeg = null;

		// Only a Uri passed in the LAUNCH_URI extra is routed; a Uri whose scheme is
		// R.string.debug_scheme falls through to normal routing.
		if (getIntent().hasExtra(Loader.LAUNCH_URI)) {
			
			Uri uri = (Uri) getIntent().getExtras().get(Loader.LAUNCH_URI);
			scheme = uri.getScheme();
			host = uri.getHost();
			lastPathSeg = uri.getLastPathSegment();
		}

		// Check if a uri scheme intent was passed, in which we will launch the
		// maps
		if (host != null && scheme != null && !scheme.equals(getString(R.string.debug_scheme))) {

			Intent intent = new Intent(this, Places_GMap_Activity.class);
			intent.putExtra(Loader.LAUNCH_PARAMS, lastPathSeg);
			startActivity(intent);

			// finish if we resolve to proceed to the first activity instead of
			// the dashboard.
			if (!enableDashboard) {
				finish();
			} else {
				initDashboardActivity();
			}

		} else {
			// check if we are displaying the dashboard
			if (enableDashboard) {

				// load up dashboard
				initDashboardActivity();

			} else {

				// route to the first activity
				Class<?> clazz = null;

				try {
					clazz = Class.forName(Settings
							.getString("first_activity_class"));
				} catch (Exception e) {
					Logger.e("Main.route()", e);
					clazz = Events_ListToday_Activity.class;
				}

				Intent intent = new Intent(this, clazz);

				Bundle extras = new Bundle();
				// The first footer tab is selected on the first activity.
				extras.putInt("com.selbero.azimov.fragments.FooterTabbar_F.KEY_POSITION", R.id.footer_1);
				intent.putExtras(extras);

				startActivity(intent);

				finish();
			}
		}
	}
}
