/*
 * Binds event rows from a cursor whose columns are found through Event.PROJECTION_EVENTS. newView
 * inflates a row and keeps a ViewHolder under a keyed tag. bindView clears every child, reads all
 * column values on the calling thread, tags the row with the event serial, and then starts a new
 * thread that formats times, looks up favorite state and distance, and fills the holder. Since
 * rows are recycled, that thread calls isRebound before each group of writes and stops at the
 * first check that returns true. getEventFromViewTag turns a row's plain tag back into an Event.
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
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.ViewUtil;

public class EventAdapter extends RowAdapter {

    private static final String TAG = "EventAdapter";
    private FragmentActivity mActivity;
    private final View.OnClickListener mItemClickListener;
    /**
     * False selects Event.getTimeFormatted and true selects getDateTimeFormatted; each bind thread
     * reads it, so a change affects only rows bound after it.
     */
    private boolean mUseDateTimeFormat = false;

    public EventAdapter(FragmentActivity activity, Cursor cursor, View.OnClickListener itemClickListener) {
        super(activity, cursor);
        mActivity = activity;
        mItemClickListener = itemClickListener;
    }

    /**
     * ViewHolder for this adapter
     */
    private class ViewHolder {

        ImageView favorite;
        ImageView thumbnail;
        TextView date;
        TextView name;
        TextView subtitle;
        TextView eventDistance;
        View onNow;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The child lookups happen once per inflated row. The holder goes under a keyed tag
        // because bindView overwrites the plain tag with the event serial.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.event_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.favorite = (ImageView) view.findViewById(R.id.favorite);
        holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
        holder.onNow = view.findViewById(R.id.event_on_now);
        holder.eventDistance = (TextView) view.findViewById(R.id.event_distance);

        view.setTag(R.id.tag_view_holder_id, holder);
        // Every row gets the single listener passed to the constructor.
        view.setOnClickListener(mItemClickListener);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_view_holder_id);

        // Reset the views
        holder.favorite.setVisibility(View.VISIBLE);
        // A recycled row still shows its previous event until the thread writes, so every field is
        // cleared first; onNow starts hidden and is shown only for an event that is running.
        holder.favorite.setSelected(false);
        holder.thumbnail.setVisibility(View.VISIBLE);
        holder.thumbnail.setImageBitmap(null);
        holder.date.setVisibility(View.VISIBLE);
        holder.date.setText(null);
        holder.name.setVisibility(View.VISIBLE);
        holder.name.setText(null);
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setText(null);
        holder.onNow.setVisibility(View.GONE);
        holder.eventDistance.setVisibility(View.VISIBLE);
        holder.eventDistance.setText(null);

        // All cursor values are copied into finals before the thread starts, since the adapter can
        // move the cursor to other rows once bindView returns.
        final int eventSerial = cursor.getInt(Event.PROJECTION_EVENTS.index("_id"));
        final String eventName = cursor.getString(
                Event.PROJECTION_EVENTS.index("event.name"));
        final String eventTimeStart = cursor.getString(
                Event.PROJECTION_EVENTS.index("event.time_start"));
        final String eventTimeStop = cursor.getString(
                Event.PROJECTION_EVENTS.index("event.time_stop"));
        // tba and show_whatson are stored as integers, and only the value 1 counts as true.
        final boolean eventTba = cursor.getInt(
                Event.PROJECTION_EVENTS.index("event.tba")) == 1;
        final String eventTimeDisplay = cursor.getString(
                Event.PROJECTION_EVENTS.index("event.time_display"));
        final boolean eventShowWhatson = cursor.getInt(
                Event.PROJECTION_EVENTS.index("event.show_whatson")) == 1;
        final String eventPictureUrl = cursor.getString(
                Event.PROJECTION_EVENTS.index("event.picture_url"));
        final String eventSubtitle = cursor.getString(
                Event.PROJECTION_EVENTS.index("event.subtitle"));

        final String eventVenueAddress = cursor.getString(
                Event.PROJECTION_EVENTS.index("venue.address_street"));
        final Double eventVenueGpsLat = cursor.getDouble(
                Event.PROJECTION_EVENTS.index("venue.gps_lat"));
        final Double eventVenueGpsLon = cursor.getDouble(
                Event.PROJECTION_EVENTS.index("venue.gps_long"));
        final String eventVenueName = cursor.getString(
                Event.PROJECTION_EVENTS.index("venue.name"));

        // The plain tag holds the serial that isRebound receives with this view and that
        // getEventFromViewTag reads back.
        view.setTag(eventSerial);

        // Load and/or show data for views
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Load image view
                if (isRebound(view, eventSerial)) return;
                populateImageView(holder.thumbnail, eventPictureUrl);

                // Populate text views
                String timeFormatted;
                if (mUseDateTimeFormat) {
                    timeFormatted = Event.getDateTimeFormatted(
                            context,
                            eventTimeStart,
                            eventTimeStop,
                            eventTba,
                            eventShowWhatson,
                            eventTimeDisplay);
                } else {
                    timeFormatted = Event.getTimeFormatted(
                            context,
                            eventTimeStart,
                            eventTimeStop,
                            eventTba,
                            eventShowWhatson,
                            eventTimeDisplay);
                }
                if (isRebound(view, eventSerial)) return;
                populateTextView(holder.date, timeFormatted);

                populateTextView(holder.name, eventName);
                // When the subtitle is null or empty, the venue name fills that line instead.
                if (TextUtils.isEmpty(eventSubtitle)) {
                    populateTextView(holder.subtitle, eventVenueName);
                } else {
                    populateTextView(holder.subtitle, eventSubtitle);
                }

                // Favorite view
                if (isRebound(view, eventSerial)) return;
                // Favorite state is looked up on the bind thread, and the row is checked again
                // afterwards because the lookup takes time before its result is applied.
                Boolean isFavoriteSelected = ViewUtil.isFavoriteSelected(holder.favorite, "event", eventSerial, mActivity, null);
                if (isRebound(view, eventSerial)) return;
                populateFavorite(holder.favorite, isFavoriteSelected);

                // Event distance
                if (Venue.isDirectionsAvailable(eventVenueGpsLat, eventVenueGpsLon, eventVenueAddress)) {
                    String distance = LocationUtil.distance(context,
                            Venue.location(eventVenueGpsLat, eventVenueGpsLon));
                    if (isRebound(view, eventSerial)) return;
                    EventAdapter.this.populateTextView(holder.eventDistance, distance);
                }

                // On Now flag
                boolean isOnNow = Event.isOn(eventTimeStart, eventTimeStop);
                // Only a running event touches onNow; otherwise it stays GONE from the reset.
                if (isOnNow) {
                    if (isRebound(view, eventSerial)) return;
                    populateVisibleView(holder.onNow, isOnNow);
                }
            }
        }).start();
    }

    /**
     * Accepts either form of tag: an Integer serial, as set by bindView, becomes a new Event, and
     * an Event tag is returned as it is; a missing or other tag gives null.
     */
    public static Event getEventFromViewTag(View view) {
        Object tag = view.getTag();
        Event event = null;
        if (tag != null) {
            if (tag instanceof Integer) {
                event = new Event((Integer) tag);
            } else if (tag instanceof Event) {
                event = (Event) tag;
            }
        }
        return event;
    }

    public void setUseDateTimeFormat(boolean useLongFormat) {
        mUseDateTimeFormat = useLongFormat;
    }
}
