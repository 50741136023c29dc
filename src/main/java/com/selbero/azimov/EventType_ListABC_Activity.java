/*
 * Shows an alphabetical event type list built from the intent extras, with footer ads, a footer
 * tab bar and, when enabled, a top filter bar. Changes to the top filter make the list reload.
 * Each fragment is added in its own transaction, only on a fresh start.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.EventType_ListABC_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.model.TopFilter;

public class EventType_ListABC_Activity extends Azimov_Activity implements TopFilter_F.OnTopFilterChangedListener {
    public static final String TAG = "EventType_ListABC_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.requiresInit) {
            setContentView(R.layout.fragments_activity);

            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.layout_actionbar, new ActionBar_F()).commit();

                // TOP FILTERS
                boolean isCategoryTab = (getIntent().getExtras() != null && (getIntent().getExtras() == null || getIntent()
                        .getExtras().containsKey("event_category_serial")));
                // The top filter bar appears only outside a category tab, and only when filters
                // exist and the config flag (default false) is on.
                if (!isCategoryTab && !TopFilter.isEmpty() && Settings.getBoolean("CONFIG_enable_index_tab_top_filter", false)) {
                    getSupportFragmentManager().beginTransaction().add(R.id.layout_topbar1, new TopFilter_F()).commit();
                }

                EventType_ListABC_F listABC_f = new EventType_ListABC_F();
                // The list fragment takes the intent extras as its arguments, so it can see the
                // same category key checked above.
                listABC_f.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.layout, listABC_f).commit();

                // FOOTER ADS
                FooterAds_F ads_f = new FooterAds_F();
                Bundle args = new Bundle();
                // Uses the whats_on ad tag rather than the events tag used by the event screens.
                args.putString("KEY_TAG_NAME", Settings.getString("dfp_ad_tag_whats_on"));
                ads_f.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_ads, ads_f).commit();

                FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
                mFooterTabbarFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_tabbar, mFooterTabbarFragment).commit();
            }
        }
    }

    @Override
    public void onTopFilterChanged() {
        Fragment layout = getSupportFragmentManager().findFragmentById(R.id.layout);
        // Reloads only when the main container holds the ABC list fragment. Otherwise the change
        // is ignored.
        if (layout != null && layout instanceof EventType_ListABC_F) {
            ((EventType_ListABC_F) layout).initDataset();
        }
    }

}
