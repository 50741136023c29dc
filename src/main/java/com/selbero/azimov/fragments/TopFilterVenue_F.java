/*
 * Reuses the top filter tab bar for venue top filters: the tab names and the default tab come from
 * TopFilterVenue, and the chosen tab is saved through TopFilterVenue instead of the shared top
 * filter preference. It listens on its own broadcast action with a receiver that does nothing, and
 * its triggerListeners override sends no change broadcast.
 */
package com.selbero.azimov.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selbero.azimov.model.TopFilterVenue;

public class TopFilterVenue_F extends TopFilter_F {

    /**
     * Hides the parent's field of the same name; getReceiver returns this one, so it is the
     * receiver the parent registers and unregisters.
     */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected BroadcastReceiver getReceiver() {
        return mReceiver;
    }

    @Override
    protected void triggerListeners(int tabId) {
    }

    @Override
    protected String getReceiverIntentAction() {
        return "com.selbero.azimov.model.TopFilterVenue.INTENT_URL";
    }

    /**
     * Initializes the top filter tabs
     */
    @Override
    protected void initTabs(Bundle arguments) {

        // Incoming arguments are replaced, so the parent's preference-based setup, which runs only
        // for null arguments, is skipped.
        arguments = new Bundle();
        arguments.putStringArray(Tabs_F.KEY_NAMES_ARRAY, TopFilterVenue.getTopFilterNames(getActivity(), false));

        // Check the current top filter category
        int defaultTab = TopFilterVenue.getTabIdFromPrefs(getActivity());
        arguments.putInt(Tabs_F.KEY_DEFAULT, defaultTab);

        // Call super
        super.initTabs(arguments);
    }

    @Override
    protected void updateTopFilterPreferences(int tabId) {
        TopFilterVenue.saveTabIdToPrefs(getActivity(), tabId);
    }
}
