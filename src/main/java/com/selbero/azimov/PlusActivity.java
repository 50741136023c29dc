/*
 * Shows Plus_F under a plain action bar, with the intent's extras as the fragment's arguments.
 * Both fragments are added once on a fresh start, and only when the base class's requiresInit flag
 * is false.
 */
package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.Plus_F;

public class PlusActivity extends Azimov_Activity {
	public static final String TAG = "Plus_Activity";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		if (!super.requiresInit) {
			this.setContentView(R.layout.fragments_activity);
			if (savedState == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.layout_actionbar, new ActionBar_F()).commit();
				Plus_F plus_f = new Plus_F();
				plus_f.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.layout, plus_f).commit();
			}
		}
	} // onCreate
}// Class PlusActivity
