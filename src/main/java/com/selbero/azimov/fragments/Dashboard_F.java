/*
 * Inflates the dashboard layout without attaching it to the container; analytics and indicator
 * behaviour come from Azimov_F.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;

/**
 * Dashboard screen fragment
 */
public class Dashboard_F extends Azimov_F {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        return layoutInflater.inflate(R.layout.fragment_dashboard, viewGroup, false);
    }
}
