/*
 * Builds the scavenger hunt page as one merged list: a header image; then, only while the
 * completion form is not marked done in prefs, either a tappable "visit web" image once the hunt
 * is complete or an expandable rules text; then a places header and the hunt's venues. Tapping a
 * venue passes its serial and top-filter reference to the host activity, cast in onAttach. The
 * whole list is rebuilt on each resume that follows a pause, so state that changed while the
 * fragment was paused is read again.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.ScavengerHuntVenueAdapter;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.ScavengerHunt;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

public class ScavengerHuntProgress_F extends AzimovList_F {

	private OnVenueSelectedListener mOnVenueSelectedListener;

	private boolean mIsPaused;

	@Override
	public void onResume() {
		super.onResume();

		// The flag is set only in onPause, so the first resume after creation skips this rebuild
		// and only later returns rebuild the adapter.
		if (mIsPaused) {
			initDataset();
		}
		mIsPaused = false;

	}

	@Override
	public void onPause() {

		mIsPaused = true;

		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException if the host activity does not implement
		// OnVenueSelectedListener.
		mOnVenueSelectedListener = (OnVenueSelectedListener) activity;

	}

	@Override
	protected void initDataset() {

		MergeAdapter mergeAdapter = new MergeAdapter();

		// page header
		{
			ImageView headerImage = new ImageView(getActivity());
			headerImage.setImageBitmap(Settings
					.getBitmap("RES_scavengerhunt_page_header"));
			headerImage.setAdjustViewBounds(true);
			mergeAdapter.addView(headerImage);
		}

		// description
		if (!Prefs.getInstance(getActivity()).get(
				"KEY_SCAVENGER_FORM_COMPLETED", false)) {

			if (ScavengerHunt.isHuntCompleted(getActivity())) {
				ImageView headerImage = new ImageView(getActivity());
				headerImage.setImageBitmap(Settings
						.getBitmap("RES_scavengerhunt_page_visit_web"));
				headerImage.setAdjustViewBounds(true);

				headerImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Connectivity is checked at tap time; offline, a short toast appears and
						// the form is not launched.
						boolean connected = NetworkUtil
								.isInternetConnected(getActivity());
						if (connected) {
							ScavengerHunt
									.launchScavengerHuntCompletedForm(getActivity());
						} else {
							Toast.makeText(getActivity(),
									R.string.internet_connection_required,
									Toast.LENGTH_SHORT).show();
						}

					}
				});
				mergeAdapter.addView(headerImage);

			} else {
				View itemDes = ViewUtil
						.makeExpandableTextView(
								getActivity(),
								Settings.getString("SEMANTICS_scavenger_hunt_rules_description"),
								100);
				mergeAdapter.addView(itemDes);
			}
		}

		{
			// header
			View itemHeader = ViewUtil.makeListHeaderItem(getActivity(),
					R.string.places);
			mergeAdapter.addView(itemHeader);

			ScavengerHuntVenueAdapter venueAdapter = new ScavengerHuntVenueAdapter(
					getActivity(), Venue.scavengerHuntVenues(),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mOnVenueSelectedListener != null) {
								// The row tag must hold the Venue, whose serial and top-filter
								// reference are handed to the activity.
								Venue v = (Venue) view.getTag();
								mOnVenueSelectedListener
										.onVenueSelected(v.serial(), v
												.topFilterRef());
							}
						}
					});
			mergeAdapter.addAdapter(venueAdapter);
		}

		setListAdapter(mergeAdapter);

	}

}
