/*
 * Switches an ActionBarSherlock action bar found inside a given view into split mode. It styles
 * the split container, links it to the bar view, clears the display options and attaches the
 * supplied menu.
 */
package com.selbero.azimov.map;

import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.widget.ActionBarContainer;
import com.actionbarsherlock.internal.widget.ActionBarView;
import com.selbero.azimov.R;

public class SplitActionBar {

    public static void setSplitActionBar(View activity_bottom_container_item, MenuBuilder menu) {

        // Both lookups need the views to exist under the passed view; if either is missing, the
        // next call on it throws a NullPointerException.
        ActionBarContainer mSplitActionBar =
                (ActionBarContainer) activity_bottom_container_item.findViewById(R.id.abs__split_action_bar);

        // Use the theme for the ActionBarContainer
        mSplitActionBar.setBackgroundResource(R.drawable.abs__ab_solid_dark_holo);

        ActionBarView mActionBarView =
                (ActionBarView) activity_bottom_container_item.findViewById(R.id.abs__action_bar);
        mActionBarView.setSplitView(mSplitActionBar);
        mActionBarView.setSplitActionBar(true);

        // Zero sets no display option flags, so all of them are cleared.
        int actionBarFlags = 0;

        mActionBarView.setDisplayOptions(actionBarFlags);
        mActionBarView.setMenu(menu, null);
        
    }

}
