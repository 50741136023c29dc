/*
 * Lists the events of the venue given by the "serial" argument, using a cursor from
 * Venue.eventsWithDetails shown through an EventAdapter. onActivityCreated builds the venue before
 * calling super, which runs initDataset. Tapping an event opens EventType_Activity, and the list
 * is scrolled to the first event that has not started yet.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.selbero.azimov.EventType_Activity;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.view.EventAdapter;

import java.util.Date;

public final class Venue_ListEvents_F extends AzimovList_F {
    public int    serial;
    private Venue venue;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // the venue is read by initDataset, which the base class runs
        try {
            this.serial = getArguments().getInt("serial");
            venue = new Venue(serial);
        } catch (NullPointerException e) {
            // Without arguments venue stays null, and initDataset would then fail on
            // venue.eventsWithDetails().
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initDataset() {
        SQLiteCursor cursor_ = venue.eventsWithDetails();

        CursorAdapter adapter = new EventAdapter(getActivity(), cursor_, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Event event = EventAdapter.getEventFromViewTag(v);
                if (event != null)
                {
                    Intent intent = new Intent(v.getContext(), EventType_Activity.class);
                    intent.putExtra("serial", event.event_type_serial());
                    int previousPosition = 0;
                    // previousPosition is copied from the host activity's intent when present, and
                    // defaults to 0, so the opened activity receives the same value.
                    if (getActivity().getIntent().getExtras().containsKey("previousPosition"))
                    {
                        previousPosition =
                                getActivity().getIntent().getExtras().getInt("previousPosition");
                    }
                    intent.putExtra("previousPosition", previousPosition);
                    intent.putExtra("firstEventDate", event.serial());
                    startActivity(intent);
                }
            }
        });

        setListAdapter(adapter);

        // Select the first event that starts after now
        if (cursor_.getCount() > 0)
        {
            // moveToNext stops at the first start time after now; if every event has started, it
            // runs past the last row and the position ends equal to getCount(). Example: with
            // three rows where only the last is in the future, the loop stops at 2 and row 2 is
            // selected; with three past rows it ends at 3 and nothing is selected.
            while (cursor_.moveToNext()) {
                Date date = DateUtil.datetime_from_iso(cursor_.getString(Event.PROJECTION_EVENTS.index("event.time_start")));

                if (date.after(new Date()))
                {
                    break;
                }
            }
            if (cursor_.getPosition() != cursor_.getCount())
            {
                setSelection(cursor_.getPosition());
            }
        }

        // When attached, the activity manages the cursor's lifecycle; otherwise nothing owns it,
        // so it is closed here.
        if (getActivity() != null)
        {
            getActivity().startManagingCursor(cursor_);
        }
        else
        {
            cursor_.close();
        }
    }

}
