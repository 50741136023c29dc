/*
 * Base list fragment for the app's screens. onActivityCreated records a page view under the
 * subclass's simple name, styles the list, then calls the subclass's initDataset, so subclasses
 * can assume a configured list view when they build adapters. The indicator and progress methods
 * forward to the hosting activity, which must be an Azimov_Activity, and do nothing when the
 * activity is gone or finishing. onDestroyView clears the image views held by a RowAdapter inside
 * a MergeAdapter and detaches the list adapter.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.view.RowAdapter;

/**
 * A generic list fragment with shared list styling, analytics and activity
 * indicator handling.
 * Enforces AzimovHelper_F.helper.
 */
public abstract class AzimovList_F extends SherlockListFragment implements AzimovHelper_F.helper{

	protected Cursor mCursor = null; // the cursor that backs this view
	// handler
	private Handler mHandler;

	public AzimovList_F() {
		// Created in the constructor, so the handler is bound to the thread that constructs the
		// fragment; setSupportProgress posts through it.
		mHandler = new Handler();
	}

	@Override
	public void onActivityCreated(final Bundle arg0) {
		super.onActivityCreated(arg0);
		analyticsTrack();
		initListView();	
		initDataset();
	}

	public void analyticsTrack() {
		// The subclass's simple class name, such as "AttendeeList_F", is reported as the page
		// name.
		AzimovHelper_F.analyticsTrack(getActivity(), getClass().getSimpleName());
	}

	/**
	 * Initialize the list view.
	 */
	protected void initListView() {
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(0);
		getListView().setFadingEdgeLength(getActivity().getResources().getInteger(R.integer.listFadingEdgeLength));
		getListView().setFastScrollEnabled(Settings.getBoolean("CONFIG_enable_listview_fastscroll", false));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setDivider(getResources().getDrawable(R.color.divider_line));
		getListView().setDividerHeight(1);
	}

	/**
	 * Fill the dataset of the list view.
	 */
	protected abstract void initDataset();

	@Override
	public void showActivityIndicator() {
		showActivityIndicators(1);
	}

	@Override
	public void showActivityIndicators(final int num) {
		// The cast requires the host to be an Azimov_Activity; calls arriving after the activity
		// has started finishing are ignored.
		if (getActivity() != null && !getActivity().isFinishing()) {
			((Azimov_Activity) getActivity())
					.showActivityIndicators(num);
		}
	}

	@Override
	public void hideActivityIndicator() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			((Azimov_Activity) getActivity())
					.hideActivityIndicator();
		}
	}

	@Override
	public void setSupportProgress(final long progress,
			final long contentLength) {
		// Progress may be reported off the UI thread, so the activity update is posted through
		// mHandler instead of being called directly.
		AzimovHelper_F.setSupportProgress(getActivity(), mHandler, progress, contentLength);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// for row adapters, clear the image views
		final ListAdapter listAdapter = getListAdapter();

		if (listAdapter instanceof MergeAdapter) {
			final MergeAdapter mergeAdapter = (MergeAdapter) listAdapter;

			for (int i = 0; i < mergeAdapter.getCount(); i++) {
				final ListAdapter adapter = mergeAdapter.getAdapter(i);
				if (adapter instanceof RowAdapter) {
					((RowAdapter) adapter).clearImageViews();
					break;
				}
			}
		}

		// Detaching the adapter after the image views are cleared lets the list drop its reference
		// to the rows' data.
		setListAdapter(null);
	}

}
