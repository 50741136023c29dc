/*
 * Date picker for the event schedule, shown either as a dialog or inside an activity. It paints
 * each scheduled day range with a background drawable and opens on the month given in the
 * arguments. Three mode buttons act as a radio group that jumps to the torch, olympics or
 * paralympics month. Picking a day stores it through DaySelector, broadcasts a day-changed intent,
 * then closes the dialog or finishes the activity.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.view.CalendarView;
import com.selbero.azimov.view.DaySelector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Calendar_F extends AzimovDialog_F implements CalendarView.DateSelectedListener {

    private CalendarView mCalendarView;

    /**
     * Filled in the order torch, olympics, paralympics; index 0 is selected at start to match the
     * default month of May.
     */
    private ArrayList<ImageView> mCalendarModeButtons = new ArrayList<ImageView>(10);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.locog_calendar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isDialog()) {
            // The title is set only in dialog mode; when embedded, the host activity supplies any
            // title.
            getDialog().setTitle("Choose a date");
        }
        
        View bottomBar = getView().findViewById(R.id.bottombar2buttons);
        // Some layouts have no bottom bar; the two buttons are wired only when it is present.
        if (bottomBar != null) {
            
            Button clearBtn = (Button)getView().findViewById(R.id.clear_btn);
            clearBtn.setText("Go to Today");
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToToday();
                }
            });

            Button applyBtn = (Button)getView().findViewById(R.id.apply_btn);
            applyBtn.setText(R.string.cancel);
            applyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                }
            });
        }
        
        mCalendarView = (CalendarView) getView().findViewById(R.id.calendar);
        mCalendarView.setDateSelectedListener(this);

        mCalendarModeButtons.add((ImageView) getView().findViewById(R.id.torch));
        mCalendarModeButtons.add((ImageView) getView().findViewById(R.id.olympics));
        mCalendarModeButtons.add((ImageView) getView().findViewById(R.id.paralympics));

        // Each button selects itself and deselects the others by identity against the clicked
        // view, so exactly one stays selected before the month changes.
        for (final ImageView iv : mCalendarModeButtons) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    iv.setSelected(true);
                    for (ImageView button : mCalendarModeButtons) {
                        if (button != view) {
                            button.setSelected(false);
                        }
                    }
                    setCalendarMode(iv.getId());
                }
            });
        }

        mCalendarModeButtons.get(0).setSelected(true);

        populateCalendar();
    }

    private void populateCalendar() {
        mCalendarView.setNoEventCellBackgroundResId(R.drawable.cal_bg_cell_no_event);

        // Each entry is "type:MMDD-MMDD", or "type:MMDD" for a single day. The types t, o and p
        // pick their own backgrounds; "ot" falls to the combined torch-and-olympics background.
        final String[] schedules = new String[]{
                "t:0519-0728",
                "o:0727-0813",
                "p:0829-0910",
                "ot:0727"
        };

        for (String s : schedules) {
            final String[] type_and_dates = s.split(":");
            final String type = type_and_dates[0];
            final String[] dates = type_and_dates[1].split("-");

            // Default background for any type that is not t, o or p.
            int bgResId = R.drawable.cal_bg_cell_torch_olympics;
            if ("t".equals(type)) {
                bgResId = R.drawable.cal_bg_cell_torch;
            } else if ("o".equals(type)) {
                bgResId = R.drawable.cal_bg_cell_olympics;
            } else if ("p".equals(type)) {
                bgResId = R.drawable.cal_bg_cell_paralympics;
            }

             this.addIntoCalendar(dates, bgResId);
        }
        
        
        // Show May if nothing else is specified.
        int year = getArguments().getInt("year", 2012);
        // Arguments can override the opening year and the zero-based month; getArguments() is
        // dereferenced, so the fragment must have arguments set.
        int month = getArguments().getInt("month", Calendar.MAY);
        mCalendarView.setYearMonth(year, month);
    }

    private void addIntoCalendar(final String[] dates, int bgResId) {
        // "0519" gives month 5 - 1 = 4 (Calendar.MAY, zero-based) and day 19; with one date, the
        // end equals the start.
        int startMonth = Integer.parseInt(dates[0].substring(0, 2)) - 1;
        int startDay = Integer.parseInt(dates[0].substring(2));
        int endMonth = startMonth;
        int endDay = startDay;

        if (dates.length > 1) {
            endMonth = Integer.parseInt(dates[1].substring(0, 2)) - 1;
            endDay = Integer.parseInt(dates[1].substring(2));
        }

        // Both the end date and the running cursor keep the current time of day and use the fixed
        // year, so comparing them compares calendar days.
        final Calendar cal = Calendar.getInstance();
        final int year = 2012;

        cal.set(year, endMonth, endDay);
        Date endDate = cal.getTime();

        cal.set(year, startMonth, startDay);
        // The do-while adds the start day even when start equals end. It stops once the cursor
        // reaches the end, so the end day of a range is not added: "0101-0103" marks 0101 and
        // 0102.
        do {
            mCalendarView.addEvent(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), bgResId);

            cal.add(Calendar.DAY_OF_YEAR, 1);

        } while (cal.getTime().before(endDate));
    }

    private void setCalendarMode(int id) {
        int month;

        // Any id other than torch or olympics falls to August.
        if (id == R.id.torch) {
            month = Calendar.MAY;
        } else if (id == R.id.olympics) {
            month = Calendar.JULY;
        } else { /* paralympics */
            month = Calendar.AUGUST;
        }

        mCalendarView.setYearMonth(2012, month);
    }
    
    public void goToToday() {
    	if (mCalendarView != null) {
	    	// Jumps to the current month in the festival time zone; does nothing if called before
	    	// the view is set up.
	    	Calendar calToday = Calendar.getInstance(DateUtil.getFestivalTimeZone());
	    	mCalendarView.setYearMonth(calToday.get(Calendar.YEAR), calToday.get(Calendar.MONTH));
    	}
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // Only year, month and day are set, so the time of day comes from the current moment.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.setTimeZone(DateUtil.getFestivalTimeZone());

        long datePicked = cal.getTimeInMillis();

        // The picked day is stored first so that receivers of the broadcast read the new value.
        DaySelector.setSelectedDay(getActivity(), datePicked);

        getActivity().sendBroadcast(new Intent("com.selbero.azimov.Events_ListToday_Activity.INTENT_ACTION_URI_DAYCHANGED"));

        // Closes whichever container holds the picker: the dialog, or the host activity when
        // embedded.
        if (isDialog()) {
            getDialog().dismiss();
        } else {
        	getActivity().finish();
        }
    }

}
