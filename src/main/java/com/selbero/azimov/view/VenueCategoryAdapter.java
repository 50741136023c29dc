package com.selbero.azimov.view;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnVenueCategorySelectedListener;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.Logger;

/**
 * The Class VenueCategoryAdapter.
 */
public class VenueCategoryAdapter extends RowAdapter {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "VenueCategoryAdapter";
    /**
     * The m item click listener.
     */
    private final View.OnClickListener mItemClickListener;
    private OnVenueCategorySelectedListener mListener;

    /**
     * Instantiates a new venue category adapter.
     *
     * @param context             the context
     * @param cursor              the cursor
     * @param item_click_listener the item_click_listener
     */
    public VenueCategoryAdapter(Context context,
                                Cursor cursor, View.OnClickListener item_click_listener) {
        super(context, cursor);
        mItemClickListener = item_click_listener;
    }

    /**
     * VenueCategoryAdapter
     *
     * @param context   - context
     * @param cursor    - cursor
     * @param inlistener - set the onclick listener
     */
    public VenueCategoryAdapter(Context context, Cursor cursor, OnVenueCategorySelectedListener inlistener) {
        super(context, cursor);
        // A null listener leaves rows with no click listener at all instead of one that would call
        // a missing callback.
        if (inlistener != null) {
            mListener = inlistener;
            mItemClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();

                    // Tags may be an Integer serial, as bindView sets, or a VenueCategory; any
                    // other tag is ignored.
                    if (tag != null) {
                        if (tag instanceof Integer) {
                            mListener.onVenueCategorySelected(((Integer) tag).intValue());
                        } else if (tag instanceof VenueCategory) {
                            mListener.onVenueCategorySelected(((VenueCategory) tag).serial());
                        }
                    }

                }
            };
        } else {
            mItemClickListener = null;
        }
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
            v_return = li.inflate(R.layout.row_1line, v, false);
            v_return.setOnClickListener(mItemClickListener);
            ((TextView) v_return.findViewById(R.id.title)).setText("Loading...");
        } catch (Throwable e) {
            Logger.e("VenueCategoryAdapter.newView()", e.toString());
            v_return = null;
        }
        return v_return;
    }

    /* (non-Javadoc)
     * @see ResourceCursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        final ImageView thumbnailIV = (ImageView) v.findViewById(R.id.thumbnail);
        thumbnailIV.setVisibility(View.VISIBLE);
        // The image and text are cleared first so a recycled row does not show the previous
        // category while the thread fills it in.
        thumbnailIV.setImageBitmap(null);

        final TextView venueCategoryNameTV = (TextView) v.findViewById(R.id.title);
        venueCategoryNameTV.setText(null);

        final int venueCategorySerial = cursor.getInt(0);
        // Column 1 is read but its value is not used.
        cursor.getInt(1);
        final String venueCategoryName = cursor.getString(2);
        final String venueCategoryPictureUrl = cursor.getString(3);

        v.setTag(venueCategorySerial);

        // A new thread is started for every bind, so populateImageView and populateTextView run
        // off the UI thread and may finish after the row has been rebound; each step is skipped
        // once the row's tag no longer names this category.
        final View row = v;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isRebound(row, venueCategorySerial)) {
                    populateImageView(thumbnailIV, venueCategoryPictureUrl);
                }
                if (!isRebound(row, venueCategorySerial)) {
                    populateTextView(venueCategoryNameTV, venueCategoryName);
                }
            }
        }).start();
    }
}
