/*
 * Lists the events of one category, ordered by event start time, using a cursor loader. The
 * category serial comes from the Category.KEY_SERIAL argument and is -1 when absent. The header
 * shows the category name, or "All" when no name is found. Tapping a row reads the Event from the
 * row's tag and passes its serial and top filter reference to the host, which must implement
 * OnEventSelectedListener.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.EventAdapter;

public class EventList_F extends AzimovList_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_EVENTS_ADAPTER = 0;

    /**
     * Stays -1 when no category argument is given; it reaches the loader as the string "-1".
     */
    private int mEventCategorySerial = -1;

    private EventAdapter mAdapter;

    private OnEventSelectedListener mOnEventSelectedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here with ClassCastException.
        mOnEventSelectedListener = (OnEventSelectedListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The analytics event is sent only when a category was supplied.
        if (args != null && args.containsKey(Category.KEY_SERIAL)) {
            mEventCategorySerial = args.getInt(Category.KEY_SERIAL);
            String categoryName = EventCategory.getName(mEventCategorySerial);
            AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                          .trackEvent("Schedule Category", "Schedule Category", categoryName, 0);
        }
    }

    @Override
    public void initDataset() {
        MergeAdapter mergeAdapter = new MergeAdapter();

        String categoryName = EventCategory.getName(mEventCategorySerial);
        // A null or empty name, as for serial -1, falls back to the "All" label.
        if (TextUtils.isEmpty(categoryName)) {
            categoryName = getString(R.string.all);
        }

        mergeAdapter.addView(ViewUtil.makeListHeaderItem(getActivity(), categoryName));
        mAdapter = new EventAdapter(getActivity(), null, mOnItemClickListener);
        mAdapter.setUseDateTimeFormat(true);
        mergeAdapter.addAdapter(mAdapter);

        setListAdapter(mergeAdapter);
        setEmptyText(getString(R.string.no_events));
        setListShown(false);

        // initLoader reuses an existing loader with this id, so a second call keeps its current
        // data and does not query again.
        getLoaderManager().initLoader(LOADER_EVENTS_ADAPTER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader cursorLoader = null;
        switch (id) {
            case LOADER_EVENTS_ADAPTER: {
                // Filters by the category serial as a string and sorts on "event.time_start".
                cursorLoader = Event.eventsCursorLoader(getActivity(),
                        null, null, -1,
                        String.valueOf(mEventCategorySerial), null, -1.0, "event.time_start", false);
                break;
            }
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        mAdapter.swapCursor(data);

        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mOnEventSelectedListener != null) {
                final Event event = EventAdapter.getEventFromViewTag(v);
                // Rows whose tag yields no Event are ignored.
                if (event == null) {
                    return;
                }

                mOnEventSelectedListener.onEventSelected(event.serial(), event.top_filter_ref());
            }
        }
    };
}
