/*
 * Shows an RSS feed in an RssFeed_F fragment with an ads footer below it. The feed URL and the ad
 * tag come from Settings. An optional forced title is passed on from the launching intent. It acts
 * as an RssFeedStatusListener but does nothing on load events. It adds no action bar menu items.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.RssFeed_F;
import com.selbero.azimov.interfaces.RssFeedStatusListener;

/**
 * This activity shows a RSS feed
 */
public class RssFeed_Activity extends Azimov_Activity implements RssFeedStatusListener{

	/**
	 * Tag name to use for debugging purposes.
	 */
	public static final String TAG = "LiveXp_Activity";

	@Override
	protected void onCreate(Bundle savedState) {
	    super.onCreate(savedState);

		// When the base class reports that initialisation is still required, no layout or
		// fragments are set up here.
		if (!super.requiresInit) {

			setContentView(R.layout.fragments_activity);

			// The fragments are added only on a fresh start, because after a restore the fragment
			// manager recreates them itself.
			if (savedState == null) {
				final FragmentTransaction ft = this.getSupportFragmentManager()
						.beginTransaction();

				// Rss feed
				final RssFeed_F mRssFeed_f = new RssFeed_F();
				final Bundle args = new Bundle();
				args.putString("url",
						Settings.getString("info_news_rss_url"));
				// The extra is copied under the same key into the fragment arguments only when the
				// launching intent carries it.
				if (this.getIntent().hasExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE")){
					args.putString("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE", this.getIntent().getStringExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE"));
				}
				mRssFeed_f.setArguments(args);
				ft.add(R.id.layout, mRssFeed_f);

				// Footer for ads
				final FooterAds_F ads_f = new FooterAds_F();
				final Bundle argsAds = new Bundle();
				argsAds.putString("KEY_TAG_NAME",
						Settings.getString("dfp_ad_tag_buzz"));
				ads_f.setArguments(argsAds);
				ft.add(R.id.layout_footer_ads, ads_f);

				ft.commit();
			}
		}

	}


	@Override
	public void onRssFeedStartedLoading() {
		// DO NOTHING!
	}

	@Override
	public void onRssFeedFinishedLoading() {
		// DO NOTHING!
	}

	/**
	 * Returning false keeps the base class from adding menu items for this screen.
	 */
	@Override
	protected boolean addActionBarSherlockMenu(Menu menu) {
	    return false;
	}

}
