/*
 * Shows the live list screen as an action bar, a Live_List_F content fragment and a footer tab bar
 * that gets the intent's extras.
 */
package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.Live_List_F;

public class Live_List_Activity extends Azimov_Activity {
	public static final String TAG = Live_List_Activity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		if (requiresInit)
			return;

		setContentView(R.layout.fragments_activity);

		// Each fragment is added in its own committed transaction. This happens only on first
		// creation, because the fragment manager restores them after a recreation.
		if (savedState == null) {
			// ----
			// header
			// ----
			getSupportFragmentManager().beginTransaction().add(R.id.layout_actionbar, new ActionBar_F()).commit();

			// ----
			// content
			// ----
			getSupportFragmentManager().beginTransaction().add(R.id.layout, new Live_List_F()).commit();

			// ----
			// footer for navigation
			// ----
			FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
			mFooterTabbarFragment.setArguments((getIntent().getExtras()));
			getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_tabbar, mFooterTabbarFragment)
					.commit();
		}
	}
}
