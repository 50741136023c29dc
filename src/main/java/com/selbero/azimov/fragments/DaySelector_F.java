/*
 * Shows a day selector that covers the range from the first to the last event day, starting at the
 * persisted selected day. When the user changes the day, the new day is persisted and the host
 * activity is told through OnDaySelectorChangedListener. The host must implement that interface or
 * attaching fails.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.view.DaySelector;

import java.util.Date;

/**
 * Fragment implementation for our Today Screen DaySelector
 */
public class DaySelector_F extends Azimov_F {

    /**
     * In case the calling activity wants to take action on a new day being selected
     */
    public interface OnDaySelectorChangedListener {
        public void onDaySelectorChanged();
    }

    private OnDaySelectorChangedListener mListener;
    /**
     * Public, and replaced with a new instance each time updateDaySelector runs.
     */
    public DaySelector mDayselector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dayselector, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateDaySelector();
    }

    /**
     * Syncs the day selector with the currently stored selected day
     */
    public void updateDaySelector() {
        // Reads the persisted day again, so calling this after another screen stores a new day
        // brings the selector back in step.
        updateDaySelector(DaySelector.getSelectedDayLong(getActivity()));
    }

    /**
     * Creates our DaySelector showing the given day
     */
    private void updateDaySelector(long currentDate) {
        
        // Binds to getView(), so this only works after the view is created; each call builds a
        // fresh selector.
        mDayselector = new DaySelector(
            getActivity(),
            getView(),
            Event.firstDay(),
            Event.lastDay(),
            new Date(currentDate)){

            @Override
            public void onDayChange() {
                DaySelector.setSelectedDay(DaySelector_F.this.getActivity(), current());
                // mListener is set in onAttach, so day changes are expected only while the
                // fragment is attached.
                mListener.onDaySelectorChanged();
            }
            
        };

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the activity, so a host that lacks the interface
            // fails clearly at attach time.
            mListener = (OnDaySelectorChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDaySelectorChangedListener");
        }
    }
    
    private String formatText(String s){
        // Uppercases only when the setting is enabled; it defaults to false, which returns the
        // text unchanged.
        if(Settings.getBoolean("day_selector_tab_capitalize_text", false)){
            return s.toUpperCase();
        } else {
            return s;
        }
    }

}
