/*
 * Shows search results as one list built from a MergeAdapter with up to three sections: events,
 * indexes and venues. Each section is a header view plus a ShowMoreCursorAdapter, and each is
 * enabled by its own Settings flag. Queries arrive as INTENT_TEXT_SEARCH broadcasts, or from
 * Search_Bar_F.mText when the dataset is first built. searchText then restarts one loader per
 * enabled section. onCreateLoader builds each query from the text and the top filter serial, and
 * onLoadFinished writes the row count into the section header and hands the cursor to that
 * section's adapter. Row clicks go to the host activity, which must implement the three selection
 * listeners.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.ShowMoreCursorAdapter;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Search;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

public class Search_List_F extends AzimovList_F implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final int LOADER_EVENTS_ADAPTER = 0;
	private static final int LOADER_VENUES_ADAPTER = 1;
	private static final int LOADER_INDEXES_ADAPTER = 2;
	/**
	 * Bundle key for the query text passed from searchText to onCreateLoader; its value is null
	 * for queries shorter than three characters.
	 */
	private static final String LOADER_ARG_TEXT = "com.selbero.azimov.fragments.Search_List_F.LOADER_ARG_TEXT";
	private static final String ARG_TOP_FILTER_SERIAL = "com.selbero.azimov.fragments.Search_List_F.ARG_TOP_FILTER_SERIAL";
	public static final String INTENT_TEXT_SEARCH = "com.selbero.azimov.fragments.Search_List_F.INTENT_TEXT_SEARCH";

	/**
	 * Callback
	 */
	private OnEventSelectedListener mOnEventSelectedListener;
	private OnVenueSelectedListener mOnVenueSelectedListener;
	private OnIndexSelectedListener mOnIndexSelectedListener;

	/**
	 * Views
	 */
	View mEventsHeader;
	ShowMoreCursorAdapter mEventsAdapter;
	View mVenuesHeader;
	ShowMoreCursorAdapter mVenuesAdapter;

	View mIndexesHeader = null;
	ShowMoreCursorAdapter mIndexesAdapter = null;

	/**
	 * Last text passed to searchText, before the short-query rule is applied; new text is compared
	 * against it so that an unchanged query does not restart the loaders.
	 */
	private String mSearchText = null;

	private BroadcastReceiver mReceiverTextSearch = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			Bundle extras = intent.getExtras();
			String textSearch = extras
					.getString(Search_List_F.INTENT_TEXT_SEARCH);

			// Assumes the broadcast carries the text extra; a repeated value, such as a second
			// broadcast of the same text, is ignored.
			if (!textSearch.equals(mSearchText)) {
				mSearchText = textSearch;
				searchText(mSearchText);
			}
		}
	};

	/**
	 * -1 when no argument was given; passed to every loader to scope the search.
	 */
	private Integer mTopFilterSerial = -1;

	/**
	 * Sets the scope on the field and in the arguments, so it is restored if the system
	 * recreates the fragment.
	 */
	public static Search_List_F getInstance(int topFilterSerial) {
		Search_List_F searchlf = new Search_List_F();
		// Set both directly and in the arguments: onActivityCreated reads it back from the
		// arguments, so an instance recreated without this factory still gets the same value.
		searchlf.mTopFilterSerial = topFilterSerial;
		Bundle args = new Bundle();
		args.putInt(ARG_TOP_FILTER_SERIAL, topFilterSerial);
		searchlf.setArguments(args);
		return searchlf;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getArguments() != null) {
			// Falls back to -1 if the key is absent.
			mTopFilterSerial = getArguments().getInt(ARG_TOP_FILTER_SERIAL, -1);
		}

		// Registered here and unregistered in onDestroyView, so broadcasts are received only while
		// the view exists.
		getActivity().registerReceiver(mReceiverTextSearch,
				new IntentFilter(Search_List_F.INTENT_TEXT_SEARCH));

		// Hide keyboard when scrolling
		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires on every scroll state change, so the keyboard closes as soon as the user
				// starts scrolling the results.
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void initDataset() {
		// Setup the adapter and loaders
		MergeAdapter mergedAdapter = new MergeAdapter();

		// EVENTS setup header & adapter
		if (Settings.getBoolean("CONFIG_enable_event_search", true)) {
			// Headers start with a count of 0; onLoadFinished rewrites their titles with the real
			// count.
			mEventsHeader = getHeader(0, R.string.search_header_events);
			mergedAdapter.addView(mEventsHeader);
			mEventsAdapter = new EventShowMoreAdapter(getActivity());
			mergedAdapter.addAdapter(mEventsAdapter);
		}

		// INDEX setup header & adapter
		if (Settings.getBoolean("CONFIG_enable_index_search", true)) {
			mIndexesHeader = getHeader(0, R.string.search_header_indexes);
			mergedAdapter.addView(mIndexesHeader);
			mIndexesAdapter = new IndexShowMoreAdapter(getActivity());
			mergedAdapter.addAdapter(mIndexesAdapter);
		}

		// VENUES setup header & adapter
		if (Settings.getBoolean("CONFIG_enable_venue_search", true)) {
			mVenuesHeader = getHeader(0, R.string.search_header_places);
			mergedAdapter.addView(mVenuesHeader);
			mVenuesAdapter = new VenueShowMoreAdapter(getActivity());
			mergedAdapter.addAdapter(mVenuesAdapter);
		}

		// Sections appear in the order they were added: events, indexes, venues. A disabled
		// section leaves its header and adapter fields null.
		getListView().setAdapter(mergedAdapter);
		setListShown(true);
		hideActivityIndicator();

		// Picks up a query typed before this list existed. With the static text still empty and
		// mSearchText null, the equals check is false, so a search with empty text runs, which
		// searchText turns into a null query.
		if (!Search_Bar_F.mText.equals(mSearchText)) {
			mSearchText = Search_Bar_F.mText;
			searchText(Search_Bar_F.mText);
		}
	}

	public void searchText(String text) {
		// Queries shorter than three characters are sent as null: "ab" gives a null text, while
		// "abc" is tracked in analytics and sent as it is. restartLoader discards any loader
		// already running under that id, so earlier queries stop delivering results.
		if (text.length() < 3) {
			text = null;
		} else {
			AnalyticsUtils
					.getInstance(getActivity().getApplicationContext())
					.trackEvent(
							"Search",
							"refreshSearchResults",
							text,
							0);
		}
		Bundle args = new Bundle();
		args.putString(Search_List_F.LOADER_ARG_TEXT, text);

		// Each loader is restarted only when its section is enabled under the same flag that
		// initDataset used, so onLoadFinished finds that section's header and adapter set up.
		if (Settings.getBoolean("CONFIG_enable_event_search", true)) {
			getLoaderManager().restartLoader(LOADER_EVENTS_ADAPTER, args, this);
		}
		if (Settings.getBoolean("CONFIG_enable_venue_search", true)) {
			getLoaderManager().restartLoader(LOADER_VENUES_ADAPTER, args, this);
		}
		if (Settings.getBoolean("CONFIG_enable_index_search", true)) {
			getLoaderManager().restartLoader(LOADER_INDEXES_ADAPTER, args, this);
		}
	}

	private View getHeader(int count, int headerResId) {
		String header = getHeaderTitle(count, headerResId);
		return ViewUtil.makeListHeaderItem(getActivity(), header);
	}

	private String getHeaderTitle(int count, int headerResId) {
		// The title is the plural form for count, followed by search_in and then the category, all
		// upper-cased; count both selects the plural form and fills its placeholder.
		String x_results = getResources().getQuantityString(R.plurals.x_results, count, count);
		String in = getString(R.string.search_in);
		String category = getString(headerResId);
		return (x_results + in + category).toUpperCase();
	}

	/**
	 * Relies on the header view built by ViewUtil.makeListHeaderItem having a TextView with id
	 * title.
	 */
	private void updateHeaderTitle(int count, View headerView, int headerResId) {
		((TextView) headerView.findViewById(R.id.title))
				.setText(getHeaderTitle(count, headerResId));
	}

	/** Search for events */
	private class EventShowMoreAdapter extends ShowMoreCursorAdapter {

		public EventShowMoreAdapter(Context context) {
			super(context, null, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ShowMoreCursorAdapter.ViewHolder vh = (ShowMoreCursorAdapter.ViewHolder) view
					.getTag();

			// Column 0 is read as the event serial; the Event model is built from it and supplies
			// every field shown in the row.
			final int serial = cursor.getInt(0);
			Event event = new Event(serial);

			((TextView) vh.getView(R.id.title)).setText(event.name());

			TextView subtitle = ((TextView) vh.getView(R.id.subtitle));
			String sub = event.subtitle();
			// Falls back to the venue name when the event has no subtitle, and the subtitle is
			// then always made visible.
			if (TextUtils.isEmpty(sub)) {
				sub = event.getVenueName(context);
			}
			subtitle.setText(sub);
			subtitle.setVisibility(View.VISIBLE);

			ImageUtil.populateImageView(
					(ImageView) vh.getView(R.id.thumbnail),
					event.picture_url());

			final int topFilter = event.top_filter_ref();
			// A new listener is set on every bind, so a recycled row always reports the serial and
			// top filter of the event it now shows.
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					if (mOnEventSelectedListener != null)
						mOnEventSelectedListener.onEventSelected(serial,
								topFilter);
				}
			});
		}
	}

	/** Search for venues */
	private class VenueShowMoreAdapter extends ShowMoreCursorAdapter {

		public VenueShowMoreAdapter(Context context) {
			super(context, null, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ShowMoreCursorAdapter.ViewHolder vh = (ShowMoreCursorAdapter.ViewHolder) view
					.getTag();

			final int serial = cursor.getInt(0);
			Venue venue = new Venue(serial);

			((TextView) vh.getView(R.id.title)).setText(venue.name());

			TextView subtitle = ((TextView) vh.getView(R.id.subtitle));
			// The subtitle is hidden when this venue has none, so a recycled row does not keep a
			// subtitle from an earlier venue.
			if (!TextUtils.isEmpty(venue.subtitle())) {
				subtitle.setText(venue.subtitle());
				subtitle.setVisibility(View.VISIBLE);
			} else {
				subtitle.setText(null);
				subtitle.setVisibility(View.GONE);
			}

			ImageView thumb = ((ImageView) vh.getView(R.id.thumbnail));
			// The placeholder is set first so that a recycled row drops the previous venue's image
			// before populateImageView runs.
			thumb.setImageResource(R.drawable.placeholder_generic);
			ImageUtil.populateImageView(thumb, venue.picture_url());

			final int topFilterRef = venue.topFilterRef();
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					if (mOnVenueSelectedListener != null)
						mOnVenueSelectedListener.onVenueSelected(serial,
								topFilterRef);
				}
			});

		}
	}

	private class IndexShowMoreAdapter extends ShowMoreCursorAdapter {

		public IndexShowMoreAdapter(Context context) {
			super(context, null, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ShowMoreCursorAdapter.ViewHolder vh = (ShowMoreCursorAdapter.ViewHolder) view
					.getTag();

			final int serial = cursor.getInt(0);
			Index index = new Index(serial);

			((TextView) vh.getView(R.id.title)).setText(index.name());
			TextView subtitle = ((TextView) vh.getView(R.id.subtitle));
			// Same hide-on-empty handling as for venues, so recycled rows do not keep an earlier
			// subtitle.
			if (!TextUtils.isEmpty(index.subtitle())) {
				subtitle.setText(index.subtitle());
				subtitle.setVisibility(View.VISIBLE);
			} else {
				subtitle.setText(null);
				subtitle.setVisibility(View.GONE);
			}

			ImageUtil.populateImageView(
					(ImageView) vh.getView(R.id.thumbnail),
					index.picture_url());

			final int topFilter = index.top_filter_ref();
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					if (mOnIndexSelectedListener != null)
						mOnIndexSelectedListener.onIndexSelected(serial,
								topFilter);
				}
			});
		}
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Shown once for each loader created; a search with all three sections enabled creates
		// three loaders, and each onLoadFinished hides the indicator again.
		showActivityIndicator();
		SqlCursorLoader loader = null;

		// An id other than the three loader constants returns null.
		switch (id) {
		case LOADER_EVENTS_ADAPTER:
			loader = Search.eventsLoader(getActivity(),
					args.getString(LOADER_ARG_TEXT), mTopFilterSerial);
			break;
		case LOADER_VENUES_ADAPTER:
			loader = Search.venuesLoader(getActivity(),
					args.getString(LOADER_ARG_TEXT), mTopFilterSerial);
			break;

		case LOADER_INDEXES_ADAPTER:
			loader = Search.indexesLoader(getActivity(),
					args.getString(LOADER_ARG_TEXT), mTopFilterSerial);
			break;
		}
		return loader;
	}

	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		hideActivityIndicator();
		switch (cursorLoader.getId()) {
		case LOADER_EVENTS_ADAPTER:
			// The header count comes from the cursor, so 0 rows gives the zero plural form.
			updateHeaderTitle(cursor.getCount(), mEventsHeader,
					R.string.search_header_events);
			// Reset before the cursor swap so that each new result set starts unexpanded.
			mEventsAdapter.setExpanded(false);
			mEventsAdapter.swapCursor(cursor);
			break;
		case LOADER_VENUES_ADAPTER:
			updateHeaderTitle(cursor.getCount(), mVenuesHeader,
					R.string.search_header_places);
			mVenuesAdapter.setExpanded(false);
			mVenuesAdapter.swapCursor(cursor);
			break;
		case LOADER_INDEXES_ADAPTER:
			updateHeaderTitle(cursor.getCount(), mIndexesHeader,
					R.string.search_header_indexes);
			mIndexesAdapter.setExpanded(false);
			mIndexesAdapter.swapCursor(cursor);
			break;
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		hideActivityIndicator();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement all three listener interfaces; a failed cast is
		// rethrown with a message naming them.
		try {
			mOnEventSelectedListener = (OnEventSelectedListener) activity;
			mOnVenueSelectedListener = (OnVenueSelectedListener) activity;
			mOnIndexSelectedListener = (OnIndexSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement OnEventSelectedListener, OnVenueSelectedListener, OnIndexSelectedListener");
		}
	}

	@Override
	public void onDestroyView() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the exception is logged so that view teardown continues.
			getActivity().unregisterReceiver(mReceiverTextSearch);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}
}
