/*
 * Binds category rows from a cursor into one-line list rows, filling the thumbnail and title on a
 * separate thread. newView inflates a row with the shared click listener and a placeholder title.
 * bindView clears the old thumbnail, reads the row's serial, name and picture URL, tags the view
 * with the serial, and hands the loading to a new thread that stops early when the row has been
 * rebound.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.view.RowAdapter;

public class CategoryAdapter extends RowAdapter {
    private static final String TAG = "CategoryAdapter";
    
    private final View.OnClickListener mOnItemClickListener;
    private String mCategoryType;    
    
    /**
     * Create a new instance
     * 
     * @param context
     * @param c
     * @param item_click_listener
     * @param category_type
     */
    public CategoryAdapter(final Context context, final Cursor c, final View.OnClickListener item_click_listener, String category_type) {
        super(context, c);
        this.mOnItemClickListener = item_click_listener;
        this.mCategoryType = category_type;
    }
    

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        try {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.row_1line, parent, false);
            view.setOnClickListener(mOnItemClickListener);
            ((TextView) view.findViewById(R.id.title)).setText("Loading...");
            return view;
        } catch (Throwable e) {
            Logger.e("CategoryAdapter.newView()", e.toString() );
            // Any failure while inflating is logged and answered with null instead of being
            // thrown.
            return null;
        }
    }
    
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
        thumbnailIV.setVisibility(View.VISIBLE);
        // Clearing the bitmap keeps a recycled row from showing the previous category's picture
        // while the new one loads.
        thumbnailIV.setImageBitmap(null);
        final TextView categoryNameTV = (TextView) view.findViewById(R.id.title);
        // get the fields to display
        final int serial = cursor.getInt(0);
        final String categoryPictureUrl = cursor.getString(3);
        final String categoryName = cursor.getString(2);
        view.setTag(Integer.valueOf(serial));
        // initiate a separate thread to populate the image and the name
        new Thread(new Runnable() {
            @Override
            public void run() {
                // isRebound is asked with this row's serial before each step, so a view reused for
                // another row in the meantime is not filled with stale data.
                if (isRebound(view, serial)) {
                    return;
                }
                populateImageView(thumbnailIV, categoryPictureUrl);
                if (isRebound(view, serial)) {
                    return;
                }
                populateTextView(categoryNameTV, categoryName);
            }
        }).start();
    }
}
