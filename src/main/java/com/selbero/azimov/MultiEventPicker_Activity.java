/*
 * Lets the user pick an event. onCreate shows a MultiEventPicker_F and asynchronously requests the
 * pid list for the configured cid, and the result is handed to that fragment on the UI thread.
 * Selecting a pid pushes a PidDetails_F onto the back stack. Launching one saves its id in Prefs,
 * starts Loader and finishes with RESULT_OK.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selbero.azimov.fragments.MultiEventPicker_F;
import com.selbero.azimov.fragments.PidDetails_F;
import com.selbero.azimov.interfaces.OnPidListLoadedListener;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.XomoAPI;

import java.util.ArrayList;

public class MultiEventPicker_Activity extends SherlockFragmentActivity
		implements MultiEventPicker_F.OnPidSelectedListener, PidDetails_F.OnLaunchPidSelectedListener {

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setTheme(R.style.Theme_AzimovTheme);
		setContentView(R.layout.fragments_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle(getString(R.string.title_events));

		// we will load the default fragment once
		if (savedState == null) {

			// After a restore, the fragment manager brings the fragment back, but the list is not
			// requested again.
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(R.id.layout, new MultiEventPicker_F());
			ft.commit();

			loadPidList();

		}
	}

	private void loadPidList() {

		// The indeterminate spinner stays on until one of the two callbacks turns it off.
		setSupportProgressBarIndeterminateVisibility(true);

		XomoAPI.getPidList(this, getString(R.string.cid),
				new OnPidListLoadedListener() {
					@Override
					public void onPidListLoaded(final ArrayList<Pid> events) {
						// The fragment update is posted to the UI thread with runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateMultiEventPicker(events);
							}
						});
					}

					@Override
					public void onPidListLoadFailed(String message) {
						setSupportProgressBarIndeterminateVisibility(false);
					}
				});
	}

	private void updateMultiEventPicker(ArrayList<Pid> events) {
		setSupportProgressBarIndeterminateVisibility(false);
		// The update happens only while the container still holds the picker; if PidDetails_F has
		// replaced it, the loaded events are dropped.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.layout);
		if (f != null && f instanceof MultiEventPicker_F) {
			MultiEventPicker_F mf = (MultiEventPicker_F) f;
			mf.setEvents(events);
		}
	}

	/**
	 * Preference key under which onLaunchPid stores the chosen pid's id.
	 */
	public static final String PREF_MULTIEVENT_PID = "multievent_pid";

	@Override
	public void onPidSelected(Pid pid) {

		Bundle args = new Bundle();
		args.putSerializable(
				"com.selbero.azimov.fragments.PidDetails_F.EXTRA_PID_OBJ",
				pid);
		PidDetails_F f = new PidDetails_F();
		f.setArguments(args);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// The back stack entry lets Back return from the details to the picker list.
		ft.addToBackStack(null);
		ft.replace(R.id.layout, f);
		ft.commit();
	}

	@Override
	public void onLaunchPid(Pid pid) {
		// set pref of PID
		Prefs.getInstance(this).put(PREF_MULTIEVENT_PID, pid.getId());

		// show the loader
		Intent intent = new Intent(this, Loader.class);
		startActivity(intent);

		// exit pick event
		setResult(RESULT_OK);
		finish();
	}
}
