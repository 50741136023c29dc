/*
 * Fills list rows with venues read from a cursor, building on RowAdapter. newView inflates an
 * empty row and attaches the item click listener, and bindView then fills that row for the current
 * cursor position. bindView builds a Venue from the id in column 0, tags the row with it, and then
 * sets the thumbnail, name, address, favorite button and, if enabled, the distance. The shorter
 * constructors pass on to the five-argument one, with no favorite listener and distance turned
 * off.
 */
package com.selbero.azimov.adapter;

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
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.RowAdapter;

public class VenueAdapter extends RowAdapter {

    private static final String TAG = "VenueAdapter";

    /**
     * One listener is shared by every row; it can find which venue was tapped through the Venue
     * that bindView stores as the row's tag.
     */
    private final View.OnClickListener mItemClickListener;
    /**
     * May be null; bindView then uses the configureFavButton overload without a listener.
     */
    private final View.OnClickListener mFavoriteClickListener;

    private FragmentActivity mActivity;
    /**
     * Set only in the constructor; when false, bindView leaves the distance view exactly as the
     * layout inflated it.
     */
    private boolean mShowDistance;

    public VenueAdapter(FragmentActivity mActivity, Cursor c, View.OnClickListener listener) {
        this(mActivity, c, listener, null);
    }

    public VenueAdapter(FragmentActivity mActivity, Cursor c, View.OnClickListener listener, View.OnClickListener fav_listener) {
        this(mActivity, c, listener, fav_listener, false);
    }

    public VenueAdapter(FragmentActivity mActivity, Cursor c, View.OnClickListener listener, View.OnClickListener fav_listener, boolean show_distance) {
        super(mActivity, c);
        mItemClickListener = listener;
        mFavoriteClickListener = fav_listener;
        this.mActivity = mActivity;
        this.mShowDistance = show_distance;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;

        // Any failure during inflation is logged and newView returns null instead of a row.
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.row_1or2lines, parent, false);
            view.setOnClickListener(mItemClickListener);

            TextView title = (TextView)view.findViewById(R.id.title);
            // The placeholder shows until bindView replaces it with the venue name.
            title.setText("Loading...");
        }
        catch(Throwable t)
        {
            Logger.e("VenueAdapter.newView()", t.toString());
            view = null;
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The cursor's first column must hold the venue id; all other fields are read through the
        // Venue object and not from the cursor.
        Venue venue = new Venue(cursor.getInt(0));

        // Tagging happens before any other view work, so the shared click listeners can read this
        // row's venue.
        view.setTag(venue);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        thumbnail.setVisibility(View.VISIBLE);

        String image_url = venue.picture_url();

        // Without a venue picture, the thumbnail falls back to the picture of the venue's
        // category, loaded by its reference.
        if(image_url != null)
            populateImageView(thumbnail, image_url);
        else
        {
            int cat_ref = venue.venueCategoryRef();
            VenueCategory vc = new VenueCategory(cat_ref);

            String vc_picture_url = vc.picture_url();
            populateImageView(thumbnail, vc_picture_url);
        }

        TextView name = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

        String address = venue.address();

        // isEmpty is true for both null and "", so in either case the subtitle is GONE and the row
        // shows only the title.
        if(!TextUtils.isEmpty(address))
        {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(address);
        }
        else
            subtitle.setVisibility(View.GONE);

        name.setText(venue.name());

        if(mFavoriteClickListener != null)
            ViewUtil.configureFavButton(view, venue, mActivity, mFavoriteClickListener);
        else
            ViewUtil.configureFavButton(view, venue, mActivity);

        if(mShowDistance)
        {
            TextView distanceTv = (TextView) view.findViewById(R.id.distance);
            String distance = venue.distance(mContext);

            // The distance view is shown only when Venue.distance returns non-empty text;
            // otherwise it is collapsed.
            if (!TextUtils.isEmpty(distance)) {
                distanceTv.setText(distance);
                distanceTv.setVisibility(View.VISIBLE);
            } else {
                distanceTv.setVisibility(View.GONE);
            }
        }
    }
}
