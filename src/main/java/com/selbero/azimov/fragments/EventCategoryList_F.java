/*
 * Lists event categories from a cursor loader and reports the tapped category's serial to the host
 * activity. When the top-filter config is disabled, the list starts with an "All" row that shows
 * the event count and sends -1. The top filter passed to the loader comes from the factory
 * argument, then the stored selection, then -1. The host must implement
 * OnEventCategorySelectedListener.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryAdapter;
import com.selbero.azimov.interfaces.OnEventCategorySelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

public class EventCategoryList_F extends AzimovList_F implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The same key is used for the fragment arguments and for the loader argument bundle.
     */
    private final static String LOADER_ARG_TOPFILTER = "LOADER_ARG_TOPFILTER";
    
    private static final int LOADER_EVENT_CATEGORY_ADAPTER = 0;
    
    private CategoryAdapter mEventCategoryAdapter;
    
    private OnEventCategorySelectedListener mOnSelectedListener;
    
    /**
     * Null until getInstance sets it or initDataset restores it from the arguments.
     */
    private Integer mTopFilterSerial = null;
    
    /**
     * Static helper to pass in a top filter category
     */
    public static EventCategoryList_F getInstance(int topFilterSerial) {
    	EventCategoryList_F eventCategoryList = new EventCategoryList_F();
    	// Set as a field and also as arguments, so the value is restored when the system
    	// recreates the fragment.
    	eventCategoryList.mTopFilterSerial = Integer.valueOf(topFilterSerial);
    	Bundle fragmentArgs = new Bundle();
    	fragmentArgs.putInt(LOADER_ARG_TOPFILTER, topFilterSerial);
    	eventCategoryList.setArguments(fragmentArgs);
    	return eventCategoryList;
    }
    
    @Override
    public void analyticsTrack() {
        super.analyticsTrack();
        // Adds a named page view on top of the class-name tracking done by the base class.
        AnalyticsUtils.getInstance(getActivity().getApplicationContext())
        .trackPageView("ViewEventCategory");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A host that does not implement the listener fails here with ClassCastException; the
        // click handlers still check for null.
        mOnSelectedListener = (OnEventCategorySelectedListener) getActivity();
    }

    /**
     * Called to initialize the dataset
     */
    @Override
    public void initDataset(){
        MergeAdapter mergeAdapter = new MergeAdapter();

        // The config defaults to true, which skips the "All" row and both headers.
        if (!Settings.getBoolean("CONFIG_enable_event_category_top_filter", true)) {
            //"All" header
            mergeAdapter.addView(ViewUtil.makeListHeaderItem(getActivity(), R.string.all));

            //The ListView view
            View attView = getActivity().getLayoutInflater().inflate(R.layout.row_1line, null, false);
            //Our rows title
            final TextView attViewTitle = (TextView) attView.findViewById(R.id.title);
            // Gives, for example, "All (42)"; the count is read once each time the dataset is
            // built.
            attViewTitle.setText(getString(R.string.all) + " (" + Event.numEvents() +")" );
            //Set onclick listener
            attView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	 if (mOnSelectedListener != null){
                         // -1 is the marker for "all categories".
                         mOnSelectedListener.onEventCategorySelected(-1L);
                     }
                }
            });
            //Add to merged adapter
            mergeAdapter.addView(attView);
            //Show category header
            mergeAdapter.addView(ViewUtil.makeListHeaderItem(getActivity(), R.string.categories));
        }

        //Top filter var
        int topFilterSerial;
        
        // After the system recreates the fragment the field is null again, so the value is
        // recovered from the arguments.
        if (mTopFilterSerial == null && getArguments() != null
                && getArguments().containsKey(LOADER_ARG_TOPFILTER)) {
            mTopFilterSerial = Integer.valueOf(getArguments().getInt(LOADER_ARG_TOPFILTER));
        }

        // An explicit serial wins; the stored selection is used only when the top-filter config is
        // disabled; otherwise -1 means no filter.
        if (mTopFilterSerial != null) {
        	topFilterSerial = mTopFilterSerial.intValue();
        } else if (!Settings.getBoolean("CONFIG_enable_event_category_top_filter", true)) {
        	//Get default topfilter from settings
        	topFilterSerial = TopFilter.getSelected(getActivity());
        } else {
        	//No top filter
        	topFilterSerial = -1;
        }
        
        // Starts with no cursor; onLoadFinished supplies one.
        mEventCategoryAdapter = new CategoryAdapter(getActivity(), null, mOnClickListener, "event");
        mergeAdapter.addAdapter(mEventCategoryAdapter);

        setListAdapter(mergeAdapter);
        setEmptyText(getString(R.string.no_events));
        // The list stays hidden, with its progress state, until the first load finishes.
        setListShown(false);

        Bundle args = new Bundle();
        args.putInt(LOADER_ARG_TOPFILTER, topFilterSerial);

        // restartLoader makes each call use the current args; initLoader would keep an existing
        // loader built with the old filter.
        getLoaderManager().restartLoader(LOADER_EVENT_CATEGORY_ADAPTER, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader cursorLoader = null;
        switch (id) {
            case LOADER_EVENT_CATEGORY_ADAPTER: {
                int topFilterSerial = args.getInt(LOADER_ARG_TOPFILTER);

                cursorLoader = EventCategory.eventCategoriesCursorLoader(getActivity(), topFilterSerial, false);
                break;
            }
            // An unknown id returns a null loader.
            default:
            break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        mEventCategoryAdapter.swapCursor(data);
        // Animates the reveal only when the fragment is resumed.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor when the loader resets.
        mEventCategoryAdapter.swapCursor(null);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnSelectedListener != null) {
                Object tag = v.getTag();
                // Rows tagged with an Integer pass that value, which can be the "show all" marker;
                // Category tags pass their serial; a null or other tag is ignored.
                if (tag != null) {
                    if (tag instanceof Integer) {
                        mOnSelectedListener.onEventCategorySelected(((Integer) tag).intValue()); // in this one we can have "show all"
                    } else if (tag instanceof Category) {
                        mOnSelectedListener.onEventCategorySelected(((Category) tag).serial());
                    }
                }
            }
        }
    };
}
