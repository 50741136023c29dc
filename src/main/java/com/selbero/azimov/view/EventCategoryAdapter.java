/*
 * Shows event categories as one-line rows with a thumbnail, from a cursor whose first column is a
 * serial. newView only inflates the row and attaches the shared click listener, and bindView fills
 * it in. A serial of -1 marks a row with no category behind it, titled from column 1. Other rows
 * are tagged with an EventCategory, titled with its name and type count, and given its picture or
 * a placeholder, with the view recorded under the picture URL for a later update.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.util.Logger;

public class EventCategoryAdapter extends RowAdapter {

    private static final String TAG = "EventCategoryAdapter";
    private final View.OnClickListener item_click_listener_;

    public EventCategoryAdapter(Context context, Cursor cursor, View.OnClickListener item_click_listener) {
        super(context, cursor);
        item_click_listener_ = item_click_listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        // An inflation failure is logged and the method returns null.
        try {
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.row_1line, parent, false);
            view.setOnClickListener(item_click_listener_);
            TextView event_category_name = (TextView) view.findViewById(R.id.title);
            // The placeholder text stays until bindView sets the real title.
            event_category_name.setText("Loading...");
        } catch (final Throwable e) {
            Logger.e(TAG + ".newView()", e.toString());
            view = null;
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        thumbnail.setVisibility(View.VISIBLE);
        TextView event_category_name = (TextView) view.findViewById(R.id.title);
        int serial = cursor.getInt(0);
        // Such a row is tagged with the Integer -1 rather than a category and always shows the
        // generic placeholder.
        if (serial == -1) {
            view.setTag(-1);
            thumbnail.setImageResource(R.drawable.placeholder_generic);
            event_category_name.setText(cursor.getString(1));
        } else {
            EventCategory event_category = new EventCategory(serial);
            int nb_event_types = event_category.event_categories_types();
            view.setTag(event_category);

            Bitmap event_category_picture = event_category.picture(this);

            // Without a ready picture, the placeholder is shown and the view is kept under the
            // picture URL, unless that URL is null.
            if (event_category_picture != null) {
                thumbnail.setImageBitmap(event_category_picture);
            } else {
                thumbnail.setImageResource(R.drawable.placeholder_generic);
                if (event_category.picture_url() != null) {
                    uri_lookup_.put(event_category.picture_url(), view);
                }
            }

            // The type count follows in parentheses, so a category named Music with 4 types reads
            // "Music (4)".
            event_category_name.setText(event_category.name() + " (" + nb_event_types + ")");
        }
    }
}
