/*
 * Inflates R.layout.plus, whose root must be a ViewGroup, and appends a +1 button created in code,
 * pointed at the website URL from Settings when one is set.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.api.android.plus.PlusOneButton;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;

/**
 * Shows a Google +1 button for the event's website (Settings "info_website_url").
 */
public class Plus_F extends Azimov_F {

    public static final String TAG = "Plus_F";

    public Plus_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.plus, container, false);

        // A new button is created on each onCreateView, so a recreated view gets its own button.
        PlusOneButton plusOneButton = new PlusOneButton(getActivity());
        String url = Settings.getString("info_website_url");
        // The button only counts and +1s once it has a URL.
        if (!TextUtils.isEmpty(url)) {
            plusOneButton.setUrl(url);
        }
        // Added after the inflated children, so the button appears last in the layout.
        layout.addView(plusOneButton);

        return layout;
    }
}
