/*
 * Opens the push message list by placing a PushMessageList_F fragment in the shared fragments
 * layout.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.PushMessageList_F;

/**
 * This activity shows the list of push messages
 */
public class PushMessageList_Activity extends Azimov_Activity {

	public static final String KEY_MESSAGE_ID = "PushMessageList_Activity.KEY_MESSAGE_ID";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.fragments_activity);
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// After a restore, the fragment manager brings the fragment back by itself, so a second
		// copy is added only on a fresh start.
		if (arg0 == null) {
			ft.add(R.id.layout, new PushMessageList_F());
		}
		ft.commit();
	}

}
