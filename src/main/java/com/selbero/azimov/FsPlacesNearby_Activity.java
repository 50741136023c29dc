/*
 * Hosts the nearby-places list between an action bar and a footer tab bar, creating all three in
 * one transaction on a fresh start only.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.FsPlacesNearby_F;

public class FsPlacesNearby_Activity extends Azimov_Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (requiresInit) return;

		// specify the view
		setContentView(R.layout.fragments_activity);

		// check for reconstruction
		if (savedInstanceState == null) {
			// get reference to fragment manager and transaction
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// add fragments to it
			ft.replace(R.id.layout_actionbar, new ActionBar_F());
			// replace rather than add, so any fragment already in these containers is swapped out
			// instead of stacked.
			ft.replace(R.id.layout, new FsPlacesNearby_F());
			
      FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F();
      // The footer tab bar takes the launching intent's extras as its arguments.
      mFooterTabbar_f.setArguments(getIntent().getExtras());
      ft.replace(R.id.layout_footer_tabbar, mFooterTabbar_f);
			ft.commit();
		}
	}

}
