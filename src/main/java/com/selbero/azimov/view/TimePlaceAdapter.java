/*
 * Fills event rows from a cursor whose column 0 is an event serial, showing the venue name, the
 * day and time, and a favorite toggle. newView inflates the row with a loading text and the item
 * click listener; bindView builds the Event and its Venue from the serial and tags both the row
 * and the favorite button with the Event.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Favorites;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.Logger;

/**
 * Adapter for rows showing an event's venue and time.
 */
public class TimePlaceAdapter extends RowAdapter {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "TimePlaceAdapter";
    /**
     * The item_click_listener_.
     */
    private final View.OnClickListener item_click_listener_;
    /**
     * Passed to Favorites.flickerFavorite when an event is added to favorites.
     */
    private Activity mActivity;

    /**
     * Instantiates a new time place adapter.
     *
     * @param activity            the activity
     * @param cursor              the cursor
     * @param item_click_listener the item_click_listener
     */
    public TimePlaceAdapter(final Activity activity,
                            final Cursor cursor, final View.OnClickListener item_click_listener) {
        super(activity, cursor);
        item_click_listener_ = item_click_listener;
        mActivity = activity;
    }

    /* (non-Javadoc)
     * @see ResourceCursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context,
                        Cursor cursor,
                        ViewGroup v) {
        View v_return = null;
        try {
            final LayoutInflater li = LayoutInflater.from(context);
            v_return = li.inflate(R.layout.timeplace_row, v, false);
            v_return.setOnClickListener(item_click_listener_);
            ((TextView) v_return.findViewById(R.id.venue_name)).setText("Loading...");
        } catch (Throwable e) {
            Logger.e("TimePlaceAdapter.newView()", e.toString());
            v_return = null;
        }
        return v_return;
    }

    @Override
    public void bindView(final View v, final Context context, final Cursor cursor) {
        final int serial = cursor.getInt(0);
        final Event e = new Event(serial);
        final Venue venue = new Venue(e.venue_serial());

        // The Event tag lets the shared item click listener know which event the row shows.
        v.setTag(e);

        TextView text = (TextView) v.findViewById(R.id.venue_name);
        text.setText(venue.name());

        text = (TextView) v.findViewById(R.id.event_date);
        text.setText(e.getDayTimeFormatted(context));

        final ImageButton favorite = (ImageButton) v.findViewById(R.id.favorite);
        favorite.setTag(e);
        // Favorites.getDrawableResource picks the icon from the current favorite state.
        favorite.setImageResource(Favorites.getDrawableResource(e.isFavorite(context)));
        // The listener reads the event from the button's tag, so it always acts on the event the
        // row was last bound to.
        favorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Event e = (Event) v.getTag();
                e.invertFavorite(v.getContext());
                // Read back after the toggle: only an event that became a favorite flickers the
                // indicator and asks for a sync.
                if (e.isFavorite(context)) {
                    Favorites.flickerFavorite(mActivity);
                    ((ImageButton) v).setImageResource(R.drawable.btn_favorite_on);
                    Favorites.askForSync(context);
                } else
                    ((ImageButton) v).setImageResource(R.drawable.btn_favorite);
            }
        });
    }
}
