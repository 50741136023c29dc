package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.MyDetails_F;

public class MyDetails_Activity extends Azimov_Activity {

	public static final String OAUTH_CALLBACK_SCHEME = "http";
	public static final String OAUTH_CALLBACK_HOST = "oauthcallback.example";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://"
			+ OAUTH_CALLBACK_HOST;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		if (super.requiresInit) {
			return;
		}

		setContentView(R.layout.fragments_activity);
		// Add the top action bar
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.layout_actionbar, getActionBar_f()).commit();

		if (savedState == null) {

			// Create the MyDetails_F fragment and add it to the activity
			// using a fragment transaction.
			MyDetails_F contentFragment = new MyDetails_F();
			// The content and footer fragments both receive the launch extras, which may be null.
			contentFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.layout, contentFragment).commit();

			// Add the footer tab bar
			FooterTabbar_F footerTabbarFragment = new FooterTabbar_F();
			footerTabbarFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.layout_footer_tabbar, footerTabbarFragment)
					.commit();
		}
	}

	/**
	 * Returns the ActionBar fragment for this activity
	 * 
	 * @return the action bar fragment with a LinkedIn button
	 */
	public ActionBar_F getActionBar_f() {
		ActionBar_F actionBar_f = new ActionBar_F();

		// Add a test button
		TextView testGoToSettings = new TextView(this);
		testGoToSettings.setText("LinkedIn");
		testGoToSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadLinkedInProfile();
			}
		});

		actionBar_f.addButton(testGoToSettings);

		return actionBar_f;
	}

	protected void loadLinkedInProfile() {
		// read linkedin auth tokens
		String authToken = Settings.getString("AUTH_linkedin_key");
		String authTokenSecret = Settings.getString("AUTH_linkedin_secret");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only to request code 0xC8, 200 in decimal.
		if (requestCode == 0xC8) {
			Log.d("oppa","test");
		}
	}
}
