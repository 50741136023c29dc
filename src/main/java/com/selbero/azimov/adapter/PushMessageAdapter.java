/*
 * Shows push messages from a cursor as one- or two-line rows, each with the message text, a
 * received-date subtitle and a read or unread envelope icon. Column positions are resolved once in
 * the constructor and reused by bindView for every row. formattedDate turns the stored ISO date
 * into a time, a relative "days ago" phrase or a day format, measured against the moment the
 * adapter was created.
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
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.view.RowAdapter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PushMessageAdapter extends RowAdapter {
	
	Context mContext;
	LayoutInflater mInflater;
	/**
	 * Captured once at construction, so "today" in formattedDate stays fixed for the adapter's
	 * lifetime, even if the list stays on screen past midnight.
	 */
	Date mToday = new Date();

	int mMessageIdColIndex;	
	int mTextColIndex;
	int mDateColIndex;
	int mStateColIndex;
	
	public PushMessageAdapter(Context context, Cursor c) {
		super(context, c);
		
		mContext = context;
		mInflater = LayoutInflater.from(context);
		
		// Indexes are looked up once by column name; a missing column gives -1 and would fail
		// later in bindView.
		mMessageIdColIndex = c.getColumnIndex("messageId");
		mTextColIndex = c.getColumnIndex("message");
		mDateColIndex = c.getColumnIndex("date_received");
		mStateColIndex = c.getColumnIndex("state");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {		
		return mInflater.inflate(R.layout.row_1or2lines, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The row's tag carries the message id, so click handlers can find the message without the
		// cursor.
		view.setTag(cursor.getInt(mMessageIdColIndex));
		
		TextView text = (TextView) view.findViewById(R.id.title);
		text.setText(cursor.getString(mTextColIndex));
		
		// the subtitle shows the date the message was received
		TextView received = (TextView) view.findViewById(R.id.subtitle);
		received.setText(formattedDate(cursor.getString(mDateColIndex)));
		received.setVisibility(View.VISIBLE);
		
		ImageView image = (ImageView) view.findViewById(R.id.thumbnail);
		int state = cursor.getInt(mStateColIndex);
		// The stored state is compared with the enum's ordinal, so reordering PushMessageState
		// would change how rows already stored are read.
		if (state==PersistentStorage.PushMessageState.READ.ordinal())
			image.setImageResource(R.drawable.email_read);
		else
			image.setImageResource(R.drawable.email_unread);
		image.setVisibility(View.VISIBLE);
		
	}
	
	protected String formattedDate(String dateIso) {
		Date toDate = DateUtil.datetime_from_iso(dateIso);
		
		Calendar todayCal = Calendar.getInstance();
		todayCal.setTime(mToday);
		Calendar toDateCal = Calendar.getInstance();
		toDateCal.setTime(toDate);
		
		TimeZone tz = TimeZone.getDefault();
		
		DateFormat df;
		if (todayCal.get(Calendar.MONTH) == toDateCal.get(Calendar.MONTH) && todayCal.get(Calendar.YEAR) == toDateCal.get(Calendar.YEAR)) {
			int toDay = todayCal.get(Calendar.DAY_OF_MONTH);
			int fromDay = toDateCal.get(Calendar.DAY_OF_MONTH);
			// Only dates in the same month and year reach this point. If today is the 15th and the
			// message is from the 12th, diff is 3 and the plural "days ago" text is returned; a
			// message from the 30th of the previous month takes the day format instead, as does a
			// negative diff.
			int diff = toDay - fromDay;
			if (diff == 0) { // today
				df = DateUtil.getCustomTimeFormat(mContext, tz);
			}
			else if (diff > 0 && diff < 8) { // 1 to 7 days ago
				return mContext.getResources().getQuantityString(R.plurals.x_days_ago, diff, diff);
			}
			else { // more than 7 days ago
				df = DateUtil.getCustomDayFormat(mContext, tz);
			}
		}
		else {
			df = DateUtil.getCustomDayFormat(mContext, tz);
		}
		
		return df.format(toDate);
	}	
	

}
