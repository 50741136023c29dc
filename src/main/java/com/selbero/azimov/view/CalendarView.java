package com.selbero.azimov.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * This class implements a customized calendar view.
 */
public class CalendarView extends LinearLayout {

	/**
	 * Month is 0-based as in Calendar, 0 for January through 11 for December.
	 */
	private int mMonth;
	private int mYear;
	private int mNoEventCellBackgroundResId;
	private HashMap<CalendarItem, Integer> mEventBackgroundMap;
	private Calendar mCal;
	private GestureDetector mGestureDetector;
	private DateSelectedListener mDateListener;
	private GridView mGrid;
	private LayoutInflater mLayoutInflater;
	private Calendar mTodayCal;
	private CalendarGridAdapter mGridAdapter;

	public interface DateSelectedListener {
		public void onDateSelected(int year, int month, int day);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mEventBackgroundMap = new HashMap<CalendarItem, Integer>();

		mCal = Calendar.getInstance();
		// Today is taken in the festival time zone, while mCal uses the device default zone.
		mTodayCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());

		setOrientation(LinearLayout.VERTICAL);
		mLayoutInflater = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		mLayoutInflater.inflate(R.layout.calendar_view, this);

		mGestureDetector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A negative horizontal velocity is a swipe toward the left, which moves
						// forward one month.
						if (velocityX < 0) {
							/*
							 * Fling left
							 */
							updateToNextMonth();
						} else {
							/*
							 * Fling right
							 */
							updateToPrevMonth();
						}
						return true;
					}
				});

		initButtons();
		initContentGrid();
		populateWeekDayHeader();
		populateContent();
	}

	/**
	 * Sets the drawable to use as background for cells that don't have any
	 * events associated
	 * 
	 * @param resId
	 *            Reference to the drawable
	 */
	public void setNoEventCellBackgroundResId(int resId) {
		mNoEventCellBackgroundResId = resId;
	}

	/**
	 * Sets the callback to notify when a day is selected
	 * 
	 * @param listener
	 *            Callback
	 */
	public void setDateSelectedListener(DateSelectedListener listener) {
		mDateListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		/*
		 * Dispatching the main touch event eg. the first DOWN event for
		 * gesture detection
		 */
		mGestureDetector.onTouchEvent(ev);

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Adds an event to the calendar.
	 * 
	 * @param year
	 * @param month
	 * @param day
	 * @param backgroundResId
	 */
	public void addEvent(int year, int month, int day, int backgroundResId) {
		CalendarItem citem = new CalendarItem();
		citem.year = year;
		citem.month = month;
		citem.day = day;
		mEventBackgroundMap.put(citem, backgroundResId);
	}

	private void populateContent() {
		// With 0-based months, 1 here is February.
		mMonth = 1;
		mYear = 2012;
		update();
	}

	private void update() {
		mGridAdapter.update(mMonth, mYear);
		// mCal is shared with the adapter, which leaves it advanced past the grid; it is reset to
		// day 1 before reading the title time.
		mCal.set(mYear, mMonth, 1);
		long millis = mCal.getTimeInMillis();
		TextView currentMonth = (TextView) findViewById(R.id.currentMonth);
		currentMonth.setText(DateUtils.formatDateTime(getContext(), millis,
				DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_MONTH_DAY
						| DateUtils.FORMAT_SHOW_YEAR));
	}

	private void initContentGrid() {
		mGrid = (GridView) findViewById(R.id.content_grid);
		mGridAdapter = new CalendarGridAdapter(1, 2012);
		mGrid.setAdapter(mGridAdapter);
	}

	private void initButtons() {
		final View prevMonth = findViewById(R.id.prevMonth);
		final View nextMonth = findViewById(R.id.nextMonth);

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == prevMonth) {
					updateToPrevMonth();
				} else if (view == nextMonth) {
					updateToNextMonth();
				}
			}
		};
		prevMonth.setOnClickListener(clickListener);
		nextMonth.setOnClickListener(clickListener);

	}

	private void populateWeekDayHeader() {
		ViewGroup headerContainer = (ViewGroup) findViewById(R.id.header);

		int[] headerTextResIds = new int[] { R.string.sun, R.string.mon,
				R.string.tue, R.string.wed, R.string.thu, R.string.fri,
				R.string.sat };
		for (int txtResId : headerTextResIds) {
			View headerCell = mLayoutInflater.inflate(
					R.layout.calendar_weekday_header_cell, null);
			TextView headerText = (TextView) headerCell.findViewById(R.id.text);
			headerText.setText(txtResId);
			LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			param.weight = 1;
			headerContainer.addView(headerCell, param);
		}
	}

	/**
	 * Sets the month/year that is shown by the calendar
	 * 
	 * @param year
	 * @param month
	 */
	public void setYearMonth(int year, int month) {
		mMonth = month;
		mYear = year;
		update();
	}

	public void updateToPrevMonth() {
		mMonth--;
		// Stepping back from January gives December of the year before, e.g. 0/2013 becomes
		// 11/2012.
		if (mMonth < 0) {
			mMonth = 11;
			mYear--;
		}
		update();
	}

	public void updateToNextMonth() {
		mMonth++;
		if (mMonth > 11) {
			mMonth = 0;
			mYear++;
		}
		update();
	}

	private int getCellBackgroundResId(CalendarItem cItem) {
		// Lookup relies on CalendarItem equals and hashCode matching on year, month and day.
		Integer resId = mEventBackgroundMap.get(cItem);
		if (resId == null) {
			resId = mNoEventCellBackgroundResId;
		}
		return resId;
	}

	class CalendarGridAdapter extends BaseAdapter {
		private ArrayList<CalendarItem> mCalItems = new ArrayList<CalendarItem>();

		public CalendarGridAdapter(int month, int year) {
			populate(month, year);
		}

		public void update(int month, int year) {
			populate(month, year);
			notifyDataSetChanged();
		}

		private void populate(int month, int year) {
			mCalItems.clear();
			mCal.set(year, month, 1);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so firstDayOfWeek - 1 leading
			// cells come from the previous month, matching the Sunday-first header.
			int firstDayOfWeek = mCal.get(Calendar.DAY_OF_WEEK); // 1 is Sunday

			/*
			 * Go to the first day of the grid on the UI. This might be a day
			 * from the previous month
			 */
			mCal.add(Calendar.DAY_OF_YEAR, -firstDayOfWeek + 1);
			/*
			 * Loop to add days of the previous month
			 */
			for (int i = 1; i < firstDayOfWeek; ++i) {
				addCalendarItemAndAdvance();
			}

			/*
			 * Loop to add days of the current month
			 */
			mCal.set(year, month, 1);
			for (; mCal.get(Calendar.MONTH) == month;) {
				addCalendarItemAndAdvance();
			}

			/*
			 * Loop to add days of the next month
			 */
			int firstDOWNextMonth = mCal.get(Calendar.DAY_OF_WEEK);
			// Pads to the end of the week holding the last day. If the next month starts on Sunday
			// a full extra week of 7 cells is added.
			for (int i = firstDOWNextMonth; i <= Calendar.SATURDAY; ++i) {
				addCalendarItemAndAdvance();
			}

		}

		private void addCalendarItemAndAdvance() {
			CalendarItem item = new CalendarItem();
			item.day = mCal.get(Calendar.DAY_OF_MONTH);
			item.month = mCal.get(Calendar.MONTH);
			item.year = mCal.get(Calendar.YEAR);
			mCalItems.add(item);

			mCal.add(Calendar.DAY_OF_YEAR, 1);
		}

		@Override
		public int getCount() {
			// Every cell in the list is shown, so a month spanning six weeks keeps its last row.
			return mCalItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mCalItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;
			if (convertView == null) {
				view = mLayoutInflater.inflate(R.layout.calendar_day_gridcell,
						parent, false);
			} else {
				view = convertView;
			}
			final CalendarItem cItem = (CalendarItem) getItem(position);

			/*
			 * Set background of the cell
			 */
			final int cellBgResId = getCellBackgroundResId(cItem);
			view.setBackgroundResource(cellBgResId);

			final TextView textView = (TextView) view.findViewById(R.id.day);
			textView.setText(String.valueOf(cItem.day));
			/*
			 * Grey out the date when it is from a different month
			 */
			int colorResId;
			// Only days of the shown month are white and can be marked as today; padding days are
			// grey.
			if (cItem.month == mMonth) {
				colorResId = R.color.white;
				/*
				 * If this cell is today, change background
				 */
				if (cItem.year == mTodayCal.get(Calendar.YEAR)
						&& cItem.month == mTodayCal.get(Calendar.MONTH)
						&& cItem.day == mTodayCal.get(Calendar.DAY_OF_MONTH)) {
					view.setBackgroundResource(R.drawable.cal_bg_cell_today_normal);
				}
			} else {
				colorResId = R.color.light_grey;
			}
			int color = getContext().getResources().getColor(colorResId);
			textView.setTextColor(color);

			/*
			 * Set callback for click event of the cell to calendarview's
			 * listener
			 */
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDateListener != null) {
						mDateListener.onDateSelected(cItem.year, cItem.month,
								cItem.day);
					}
				}
			});

			return view;
		}
	}

	class CalendarItem {
		int year;
		int month;
		int day;

		@Override
		public boolean equals(Object o) {
			boolean same = false;
			if (o instanceof CalendarItem) {
				CalendarItem oc = (CalendarItem) o;
				if (oc.year == this.year && oc.month == this.month
						&& oc.day == this.day) {
					same = true;
				}
			}
			return same;
		}

		@Override
		public int hashCode() {
			// Gives distinct values for valid dates because month is below 100 and day is below
			// 100, e.g. 2012, 1, 15 gives 20120115.
			return year * 10000 + month * 100 + day;
		}
	}

}
