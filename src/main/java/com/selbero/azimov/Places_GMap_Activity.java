/*
 * Main places map screen. It reads launch extras to decide whether the day selector, filters and
 * venue list are enabled. It then assembles an optional top venue filter, an optional day
 * selector, a Places_GMap_F or OSMap_F map and, without ActionBarSherlock, a footer tab bar.
 * Callbacks from the top filter and the day selector both call showMap, which resets the map's
 * bounding box and redraws it. onNewIntent passes shared-pin parameters to the map that already
 * exists.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selbero.azimov.fragments.AzimovMapExtended_F;
import com.selbero.azimov.fragments.DaySelector_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.OSMap_F;
import com.selbero.azimov.fragments.PlacesFilters_F;
import com.selbero.azimov.fragments.Places_GMap_F;
import com.selbero.azimov.fragments.TopFilterVenue_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.model.TopFilterVenue;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.AnalyticsUtils;

public class Places_GMap_Activity extends Azimov_Activity implements
        TopFilter_F.OnTopFilterChangedListener, DaySelector_F.OnDaySelectorChangedListener, AzimovMapExtended_F.DaySelectorVisibilityListener {
    // activity launch parameters
    public static final String EXTRA_DISABLE_DAY_SELECTOR = "com.selbero.azimov.Places_GMap_Activity.EXTRA_DISABLE_DAY_SELECTOR";
    public static final String EXTRA_DISABLE_FILTERS = "com.selbero.azimov.Places_GMap_Activity.EXTRA_DISABLE_FILTERS";
    public static final String EXTRA_DISABLE_VENUE_LIST = "com.selbero.azimov.Places_GMap_Activity.EXTRA_DISABLE_VENUE_LIST";

    // menu ids
    private static final int MENU_REMOVE_ALL_USER_MARKERS = 1;

    // default values
    private boolean mIsDaySelectorEnabled = false;
    private boolean mIsFiltersEnabled = true;
    private boolean mIsVenueListEnabled = true;

    @Override
    protected void analyticsTrack() {
        AnalyticsUtils.getInstance(this).trackPageView("TabPlaces");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.requiresInit) {
            setupActionBarSherlockWithProgress();

            setContentView(R.layout.fragments_activity);

            // check if we have params and show filters layout as required
            Bundle params = getIntent().getExtras();
            if (params != null) {
                // A venue serial passed as displayVenue is turned into its top-filter venue
                // reference. That reference is saved under topfiltervenue with a synchronous
                // commit, before any fragment is created.
                if (params.containsKey("displayVenue")) {
                    int venueSerial = getIntent().getExtras().getInt("displayVenue");
                    Venue venue = new Venue(venueSerial);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    Editor editor = prefs.edit();
                    editor.putInt("topfiltervenue", venue.topFilterVenueRef());
                    editor.commit();
                }

                // check if we should use days selector
                if (params.containsKey(EXTRA_DISABLE_DAY_SELECTOR)) {
                    mIsDaySelectorEnabled = !params.getBoolean(EXTRA_DISABLE_DAY_SELECTOR);
                } else {
                  mIsDaySelectorEnabled = getResources().getBoolean(R.bool.map_use_dayselector);
                }

                // check if we should use filters
                if (params.containsKey(EXTRA_DISABLE_FILTERS)) {
                    mIsFiltersEnabled = !params.getBoolean(EXTRA_DISABLE_FILTERS);
                }

                // check if we should use venue list
                if (params.containsKey(EXTRA_DISABLE_VENUE_LIST)) {
                    mIsVenueListEnabled = !params.getBoolean(EXTRA_DISABLE_VENUE_LIST);
                }
            }

            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (savedInstanceState == null) {
                // The top venue filter is added only when the config setting is on and
                // TopFilterVenue has entries.
                if(Settings.getBoolean("CONFIG_enable_venue_tab_top_filter_venue", false) && !TopFilterVenue.isEmpty()) {
                    ft.add(R.id.layout_topbar1, new TopFilterVenue_F());
                }

                // isDaySelectorVisible returns the flag set above. The selector therefore shows
                // only when the extras enable it or, if the extras lack the key, when the resource
                // does.
                if (isDaySelectorVisible()) {
                    ft.add(R.id.layout_topbar2, new DaySelector_F());
                }

                AzimovMapExtended_F map_f;
                // The map implementation is picked by the CONFIG_map_type string: exactly "google"
                // gives Places_GMap_F, and any other value gives OSMap_F. Either one receives the
                // full intent extras, including the disable flags and any displayVenue.
                if(getString(R.string.CONFIG_map_type).equals("google")) {
                    map_f = new Places_GMap_F();
                } else {
                    map_f = new OSMap_F();
                }

                map_f.setArguments(getIntent().getExtras());
                ft.add(R.id.layout, map_f);
                if (!super.useActionBarSherlock) {
                    final FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
                    mFooterTabbarFragment.setArguments(getIntent().getExtras());
                    ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
                }
            } else {
              // hide action bar and footer tab bar in landscape mode on dual-pane tablets
              if (getResources().getBoolean(R.bool.dualPane) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.layout_actionbar).setVisibility(View.GONE);
                findViewById(R.id.layout_footer_tabbar).setVisibility(View.GONE);
              }
            }

            ft.commit();
        }
    }

    /**
     * On extra-large screens the filters appear as a dialog fragment over the calling activity.
     * Otherwise PlacesFilters_Activity is started, and leaving it prompts the user to apply
     * changes.
     */
    public static void launchMapFilters(final FragmentActivity activity) {
        if(activity.getResources().getBoolean(R.bool.screen_xlarge)) {
            PlacesFilters_F fragment = new PlacesFilters_F();
            fragment.show(activity.getSupportFragmentManager(), "dialog");
        } else {
            Intent intent = new Intent(activity, PlacesFilters_Activity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the alphabetical venue list when there are no venue categories, and the category list
     * otherwise. It logs which of the two was chosen.
     */
    private void launchVenuesList() {
        Intent i = null;
        if (VenueCategory.isEmpty()) {
            AnalyticsUtils.getInstance(this).trackEvent("Clicks", "Button", "Map ListABC click", 0);
            i = new Intent(this, Places_ListABC_Activity.class);
        } else {
            AnalyticsUtils.getInstance(this).trackEvent("Clicks", "Button", "Map ListCat click", 0);
            i = new Intent(this, VenueCategoryList_Activity.class);
        }
        startActivity(i);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        @SuppressWarnings("unused")
        Parcelable launchParams = newIntent.getParcelableExtra("launchParams");

        // A launchParams string extra is handed to the current map fragment as a shared pin to
        // display. Intents without it only reach the base handler.
        if (newIntent != null && newIntent.getExtras() != null && newIntent.getExtras().containsKey("launchParams")) {
            String launchParams_String = newIntent.getExtras().getString("launchParams");

            final Fragment layout_map = getSupportFragmentManager().findFragmentById(R.id.layout);
            if (layout_map != null && (layout_map instanceof AzimovMapExtended_F)) {
                final AzimovMapExtended_F map = (AzimovMapExtended_F) layout_map;
                map.displaySharedPin(launchParams_String);
            }
        }
        super.onNewIntent(newIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean superCall = false;

        // check how we enable feature to remove all user markers
        if (getResources().getBoolean(R.bool.map_allow_custom_pins)) {
            menu.add(Menu.NONE, MENU_REMOVE_ALL_USER_MARKERS, 1, getString(R.string.remove_all_user_pins));

            superCall = true;
        }

        // Returns true when either the base class built a menu or the remove-pins item was added
        // here, so the menu shows in either case.
        return super.onCreateOptionsMenu(menu) || superCall;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clear download queue
        MapTileDownloader.getInstance().clearQueue();
    }

    @Override
    protected boolean addActionBarSherlockMenu(Menu menu) {
        boolean result = false;

        // The List button exists only with ActionBarSherlock. Without it, the footer tab bar added
        // in onCreate is present instead.
        if (super.useActionBarSherlock) {
            // Add list button
            menu.add("List").setIcon(R.drawable.ic_menu_sort_alphabetically).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                    launchVenuesList();

                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            result = true;
        }

        return super.addActionBarSherlockMenu(menu) || result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superCall = false;

        switch (item.getItemId()) {
            // Clearing markers marks the item as handled only when a map fragment is present. With
            // no map, false is returned and the base class is not consulted.
            case MENU_REMOVE_ALL_USER_MARKERS:
                final Fragment layout_map = getSupportFragmentManager().findFragmentById(R.id.layout);
                if (layout_map != null && (layout_map instanceof AzimovMapExtended_F)) {
                    final AzimovMapExtended_F map = (AzimovMapExtended_F) layout_map;
                    map.removeAllUserMarkers();
                    superCall = true;
                }
                break;
            default:
                superCall = super.onOptionsItemSelected(item);
                break;
        }

        return superCall;
    }

    /**
     * Resets the map fragment's bounding box, then clears and redraws the map. It is shared by the
     * top filter and day selector callbacks and does nothing when the main slot holds no map.
     */
    public void showMap() {
        final Fragment layout_map = getSupportFragmentManager().findFragmentById(R.id.layout);
        if (layout_map != null && (layout_map instanceof AzimovMapExtended_F)) {
            final AzimovMapExtended_F map = (AzimovMapExtended_F) layout_map;
            map.getBoundingBox().reset();
            map.cleanMapAndShow();
        }
    }

    @Override
    public void onTopFilterChanged() {
        showMap();
    }

    @Override
    public void onDaySelectorChanged() {
        showMap();
    }

    /**
     * Called by the map fragment through DaySelectorVisibilityListener. It returns the flag set in
     * onCreate, which nothing else here changes.
     */
    @Override
    public boolean isDaySelectorVisible() {
        return mIsDaySelectorEnabled;
    }

    /**
     * Helper method to launch this activity from any.
     */
    public static void launchActivity(final Context context) {
        Intent intent = new Intent(context, Places_GMap_Activity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing map instance in the
        // task, rather than stacking a second map on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
