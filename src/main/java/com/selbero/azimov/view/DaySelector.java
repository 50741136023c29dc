/*
 * Drives a day-navigation bar in which the previous and next buttons step a current date one day
 * at a time between a first and a last bound, and a date button opens either a calendar activity
 * or a dialog listing days from the first bound. The constructor clamps the starting date into
 * range, wires the three listeners and renders once. Each in-place change runs showDay to refresh
 * the label and arrow states, then calls onDayChange. Static helpers separately keep a selected
 * day as a long in Prefs under PREF_DAYSELECTOR, independent of any instance.
 */
package com.selbero.azimov.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selbero.azimov.CalendarActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DaySelector {

    private static final String TAG = "DaySelector";

    /**
     * Runs after current_ changes through an arrow or a dialog pick, but not on the constructor's
     * first render or the calendar-activity path; it is empty here, so reacting to a change takes
     * an override.
     */
    public void onDayChange() {
        // default do nothing
    }

    private FragmentActivity mActivity;
    private DayListAdapter day_list_adapter;
    private Date first_;
    private Date last_;
    /**
     * The displayed day, clamped into first_..last_ by the constructor and moved by the arrows
     * only while strictly inside the bounds.
     */
    private Date current_;

    public final Date current() {
        return current_;
    }

    private LinearLayout day_date_btn;
    private ImageButton day_prev;
    private ImageButton day_next;
    private TextView day_date_txt;
    public static final String PREF_DAYSELECTOR = "com.selbero.azimov.view.DaySelector.PREF_DAYSELECTOR";

    /**
     * @return the selected day as a long; if none is stored, the current day is stored and returned
     */
    public static long getSelectedDayLong(Context context) {
        // -1 means nothing is stored; on that first read the event's current day is written back,
        // so later reads return that stored value.
        long saved_time = Prefs.getInstance(context).get(PREF_DAYSELECTOR, -1L);
        if (saved_time == -1L) {
            // set the value
            saved_time = Event.currentDay(context);
            setSelectedDay(context, saved_time);
        }
        return saved_time;
    }

    public static Date getSelectedDayDate(Context context) {
        return new Date(getSelectedDayLong(context));
    }

    /**
     * Store the selected day to persistent storage
     *
     * @param context
     * @param time
     */
    public static void setSelectedDay(Context context, long time) {
        Prefs.getInstance(context).put(PREF_DAYSELECTOR, time);
    }

    public static void setSelectedDay(Context context, Date day) {
        setSelectedDay(context, day.getTime());
    }

    /**
     * After removal, the next getSelectedDayLong call seeds the value again from Event.currentDay.
     */
    public static void clearSelectedDay(Context context) {
        Prefs.getInstance(context).remove(PREF_DAYSELECTOR);
    }

    /**
     * A new formatter is built on each call and set to the festival time zone, so dates print in
     * that zone rather than the device zone; this list form includes the year, while the button
     * form below omits it.
     */
    private SimpleDateFormat getDateListFormat() {
        SimpleDateFormat fmt = new SimpleDateFormat("EEEE, MMMM d, yyyy");
        fmt.setTimeZone(DateUtil.getFestivalTimeZone());
        return fmt;
    }

    private SimpleDateFormat getDateButtonFormat() {
        SimpleDateFormat fmt = new SimpleDateFormat("EEEE, MMMM d");
        fmt.setTimeZone(DateUtil.getFestivalTimeZone());
        return fmt;
    }

    public DaySelector(final FragmentActivity activity, View layout, Date first, Date last, Date current) {
        mActivity = activity;
        first_ = first;
        last_ = last;
        current_ = current;
        // The start is clamped into range: a current before first becomes first, and one after
        // last becomes last; only current_ is replaced, and the bounds stay as given.
        if (first_.getTime() > current_.getTime()) {
            current_ = first_;
        } else if (last_.getTime() < current_.getTime()) {
            current_ = last_;
        }

        day_prev = (ImageButton) layout.findViewById(R.id.day_prev);
        // Both arrows get a touch delegate with 30 as its extent; prev uses its grandparent as the
        // host, while next uses the activity's daycalendar_bg view.
        Android.touchDelegate(day_prev, day_prev.getParent().getParent(), 30);
        day_next = (ImageButton) layout.findViewById(R.id.day_next);
        Android.touchDelegate(day_next, (View) mActivity.findViewById(R.id.daycalendar_bg), 30);
        day_date_btn = (LinearLayout) layout.findViewById(R.id.day_date_btn);
        day_date_txt = (TextView) layout.findViewById(R.id.day_date_txt);
        // The dialog adapter is built once here, so its list of days is fixed when the selector is
        // constructed.
        day_list_adapter = new DayListAdapter();

        day_prev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This repeats the check behind showDay's enabled state, so a click can never step
                // before first_.
                if (current_.after(first_)) {
                    AnalyticsUtils.getInstance(activity).trackEvent("List",
                            "Calendar Navigation", "Next Day", 0);
                    inc_day(false);
                }
            }
        });
        day_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (current_.before(last_)) {
                    AnalyticsUtils.getInstance(activity).trackEvent("List",
                            "Calendar Navigation", "Previous Day", 0);
                    inc_day(true);
                }
            }
        });
        day_date_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtils.getInstance(activity).trackEvent(
                        "List", "Calendar Navigation", "Calendar Picker", 0);
                show_day_selector();
            }
        });

        // First render of the label and arrows; onDayChange is not fired here.
        showDay();
    }

    private void inc_day(final boolean forward) {
        // showDay runs before onDayChange so the bar already shows the new day when the hook runs.
        current_ = DateUtil.changeDay(current_, forward, 1);
        showDay();
        onDayChange();
    }

    private void showDay() {
        day_date_txt.setText(
                getDateButtonFormat().format(current_));
        // Arrows are disabled at the bounds: with first on the 10th and last on the 12th, current
        // on the 10th leaves prev off and next on, and current on the 12th does the reverse.
        day_prev.setEnabled(current_.after(first_));
        day_next.setEnabled(current_.before(last_));
    }

    private void show_day_selector() {
        // A settings flag chooses the CalendarActivity launch, which neither changes current_ nor
        // fires onDayChange here, over the inline dialog built on day_list_adapter.
        if (Settings.getBoolean("useCalendarPicker", false)) {
            CalendarActivity.launch(mActivity, current());
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.select_a_day).setAdapter(day_list_adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Date selected = (Date) day_list_adapter.getItem(id);
                        // Picking the day already shown does nothing, so onDayChange fires only on
                        // a real change; Date.equals compares the millisecond values.
                        if (!current_.equals(selected)) {
                            current_ = selected;
                            showDay();
                            onDayChange();
                        }
                    }
                });

            ad.show();
        }
    }

    /**
     * Adapter that encapsulates the days of the festival
     *
     */
    private class DayListAdapter extends BaseAdapter implements ListAdapter {

        private final View[] views_;
        private final Date[] dates_;
        private static final String TAG = "DayListAdapter";

        /**
         * getCount runs before the arrays exist, which works because it reads only Event. Day ii
         * is first_ plus ii days, so 3 days from the 10th give the 10th, 11th and 12th.
         */
        public DayListAdapter() {
            int size = getCount();
            dates_ = new Date[size];
            for (int ii = 0; ii < size; ii++) {
                dates_[ii] = DateUtil.changeDay(first_, true, ii);
            }
            views_ = new View[size];
        }

        /**
         * Inflates and caches a row the first time it is needed, tags it with its Date, labels it
         * with position + 1 (position 0 shows day 1) and shows the full date in list format; any
         * failure is logged and gives null.
         */
        private View load(int position) {
            View view = null;
            try {
                view = views_[position];
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) mActivity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.day_row, null);
                    views_[position] = view;

                    Date date = dates_[position];
                    view.setTag(date);

                    TextView day = (TextView) view.findViewById(R.id.day);
                    day.setText(mActivity.getString(R.string.fmt_day_x, position + 1));

                    TextView cal_date = (TextView) view.findViewById(R.id.date);
                    cal_date.setText(getDateListFormat().format(date));
                }
            } catch (Throwable t) {
                Logger.e(TAG + ".load(" + position + ")", t.toString());
                view = null;
            }
            return view;
        }

        @Override
        public View getView(int position, View unused, ViewGroup parent) {
            View view = null;

            // Rows are cached per position and the recycled view is ignored, so each day keeps its
            // own view object.
            if (views_[position] == null) {
                // load the row index view
                view = load(position);
                views_[position] = view;
            } else {
                view = views_[position];
            }
            return view;
        }

        @Override
        public int getCount() {
            // The size comes from Event.daysCounter over Event.firstDay and Event.lastDay, and the
            // constructor sizes both arrays from it.
            return Event.daysCounter(
                    Event.firstDay(),
                    Event.lastDay());
        }

        @Override
        public Object getItem(int position) {
            return dates_[position];
        }

        @Override
        public long getItemId(int position) {
            // The day's epoch milliseconds serve as its item id.
            return dates_[position].getTime();
        }
    }
}
