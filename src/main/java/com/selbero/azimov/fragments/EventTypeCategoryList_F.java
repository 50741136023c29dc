/*
 * Builds a list of event types from sections merged in a fixed order: attendees, the "all" option,
 * categories, sponsors. Each section is switched on or off by a should* hook, and subclasses
 * change the list by overriding these hooks and the append methods. Selections reach the host
 * through OnEventTypeCategorySelectedListener, with -1 meaning all types. The attendee row instead
 * opens the attendee list directly.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.AttendeeList_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryAdapter;
import com.selbero.azimov.interfaces.OnEventTypeCategorySelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.ViewUtil;

public class EventTypeCategoryList_F extends AzimovList_F {

    private OnEventTypeCategorySelectedListener mOnSelectedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here with ClassCastException.
        mOnSelectedListener = (OnEventTypeCategorySelectedListener) getActivity();
    }

    /**
     * Lets subclasses send their own rows' selections to the same host listener.
     */
    protected OnEventTypeCategorySelectedListener getOnCategorySelectedListener() {
        return mOnSelectedListener;
    }

    /**
     * Builds the list; the sections shown can be changed
     * by overriding the should* methods.
     */
    @Override
    protected void initDataset() {
        MergeAdapter mergeAdapter = new MergeAdapter();

        // The order of these checks fixes the order of the sections in the list.
        if (this.shouldShowAttendees()) {
            appendAttendees(mergeAdapter);
        }

        if (this.shouldShowAllOption()) {
            appendShowAllOption(mergeAdapter);
        }

        if (this.shouldShowCategories()) {
            appendCategories(mergeAdapter);
        }

        if (this.shouldShowSponsors()) {
            appendSponsors(mergeAdapter);
        }

        setListAdapter(mergeAdapter);
    }

    protected void appendShowAllOption(MergeAdapter adapter) {
        // Adds the "show all" event type option.
        adapter.addView(ViewUtil.makeListHeaderItem(getActivity(), R.string.all));

        // Gives, for example, "All (12)", using the event-type count from Index.
        String allString = getString(R.string.all) + " (" + Index.numEventTypes() + ")";
        View all = ViewUtil.makeContextActionItem(
                getActivity().getLayoutInflater(),
                R.drawable.placeholder_generic,
                allString,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnSelectedListener != null) {
                            // -1 is the marker for "all event types".
                            mOnSelectedListener.onEventTypeCategorySelected(-1L);
                        }
                    }
                }, true);

        adapter.addView(all);
    }

    protected void appendCategories(MergeAdapter adapter) {
        adapter.addView(ViewUtil.makeListHeaderItem(getActivity(), R.string.categories));
        Cursor c = Index.allCategories();
        // If the cursor is null, the header is still shown but no category rows follow it.
        if (c != null) {
            // The cursor is given to the adapter directly rather than through a loader.
            ListAdapter catAdapter = new CategoryAdapter(getActivity(), c, mOnClickListener, "event_type");
            adapter.addAdapter(catAdapter);
        }
    }

    protected void appendAttendees(MergeAdapter adapter) {
        adapter.addView(ViewUtil.makeListHeaderItem(getActivity(), R.string.attendees));

        //The ListView view
        View attView = getActivity().getLayoutInflater().inflate(R.layout.row_1line, null, false);
        //Our rows title
        TextView attViewTitle = (TextView) attView.findViewById(R.id.title);
        attViewTitle.setText(R.string.view_attendees);
        //Set onclick listener
        attView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts AttendeeList_Activity itself instead of going through the host's
                // listener.
                Intent intent = new Intent(getActivity(), AttendeeList_Activity.class);
                startActivity(intent);
            }
        });
        //add to merged adapter
        adapter.addView(attView);
    }

    /**
     * Empty by default; it runs only when shouldShowSponsors returns true, which it does not
     * unless a subclass overrides it.
     */
    protected void appendSponsors(MergeAdapter adapter) {
    }

    protected boolean shouldShowAllOption() {
        return true;
    }

    protected boolean shouldShowCategories() {
        return true;
    }

    protected boolean shouldShowAttendees() {
        // Attendees appear only when attendee syncing is enabled; the setting defaults to false.
        return Settings.getBoolean("CONFIG_enable_attendees_syncing", false);
    }

    protected boolean shouldShowSponsors() {
        return false;
    }


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnSelectedListener != null) {
                Object tag = v.getTag();
                // Integer tags pass their value and Category tags pass their serial; a null or
                // other tag is ignored.
                if (tag != null) {
                    if (tag instanceof Integer) {
                        mOnSelectedListener.onEventTypeCategorySelected(((Integer) tag).intValue());
                    } else if (tag instanceof Category) {
                        mOnSelectedListener.onEventTypeCategorySelected(((Category) tag).serial());
                    }
                }
            }
        }
    };
}
