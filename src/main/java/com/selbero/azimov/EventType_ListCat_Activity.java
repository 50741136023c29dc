/*
 * Shows the event type list grouped by category, with an optional top filter bar whose changes
 * make the list reload its dataset. Fragments are added only on a fresh start. In landscape on
 * dual pane layouts the right pane is shown and the bars are hidden.
 */
package com.selbero.azimov;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.EventType_ListCat_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.model.TopFilter;

@Deprecated
public class EventType_ListCat_Activity extends Azimov_Activity implements TopFilter_F.OnTopFilterChangedListener {
    public static final String TAG = "EventType_ListCat_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.requiresInit) {
            setContentView(R.layout.fragments_activity);

            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.layout_actionbar, new ActionBar_F()).commit();

                // TOP FILTERS
                if (Settings.getBoolean("CONFIG_enable_index_tab_top_filter", false) && !TopFilter.isEmpty()) {
                    getSupportFragmentManager().beginTransaction().add(R.id.layout_topbar1, new TopFilter_F()).commit();
                }

                // Unlike the ABC list, this list fragment gets no arguments from the intent.
                getSupportFragmentManager().beginTransaction().add(R.id.layout, new EventType_ListCat_F()).commit();

                FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
                mFooterTabbarFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_tabbar, mFooterTabbarFragment)
                        .commit();
            }
            // handle two panes UI
            if (getResources().getBoolean(R.bool.dualPane)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Runs on every creation, because the layout is inflated anew and its visibility
                // settings are not carried over.
                findViewById(R.id.layoutright).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_actionbar).setVisibility(View.GONE);
                findViewById(R.id.layout_topbar2).setVisibility(View.GONE);
                findViewById(R.id.layout_footer_tabbar).setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onTopFilterChanged() {
        Fragment layout_cat = getSupportFragmentManager().findFragmentById(R.id.layout);
        // If another fragment, or none, is in the main container, the change is left unhandled.
        if (layout_cat != null && layout_cat instanceof EventType_ListCat_F) {
            ((EventType_ListCat_F) layout_cat).initDataset();
        }
    }
}
