/*
 * Builds the favorites screen from a tab list chosen by configuration flags. It shows that list in
 * one of two modes: a swiping pager of favorites lists, or a static tab bar whose selection swaps
 * the list held in the main layout. The tab names live in a static array that onCreate fills and
 * that both onTabsChanged and the nested pager class read, so onCreate must run before either. An
 * optional sync bar, created from a class name held in a string resource, sits above the list and
 * is shown only with the schedule tab. Pressing back on a note returns to the notes list instead
 * of leaving the screen.
 */
package com.selbero.azimov;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.Favorites_EventsList_F;
import com.selbero.azimov.fragments.Favorites_IndexesList_F;
import com.selbero.azimov.fragments.Favorites_NotesList_F;
import com.selbero.azimov.fragments.Favorites_VenuesList_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.Note_F;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.azimov.fragments.Tabs_F;
import com.selbero.azimov.interfaces.OnFavoriteBarChangedListener;
import com.selbero.azimov.interfaces.OnTabsChangedListener;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.Logger;

import java.util.ArrayList;

public class Favorites_Activity extends Azimov_Activity
		implements OnFavoriteBarChangedListener, OnTabsChangedListener {
/**
 * Tab names in display order, shared with FavoritesTabsPager_F; the array is rebuilt on every
 * onCreate, including after recreation.
 */
private static String[] tabs;	
public static final String PREF_REMINDER = "REMINDER";	
public static final String PREF_SYNCTOWEB_FIRSTTIME = "SYNCTOWEB_firsttime";

@Override
protected void analyticsTrack() {
  AnalyticsUtils.getInstance(this).trackPageView("TabMyGames");
}

@Override
protected void onCreate(Bundle savedState) {
  super.onCreate(savedState);
  // When the base class sets requiresInit, none of the favorites setup below runs.
  if (requiresInit) return;

  // determine mode: swiping vs static tabs
	useSwipingTopFilters = Settings.getBoolean("useSwipingTopFilters", false);
	// Names are added in the fixed order schedule, venues, indexes, notes, each unless its flag is
	// false, and a missing flag counts as true; with venues disabled the array becomes schedule,
	// indexes, notes.
	ArrayList<String> arrayList = new ArrayList<String>();

	if (Settings.getBoolean("CONFIG_enable_events_favorites", true)) {
		arrayList.add(getString(R.string.schedule));
	}
	if (Settings.getBoolean("CONFIG_enable_venues_favorites", true)) {
		arrayList.add(getString(R.string.venues));
	}
	if (Settings.getBoolean("CONFIG_enable_index_favorites", true)) {
		arrayList.add(getString(R.string.indexes));
	}
	if (Settings.getBoolean("CONFIG_enable_notes_favorites", true)) {
		arrayList.add(getString(R.string.notes));
	}
	tabs = new String[arrayList.size()];
	arrayList.toArray(tabs);

  // set the view
  setContentView(R.layout.fragments_activity);

  // Only on a fresh start: after recreation the fragment manager restores the fragments added
  // here, so they are not added a second time.
  if (savedState == null) {
    // init
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    // add top bar application name if needed
    if (!useActionBarSherlock)
      ft.add(R.id.layout_actionbar, new ActionBar_F());

    // add favorite bar view
    if (Settings.getBoolean("CONFIG_enable_favorite_syncing", false)) {
			// Null when the named class cannot be instantiated; then no sync bar is added, and the
			// show and hide steps in onTabsChanged find nothing in layout_topbar2.
			Fragment favoritesBarFragment = getFavoriteBar_F();
			if (favoritesBarFragment != null) {
				ft.add(R.id.layout_topbar2, favoritesBarFragment);
			}
		}

    // add starting fragment
    if (useSwipingTopFilters) {
      // In pager mode the pager gets the tab names and builds each page through
      // FavoritesTabsPager_F.
      TabsPager_F fragment = new FavoritesTabsPager_F();
      Bundle args = new Bundle();
      args.putStringArray("KEY_ARRAY_NAMES", tabs);
      fragment.setArguments(args);
      ft.add(R.id.layout, fragment);
    }
    else {
      // use events favorites
      ft.add(R.id.layout, new Favorites_EventsList_F());

      // add favorites tabs
      Tabs_F favoritesTabs = new Tabs_F();
      // The static tab bar receives the same names, and its selections come back to this activity
      // through onTabsChanged.
      Bundle args = new Bundle();
      args.putStringArray("KEY_NAMES_ARRAY", tabs);
      favoritesTabs.setArguments(args);
      ft.add(R.id.layout_topbar1, favoritesTabs);
    }

    // add ads at bottom
		FooterAds_F ads = new FooterAds_F();
    // The ad footer is added in both modes, with its tag name read from settings.
    Bundle args = new Bundle();
    args.putString("KEY_TAG_NAME", Settings.getString("dfp_ad_tag_my_games"));
    ads.setArguments(args);
		ft.add(R.id.layout_footer_ads, ads);

    // add bottom tabbar only if we're not using the sherlock actionbar
    if (!useActionBarSherlock) {
      // The footer tab bar gets the launching intent's extras as its arguments.
      FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
      mFooterTabbarFragment.setArguments( getIntent().getExtras() );
      ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
    }

    ft.commit();
  }

  // in two-pane mode and landscape, hide footer tabs
  if (getResources().getBoolean(R.bool.dualPane) &&
			getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		// This check sits outside the savedState check, so the footer container is also hidden
		// when the activity is recreated.
		findViewById(R.id.layout_footer_tabbar).setVisibility(View.GONE);
	}
}

/**
 * Instantiates the fragment class named by the favorite_bar_classname string through its
 * no-argument constructor. It returns null, after printing the stack trace, if that throws
 * InstantiationException or IllegalAccessException.
 */
private Fragment getFavoriteBar_F() {
  Fragment tempFragment = null;
  Class<?> Fragment_class = Android.getClassFromString(getString(R.string.favorite_bar_classname));

  try {
    tempFragment = (Fragment) Fragment_class.newInstance();
  }
  catch (java.lang.InstantiationException e) {
    e.printStackTrace();
  }
  catch (IllegalAccessException e) {
    e.printStackTrace();
  }

  return tempFragment;
}

// back from a note returns to the notes list
@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
  // Stays true when the back press is consumed by swapping a note for the notes list; every other
  // case takes the superclass result.
  boolean status = true;

  switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      FragmentManager fm = getSupportFragmentManager();
      Fragment fragment = fm.findFragmentById(R.id.layout);

      // Only a Note_F in the main layout is intercepted; back from any other content falls through
      // to the default handling.
      if (fragment != null && fragment instanceof Note_F){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.layout, new Favorites_NotesList_F())
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
          .commit();
      }
      else status = super.onKeyDown(keyCode, event);
      break;
    default:
      status = super.onKeyDown(keyCode, event);
      break;
  }
  return status;
}

// callbacks
@Override
public void onFavoriteBarChanged() {
  // Pager mode refreshes every page by notifying the pager adapter. Static mode reloads the events
  // list only if it is the list showing, and leaves other lists as they are.
  if (useSwipingTopFilters) {
    ViewPager pager = (ViewPager) findViewById(R.id.pager);
    pager.getAdapter().notifyDataSetChanged();
  }
  else {
    // replace details
    FragmentManager fm = getSupportFragmentManager();
    Fragment fragment = fm.findFragmentById(R.id.layout);

    // init new list
    if (fragment != null && fragment instanceof Favorites_EventsList_F) {
      Favorites_EventsList_F listFragment = (Favorites_EventsList_F) fragment;
      listFragment.initDataset();
    }
  }
}

/**
 * tabId counts from 1 while the array counts from 0, so with tabs schedule, indexes, notes a tabId
 * of 2 picks indexes. The matched name decides which list replaces the main layout content. Within
 * the same transaction, the sync bar is shown for the schedule tab and hidden for every other tab.
 */
@Override
public void onTabsChanged(int tabId) {
  // first hide the keyboard if available
  Android.hideKeyboard(this, findViewById(R.id.layout_topbar1).getWindowToken());

  // determine which tab was pressed
  String tabName = tabs[tabId - 1];

  // start new transaction
  FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

  // replace details
  if (tabName.equals( getString(R.string.schedule) )) {
    // show the sync bar, we might have hidden it
    if (Settings.getBoolean("CONFIG_enable_favorite_syncing", false)
        && getSupportFragmentManager().findFragmentById(R.id.layout_topbar2) != null) {
      // The sync bar (there only when syncing is enabled) goes with the schedule list it syncs.
      ft.show(getSupportFragmentManager().findFragmentById(R.id.layout_topbar2))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    ft.replace(R.id.layout, new Favorites_EventsList_F())
      .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

  }
  else {
    // hide the sync bar, it's only for events
    if (Settings.getBoolean("CONFIG_enable_favorite_syncing", false)
        && getSupportFragmentManager().findFragmentById(R.id.layout_topbar2) != null) {
      ft.hide(getSupportFragmentManager().findFragmentById(R.id.layout_topbar2))
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
    }

    // Names are compared against the current string resources, the same values used to build the
    // array in onCreate.
    if (tabName.equals(getString(R.string.venues))) {
      ft.replace(R.id.layout, new Favorites_VenuesList_F())
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }
    else if (tabName.equals(getString(R.string.indexes))) {
      ft.replace(R.id.layout, new Favorites_IndexesList_F())
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }
    else if (tabName.equals(getString(R.string.notes))) {
      ft.replace(R.id.layout, new Favorites_NotesList_F())
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }
  }

  // If the name matches none of the four, the transaction carries at most the sync bar hide and
  // the list stays as it was.
  ft.commit();
}

@Override
protected void onDestroy() {
	// Any exception from the superclass teardown is logged and not propagated.
	try {
		super.onDestroy();
	}
	catch (Exception e) {
		Logger.e("Azimov_Activity", "onDestroy().super.onDestroy()");
	}
}

/**
 * It is static nested so the framework can recreate it; it reads the outer static tabs array,
 * which onCreate fills before the pager is added.
 */
public static class FavoritesTabsPager_F extends TabsPager_F {
  
  @Override
  protected Fragment getCustomFragmentInstance(int position) {
    Fragment fragment = null;
    // Here position counts from 0, unlike the tabId in onTabsChanged; a name matching none of the
    // four falls back to the events list.
    String tabName = tabs[position];

    // determine which fragment to return
    if (tabName.equals(getString(R.string.schedule))) {
      fragment = new Favorites_EventsList_F();
    }
    else if (tabName.equals(getString(R.string.venues))) {
      fragment = new Favorites_VenuesList_F();
    }
    else if (tabName.equals(getString(R.string.indexes))) {
      fragment = new Favorites_IndexesList_F();
    }
    else if (tabName.equals(getString(R.string.notes))) {
      fragment = new Favorites_NotesList_F();
    }
    else {
      fragment = new Favorites_EventsList_F();
    }
    return fragment;
  }
}
}
