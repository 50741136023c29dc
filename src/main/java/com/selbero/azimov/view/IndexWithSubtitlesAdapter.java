/*
 * Binds index entries to a two-line row layout, building an Index from the id in column 0 of each
 * cursor row. Each bind gives the picture lookup its own PictureListener, which holds this row's
 * thumbnail view and picture URL. The subtitle is always set, and the favorite button always gets
 * the listener passed to the constructor.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ViewUtil;

public class IndexWithSubtitlesAdapter extends RowAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "IndexWithSubtitlesAdapter";

    private View.OnClickListener mItem_click_listener;
    
    private View.OnClickListener mFavorite_click_listener;

    private FragmentActivity mActivity;

    public IndexWithSubtitlesAdapter(
        final FragmentActivity activity,
        final Cursor cursor,
        final View.OnClickListener item_click_listener,
        final View.OnClickListener favorite_click_listener) {
        super(activity, cursor);
        mItem_click_listener = item_click_listener;
        mFavorite_click_listener = favorite_click_listener;
        mActivity = activity;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        View view = null;
        try {
            final LayoutInflater inflate = LayoutInflater.from(context);
            // Inflation errors are logged and null is returned.
            view = inflate.inflate(R.layout.row_2lines, parent, false);
            view.setOnClickListener(mItem_click_listener);

            final TextView name = (TextView) view.findViewById(R.id.title);
            name.setText("Loading...");
        } catch (final Throwable t) {
            Logger.e("IndexWithSubtitlesAdapter.newView()", t.toString());
            view = null;
        }
        return view;
    }

    @Override
    public void bindView(final View view, final Context ctx, Cursor cursor) {
        final Index type = new Index(cursor.getInt(0));
        view.setTag(type);
        final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        thumbnail.setVisibility(View.VISIBLE);
        // A fresh PictureListener on each bind ties any later download to this thumbnail; a null
        // return means nothing is cached yet.
        final Bitmap thumb = type.picture(new PictureListener(thumbnail, type.picture_url()));
        if (thumb == null) {
            thumbnail.setImageResource(R.drawable.placeholder_generic);
        } else {
            // A cached bitmap goes through ImageUtil.prepareImage before display, while the
            // placeholder is shown as it is.
            thumbnail.setImageBitmap(ImageUtil.prepareImage(thumb));
        }
        final TextView name = (TextView) view.findViewById(R.id.title);
        name.setText(type.name());
        final TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        // Set even when it is empty, so a reused row never keeps an old subtitle.
        subtitle.setText(type.subtitle());

        // The listener is whatever the constructor received, null included.
        ViewUtil.configureFavButton(view, type, mActivity, mFavorite_click_listener);
    }
}
