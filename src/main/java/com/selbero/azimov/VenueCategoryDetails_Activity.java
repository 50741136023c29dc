/*
 * Displays one venue category through a content fragment created by reflection from the setting
 * venue_category_details_fragment_class. The activity keeps that fragment in mContentFragment and
 * looks it up again in R.id.layout after a restore. It forwards two events to the fragment: top
 * filter changes, with the currently selected filter, and sort order changes from the
 * ActionBarSherlock Sort menu. Both are delivered by casting, so a fragment without the matching
 * listener interface only logs a ClassCastException. Home-as-up opens Places_GMap_Activity.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.interfaces.OnSortOrderChangedListener;
import com.selbero.azimov.interfaces.OnTopFilterChangedListener;
import com.selbero.azimov.model.SortBy;
import com.selbero.azimov.model.TopFilter;

/**
 * Activity to display a Venue Category in a configurable content fragment.
 */
public class VenueCategoryDetails_Activity extends Azimov_Activity implements TopFilter_F.OnTopFilterChangedListener {

    public static final String TAG = "VenueCategoryDetails_Activity";

    public static final String KEY_SERIAL = "venueSerial";

    private Fragment mContentFragment = null;

    // not stored
    protected int mSortOrder = SortBy.NAME;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (!requiresInit) {
            this.setContentView(R.layout.fragments_activity);
            if (savedState == null) {
                FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

                // nice little action bar
                if (!useActionBarSherlock)
                    ft.add(R.id.layout_actionbar, this.getActionBar_f());

                // enabled top filters for category events
                if (Settings.getBoolean("CONFIG_enable_topfilter_event_category_events", false)) {
                    // The top filter bar is added only when the config flag is on and TopFilter
                    // reports that it is not empty.
                    if (!TopFilter.isEmpty())
                        ft.add(R.id.layout_topbar1, new TopFilter_F());
                }

                // update content to fragment
                String customFragmentClassName = Settings.getString("venue_category_details_fragment_class");

                // A null or empty class name skips reflection, so mContentFragment stays null and
                // the activity finishes below.
                if (customFragmentClassName != null && customFragmentClassName.length() > 0) {
                    Class<?> customFragmentClass;

                    // sanity - instantiate fragment
                    try {
                        // An unknown class, a class without an accessible no-argument constructor,
                        // or a class that isn't a Fragment throws here. The exception is caught
                        // and mContentFragment stays null.
                        customFragmentClass = Class.forName(customFragmentClassName);
                        mContentFragment = (Fragment) customFragmentClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // sanity - no content fragment, nothing to show
                Bundle extras = this.getIntent().getExtras();

                // finish() does not end onCreate. The transaction below is still committed with
                // the other fragments.
                if (mContentFragment == null)
                    this.finish();
                else {
                    if (extras != null) {
                        // The intent extras become the content fragment's arguments. From
                        // VenueCategoryList_Activity these are venueCategorySerial and the
                        // selected top filter serial.
                        mContentFragment.setArguments(extras);
                    }
                    ft.add(R.id.layout, mContentFragment);
                }

                // add footer tab
                if (!useActionBarSherlock) {
                    FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F();
                    mFooterTabbar_f.setArguments(extras);
                    ft.add(R.id.layout_footer_tabbar, mFooterTabbar_f);
                }

                ft.commit();
            } else {
                // On a restore the fragment manager has re-created the content fragment, so the
                // field is refreshed from its container instead of building a new fragment.
                mContentFragment = this.getSupportFragmentManager().findFragmentById(R.id.layout);
            }
        }
    }

    private void updateSortOrder(int sortOrder) {
        // If the content fragment doesn't implement OnSortOrderChangedListener, the exception is
        // only logged and the new order is not applied to the content.
        try {
            ((OnSortOrderChangedListener) mContentFragment).onSortOrderChanged(sortOrder);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopFilterChanged() {
        // The activity implements TopFilter_F's nested listener, which has no parameters. The
        // fragment is cast to the separate interfaces.OnTopFilterChangedListener, and the
        // selection is read at delivery time.
        try {
            ((OnTopFilterChangedListener) mContentFragment).onTopFilterChanged(TopFilter.getSelected(this));
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean addActionBarSherlockMenu(Menu menu) {
        // When ActionBarSherlock is off, the method returns false and no Sort menu is added.
        if (super.useActionBarSherlock) {
            SubMenu shareSubMenu = menu.addSubMenu("Sort");
            shareSubMenu.add(R.string.action_bar_abc)
                    .setCheckable(true)
                    .setChecked(mSortOrder == SortBy.NAME)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            mSortOrder = SortBy.NAME;
                            updateSortOrder(mSortOrder);
                            // The menu is invalidated after mSortOrder changes, so on rebuild
                            // setChecked is evaluated again and the check mark moves to the chosen
                            // item.
                            invalidateOptionsMenu();
                            return true;
                        }
                    });
            shareSubMenu.add(R.string.action_bar_distance)
                    .setCheckable(true)
                    .setChecked(mSortOrder == SortBy.DISTANCE)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            mSortOrder = SortBy.DISTANCE;
                            updateSortOrder(mSortOrder);
                            invalidateOptionsMenu();
                            return true;
                        }
                    });
            // getItem() returns the submenu's own entry in the bar. Its "Sort" title is replaced
            // by the sort string resource, and the entry is always shown as an action.
            MenuItem shareSubMenuItem = shareSubMenu.getItem();
            shareSubMenuItem.setTitle(R.string.action_bar_sort);
            shareSubMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        } else
            return false;
    }

    /**
     * Returns a new ActionBar_F on each call. Because the method is public and overridable, a
     * subclass can supply a different action bar.
     */
    public ActionBar_F getActionBar_f() {
        return new ActionBar_F();
    }

    @Override
    protected void onHomeAsUpSelected() {
        Places_GMap_Activity.launchActivity(this);
    }

}
