/*
 * Lists scavenger hunt venues from a cursor whose first column is the venue id. Each row shows the
 * venue name, its picture and an overlay that marks venues not yet checked in. newView attaches
 * the shared click listener once, and bindView tags each row with a new Venue object so that the
 * listener can tell which venue was tapped.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.ScavengerHunt;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.view.RowAdapter;

public class ScavengerHuntVenueAdapter extends RowAdapter {
	
	private static final String TAG = "VenueAdapter";

	private final View.OnClickListener mOnItemClickListener;

	public ScavengerHuntVenueAdapter(Context context, Cursor c, View.OnClickListener item_click_listener) {
		super(context, c);
		mOnItemClickListener = item_click_listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = null;
		try {
			LayoutInflater li = LayoutInflater.from(context);
			v = li.inflate(R.layout.row_1line_with_thumb_overlay, parent, false);
			v.setOnClickListener(mOnItemClickListener);
			TextView text = (TextView)v.findViewById(R.id.title);
			text.setText("Loading...");
		} catch (Throwable e) {
			// If inflation fails, the error is logged and null is returned instead of a row.
			Logger.e(TAG + ".newView()", e.toString());
		}
		return v;
	}
	
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		// The cursor is read only for the id; the name and picture come from the Venue built from
		// it.
		int venue_id = cursor.getInt(0);
		Venue venue = new Venue(venue_id);
		v.setTag(venue);
		
		ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
		thumb.setVisibility(View.VISIBLE);
		// If no bitmap is available yet, the thumbnail is cleared so that a recycled row does not
		// show another venue's picture; the thumb view and URL go to PictureListener.
		Bitmap bitmap = venue.picture(new PictureListener(thumb, venue.picture_url()));		
		if (bitmap != null)
			thumb.setImageBitmap(ImageUtil.prepareImage(bitmap));
		else
			thumb.setImageDrawable(null);

		ImageView thumb_overlay = (ImageView) v.findViewById(R.id.thumbnail_overlay);
		thumb_overlay.setVisibility(View.VISIBLE);

		// Checked-in venues hide the overlay, and the rest get the overlay drawable set again on
		// every bind.
		if (ScavengerHunt.isCheckedIn(context, venue_id)) {
			thumb_overlay.setVisibility(View.INVISIBLE);
		} else {
			thumb_overlay.setVisibility(View.VISIBLE);
			thumb_overlay.setImageResource(R.drawable.scavenger_venue_overlay);
		}
		
		TextView text = (TextView) v.findViewById(R.id.title);
		text.setText(venue.name());
		
	}	

}
