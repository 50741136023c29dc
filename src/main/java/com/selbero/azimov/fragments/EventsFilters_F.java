package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Price;
import com.selbero.azimov.model.Proximity;
import com.selbero.azimov.model.TimeFilter;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.HorizontalTabsView;
import com.selbero.azimov.view.RangeSeekBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Events filter screen; in dialog mode every change is saved immediately, otherwise the caller
 * saves.
 */
public class EventsFilters_F extends Filters_F {

	private int mStartTime;
	private int mEndTime;
 	private int mProximity;

	public EventsFilters_F() {
		super();

	}

	@Override
	protected void initDataset() {
		MergeAdapter adapter = new MergeAdapter();

		if (isDialog()) {
			getDialog().setTitle(R.string.eventsfilters_title);
		} else {
			View h = ViewUtil.makeListLabelItem(getActivity(),
					R.string.eventsfilters_title, Color.BLACK, 20);
			adapter.addView(h);
		}

		initTimeSlider(adapter);
		adapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 10));

		initProximityTabs(adapter);
		adapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 10));

		if (Settings.getBoolean(
				"CONFIG_filter_screen_filter_top_filter", false)) {
			initTopFilterTabs(adapter, true);
		}

		if (Settings.getBoolean(
				"CONFIG_filter_screen_filter_categories", false)) {
			initCategories(adapter);
		}

		// Add empty space at the end of the list
		View emptyItem = ViewUtil.makeEmptyListViewItem(getActivity(),
				150);
		adapter.addView(emptyItem);

		setListAdapter(adapter);
	}

	/**
	 * Initialize the time slider.
	 */
	private void initTimeSlider(MergeAdapter adapter) {
		if (Settings.getBoolean(
				"CONFIG_filter_screen_filter_time_slider", false)) {
			// add time slider header row
			View header = ViewUtil.makeListHeaderItem(getActivity(),
					R.string.eventsfilters_time);
			adapter.addView(header);

			// get the slider view
			View sliderView = getActivity().getLayoutInflater().inflate(
					R.layout.time_slider_layout, null, false);

			// container for the slider
			final LinearLayout sliderContainer = (LinearLayout) sliderView
					.findViewById(R.id.sliderContainer);

			// setup the slider time labels
			final TextView startTimeTV = (TextView) sliderView
					.findViewById(R.id.timeStart);
			final TextView endTimeTV = (TextView) sliderView
					.findViewById(R.id.timeEnd);

			// get the offset for the filter time
			int timesliderHourOffset = TimeFilter.offset(getActivity());

			// shift the low and high value by the offset
			Integer minValue = 0 + timesliderHourOffset;
			// Slider spans 24 hours from the offset, e.g. offset 4 gives 4..27, where 27 means 3
			// the next morning.
			Integer maxValue = 23 + timesliderHourOffset;

			// Create RangeSeekBar as Integer range spanning 24 hours from the offset
			RangeSeekBar<Integer> timeSlider = new RangeSeekBar<Integer>(
					minValue, maxValue, getActivity());
			timeSlider.setNotifyWhileDragging(true);

			// get 24 hour settings
			boolean is24HourFormat = Settings.getBoolean(
					"CONFIG_force_time_24_hours", false);
			if (!is24HourFormat)
				is24HourFormat = DateFormat.is24HourFormat(getActivity());

			// set the default values for the time, adjusting for AM times based
			// on offset
			mStartTime = TimeFilter.getStartTime(getActivity());
			// Stored hours earlier than the offset are lifted by 24 to fit the shifted range, e.g.
			// 2 with offset 4 becomes 26.
			timeSlider
					.setSelectedMinValue(mStartTime < timesliderHourOffset ? mStartTime + 24
							: mStartTime);
			mEndTime = TimeFilter.getEndTime(getActivity());
			timeSlider
					.setSelectedMaxValue(mEndTime < timesliderHourOffset ? mEndTime + 24
							: mEndTime);

			final boolean use24Hour = is24HourFormat;
			// Set a listener to return the new time values
			timeSlider
					.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
						@Override
						public void rangeSeekBarValuesChanged(Integer min,
								Integer max) {
							// check to see if the min or max values are outside
							// the range of 0-23 - if so adjust
							if (min >= 24)
								min = min % 24;
							if (max >= 24)
								max = max % 24;
							// store the selected values for the time
							mStartTime = min;
							mEndTime = max;

							// display
							displayTimeRange(min, max, use24Hour, startTimeTV,
									endTimeTV);

							// save right away when shown as a dialog
							if (isDialog()) {
								saveFilters();
							}
						}
					});
			// display the time range label
			displayTimeRange(mStartTime, mEndTime, is24HourFormat, startTimeTV,
					endTimeTV);
			
			// add the slider and add the view
			sliderContainer.addView(timeSlider);
			adapter.addView(sliderView);
		}
	}

	/**
	 * Display the formatted time range in the two labels
	 */
	private void displayTimeRange(int minValue, int maxValue,
			boolean is24HourFormat, TextView startTimeTV, TextView endTimeTV) {
		String min;
		String max;
		// if min or max values are edges, display as text
		if (minValue == 4 && maxValue == 3) {
			min = "";
			if (getActivity() != null)
				max = getActivity().getString(R.string.all_day);
			else
				max = "All Day";
		} else {
			if (minValue == 4) {
				if (getActivity() != null)
					min = getActivity().getString(R.string.early_morning);
				else
					min = "Early morning";
			} else {
				min = formatHour(minValue, ":00", is24HourFormat);
			}
			if (maxValue == 3) {
				if (getActivity() != null)
					max = getActivity().getString(R.string.end_of_day);
				else
					max = "End of Day";
			} else {
				max = formatHour(maxValue, ":59", is24HourFormat);
			}
		}
		startTimeTV.setText(min);
		endTimeTV.setText(max);
	}

	/**
	 * Get the formatted time - if parsing fails or formatting returns null,
	 * return the hour followed by the minute string
	 */
	private static String formatHour(int hour, String minuteString,
			boolean is24HourFormat) {
		String s = null;
		try {
			String dateString = Integer.toString(hour);
			// The hour is parsed into a Date only so it can be reformatted; for example 15 in
			// 12-hour form becomes "03:00 PM".
			SimpleDateFormat sdf = new SimpleDateFormat("H", Locale.US);
			Date dt = sdf.parse(dateString);
			SimpleDateFormat sdfOut;
			if (is24HourFormat) {
				sdfOut = new SimpleDateFormat("HH" + minuteString);
			} else {
				sdfOut = new SimpleDateFormat("hh" + minuteString + " a");
			}
			s = sdfOut.format(dt);
		} catch (ParseException e) {
			e.printStackTrace();
	  } finally {
			// Covers a failed parse: falls back to the bare hour, e.g. "15:59".
			if (s == null)
				s = hour + minuteString;
		}
		return s;
	}

	/**
	 * Initialize the proximity tabs.
	 */
	protected void initProximityTabs(MergeAdapter adapter) {

		if (Settings.getBoolean(
				"CONFIG_filter_screen_filter_distance", false)) {
			// add the proximity header row
			View h = ViewUtil.makeListHeaderItem(getActivity(),
					R.string.eventsfilters_proximity);
			adapter.addView(h);

			// make the proximity tab view
			HorizontalTabsView proximityTabs = new HorizontalTabsView(
					getActivity());
			proximityTabs
					.setOnTabSelectedListener(new HorizontalTabsView.OnTabSelectedListener() {
						@Override
						public void onTabSelected(View v, int id) {
							mProximity = id;
							// save right away when shown as a dialog
							if (isDialog()) {
								saveFilters();
							}
						}
					});

			// populate tabs
			mProximity = Proximity.getSelected(getActivity());
			ArrayList<Integer> distances = Proximity.distances();
			for (Integer i : distances) {
				// make the title based on the value
				String title;
				// -1 is the "all distances" choice, matching the -1 used when clearing.
				if (i == -1) {
					title = getActivity().getString(R.string.all);
		    } else if (LocationUtil.useMiles()) {
		      title = getActivity().getResources().getQuantityString(R.plurals.x_mi, i, i);
				} else {
					title = getActivity().getString(R.string.x_km, i);
				}
				proximityTabs.addTextTab(i, title, i == mProximity);
			}
			adapter.addView(proximityTabs);
		}
	}

	@Override
	protected SqlCursorLoader getCategoriesCursorLoader() {
		return EventCategory.eventCategoriesCursorLoader(
				getActivity(),
				getTopFilter(), false);
	}

	@Override
	protected String getCategoriesType() {
		return "event";
	}

	@Override
	protected ArrayList<Integer> getCategoriesSelected() {
		return EventCategory.getSelected(getActivity());
	}

	private boolean isTimeSliderChanged(Context context) {
		return (mStartTime != TimeFilter.getStartTime(context)
				|| mEndTime != TimeFilter.getEndTime(context));
	}

	private boolean isProximityChanged(Context context) {
		return Proximity.getSelected(context) != mProximity;
	}
	
	@Override
	protected boolean haveCategoriesChanged(Context context) {
    
	  String categories = ArrayUtil.joinArrayList(getCategories(), ",");
    String selected = ArrayUtil.joinArrayList(EventCategory.getSelected(context),",");
	  
		// Compares the lists as comma-joined strings, so the same ids in another order count as a
		// change.
		return !categories.equals(selected);
	}

	@Override
	public boolean haveFiltersChanged() {
		Context context = getActivity();
		return isTimeSliderChanged(context) || isProximityChanged(context)
				|| haveTopFiltersChanged(context)
				|| haveCategoriesChanged(context);
	}

	@Override
	public void saveFilters() {
		Context context = getActivity();
		boolean hasCoreChanged = false;

		// time has changed
		if (isTimeSliderChanged(context)) {
			TimeFilter.setStartTime(context, mStartTime);
			TimeFilter.setEndTime(context, mEndTime);
			hasCoreChanged = true;
		}

		// proximity has changed
		if (isProximityChanged(context)) {
			Proximity.select(context, mProximity);
			hasCoreChanged = true;
		}

		// the top filter has changed
		if (haveTopFiltersChanged(context)) {
			TopFilter.select(context, getTopFilter());
			TopFilter.broadcastChange(context, getTopFilter(), this.getClass()
					.getSimpleName());
			// The top filter broadcast only moves the tabs: the lists reload on the data-changed
			// broadcast. The flag is reset so a time or distance change alone doesn't bring the
			// "all" choice below; a category change after it does.
			sendDataChangedBroadcast();
			hasCoreChanged = false;
		}

		// the categories have changed
		if (haveCategoriesChanged(context)) {
			EventCategory.setSelected(context, getCategories());
			hasCoreChanged = true;
		}

		// check the flag
		if (hasCoreChanged) {
			TopFilter.select(context, TopFilter.ALL_serial);
			sendDataChangedBroadcast();
			TopFilter.broadcastChange(context, TopFilter.ALL_serial, this.getClass()
					.getSimpleName());
		}
	}

	@Override
	public void clearFilters() {
		Context context = getActivity();
		TopFilter.select(context, TopFilter.ALL_serial);
		TopFilter.broadcastChange(context, TopFilter.ALL_serial, this.getClass()
				.getSimpleName());
		Proximity.select(context, Proximity.ALL);
		Price.select(context, Price.ALL);
		EventCategory.clearSelection(context);

		// Time is reset to the configured defaults, not to the raw slider edges.
		TimeFilter.setStartTime(context, TimeFilter.getDefaultStartTime(context));
		TimeFilter.setEndTime(context, TimeFilter.getDefaultEndTime(context));

		sendDataChangedBroadcast();
	}

	/**
	 * True only when a filter is both enabled in config and differs from its cleared value; start
	 * time is compared with the midnight hour resource, end time with the default.
	 */
	public static boolean isEventsFilterSet(Context context) {
		return (Settings
				.getBoolean("CONFIG_filter_screen_filter_top_filter", false) && TopFilter
				.getSelected(context) != TopFilter.ALL_serial)
				|| (Settings.getBoolean(
						"CONFIG_filter_screen_filter_price", false) && Price
						.getSelected(context) != Price.ALL)
				|| (Settings.getBoolean(
						"CONFIG_filter_screen_filter_distance", false) && Proximity
						.getSelected(context) != Proximity.ALL)
				|| (Settings.getBoolean("CONFIG_filter_screen_filter_time_slider",
						false) && (TimeFilter.getStartTime(context) != context
						.getResources().getInteger(R.integer.midnight_hour) || TimeFilter
						.getEndTime(context) != TimeFilter
						.getDefaultEndTime(context)))
				|| (Settings.getBoolean(
						"CONFIG_filter_screen_filter_categories", false) && EventCategory
						.getSelected(context).size() > 0);
	}

	@Override
	public void sendDataChangedBroadcast() {
		getActivity().sendBroadcast(
				new Intent("com.selbero.azimov.Events_ListToday_Activity.INTENT_ACTION_URI"));
	}

}
