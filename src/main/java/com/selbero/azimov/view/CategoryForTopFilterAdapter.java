/*
 * Abstract cursor adapter for checkable one-line category rows, where subclasses decide which
 * category serials are selected. newView inflates the row with the shared click listener and a
 * placeholder title. bindView reads the serial, name and picture URL from the cursor, tags the
 * view with the serial and queues the filling of thumbnail, title and checkmark on a single shared
 * background thread.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Logger;

public abstract class CategoryForTopFilterAdapter extends RowAdapter {

	private static final String TAG = "CategoryForTopFilterAdapter";
	/**
	 * Static, so rows from every instance are queued on the same single thread in submission
	 * order.
	 */
	private static final ExecutorService sRowExecutor = Executors.newSingleThreadExecutor();
	private String mType;
	private final View.OnClickListener item_click_listener_;

	public CategoryForTopFilterAdapter(
			Context context,
			String type,
			Cursor cursor,
			View.OnClickListener item_click_listener) {

		super(context, cursor);

		mType = type;
		item_click_listener_ = item_click_listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = null;
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(
					R.layout.row_1line_checkable,
					parent,
					false);

			// The caller's listener can tell rows apart by the serial tag set in bindView.
			view.setOnClickListener(item_click_listener_);

			TextView categoryNameTV = (TextView)view.findViewById(R.id.title);
			categoryNameTV.setText("Loading...");

		}
		catch (Throwable th) {
			// Any failure is logged and null is returned in place of a view.
			Logger.e(TAG + ".newView()", th.toString());
			view = null;
		}

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ImageView thumbnailIV = (ImageView)view.findViewById(R.id.thumbnail);
		thumbnailIV.setVisibility(View.VISIBLE);

		final TextView categoryNameTV = (TextView)view.findViewById(R.id.title);
		final View checkmarkView = view.findViewById(R.id.checkmark);

		// Columns are read by position (0 serial, 2 name, 3 picture URL) and copied into finals so
		// the queued task never reads the cursor.
		final int serial = cursor.getInt(0);
		cursor.getInt(1);
		final String name = cursor.getString(2);
		final String pictureUrl = cursor.getString(3);

		// Set the tag to the serial value
		view.setTag(serial);
		final View rowView = view;

		// Rows are filled in bind order on one background thread; work for a view that has
		// since been rebound to another row is skipped.
		sRowExecutor.execute(new Runnable() {
			public void run() {

				// Checked when the task runs rather than when it is queued, because the view may
				// be rebound while the task waits.
				if (isRebound(rowView, serial)) {
					return;
				}

				populateImageView(
						thumbnailIV,
						pictureUrl);

				populateTextView(
						categoryNameTV,
						name);

				// Selection is asked of the subclass on the background thread, at the moment the
				// row is filled.
				boolean checkedState = isSelected(serial);

				populateSelectedView(
						checkmarkView,
						checkedState);
			}
		});
	}

	// Implemented by subclasses
	protected abstract boolean isSelected(int categorySerial);
}
