/*
 * Hosts the local gallery screen: it inflates the shared fragments layout, then adds an action bar
 * fragment and the gallery fragment on first creation only.
 */
package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.LocalGallery_F;

/**
 * 
 * Loads the LocalGallery_F fragment
 * 
 */
public class LocalGallery_Activity extends Azimov_Activity {

	public static final String TAG = "LocalGallery_Activity";

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Stops early, before any layout is set, when the base class reports that initialisation
		// is still required.
		if (super.requiresInit) {
			return;
		}

		setContentView(R.layout.fragments_activity);
		if (savedState == null) {

			getSupportFragmentManager().beginTransaction()
					.add(R.id.layout_actionbar, new ActionBar_F()).commit();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.layout, new LocalGallery_F()).commit();

		}
	}

}
