/*
 * Shows the event category screen and opens the event list for a chosen category. Two settings
 * decide the mode: a swiping pager with one page per top filter, or a single list fragment with a
 * top filter bar. A receiver registered in onCreate and removed in onDestroy delivers top filter
 * changes. onTopFilterChanged forwards each change to the pager adapter or to the list fragment,
 * depending on the mode chosen at creation.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.EventCategoryList_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.interfaces.OnEventCategorySelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.AnalyticsUtils;

public class EventCategoryList_Activity extends Azimov_Activity implements OnEventCategorySelectedListener,
        TopFilter_F.OnTopFilterChangedListener {
    public static final String TAG = "EventCategoryList_Activity";

    @Override
    protected void analyticsTrack() {
        AnalyticsUtils.getInstance(this).trackPageView("TabEvents");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the inherited requiresInit flag is set, none of the setup below runs, so the
        // receiver is never registered.
        if (!super.requiresInit) {
            // Top filters need the config flag (default true) and at least one top filter. Swiping
            // mode also needs its own flag (default false).
            boolean useTopFilters = Settings.getBoolean("CONFIG_enable_event_category_top_filter", true)
                    && !TopFilter.isEmpty();
            useSwipingTopFilters = Settings.getBoolean("useSwipingTopFilters", false) && useTopFilters;

            registerReceiver(mReceiverTopFilterChange,
                    new IntentFilter("com.selbero.azimov.model.TopFilter.INTENT_URL"));

            setContentView(R.layout.fragments_activity);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (!useActionBarSherlock) {
                // This runs on restores too. Replace is used rather than add, so the container
                // keeps only one action bar fragment.
                ft.replace(R.id.layout_actionbar, getActionBar_f());
            }

            // After a configuration change the fragment manager restores the earlier fragments, so
            // content, footer and ad fragments are added only on a fresh start.
            if (savedInstanceState == null) {

                if (useSwipingTopFilters) {
                    TabsPager_F tabsPager_f = new TopFiltersPager_F();

                    Bundle args = new Bundle();
                    // The pager gets the top filter names under KEY_ARRAY_NAMES, and
                    // TopFiltersPager_F turns each page index into a list fragment.
                    String tabs[] = TopFilter.getTopFilterNames(this, true);
                    args.putStringArray("KEY_ARRAY_NAMES", tabs);
                    tabsPager_f.setArguments(args);
                    ft.add(R.id.layout, tabsPager_f);

                } else {
                    // TOP FILTERS
                    ft.add(R.id.layout, new EventCategoryList_F());

                    if (useTopFilters) {
                        ft.add(R.id.layout_topbar1, new TopFilter_F());
                    }

                }

                if (!useActionBarSherlock) {
                    FooterTabbar_F mFooterFragment = new FooterTabbar_F();
                    mFooterFragment.setArguments(getIntent().getExtras());
                    ft.add(R.id.layout_footer_tabbar, mFooterFragment);
                }

                // FOOTER ADS
                FooterAds_F ads_f = new FooterAds_F();
                Bundle args = new Bundle();
                args.putString("KEY_TAG_NAME", Settings.getString("dfp_ad_tag_events"));
                ads_f.setArguments(args);
                ft.add(R.id.layout_footer_ads, ads_f);

            }

            ft.commit();

            // handle two panes UI
            if (getResources().getBoolean(R.bool.dualPane)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape on dual pane layouts the right pane is shown and the bars are
                // hidden. This runs on every creation because the layout is inflated anew.
                findViewById(R.id.layoutright).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_actionbar).setVisibility(View.GONE);
                findViewById(R.id.layout_topbar2).setVisibility(View.GONE);
                findViewById(R.id.layout_footer_tabbar).setVisibility(View.GONE);
            }

        }

    }

    public ActionBar_F getActionBar_f() {
        ActionBar_F actionBar_f = new ActionBar_F();
        actionBar_f.addSearchButton();
        return actionBar_f;
    }

    @Override
    public void onEventCategorySelected(long serial) {
        Intent intent = new Intent(this, EventList_Activity.class);
        // The serial is narrowed to int before it is sent as the category extra.
        intent.putExtra(Category.KEY_SERIAL, (int) serial);
        startActivity(intent);
    }

    @Override
    public void onTopFilterChanged() {
        // In swiping mode the pager adapter is told its data changed. Otherwise the list fragment
        // reloads, and any other fragment in the container ignores the change.
        if (useSwipingTopFilters) {
            ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
            PagerAdapter mPagerAdapter = mViewPager.getAdapter();
            mPagerAdapter.notifyDataSetChanged();
        } else {
            Fragment layout = getSupportFragmentManager().findFragmentById(R.id.layout);
            if (layout != null && layout instanceof EventCategoryList_F) {
                ((EventCategoryList_F) layout).initDataset();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example when setup was skipped. That exception is printed and ignored so
        // super.onDestroy still runs.
        try {
            unregisterReceiver(mReceiverTopFilterChange);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onHomeAsUpSelected() {
        Places_GMap_Activity.launchActivity(this);
    }

    public static class TopFiltersPager_F extends TabsPager_F {

        @Override
        protected Fragment getCustomFragmentInstance(int position) {
            // The first page maps to -1 and every other page passes its index through: page 0
            // gives -1, page 3 gives 3.
            return EventCategoryList_F.getInstance(position == 0 ? -1 : position);
        }
    }

}
