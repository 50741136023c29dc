/*
 * Dialog counterpart of AzimovList_F that inflates a layout holding a list with id
 * android.R.id.list. Once the activity exists it applies the same list styling and single-choice
 * mode, then calls the subclass's initDataset to set an adapter. getListView looks the list up
 * through getView on each call, so it works only while the view exists. On view teardown it clears
 * the image views of a RowAdapter found inside a MergeAdapter and then detaches the adapter.
 */
package com.selbero.azimov.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.view.RowAdapter;

/**
 * A generic dialog fragment that shows a single-choice list.
 */
public abstract class AzimovListDialog_F extends AzimovDialog_F {


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listview_checkable, container, false);
	}

	/**
	 * Returns the list view of this dialog.
	 */
	protected ListView getListView() {
		return ((ListView) getView().findViewById(android.R.id.list));
	}

	protected void setListAdapter(final ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setBackgroundColor(Color.WHITE);
		// A cache color hint of 0 (transparent) keeps the white background from being painted over
		// with a solid color while scrolling.
		getListView().setCacheColorHint(0);
		getListView().setFadingEdgeLength(getActivity().getResources().getInteger(R.integer.listFadingEdgeLength));
		// Fast scroll stays off unless the setting CONFIG_enable_listview_fastscroll is true.
		getListView().setFastScrollEnabled(Settings.getBoolean("CONFIG_enable_listview_fastscroll", false));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setDivider(getResources().getDrawable(R.color.divider_line));
		getListView().setDividerHeight(1);

		// Called last, so the subclass sets its adapter on a list that is already styled.
		initDataset();
	}

	/**
	 * Fill the dataset of the list view.
	 */
	protected abstract void initDataset();


	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// for row adapters, clear the image views
		final ListAdapter listAdapter = getListView().getAdapter();

		if (listAdapter instanceof MergeAdapter) {
			final MergeAdapter mergeAdapter = (MergeAdapter) listAdapter;

			// Only the first RowAdapter found is cleared; the loop stops there.
			for (int i = 0; i < mergeAdapter.getCount(); i++) {
				final ListAdapter adapter = mergeAdapter.getAdapter(i);
				if (adapter instanceof RowAdapter) {
					((RowAdapter) adapter).clearImageViews();
					break;
				}
			}
		}

		// Detaching the adapter lets the list drop its reference to the rows' data.
		setListAdapter(null);
	}

}
