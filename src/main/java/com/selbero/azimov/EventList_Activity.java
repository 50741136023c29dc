/*
 * Shows the events given by the launching intent and opens details for a selected event. A config
 * flag read in onCreate decides whether selection opens the event detail screen or goes through
 * the index entry for the event.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.EventList_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;

public class EventList_Activity extends Azimov_Activity implements OnEventSelectedListener {
    public static final String TAG = "EventList_Activity";

    /**
     * Cached from CONFIG_force_detail_event_view in onCreate and read by onEventSelected.
     */
    private boolean mEventScreenEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.requiresInit) {
            setContentView(R.layout.fragment_events_listtoday_activity);

            mEventScreenEnabled = Settings.getBoolean("CONFIG_force_detail_event_view", false);

            // Fragments are added only on a fresh start, because the fragment manager restores
            // them after a configuration change.
            if (savedInstanceState == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (!super.useActionBarSherlock) {
                    ft.add(R.id.layout_actionbar, getActionBar_f());
                }

                EventList_F listF = new EventList_F();
                Intent intent = getIntent();
                if (intent != null) {
                    // The launching intent's extras become the list fragment's arguments
                    // unchanged.
                    listF.setArguments(intent.getExtras());
                }
                ft.add(R.id.layout, listF);

                // FOOTER ADS
                FooterAds_F ads_f = new FooterAds_F();
                Bundle args = new Bundle();
                args.putString("KEY_TAG_NAME", Settings.getString("dfp_ad_tag_events"));
                ads_f.setArguments(args);
                ft.add(R.id.layout_footer_ads, ads_f);

                if (!super.useActionBarSherlock) {
                    FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
                    mFooterTabbarFragment.setArguments(getIntent().getExtras());
                    ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
                }
                ft.commit();
            }

            // handle two panes UI
            if (getResources().getBoolean(R.bool.dualPane)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape on dual pane layouts the right pane is shown and the action bar
                // hidden. This runs on every creation because the layout is inflated anew.
                findViewById(R.id.layoutright).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_actionbar).setVisibility(View.GONE);
            }
        }
    }

    public ActionBar_F getActionBar_f() {
        ActionBar_F actionBar_f = new ActionBar_F();
        actionBar_f.addSearchButton();
        return actionBar_f;
    }

    @Override
    public void onEventSelected(long serial, int topFilterRef) {
        // With the flag set, the event detail screen opens. Otherwise the detail screen is found
        // through the index from the event serial. Both paths pass the top filter reference on
        // unchanged.
        if (mEventScreenEnabled) {
            Event.launchDetailsActivity(this, serial, topFilterRef);
        } else {
            Index.launchDetailsActivityFromEventSerial(this, serial, topFilterRef);
        }
    }

}
