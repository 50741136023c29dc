/*
 * Shows top filters from a cursor whose column 0 is a numeric serial and column 1 a title, one
 * line per row. Each row is tagged with its serial in bindView, and when a listener is given, one
 * shared click handler passes that tag to it.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnTopFilterSelectedListener;
import com.selbero.azimov.view.RowAdapter;

public class TopFiltersDefaultAdapter extends RowAdapter {

	private OnTopFilterSelectedListener mListener;
	private View.OnClickListener mOnClickListener;
	
	/** default adapter
	 * @param cursor with _id, title
	 */
	public TopFiltersDefaultAdapter(Context context, Cursor cursor, OnTopFilterSelectedListener listener) {

		super(context, cursor);
		mListener = listener;

		// With a null listener no handler is built, and newView leaves the rows without a click
		// listener.
		if (mListener != null) {
			mOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tag is the top filter's serial (column 0); the cast needs the Long that
					// bindView sets.
					mListener.OnTopFilterSelected((Long) view.getTag());
				}
			};
		}
	}
	
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.row_1line, viewGroup, false);
		if (mOnClickListener != null) {
			view.setOnClickListener(mOnClickListener);
		}
		return view;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		
		// The tag must be a Long for the cast in the click handler to succeed.
		v.setTag(new Long(cursor.getLong(0)));

		String titleStr = cursor.getString(1);
		// A null title skips setText, so a recycled row keeps the title it showed before.
		if (titleStr != null) {
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(titleStr);
		}

	}

}
