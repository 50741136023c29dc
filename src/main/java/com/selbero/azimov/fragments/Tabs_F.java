/*
 * Shows a row of two or more named buttons that act as tabs, driven by the KEY_NAMES_ARRAY and
 * KEY_DEFAULT arguments. Tabs are numbered from 1 and matched by name to the layout ids tab_1,
 * tab_2 and so on, so the layout must provide a button for each position. A click records an
 * analytics event, marks the clicked button as selected, tells the host activity through
 * OnTabsChangedListener, and then calls triggerListeners, which subclasses override. The host
 * activity is linked in onAttach and must implement that interface.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnTabsChangedListener;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.Logger;

public class Tabs_F extends Azimov_F {

    // <editor-fold desc="parameters">
    /**
     * KEY_NAMES_ARRAY Defines an array of strings to create the tabs name
     */
    public final static String KEY_NAMES_ARRAY = "KEY_NAMES_ARRAY";
    /**
     * KEY_DEFAULT Default tab position (int)
     */
    public final static String KEY_DEFAULT = "KEY_DEFAULT";
    /**
     * Updated only by updateButtonsState when the given id matches a tab, so it stays 0 until a
     * tab is first selected.
     */
    protected int mSelectedTab = 0;
    /**
     * Tab count from the names array; it stays 0 when no names were given, which makes
     * updateButtonsState do nothing.
     */
    protected int mNbTabs;
    private OnTabsChangedListener mListener;
    // </editor-fold>

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLayout();
    }

    protected void initLayout() {
        initTabs(getArguments());
    }

    protected void initTabs(Bundle arguments) {
        if (arguments != null && arguments.containsKey(KEY_NAMES_ARRAY)) {
            final String[] tabs = arguments.getStringArray(KEY_NAMES_ARRAY);

            // Tab ids are 1-based, so the fallback is the first tab; a KEY_DEFAULT of 0 or below
            // is ignored and also yields tab 1.
            int defaultTab = 1;
            if (arguments.containsKey(KEY_DEFAULT) && arguments.getInt(KEY_DEFAULT) > 0) {
                defaultTab = arguments.getInt(KEY_DEFAULT);
            }
            // Get tab count
            mNbTabs = tabs.length;
            // Show the tabs
            if (mNbTabs >= 2) {
                // Tabs must be set up in ascending order because setupTab restyles the previous
                // button as it adds each one.
                for (int i = 1; i <= mNbTabs; i++) {
                    // Copied into finals so each click listener captures its own tab id and name.
                    final int tabId = i;
                    final String tabName = tabs[i - 1];
                    setupTab(getActivity(), getView(), i, tabName, new View.OnClickListener() {
                        @Override // OnClickListener (TabItem)
                        public void onClick(View v) {
                            // Send a track
                            AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("List", "Top Filter Selection", tabName, 0);
                            // Check the current tab
                            updateButtonsState(tabId);
                            // Refresh the layout
                            updateLayout(tabId);
                            // Refresh all listeners
                            triggerListeners(tabId);
                        }
                    });
                }

                // Select default
                updateButtonsState(defaultTab);
            } else {
                // With fewer than two names no buttons are shown and the tab bar's padding is
                // dropped.
                getView().findViewById(R.id.tabbar).setPadding(0, 0, 0, 0);
            }
        } else {
            Logger.e(Tabs_F.class.getSimpleName(), "No array for tab names");
        }
    }

    public static void setupTab(Context context, View layout, int tabId, String name, View.OnClickListener listener) {
        // Looks up the button by resource name; for example tabId 3 resolves the id named tab_3.
        int res = Android.getResourceId("id", "tab_" + tabId);
        // Set the tab layout
        Button tab = (Button) layout.findViewById(res);
        // Set the tab text
        tab.setVisibility(View.VISIBLE);
        tab.setText(name);
        tab.setOnClickListener(listener);
        // Backgrounds are assigned as tabs are added in order: with the custom selector, tab 1
        // gets the left shape and each later tab the right shape, turning the one before it into a
        // center shape, so four tabs end as left, center, center, right.
        if (context.getResources().getBoolean(R.bool.topfilters_use_custom_selector)) {
            // Set the tab backgrounds
            switch (tabId) {
                case 1: {
                    tab.setBackgroundResource(R.drawable.topfilters_custom_selector_left);
                    break;
                }
                case 2: {
                    // Update current tab background
                    tab.setBackgroundResource(R.drawable.topfilters_custom_selector_right);
                    break;
                }
                default: {
                    // Update current tab background
                    tab.setBackgroundResource(R.drawable.topfilters_custom_selector_right);
                    // Update previous tab background
                    final int prev = Android.getResourceId("id", "tab_" + (tabId - 1));
                    layout.findViewById(prev).setBackgroundResource(R.drawable.topfilters_custom_selector_center);
                    break;
                }
            }
        } else {
            // Without the custom selector only the middle buttons change: adding tab 3 or later
            // switches the previous button to the center background.
            if (tabId > 2) {
                // Update previous tab background
                final int prev = Android.getResourceId("id", "tab_" + (tabId - 1));
                Button tabPrevious = (Button) layout.findViewById(prev);
                tabPrevious.setBackgroundResource(R.drawable.tabbar_btn_center);
            }
        }
    }

    // <editor-fold desc="update tabs">
    protected void triggerListeners(int tabId) {

    }

    /**
     * The selected button is disabled and all others enabled, so the disabled state is what marks
     * selection; an id outside 1..mNbTabs enables every button and leaves mSelectedTab unchanged.
     */
    protected void updateButtonsState(int tabId) {
        if (mNbTabs >= 2) {
            for (int i = 1; i <= mNbTabs; i++) {
                if (i == tabId) {
                    getView().findViewById(Android.getResourceId("id", "tab_" + i)).setEnabled(false);
                    mSelectedTab = tabId;
                } else {
                    getView().findViewById(Android.getResourceId("id", "tab_" + i)).setEnabled(true);
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="callback">
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        linkListener(activity);
    }

    /**
     * Rethrows the cast failure with a message naming the activity, so attaching to a host that
     * lacks the interface fails at once in onAttach.
     */
    protected void linkListener(Activity activity) {
        try {
            mListener = (OnTabsChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTabsChangedListener");
        }
    }

    /**
     * Called on each tab click; mListener is set in onAttach, so this relies on the fragment being
     * attached.
     */
    protected void updateLayout(int tabId) {
        mListener.onTabsChanged(tabId);
    }

    // </editor-fold> 
}
