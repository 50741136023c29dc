/*
 * Lets the user pick a top filter either from the tab row inherited from Tabs_F or, when the
 * topfilters_tabs resource is false, from a single button that opens a list dialog. The current
 * choice is kept as a serial in the default shared preferences, with -1 meaning all filters, and
 * tab ids map to serials through getTabIdFromSerial and getSerialFromTabId. A broadcast receiver
 * registered in onActivityCreated and removed in onDestroyView reselects the tab when another
 * component announces a change. The host activity must implement OnTopFilterChangedListener and is
 * notified on each user choice.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.TopFilter;

public class TopFilter_F extends Tabs_F {

    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's serial is turned into a tab id; updateButtonsState then both marks
            // that tab and saves it to preferences.
            int serial = intent.getExtras().getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
            int tabId = getTabIdFromSerial(serial);
            updateButtonsState(tabId);
        }
    };
    private OnTopFilterChangedListener mListener;
    public TopFilter topFilter;
    public Button topFilter_line;

    protected BroadcastReceiver getReceiver() {
        return mReceiver;
    }

    protected String getReceiverIntentAction() {
        return "com.selbero.azimov.model.TopFilter.INTENT_URL";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IntentFilter filter = new IntentFilter(getReceiverIntentAction());
        getActivity().registerReceiver(getReceiver(), filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same boolean resource decides here and in initLayout, so the inflated layout matches
        // the controls that get wired up.
        return (getResources().getBoolean(R.bool.topfilters_tabs)) ? super.onCreateView(inflater, container, savedInstanceState) : inflater.inflate(R.layout.fragment_top_filters_button, container, false);
    }

    @Override
    public void onDestroyView() {
        try {
            // An IllegalArgumentException, thrown when the receiver is not registered, is printed
            // rather than propagated so the view can still be torn down.
            getActivity().unregisterReceiver(getReceiver());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Initializes the top filter layout
     */
    @Override
    protected void initLayout() {
        if (getResources().getBoolean(R.bool.topfilters_tabs)) {
            super.initLayout();
        } else {
            initTopFilterButton();
        }
    }

    private void initTopFilterButton() {
        topFilter_line = (Button) getView().findViewById(R.id.filter);
        topFilter_line.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.topfilters_title);
                DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // The first dialog entry is treated as serial -1, the all-filters choice;
                        // any other position is used directly as the serial.
                        if (item == 0) {
                            item = -1;
                        }

                        updateTopFilterButton(item);
                        updateLayout(item);
                    }
                };

                String[] topNames = TopFilter.getTopFilterNames(getActivity(), true);
                builder.setItems(topNames, listen);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Restores the saved serial, defaulting to -1 when nothing is stored.
        int topFilterSerial = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.selbero.azimov.model.TopFilter.PREF_NAME", -1);
        updateTopFilterButton(topFilterSerial);
    }

    private void updateTopFilterButton(int serial) {
        // Serial -1 shows the all label; any other value is looked up by name.
        if (serial == -1) {
            topFilter_line.setText(getString(R.string.all));
        } else {
            topFilter_line.setText(TopFilter.getTopFilterNameBySerial(getActivity(), serial));
        }
        topFilter = new TopFilter(serial);
        updateTopFilterPreferences(serial);
    }

    // <editor-fold desc="update tabs">
    private String formatText(String s) {
        return Settings.getBoolean("top_filter_tab_capitalize_text", false) ? s.toUpperCase() : s;
    }

    /**
     * Initializes the top filter tabs
     */
    @Override
    protected void initTabs(Bundle arguments) {
        // Only when no arguments are passed are the names and default tab built here from the
        // saved serial; given arguments go to Tabs_F unchanged.
        if (arguments == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

            topFilter = new TopFilter(sp.getInt("com.selbero.azimov.model.TopFilter.PREF_NAME", -1));

            arguments = new Bundle();
            arguments.putStringArray(Tabs_F.KEY_NAMES_ARRAY, TopFilter.getTopFilterNames(getActivity(), true));

            int serial = sp.getInt("com.selbero.azimov.model.TopFilter.PREF_NAME", -1);
            // For example a saved serial of 3 selects tab 4, and nothing saved selects tab 1.
            int tabId = getTabIdFromSerial(serial);
            arguments.putInt(Tabs_F.KEY_DEFAULT, tabId);
        }

        // Call super
        super.initTabs(arguments);
    }

    @Override
    protected void triggerListeners(int tabId) {
        super.triggerListeners(tabId);
        Activity activity = getActivity();
        // Broadcasts the serial, not the tab id, so tab 1 is announced as -1.
        TopFilter.broadcastChange(activity, getSerialFromTabId(tabId));
    }

    @Override
    protected void updateButtonsState(int tabId) {
        super.updateButtonsState(tabId);
        // Each selection that passes through here, whether from a click, the default tab or a
        // broadcast, is also persisted.
        updateTopFilterPreferences(tabId);
    }

    protected void updateTopFilterPreferences(int tabId) {
        int serial = tabId;
        // In tab mode the argument is a tab id and is converted; in button mode callers already
        // pass a serial, which is stored as is.
        if (getResources().getBoolean(R.bool.topfilters_tabs)) {
            serial = getSerialFromTabId(tabId);
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("com.selbero.azimov.model.TopFilter.PREF_NAME", serial);
        ed.commit();
    }

    public static int getTabIdFromSerial(int serial) {
        // Tab 1 is reserved for all filters, so the other serials shift up by one.
        int currentTab = (serial == -1) ? 1 : serial + 1;
        return currentTab;
    }

    public static int getSerialFromTabId(int tabId) {
        int serial = (tabId == 1) ? -1 : tabId - 1;
        return serial;
    }

    @Override
    protected void linkListener(Activity activity) {
        try {
            mListener = (OnTopFilterChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopFilterChangedListener");
        }
    }

    @Override
    protected void updateLayout(int position) {
        mListener.onTopFilterChanged();
    }

    // </editor-fold>
    public interface OnTopFilterChangedListener {

        public void onTopFilterChanged();
    }
}
