package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.Foursquare_F;
import com.selbero.azimov.social.Foursquare;
import com.selbero.azimov.social.FoursquareError;

public class Foursquare_Activity extends Azimov_Activity implements
		Foursquare_F.OnFoursquareListener, Foursquare_F.OnFoursquareLoginListener {
	public final static String TAG = "Foursquare_Activity";
	
	// Members.
	private boolean mAuthOnly;
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		if (requiresInit) return;
		
		// add progress to action bar if desired
		setupActionBarSherlockWithProgress();
		
		setTheme(R.style.Theme_AzimovTheme_Light);
		
		setContentView(R.layout.fragments_activity);

		// check for reconstruction
		if (savedState == null) {

			// get reference to fragment manager
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			// add fragment
			if (!useActionBarSherlock)
			  ft.add(R.id.layout_actionbar, new ActionBar_F());

			// get reference to the Foursquare fragment
			Foursquare_F mFoursquareFragment = new Foursquare_F();
			
			// set arguments to this fragment
			Bundle args = getIntent().getExtras();
			// Extras may be absent; mAuthOnly then stays false.
			if (args != null) {
				args.getParcelable("fake");
				mAuthOnly = args.getBoolean("authOnly");
				mFoursquareFragment.setArguments(args);
			}
			// Applied again unconditionally, so the fragment gets the intent extras even when
			// null.
			mFoursquareFragment.setArguments(getIntent().getExtras());
			
			// attach to its container
			ft.add(R.id.layout, mFoursquareFragment).commit();
		}
	}
	
	// OnFoursquareListener Methods.
	@Override
	public void onFoursquareLoadBegin() {
		showActivityIndicator();
	}
	
	@Override
	public void onFoursquareLoadEnd(Bundle values) {
		hideActivityIndicator();
	}
	
	@Override
	public void onFoursquareCheckinSuccess() {
	}
	
	@Override
	public void onFoursquareError(FoursquareError error) {
		hideActivityIndicator();
	}
	
	@Override
	public void onFoursquareCancel() {
		// nothing to do except to get out of here.
		finish();
	}
	
	// OnFoursquareLoginListener methods.
	@Override
	public void onFoursquareLogin(Bundle values) {
		// The token is stored in memory, then persisted so later launches stay authorized.
		Foursquare.setAccessToken(values.getString("oauth_token"), values.getString("clientId"));
		Foursquare.saveToken(this);
		
		// close when we came here only to authorize.
		if (mAuthOnly)
			this.finish();
		
		// Handle the action when authenticated.
		int authenticatedAction = values.getInt("action");
		
		// Only action 1 has handling: it opens the check-in layout on the current Foursquare
		// fragment.
		switch (authenticatedAction) {
			case 1:{
				Fragment fragment = getSupportFragmentManager().findFragmentById(
						R.id.layout);
				if (fragment != null && fragment instanceof Foursquare_F) {
					Foursquare_F mFoursquareFragment = (Foursquare_F) fragment;
					mFoursquareFragment.showCheckinLayout();
				}
				break;
			}
		}
	}
}
