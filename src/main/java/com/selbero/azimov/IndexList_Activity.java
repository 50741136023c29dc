/*
 * Builds an index screen from an action bar, an optional top filter bar, an event type list and a
 * footer tab bar. The selected top filter is handed to the list fragment as an argument, and later
 * filter changes are forwarded to that same fragment through mContentFragment. Picking an index
 * entry opens Event_Activity with the entry's serial and the active filter. Analytics records the
 * name of the index category given in the incoming intent.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.EventTypeList_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnTopFilterChangedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.IndexCategory;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.AnalyticsUtils;

public class IndexList_Activity extends Azimov_Activity 
							implements 
							OnIndexSelectedListener,
							TopFilter_F.OnTopFilterChangedListener {
	
	public static final String TAG = IndexList_Activity.class.getSimpleName();
	
	
	/**
	 * Tracks the content fragment.
	 */
	protected Fragment mContentFragment;
	
	
	@Override
	public void analyticsTrack() {
		
		
		// Stays 0 when there is no intent, no extras or no Category.KEY_SERIAL extra, so
		// IndexCategory.getName(0) supplies the label in that case.
		int topFilterRef = 0;
		// check if we have a category serial in the incoming intent
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		if( extras != null ) {
			if( extras.containsKey(Category.KEY_SERIAL) ) {
				topFilterRef = extras.getInt(Category.KEY_SERIAL);
			}
		}
		
		
		String category = IndexCategory.getName(topFilterRef);	
		final String label = category;
		AnalyticsUtils.getInstance(this).trackEvent("Index Category", "Index Category", label, 0);
	}

	

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		if (requiresInit) return;
		
		setContentView(R.layout.fragment_events_listtoday_activity);

		if (savedState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			
			// add the action bar fragment
			ft.add(R.id.layout_actionbar, new ActionBar_F());
			
			// add the top bar filter fragment - if required
			int current = -1;
			// current stays -1 when the filter is turned off in Settings or TopFilter has no
			// entries, and -1 is what the list fragment then receives.
			if (Settings.getBoolean("CONFIG_enable_topfilter_index_list", true) && 
					!TopFilter.isEmpty()) {
				// The filter fragment goes in its own transaction, committed right away, separate
				// from ft.
				getSupportFragmentManager().beginTransaction().add(R.id.layout_topbar1, new TopFilter_F()).commit();
				current = TopFilter.getSelected(this);
			}
			
			// load the event type list fragment
			mContentFragment = new EventTypeList_F();
			// The list fragment gets the intent's extras plus the top filter serial, or a fresh
			// Bundle holding only that serial when the intent has no extras.
			Bundle b = (getIntent() != null) ? getIntent().getExtras() : null;
			if( b==null ) b = new Bundle();
			b.putInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL", current);
			mContentFragment.setArguments(b);
			
			ft.add(R.id.layout, mContentFragment);

			FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
			mFooterTabbarFragment.setArguments((getIntent().getExtras()));
			ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
			ft.commit();
		} else {
			// After a recreation the fragment manager has already restored the fragments, so the
			// existing list fragment is looked up to keep onTopFilterChanged working.
			mContentFragment = getSupportFragmentManager().findFragmentById(R.id.layout);
		}

		// hide layout - if we are in tablet mode
		if (getResources().getBoolean(R.bool.dualPane)
				&& (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			findViewById(R.id.layoutright).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_actionbar).setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onIndexSelected(long serial, int topSelected) {
		Intent intent;

		// launch a specific search page for the selected index item
		intent = new Intent(this, Event_Activity.class);
		// The serial is narrowed to int before it is stored in the extra.
		intent.putExtra("com.selbero.azimov.model.Index.KEY_SERIAL", (int) serial);
		intent.putExtra("top_filter_ref", topSelected);
		startActivity(intent);
	}

	@Override
	public void onTopFilterChanged() {
		// If the content fragment does not implement the listener, the cast fails, the exception
		// is printed and the filter change is dropped.
		try {
			((OnTopFilterChangedListener) mContentFragment).onTopFilterChanged(TopFilter.getSelected(this));
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

	}
}
