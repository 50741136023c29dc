/*
 * Lists event-type indexes under one header row, optionally narrowed by a category serial and a
 * top filter taken from the fragment arguments. initDataset queries Index.eventTypes sorted by
 * sort_order, name_last and name, and merges the header view with a cursor adapter. Row taps pass
 * the index serial and its top filter ref to the host activity, while favorite taps flip the
 * stored favorite and swap the button image. A top filter change stores the new value and rebuilds
 * the whole list.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnTopFilterChangedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Favorites;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.IndexCategory;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.IndexWithSubtitlesAdapter;

/**
 * A {@link AzimovList_F} that lists {@link Index}s of event types.
 *
 */
public class EventTypeList_F extends AzimovList_F implements OnTopFilterChangedListener {

	/**
	 * Stays -1 when no category argument is given, and is passed as is to both
	 * IndexCategory.getName and Index.eventTypes.
	 */
	private int mEventTypeCategorySerial = -1;
	private OnIndexSelectedListener mOnIndexSelectedListener;
	protected int mTopFilter = -1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement OnIndexSelectedListener, otherwise this cast throws
		// ClassCastException on attach.
		mOnIndexSelectedListener = (OnIndexSelectedListener)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get categories to use
		final Bundle args = getArguments();
		if(args != null) {
			
			// Get the category filter
			if(args.containsKey(Category.KEY_SERIAL)) {
				mEventTypeCategorySerial = args.getInt(Category.KEY_SERIAL);
			}
			
			// Get top filter
			if(args.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
				mTopFilter = args.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
			}
		}
	}

	@Override
	public void initDataset() {
		// Get adapter
		final MergeAdapter adapter = new MergeAdapter();

		// Check category title
		String categoryName = IndexCategory.getName(mEventTypeCategorySerial);
		// A null or empty category name falls back to the "all" string, so the header never shows
		// blank.
		if(categoryName == null || categoryName.length() == 0) {
			categoryName = getString(R.string.all);
		}
		
		// Render header for this section
		final View headerView = ViewUtil.makeListHeaderItem(getActivity(), categoryName);
		adapter.addView(headerView);

		// Render items
		final Cursor c = Index.eventTypes(mEventTypeCategorySerial, mTopFilter, new String[]{
				"sort_order",
				"name_last",
				"name"
				});
		// On a null cursor no adapter is set, so the list keeps whatever adapter it had before.
		if(c != null) {
			// Create adapter
			final IndexWithSubtitlesAdapter categoryAdapter = new IndexWithSubtitlesAdapter(getActivity(), c, mOnItemClickListener, mOnFavClickListener);

			// Add
			adapter.addAdapter(categoryAdapter);
			
			// Set adapter	
			setListAdapter(adapter);
		}
	}
	
	/**
	 * On item click listener.
	 */
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Get the index
			if(mOnIndexSelectedListener != null) {
				// The clicked row's tag must hold an Index, or this cast fails.
				final Index idx = (Index)v.getTag();
				mOnIndexSelectedListener.onIndexSelected(idx.serial(), idx.top_filter_ref());
			}
		}
	};

	/**
	 * On favorite click listener.
	 */
	private View.OnClickListener mOnFavClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Get the index
			final Index idx = (Index)v.getTag();
			
			// Update
			final boolean fav = idx.invertFavorite(v.getContext());
			
			// Toggle image button
			((ImageButton)v).setImageResource(Favorites.getDrawableResource(fav));
		}
	};

	/**
	 * The new filter replaces the one read from the arguments, and initDataset builds a fresh
	 * MergeAdapter from a new query.
	 */
	@Override
	public void onTopFilterChanged(int top_filter_id) {
		// Save
		mTopFilter = top_filter_id;
		
		// Init
		initDataset();
	}

}
