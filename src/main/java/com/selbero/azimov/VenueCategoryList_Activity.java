/*
 * Lists venue categories in one of two layouts, chosen on each creation. With swiping enabled, a
 * TopFiltersPager_F shows one page per top filter name. Otherwise a single VenueCategoryList_F is
 * shown, with a TopFilter_F bar above it when top filters are enabled. A receiver for top filter
 * changes is registered in onCreate and unregistered in onDestroy. onTopFilterChanged refreshes
 * whichever layout is active.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.fragments.VenueCategoryList_F;
import com.selbero.azimov.interfaces.OnVenueCategorySelectedListener;
import com.selbero.azimov.model.TopFilter;

/**
 * Lists venue categories, optionally filtered by top filters, either as
 * swipeable pages or with a top filter bar.
 */
public class VenueCategoryList_Activity extends Azimov_Activity
        implements OnVenueCategorySelectedListener, TopFilter_F.OnTopFilterChangedListener {

    public static final String TAG = "TopFilterList_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!requiresInit) {
            // Top filters are enabled by default but only take effect when TopFilter has entries.
            // Swiping also needs the useSwipingTopFilters setting, which defaults to false.
            boolean useTopFilters = Settings.getBoolean("CONFIG_enable_venue_tab_top_filter", true)
                    && !TopFilter.isEmpty();

            // onTopFilterChanged later reads this field, so its refresh path matches the layout
            // chosen here. The field is recomputed on every creation, including after a restore.
            useSwipingTopFilters = Settings.getBoolean("useSwipingTopFilters", Boolean.valueOf(false)).booleanValue()
                    && useTopFilters;

            // Registration sits before the savedInstanceState check, so it happens on every
            // creation that passes requiresInit.
            this.registerReceiver(mReceiverTopFilterChange, new IntentFilter("com.selbero.azimov.model.TopFilter.INTENT_URL"));

            this.setContentView(R.layout.fragments_activity);
            if (savedInstanceState == null) {
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                if (!useActionBarSherlock)
                    ft.replace(R.id.layout_actionbar, new ActionBar_F());

                if (useSwipingTopFilters) {
                    TabsPager_F tabsPager_f = new TopFiltersPager_F();
                    Bundle args = new Bundle();
                    String[] topFilterNames = TopFilter.getTopFilterNames(this, true);
                    args.putStringArray("KEY_ARRAY_NAMES", topFilterNames);
                    tabsPager_f.setArguments(args);
                    ft.add(R.id.layout, tabsPager_f);
                } else {
                    VenueCategoryList_F contentFragment = new VenueCategoryList_F();

                    Bundle args = new Bundle();
                    String top_filter_adapter_class = Settings.getString("venue_category_list_adapter_class");

                    if (top_filter_adapter_class != null)
                        args.putString("adapterName", top_filter_adapter_class);

                    contentFragment.setArguments(args);
                    ft.replace(R.id.layout, contentFragment);

                    // The filter bar is added only in the non-swiping layout, and only when top
                    // filters are enabled.
                    if (useTopFilters)
                        ft.add(R.id.layout_topbar1, new TopFilter_F());
                }

                // add footer tab
                if (!useActionBarSherlock) {
                    FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F();
                    mFooterTabbar_f.setArguments(this.getIntent().getExtras());
                    ft.replace(R.id.layout_footer_tabbar, mFooterTabbar_f);
                }

                ft.commit();
            }
        }
    }

    @Override
    public void onVenueCategorySelected(long serial) {
        Intent intent = new Intent(this, VenueCategoryDetails_Activity.class);
        // The category serial is narrowed to int. Together with the selected top filter serial,
        // these extras become the arguments of the details activity's content fragment.
        intent.putExtra("venueCategorySerial", (int) serial);
        intent.putExtra("com.selbero.azimov.model.TopFilter.KEY_SERIAL", TopFilter.getSelected(this));
        startActivity(intent);
    }

    @Override
    public void onTopFilterChanged() {
        if (useSwipingTopFilters) {
            // notifyDataSetChanged makes the pager query its adapter again, so the pages reflect
            // the new selection.
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.getAdapter().notifyDataSetChanged();
        } else {
            // In the list layout the content fragment is given the new filter serial first, and
            // initDataset is called after that.
            Fragment layout = getSupportFragmentManager().findFragmentById(R.id.layout);
            if (layout != null) {
                if (layout instanceof VenueCategoryList_F) {
                    ((VenueCategoryList_F) layout).setTopFilterSerial(TopFilter.getSelected(this));
                    ((VenueCategoryList_F) layout).initDataset();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // When requiresInit skipped registration, unregisterReceiver throws
            // IllegalArgumentException. The exception is caught so that super.onDestroy still
            // runs.
            this.unregisterReceiver(mReceiverTopFilterChange);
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

        // first page shows all categories (no top filter)
        @Override
        protected Fragment getCustomFragmentInstance(int position) {
            // Positions other than 0 are passed through unchanged, so page 3 calls getInstance(3);
            // position 0 becomes -1.
            return VenueCategoryList_F.getInstance(position == 0 ? -1 : position);
        }
    }

}
