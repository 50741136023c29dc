package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Venue_Activity;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.interfaces.OnSortOrderChangedListener;
import com.selbero.azimov.interfaces.OnTopFilterChangedListener;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.SortBy;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * Alphabetical list of places for one venue category and top filter, reloaded through a loader
 * whenever the filter or sort order changes.
 */
public final class Places_ListABC_F extends AzimovList_F implements
		OnTopFilterChangedListener, LoaderManager.LoaderCallbacks<Cursor>,
		OnSortOrderChangedListener {

	private static final String TAG = Places_ListABC_F.class.getSimpleName();
	private static final int LOADER = 0x00;

	private Object mCurCheckTag;
	private int mCurCheckPosition = -1;
	private boolean mDualPane;

	private VenueAdapter mVenueAdapter;

	private int mTopFilterSerial = -1;
	private int mVenueCategorySerial = -1;
	/**
	 * Sort order passed to the loader; SortBy.DISTANCE also switches the adapter's last boolean
	 * flag on.
	 */
	private int mSortBy = SortBy.NAME;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// serial
		if (getArguments() != null) {
			if (getArguments().containsKey("venueCategorySerial")) {
				mVenueCategorySerial = getArguments().getInt(
						"venueCategorySerial");
			}
			// The filter serial is read under the TopFilter key but sent to the loader under the
			// TopFilterVenue key, so the two key strings must stay as they are.
			if (getArguments().containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
				mTopFilterSerial = getArguments().getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
			}
		}

		// load places
		updateListAbc(mVenueCategorySerial, mTopFilterSerial, mSortBy);

		// layout
		final View viewRight = getActivity().findViewById(
				R.id.layoutright);
		// Dual pane needs both the resource flag and a visible right-hand container; a hidden
		// container still means single-pane navigation.
		mDualPane = getResources().getBoolean(R.bool.dualPane)
				&& (viewRight != null && viewRight.getVisibility() == View.VISIBLE);

		// restore scroll
		if (savedInstanceState != null
				&& getResources().getBoolean(R.bool.dualPane)) {
			// Restore current scroll position.
			mCurCheckPosition = savedInstanceState.getInt("position", 0);
			// Restoring only happens when the dualPane resource is true, so single-pane layouts
			// always start at the top.
			getListView().setSelection(mCurCheckPosition);
			if (mDualPane == false) {
				// Reveal the currently checked item to the user
				getListView().setItemChecked(mCurCheckPosition, true);
			}
		}

	}

	@Override
	public void initDataset() {
		// Single choice mode is only set in dual pane, where the checked row mirrors the detail
		// shown on the right.
		if (mDualPane) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", mCurCheckPosition);
	}

	/**
	 * Helper function to show the details of a selected item, either by
	 * displaying a fragment in-place in the current UI, or starting a whole new
	 * activity in which it is displayed.
	 */
	void showPlace(int place_serial) {

		if (mDualPane) {

			// mCurCheckPosition was set by the row click listener just before this call, so the
			// checked row matches the clicked place.
			getListView().setItemChecked(mCurCheckPosition, true);

			// Check what fragment is currently shown, replace if needed.
			EventType_ListABC_F details = (EventType_ListABC_F) getFragmentManager()
					.findFragmentById(R.id.layoutright);

			// The detail pane is only replaced when it shows a different serial, so clicking the
			// selected place again does no transaction.
			if (details == null || details.getSerial() != place_serial) {

				// Make new fragment to show this selection.
				details = new EventType_ListABC_F();

				Bundle args = new Bundle();
				// The place serial is handed to the detail fragment as its event category serial.
				args.putInt("event_category_serial",
						place_serial);
				details.setArguments(args);

				// Execute a transaction, replacing any existing
				// fragment
				// with this one inside the frame.
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.replace(R.id.layoutright, details);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}

		} else {
			// Otherwise launch a new activity to display the selected place.
			Intent intent = new Intent(getActivity(), Venue_Activity.class);
			intent.putExtra("serial", place_serial);
			startActivity(intent);
		}

	}

	/**
	 * Rebuilds the list of places for the given category, top filter and sort
	 * order and restarts the loader.
	 */
	public void updateListAbc(int venueCategorySerial, int topFilterSerial,
			int sortBy) {

		// A new merge adapter is built on every call, so the header and venue adapter are replaced
		// rather than updated.
		final MergeAdapter mergeAdapter = new MergeAdapter();

		String venueCatName;
		// -1 means every category and shows the generic "all" title; a category whose name is null
		// gets no header row.
		if (venueCategorySerial == -1) {
			venueCatName = getString(R.string.all);
		} else {
			venueCatName = VenueCategory.getName(venueCategorySerial);
		}
		if (venueCatName != null) {
			// header
			View itemDiv = ViewUtil.makeListHeaderItem(getActivity(),
					venueCatName);
			mergeAdapter.addView(itemDiv);
		}

		// The adapter starts without a cursor; rows appear once onLoadFinished swaps the loaded
		// cursor in.
		mVenueAdapter = new VenueAdapter(getActivity(), null,
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// mark the curr pos
						mCurCheckTag = view.getTag();
						// Position is found through the row's tag so it counts the header row of
						// the merge adapter as well.
						mCurCheckPosition = getListView()
								.getPositionForView(
										getListView().findViewWithTag(
												mCurCheckTag));

						final Venue venue = (Venue) view.getTag();
						showPlace(venue.serial());

					}
				}, null, sortBy == SortBy.DISTANCE);

		mergeAdapter.addAdapter(mVenueAdapter);

		setListAdapter(mergeAdapter);

		Bundle args = new Bundle();
		args.putInt("com.selbero.azimov.model.TopFilterVenue.KEY_SERIAL", topFilterSerial);
		args.putInt("venueCategorySerial", venueCategorySerial);
		args.putInt("com.selbero.azimov.model.SortBy.KEY_SERIAL", sortBy);
		// restartLoader drops any earlier query, so only the latest filter and sort order reach
		// onLoadFinished.
		getLoaderManager().restartLoader(LOADER, args, this);

	}

	@Override
	public void onTopFilterChanged(int topFilterSerial) {
		mTopFilterSerial = topFilterSerial;
		updateListAbc(mVenueCategorySerial, mTopFilterSerial, mSortBy);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		SqlCursorLoader loader = null;

		switch (id) {
		case LOADER: {

			// Keys here must match those written in updateListAbc; a missing key reads as 0, not
			// -1.
			int topFilterSerial = args
					.getInt("com.selbero.azimov.model.TopFilterVenue.KEY_SERIAL");
			int venueCategorySerial = args.getInt("venueCategorySerial");
			int sortBy = args.getInt("com.selbero.azimov.model.SortBy.KEY_SERIAL");

			// The last known location goes into the query, so it may be null or stale when the
			// loader is created.
			Location loc = AzimovLocationManager
					.getInstance(getActivity()).getLastLocation();

			loader = VenueCategory.venuesCursorLoader(getActivity(),
					venueCategorySerial, topFilterSerial, sortBy, loc);

		}
			break;
		}

		// Any id other than LOADER returns null.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// Swap the new cursor in. (The framework will take care of closing the
		// old cursor once we return.)
		mVenueAdapter.swapCursor(data);

		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			// Before resume the list is revealed without animation.
			setListShownNoAnimation(true);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
	}

	@Override
	public void onSortOrderChanged(int sortOrder) {
		mSortBy = sortOrder;
		updateListAbc(mVenueCategorySerial, mTopFilterSerial, mSortBy);

	}

}
