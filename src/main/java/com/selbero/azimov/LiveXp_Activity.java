/*
 * Shows the live content screen with a footer ad whose tag comes from the "dfp_ad_tag_buzz"
 * setting. When ActionBarSherlock is not used, an action bar and a footer tab bar are added as
 * well, and all fragments go in one transaction. Shaking the device plays a video bundled as a raw
 * resource, in a quality picked from the screen size.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.LiveXp_F;
import com.selbero.azimov.util.AnalyticsUtils;

public class LiveXp_Activity extends Azimov_Activity {

	public static final String TAG = LiveXp_Activity.class.getSimpleName();

	@Override
	protected void analyticsTrack() {
		AnalyticsUtils.getInstance(this).trackPageView("TabBuzz");		
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		if (requiresInit) return;

		setContentView(R.layout.fragments_activity);

		if (savedState == null) {
			// apply fragment transactions
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// add header if relevant
			if(!useActionBarSherlock) {
				ft.add(R.id.layout_actionbar, new ActionBar_F());
			}

			// add content
			ft.add(R.id.layout, getContentFragment());
			
			// attach footer ads
			FooterAds_F ads_f = new FooterAds_F();
			Bundle args = new Bundle();
    		args.putString("KEY_TAG_NAME", Settings.getString("dfp_ad_tag_buzz"));
    		ads_f.setArguments(args);			
			ft.add(R.id.layout_footer_ads, ads_f);

			// attach footer_tabbar if relevant
			if(!useActionBarSherlock) { 
				FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
				mFooterTabbarFragment.setArguments(getIntent().getExtras());
				ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
			}
			
			// commit the transactions
			ft.commit();
		}
	}
	
	/**
	 * Protected so a subclass can supply a different content fragment; this one returns a new
	 * LiveXp_F.
	 */
	protected Fragment getContentFragment() {
		return new LiveXp_F();
	}

	@Override
	public void onShake() {
		// A shake passes the current time as lastShake, while the two-argument overload passes 0.
		startAllTheBellsVideo(true, false, System.currentTimeMillis());
	}
	
	public void startAllTheBellsVideo(boolean loopOnShake, boolean loop) {
		startAllTheBellsVideo(loopOnShake, loop, 0);
	}

	public void startAllTheBellsVideo(boolean loopOnShake, boolean loop, long lastShake) {
		AnalyticsUtils.getInstance(getApplicationContext())
				.trackEvent("All The Bells", "", "", 0);

		Display display = getWindowManager().getDefaultDisplay();
		String quality;
		// Uses the smaller screen side, so 480x800 gives 480 and "hd", while 320x480 gives 320 and
		// "sd".
		if(Math.min(display.getWidth(), display.getHeight()) >= 480) {
			quality = "hd";
		} else {
			quality = "sd";
		}

		String packageName = this.getApplication().getPackageName();
		int videoRaw = this.getResources().getIdentifier("all_the_bells_" + quality, "raw", packageName);
		// getIdentifier returns 0 when no "all_the_bells_hd" or "all_the_bells_sd" raw resource
		// exists, and then no video is launched.
		if(videoRaw != 0) {
			VideoPlayer_Activity.launch(this, "android.resource://" + packageName + "/" + videoRaw, loopOnShake, loop, lastShake);
		}
	}

}
