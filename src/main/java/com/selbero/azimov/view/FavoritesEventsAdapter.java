/*
 * Shows favorite events from a cursor whose columns are found by name through
 * EventFavorites.PROJECTION_EVENTS. newView inflates a row with a placeholder title. bindView
 * copies the row's values out of the cursor, tags the view with the event serial and hands date
 * formatting, favorite and reminder lookups to a background thread. That thread checks isRebound
 * after each slow step and returns before touching the widgets once the view belongs to another
 * event, so a reused row is not filled with stale data.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ViewUtil;

import java.util.Date;

public class FavoritesEventsAdapter extends RowAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "EventAdapter";

    private View.OnClickListener mItemOnClickListener;

    /**
     * Passed to ViewUtil.isFavoriteSelected for each row's favorite view.
     */
    private View.OnClickListener mFavoriteOnClickListener;

    /**
     * Set on the reminder view only for events that have not started yet.
     */
    private View.OnClickListener mReminderOnClickListener;

    private FragmentActivity mActivity;

    public FavoritesEventsAdapter(FragmentActivity activity, Cursor c,
            View.OnClickListener itemClickListener,
            View.OnClickListener favClickListener,
            View.OnClickListener reminderClickListener) {
        super(activity, c);
        mItemOnClickListener = itemClickListener;
        mFavoriteOnClickListener = favClickListener;
        mReminderOnClickListener = reminderClickListener;
        mActivity = activity;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.event_row_reminder, parent, false);

        view.setOnClickListener(mItemOnClickListener);

        TextView title = (TextView) view.findViewById(R.id.name);
        // Placeholder text until the worker thread started in bindView sets the real name.
        title.setText("Loading...");

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

        // Bind layout components
        final ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
        final TextView dateTV = (TextView) view.findViewById(R.id.date);
        final TextView eventNameTV = (TextView) view.findViewById(R.id.name);
        final TextView eventSubtitleTV = (TextView) view.findViewById(R.id.subtitle);
        final View favoriteView = view.findViewById(R.id.favorite);
        final View reminder = view.findViewById(R.id.reminder);
        final View reminderSeparator = view.findViewById(R.id.reminder_separator);

        // Retrieve values
        final int eventSerial = cursor.getInt(
                EventFavorites.PROJECTION_EVENTS.index("_id"));
        final String eventName = cursor.getString(
                EventFavorites.PROJECTION_EVENTS.index("event.name"));
        final String eventTimeStart = cursor.getString(
                EventFavorites.PROJECTION_EVENTS.index("event.time_start"));
        final String eventTimeStop = cursor.getString(
                EventFavorites.PROJECTION_EVENTS.index("event.time_stop"));
        final String eventTimeDisplay = cursor.getString(
                EventFavorites.PROJECTION_EVENTS.index("event.time_display"));
        final String eventPictureUrl = cursor.getString(
                EventFavorites.PROJECTION_EVENTS.index("event.picture_url"));
        final String eventSubtitle = cursor.getString(
                EventFavorites.PROJECTION_EVENTS.index("event.subtitle"));
        final String eventVenueName = cursor.getString(
                EventFavorites.PROJECTION_EVENTS.index("venue.name"));

        // Store uid in the view
        view.setTag(eventSerial);

        // A new thread for every bind does the date formatting and database lookups; a thread
        // whose view has since been bound to another item stops without filling it.
        new Thread(new Runnable() {

            public void run() {
                if (isRebound(view, eventSerial)) {
                    return;
                }
                populateImageView(thumbnailIV, eventPictureUrl);

                // date
                String date = Event.getDateTimeFormatted(context, eventTimeStart, eventTimeStop,
                        false, false, eventTimeDisplay);

                // Checked again after the date formatting, because the view may have been rebound
                // while the thread worked.
                if (isRebound(view, eventSerial)) {
                    return;
                }
                populateTextView(dateTV, date);

                // name
                populateTextView(eventNameTV, eventName);

                // subtitle
                if (TextUtils.isEmpty(eventSubtitle)) {
                    populateTextView(eventSubtitleTV, eventVenueName);
                }
                else {
                    populateTextView(eventSubtitleTV, eventSubtitle);
                }

                // favorite
                Boolean isFavoriteSelected = ViewUtil.isFavoriteSelected(
                        favoriteView,
                        "event",
                        eventSerial,
                        mActivity,
                        mFavoriteOnClickListener);
                if (isRebound(view, eventSerial)) {
                    return;
                }
                populateFavorite(favoriteView, isFavoriteSelected);

                // reminder
                Date date_start = eventTimeStart == null ? null
                        : DateUtil.datetime_from_iso(eventTimeStart
                        );

                // show the reminder only for upcoming events
                if (date_start != null && date_start.after(new Date())) {
                    // For example, an event starting tomorrow shows the reminder and its
                    // separator, while one that started an hour ago hides both.
                    populateVisibleView(reminder, true);
                    populateVisibleView(reminderSeparator, true);
                    reminder.setOnClickListener(mReminderOnClickListener);
                    // A stored reminder value above zero counts as set.
                    boolean reminderState = EventFavorites.getReminder(context,
                            eventSerial) > 0;
                    if (isRebound(view, eventSerial)) {
                        return;
                    }
                    populateSelectedView(reminder, reminderState);
                }
                else {
                    // Both are hidden explicitly because a reused row may still show them from an
                    // upcoming event.
                    populateVisibleView(reminder, false);
                    populateVisibleView(reminderSeparator, false);
                }
            }
        }).start();
    }
}
