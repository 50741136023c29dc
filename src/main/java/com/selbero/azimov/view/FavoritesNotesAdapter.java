/*
 * Lists notes from a cursor that holds note id, item type, item serial and rating in columns 0 to
 * 3, and groups them under section headers. bindView shows a header on the first row and wherever
 * the type differs from the previous row, which it finds by stepping the cursor back one row and
 * forward again. Title and subtitle come from an Event or an Index built from the serial, chosen
 * by the type.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.Logger;

public class FavoritesNotesAdapter extends RowAdapter {

    private static final String TAG = "FavoritesNotesAdapter";

    private View.OnClickListener mItem_click_listener;

    public FavoritesNotesAdapter(
            Context context,
            Cursor c,
            View.OnClickListener item_click_listener) {
        super(context, c);
        mItem_click_listener = item_click_listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        // Inflation failures are logged and null is returned.
        try {
            LayoutInflater li = LayoutInflater.from(context);
            view = li.inflate(R.layout.notes_row, parent, false);
            view.setOnClickListener(mItem_click_listener);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText("Loading...");
        } catch (Throwable e) {
            Logger.e("FavoritesNotesAdapter.newView()", e.toString());
            view = null;
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // set the tag
        // column 0
        int noteId = cursor.getInt(0);
        view.setTag(noteId);

        // column 1
        String type = cursor.getString(1);

        // column 2
        int serial = cursor.getInt(2);

        // column 3
        float rating = cursor.getFloat(3);

        TextView notesHeader = (TextView) view
                .findViewById(R.id.notes_header);

        // set the section header
        if (cursor.isFirst())
        {
            notesHeader.setVisibility(View.VISIBLE);
            // Any type other than "event" gets the participants heading.
            String title;
            if (type.equals("event")) {
                title = context.getString(R.string.schedule);
            }
            else {
                title = context.getString(R.string.participants);
            }
            notesHeader.setText(title);
        }
        else {
            cursor.moveToPrevious();
            // move to previous cursor in order to compare with
            // previous row
            if (!cursor.getString(1).equals(type)) {
                notesHeader.setVisibility(View.VISIBLE);
                notesHeader.setText((type.equals("event")) ? context
                        .getString(R.string.schedule)
                        : context
                                .getString(R.string.participants));
            }
            else {
                // GONE is set explicitly because a reused row may still show a header.
                notesHeader.setVisibility(View.GONE);
            }

            // move back to last cursor
            cursor.moveToNext();
        }

        // set the titles and subtitles
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        // Types other than "event" and "event_type" leave the title and subtitle as they were in
        // the reused view.
        if (type.equals("event")) {

            Event event = new Event(serial);
            title.setText(event.name());
            subtitle
                    .setText(event.getDayTimeFormatted(context));

        }
        else if (type.equals("event_type")) {

            Index index = new Index(serial);
            title.setText(index.name());
            subtitle.setText(index.subtitle());
        }

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.notesRatingBar);
        // The rating is set on every bind, so a reused row never keeps an old value.
        ratingBar.setRating(rating);
    }
}
