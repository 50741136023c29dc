/*
 * Inflates the test fragment host layout after the base activity's setup, with no further logic.
 */
package com.selbero.azimov;

import android.os.Bundle;

public class LocogFragmentTestActivity extends Azimov_Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_fragment_host);
	}
}
