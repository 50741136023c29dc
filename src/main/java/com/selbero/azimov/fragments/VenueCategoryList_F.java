/*
 * Lists venue categories from a cursor loaded in the background, optionally preceded by a header
 * and an "All" row. The top-filter serial is chosen in this order: an explicit serial, then the
 * selected TopFilter when the venue-tab filter setting is on, then -1. An argument may name the
 * adapter class, which is built by reflection with a fallback to VenueCategoryAdapter. initDataset
 * builds a MergeAdapter and restarts the loader; onCreateLoader builds the SqlCursorLoader for the
 * serial, and onLoadFinished swaps the cursor in and reveals the list.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnVenueCategorySelectedListener;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.VenueCategoryAdapter;

import java.lang.reflect.Constructor;

public class VenueCategoryList_F extends AzimovList_F implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * The argument holds the fully qualified name of a CursorAdapter subclass that has a public
	 * (Context, Cursor, OnVenueCategorySelectedListener) constructor.
	 */
	public static final String KEY_ADAPTER_NAME = "adapterName";

	private static final int LOADER_VENUE_CATEGORY_ADAPTER = 0;

	private static final String LOADER_ARG_TOPFILTER = "LOADER_ARG_TOPFILTER";

	private String mAdapterClassName;

	private CursorAdapter mVenueCategoryAdapter = null;

	/**
	 * Null means no explicit serial was given, so initDataset falls back to the settings.
	 */
	private Integer mTopFilterSerial = null;

	/**
	 * A serial given here overrides the selected top filter; it is also kept in the arguments, so
	 * it is restored when the system recreates the fragment.
	 */
	public static VenueCategoryList_F getInstance(int topFilterSerial) {
		VenueCategoryList_F f = new VenueCategoryList_F();
		f.mTopFilterSerial = topFilterSerial;
		Bundle args = new Bundle();
		args.putInt(LOADER_ARG_TOPFILTER, topFilterSerial);
		f.setArguments(args);
		return f;
	}

	private OnVenueCategorySelectedListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnVenueCategorySelectedListener, or this cast throws.
		mListener = (OnVenueCategorySelectedListener) activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data = getArguments();
		if (data != null) {
			data.getParcelable("fake");

			mAdapterClassName = data.getString(KEY_ADAPTER_NAME);

			// The containsKey check is needed because getInt returns 0 for a missing key, which
			// would look like serial 0.
			if (data.containsKey(LOADER_ARG_TOPFILTER)) {
				mTopFilterSerial = data.getInt(LOADER_ARG_TOPFILTER);
			}
		}

	}

	@Override
	public void initDataset() {
		final Context context = getActivity();
		MergeAdapter adapter = new MergeAdapter();
		
		int topFilterSerial;
 		// For example, a serial of 5 from getInstance wins even when the setting is on; with no
 		// serial and the setting off, -1 is used.
 		if(mTopFilterSerial!=null){
 			topFilterSerial = mTopFilterSerial;
 		} else if (Settings.getBoolean("CONFIG_enable_venue_tab_top_filter", true)) {
 			topFilterSerial = TopFilter.getSelected(getActivity());
 	    } else {
 	    	topFilterSerial = -1;
 	    }
 		
		// The header and "All" row appear only when the filter tab is off and TopFilter is not
		// empty. Tapping "All" reports category -1L.
		if (!Settings.getBoolean("CONFIG_enable_venue_tab_top_filter", true)
				&& !TopFilter.isEmpty()) {
			adapter.addView(ViewUtil.makeListHeaderItem(context,
					R.string.categories));

			View fvAllView = ViewUtil.makeContextActionItem(getActivity()
					.getLayoutInflater(), R.drawable.placeholder_generic,
					getString(R.string.all), new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							mListener.onVenueCategorySelected(-1L);
						}
					}, true);

			adapter.addView(fvAllView);

		}

		if (mAdapterClassName != null) {
			try {
				// Any failure here, such as an unknown class, no matching public constructor, or
				// an object that is not a CursorAdapter, is caught and leaves the field unchanged.
				Class<?> adapterClazz = Class.forName(mAdapterClassName);
				Class<?>[] parameterTypes = new Class[3];
				parameterTypes[0] = Context.class;
				parameterTypes[1] = Cursor.class;
				parameterTypes[2] = OnVenueCategorySelectedListener.class;

				Constructor<?> con = adapterClazz
						.getConstructor(parameterTypes);

				Object[] parameters = new Object[3];
				parameters[0] = getActivity();
				// The cursor starts as null; the real one arrives through swapCursor in
				// onLoadFinished.
				parameters[1] = null;
				parameters[2] = mListener;

				Object adapterObj = con.newInstance(parameters);
				mVenueCategoryAdapter = (CursorAdapter) adapterObj;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (mAdapterClassName == null || mVenueCategoryAdapter == null) {
			mVenueCategoryAdapter = new VenueCategoryAdapter(context, null,
					mListener);
		}

		adapter.addAdapter(mVenueCategoryAdapter);
		setListAdapter(adapter);

		setEmptyText(getString(R.string.no_venues));
		// The list stays hidden, showing progress, until onLoadFinished reveals it.
		setListShown(false);
		Bundle args = new Bundle();
		args.putInt(LOADER_ARG_TOPFILTER, topFilterSerial);
		// restartLoader, unlike initLoader, discards any earlier loader, so a changed serial takes
		// effect each time initDataset runs.
		getLoaderManager().restartLoader(LOADER_VENUE_CATEGORY_ADAPTER,
				args, this);
	}

    /**
     * This only affects the next initDataset call. It is not written to the arguments, so a
     * recreated fragment uses the argument's serial instead.
     */
    public void setTopFilterSerial(int serial) {
    	mTopFilterSerial = serial;
    }

	/**
	 * Any id other than the category loader yields null.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SqlCursorLoader cursorLoader = null;

		switch (id) {
		case LOADER_VENUE_CATEGORY_ADAPTER:
			int topFilterSerial = args
					.getInt(LOADER_ARG_TOPFILTER);
			cursorLoader = VenueCategory
					.venueCategoriesCursorLoader(getActivity(),
							topFilterSerial, false);
			break;

		default:
			cursorLoader = null;
		}

		return cursorLoader;
	}

	public void onLoadFinished(Loader<Cursor> cursorLoader,
			Cursor data) {
		// The merged list updates through the wrapped cursor adapter. The reveal is animated only
		// if the fragment is resumed.
		mVenueCategoryAdapter.swapCursor(data);

		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	public void onLoaderReset(Loader<Cursor> arg0) {
	}

}
