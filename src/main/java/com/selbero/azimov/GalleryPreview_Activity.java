/*
 * Shows a photo gallery feed with an ad footer. The feed URL and type come from the launching
 * intent or, when no URL is given, from the configured gallery URL read as RSS. When a config flag
 * allows it, recent and popular text tabs are added to the action bar, and their selections are
 * forwarded to the gallery fragment. The fragment reference is kept in a field, set on a fresh
 * start or recovered from the fragment manager after recreation, and load callbacks drive the
 * progress indicator. Static launch helpers check connectivity before starting the screen.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.GalleryPreview_F;
import com.selbero.azimov.fragments.LocogGalleryPreview_F;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.view.HorizontalTabsView;

public class GalleryPreview_Activity extends Azimov_Activity implements
		GalleryPreview_F.OnGalleryStatusListener, HorizontalTabsView.OnTabSelectedListener {
	// static type of feeds
	public final static int TYPE_FEED_JSON = 0;
	/**
	 * Feed type values passed under EXTRA_FEED_TYPE; JSON is the default when the intent names
	 * none.
	 */
	public final static int TYPE_FEED_RSS = 1;
	/**
	 * Tab ids used both when adding the action bar tabs and when dispatching in onTabSelected.
	 */
	public final static int TAB_RECENT = 1;
	public final static int TAB_POPULAR = 2;
	
	// members
	public LocogGalleryPreview_F mGalleryPreviewFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (requiresInit) return;
		
		// add progress to action bar if desired
		setupActionBarSherlockWithProgress();
		
		// the second function add support for text tabs
		setupActionBarSherlockWithTextOnIcons();

		
		setContentView(R.layout.fragments_activity);
		
		// check for reconstruction
		if (savedInstanceState == null) {

			// get reference to fragment manager
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			// add top bar
			if (!useActionBarSherlock) {
				Fragment mActionbarFragment;
				// The anonymous subclass adds the recent and popular text tabs after the base
				// tabs, and makes the tab row visible, only when the popular toggle flag is set.
				mActionbarFragment = new ActionBar_F() {
				  @Override
				  protected void initTabs() {
				    super.initTabs();
				    
				    // if we're using tabs to toggle the popular feed
            if (Settings.getBoolean("CONFIG_gallery_enable_popular_toggle", false)) {
              addTextTab(TAB_RECENT, getString(R.string.recent), true);
              addTextTab(TAB_POPULAR, getString(R.string.popular));
              setTabsVisibility(View.VISIBLE);
            }
				  }
				};
				ft.add(R.id.layout_actionbar, mActionbarFragment);
			}

			// add fragment
			mGalleryPreviewFragment = new LocogGalleryPreview_F();
			
			// set arguments to this fragment
			Bundle args = new Bundle();
			// The URL and type are read under the fragment's extra names and passed on to the
			// fragment under the same names.
			String url = getIntent().getStringExtra(
			    "com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_URL");
      int type = getIntent().getIntExtra("com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_TYPE",
          TYPE_FEED_JSON);
			
      // default URL to global settings if not passed
      if(TextUtils.isEmpty(url)) {
        // An empty or missing URL switches to the configured gallery URL and forces RSS;
        // launch(context) sends a null URL and type 0, so it ends here with type 1.
        url = Settings.getString("CONFIG_photo_gallery_url");
        type = TYPE_FEED_RSS;
      }
			
      // add feed arguments
			args.putString("com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_URL", url);
			args.putInt("com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_TYPE", type);
			
			// apply to fragment
			mGalleryPreviewFragment.setArguments(args);
			ft.add(R.id.layout, mGalleryPreviewFragment);

			// Add footer with ads.
			FooterAds_F ads = new FooterAds_F();
      Bundle argsAds = new Bundle();
      argsAds.putString("KEY_TAG_NAME", Settings.getString("dfp_ad_tag_buzz"));
      ads.setArguments(argsAds);
      ft.add(R.id.layout_footer_ads, ads);

			ft.commit();
		}
		else {
		  // On recreation the restored fragment is bound to the field again, so onTabSelected has
		  // it to call.
		  Fragment layoutFragment = getSupportFragmentManager().findFragmentById(
	        R.id.layout);

	    if (layoutFragment != null && layoutFragment instanceof LocogGalleryPreview_F) {
	      mGalleryPreviewFragment = (LocogGalleryPreview_F) layoutFragment;
	    }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onGalleryLoadStarted() {
		showActivityIndicator();
	}
	
	@Override
	public void onGalleryLoadFinished() {
		hideActivityIndicator();
	}
	
	@Override
  protected boolean addActionBarSherlockMenu(Menu menu) {
	  // No menu items are added here, and the result is false.
	  boolean newItem = false;
	  
	  if (useActionBarSherlock) {
	  }
	  
	  return newItem;
	}

	/**
	 * Used to launch the photo gallery view
	 */
	public static void launch(Context context) {
		launch(context, null, 0);
	}
	
	/**
	 * Used to launch the photo gallery with a given feed URL and feed type
	 */
	public static void launch(Context context, String feedUrl, int typeFeed) {
    // Without an internet connection only a short toast is shown and no activity starts.
    if (NetworkUtil.isInternetConnected(context)) {
      Intent intent = new Intent(context, GalleryPreview_Activity.class);
      intent.putExtra("com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_URL", feedUrl);
      intent.putExtra("com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_TYPE", typeFeed);
      context.startActivity(intent);
    }
    else {
      Toast.makeText(context,
          R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onTabSelected(View v, int tabId) {
    // Tab ids other than TAB_RECENT and TAB_POPULAR are ignored.
    switch (tabId) {
      case TAB_RECENT:
        // load recent feed
        mGalleryPreviewFragment.loadRecent();
        break;
        
      case TAB_POPULAR:
        // load popular feed
        mGalleryPreviewFragment.loadPopular();
        break;
    }
  }
}
