/*
 * Hosts Calendar_F. On extra-large screens launch shows the fragment as a dialog; elsewhere it
 * starts this activity. Either way the date travels as year, zero-based month and day, and
 * onCreate hands the intent extras to the fragment as its arguments.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selbero.azimov.fragments.Calendar_F;
import com.selbero.azimov.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class CalendarActivity extends Azimov_Activity {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "CalendarActivity";

	public static final String EXTRA_YEAR = "year";
	public static final String EXTRA_MONTH = "month";
	public static final String EXTRA_DAY = "day";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Builds nothing while the base class is initialising or has redirected to the Loader.
		if (!requiresInit) {
			setContentView(R.layout.fragments_activity);

			// On recreation the fragment manager restores the existing fragment, so adding one
			// only on a fresh start avoids a second copy.
			if (savedInstanceState == null) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				Calendar_F fragment = new Calendar_F();
				fragment.setArguments(getIntent().getExtras());
				ft.add(R.id.layout, fragment);
				ft.commit();
			}
		}
	}

	@Override
	protected boolean addActionBarSherlockMenu(Menu menu) {
		// Replaces the base items entirely: Today appears even when ActionBarSherlock is off, and
		// the base search item is not added.
		menu.add("Today").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Acts only when the fragment in the layout container is a Calendar_F.
						Fragment fragment = getSupportFragmentManager()
								.findFragmentById(R.id.layout);

						if (fragment != null
								&& fragment instanceof Calendar_F) {
							Calendar_F content = (Calendar_F) fragment;
							content.goToToday();
						}
						return true;
					}
				}).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	public static void launch(FragmentActivity activity, Date date) {

		// The date is split in the festival time zone, so the day passed follows that zone rather
		// than the device's.
		Calendar _c = Calendar.getInstance(DateUtil.getFestivalTimeZone());
		_c.setTime(date);

		if (activity.getResources().getBoolean(R.bool.screen_xlarge)) {
			Calendar_F calendarFragment = new Calendar_F();
			Bundle bundle = new Bundle();
			bundle.putInt(EXTRA_YEAR, _c.get(Calendar.YEAR));
			// Calendar.MONTH is zero-based, so March is passed as 2.
			bundle.putInt(EXTRA_MONTH, _c.get(Calendar.MONTH));
			bundle.putInt(EXTRA_DAY, _c.get(Calendar.DAY_OF_MONTH));

			calendarFragment.setArguments(bundle);
			calendarFragment.show(activity.getSupportFragmentManager(), "dialog");
		} else {
			Intent intent = new Intent(activity, CalendarActivity.class);

			intent.putExtra(CalendarActivity.EXTRA_YEAR, _c.get(Calendar.YEAR));
			intent.putExtra(CalendarActivity.EXTRA_MONTH, _c.get(Calendar.MONTH));
			intent.putExtra(CalendarActivity.EXTRA_DAY, _c.get(Calendar.DAY_OF_MONTH));

			activity.startActivity(intent);
		}
	}
}
