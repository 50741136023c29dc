/*
 * Binds index entries to a one-or-two-line row layout, building an Index from the id in column 0
 * of each cursor row. A cached thumbnail is shown at once. Otherwise a placeholder is set and the
 * row is recorded in uri_lookup_ under its picture URL, with the adapter itself passed as the
 * picture listener. The subtitle line collapses when it is empty, and the favorite button is
 * configured with or without a custom listener.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ViewUtil;

public class IndexAdapter extends RowAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "IndexAdapter";

    private final View.OnClickListener item_click_listener_;

    private final View.OnClickListener mFavorite_click_listener;

    private boolean mShowEndDate;

    private FragmentActivity mActivity;

    public IndexAdapter(
        final FragmentActivity activity,
        final Cursor cursor,
        final View.OnClickListener item_click_listener) {
        // Passes a null favorite listener, which makes bindView use the configureFavButton
        // overload that takes none.
        this(activity, cursor, item_click_listener, null);
    }

    public IndexAdapter(
        final FragmentActivity activity,
        final Cursor cursor,
        final View.OnClickListener item_click_listener,
        final View.OnClickListener favorite_click_listener) {
        super(activity, cursor);
        item_click_listener_ = item_click_listener;
        mFavorite_click_listener = favorite_click_listener;
        mActivity = activity;

        mShowEndDate = Settings.getBoolean("CONFIG_start_stop_time_display", false);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        View view = null;
        try {
            final LayoutInflater inflate = LayoutInflater.from(context);
            view = inflate.inflate(R.layout.row_1or2lines, parent, false);
            // One listener serves every row; bindView tags each row with its Index.
            view.setOnClickListener(item_click_listener_);

            final TextView name = (TextView) view.findViewById(R.id.title);
            // Placeholder text until bindView runs.
            name.setText("Loading...");
        } catch (final Throwable t) {
            // Errors are logged and null is returned.
            Logger.e("IndexAdapter.newView()", t.toString());
            view = null;
        }
        return view;
    }

    @Override
    public void bindView(final View view, final Context ctx, Cursor cursor) {
        final Index type = new Index(cursor.getInt(0));
        view.setTag(type);
        final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        // Made visible on each bind, so the thumbnail shows even if the reused view had it hidden.
        thumbnail.setVisibility(View.VISIBLE);
        // The adapter is passed as the picture listener; a null return means no bitmap is cached
        // yet.
        final Bitmap thumb = type.picture(this);
        if (thumb == null) {
            thumbnail.setImageResource(R.drawable.placeholder_generic);
            // A row without a picture URL just keeps the placeholder.
            if (type.picture_url() != null) {
                uri_lookup_.put(type.picture_url(), view);
            }
        } else {
            thumbnail.setImageBitmap(thumb);
        }
        final TextView name = (TextView) view.findViewById(R.id.title);
        name.setText(type.name());

        final TextView subtitleTv = (TextView) view.findViewById(R.id.subtitle);

        // Hide the subtitle line when there is no subtitle
        String subtitle;
        if(!TextUtils.isEmpty((subtitle = type.subtitle()))) {
            subtitleTv.setText(subtitle);
            // Set to VISIBLE again because a reused row may have had the line GONE.
            subtitleTv.setVisibility(View.VISIBLE);
        }
        else {
            subtitleTv.setVisibility(View.GONE);
        }

        // Without a custom listener, the overload that takes no listener is used.
        if (mFavorite_click_listener != null) {
            ViewUtil.configureFavButton(view, type, mActivity, mFavorite_click_listener);
        } else {
            ViewUtil.configureFavButton(view, type, mActivity);
        }

    }
}
