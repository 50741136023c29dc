/*
 * Hosts event search with a search bar above the results. When action bar sherlock is in use, the
 * results are split into tabs per top filter through TopFiltersPager_F. Otherwise one
 * Search_List_F shows them all. Selecting an event, an index or a venue starts the matching detail
 * screen with the item's serial and top filter reference.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.Search_Bar_F;
import com.selbero.azimov.fragments.Search_List_F;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.TopFilter;

/**
 * Activity used to search for events
 */
public class Search_Activity extends Azimov_Activity implements OnEventSelectedListener, OnIndexSelectedListener, OnVenueSelectedListener {

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (!super.requiresInit) {

            // Set up before setContentView so that the action bar with its progress indicator is
            // in place when the layout is inflated.
            this.setupActionBarSherlockWithProgress();

            this.setContentView(R.layout.fragments_activity);

            if (savedState == null) {
                final FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

                // The separate action bar fragment is used only when sherlock is not in use.
                if (!super.useActionBarSherlock) {
                    ft.add(R.id.layout_actionbar, new ActionBar_F());
                }
                ft.add(R.id.layout_topbar1, new Search_Bar_F());

                // Check if we have action bar sherlock enabled
                if (useActionBarSherlock) {
                    final TabsPager_F tabsPager_f = new TopFiltersPager_F();
                    final Bundle args = new Bundle();
                    // The tab titles are the top filter names, and they are passed to the pager
                    // under "KEY_ARRAY_NAMES".
                    String[] topFilterNames = TopFilter.getTopFilterNames(this, true);
                    args.putStringArray("KEY_ARRAY_NAMES", topFilterNames);
                    tabsPager_f.setArguments(args);
                    ft.add(R.id.layout, tabsPager_f);
                } else {
                    ft.add(R.id.layout, new Search_List_F());
                }

                ft.commit();
            }
        }
    }

    @Override
    public void onEventSelected(long eventSerial, int topFilterRef) {

        // When the setting is on, the event's detail screen always opens directly. Otherwise the
        // index-based detail flow opens for that event serial.
        if (Settings.getBoolean("CONFIG_force_detail_event_view", false)) {
            Event.launchDetailsActivity(this, eventSerial, topFilterRef);
        } else {
            Index.launchDetailsActivityFromEventSerial(this, eventSerial, topFilterRef);
        }
    }

    @Override
    public void onIndexSelected(long eventTypeSerial, int topFilterRef) {
        Index.launchDetailsActivityFromEventTypeSerial(this, eventTypeSerial, topFilterRef);
    }

    @Override
    public void onVenueSelected(long serial, int topFilterRef) {
        final Intent intent = new Intent(this, Venue_Activity.class);
        // The serial is narrowed to int because Venue_Activity receives it as an int extra under
        // "serial".
        intent.putExtra("serial", (int) serial);
        intent.putExtra("top_filter_ref", topFilterRef);
        this.startActivity(intent);
    }

    @Override
    protected boolean addActionBarSherlockMenu(Menu menu) {
        return false;
    }

    // //////////////////////////////////////////////////////////////////////
    // Inner Class: TopFiltersPager_F
    // //////////////////////////////////////////////////////////////////////

    /**
     * Class used to show a pager
     */
    public static class TopFiltersPager_F extends TabsPager_F {

        @Override
        protected Fragment getCustomFragmentInstance(int position) {
            // Tab 0 passes -1 to the list, and each other tab passes its own position. For
            // example, tab 2 passes 2.
            return Search_List_F.getInstance(position == 0 ? -1 : position);
        }

    }

}
