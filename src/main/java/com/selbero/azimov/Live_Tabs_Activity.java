/*
 * Shows web pages under a top tab bar whose labels come from live_tabs_labels. Choosing a tab
 * loads the matching entry of live_tabs_urls into the WebView_F, except that tabs labelled Twitter
 * or Facebook load URLs from Settings instead. The web view's load progress turns the action bar's
 * activity indicator on and off. The fragments are added in separate transactions, and only on
 * first creation.
 */
package com.selbero.azimov;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.Tabs_F;
import com.selbero.azimov.fragments.WebView_F;
import com.selbero.azimov.interfaces.OnTabsChangedListener;

public class Live_Tabs_Activity
	extends Azimov_Activity 
	implements OnTabsChangedListener, WebView_F.OnProgressChangedListener {
	
	public static final String TAG = Live_Tabs_Activity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		if (requiresInit) return;

		setContentView(R.layout.fragments_activity);

		if (savedState==null){
			// ----
			// header
			// ----	
			getSupportFragmentManager().beginTransaction().add(
					R.id.layout_actionbar, 
					new ActionBar_F()).commit();	

			
			// ----
			// webview content
			// ----	
			getSupportFragmentManager().beginTransaction().add(
					R.id.layout, 
					new WebView_F()).commit();	
			
	    	
		    // ----
			// tabbar at top 
			// ----
			
			final Tabs_F tabs_fragment = new Tabs_F();
			// Tabs_F reads its tab labels from KEY_NAMES_ARRAY, so the tabs follow the same order
			// as live_tabs_labels.
			Bundle args = new Bundle();
			
			// set the tab names
	        args.putStringArray("KEY_NAMES_ARRAY", 
	        					getResources().getStringArray(R.array.live_tabs_labels));
	        tabs_fragment.setArguments(args);
	        		
			getSupportFragmentManager().beginTransaction().add(
							R.id.layout_topbar1,
							tabs_fragment).commit();	
	        
	        
			// ----
			// footer
			// ----
			FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F();
	        mFooterTabbar_f.setArguments((getIntent().getExtras()));
			getSupportFragmentManager().beginTransaction().add(
							R.id.layout_footer_tabbar,
							mFooterTabbar_f).commit();	
		}
		
		// hide layout - if we are in tablet mode
		if (getResources().getBoolean(R.bool.dualPane) && 
			(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)){
		      // This sits outside the savedState check, so the action bar is hidden in landscape
		      // dual-pane mode after a recreation too.
		      findViewById(R.id.layout_actionbar).setVisibility(View.GONE);
		}	
	}

	
	@Override
	public void onTabsChanged(int tab_id) {
    	// tab_id is 1-based and both arrays are read at the same index, so they must line up:
    	// tab_id 1 reads urls[0] and labels[0].
    	String[] labels = getResources().getStringArray(R.array.live_tabs_labels);
    	String[] urls = getResources().getStringArray(R.array.live_tabs_urls);
    	
    	// pick the url for the selected tab
    	String url = urls[tab_id-1];
    	    	    	
    	// check if Twitter / Facebook
    	if(labels[tab_id-1].equals(getString(R.string.Twitter))){
    		// Labels are compared with localized strings, so the URL swap only happens when the
    		// label text matches R.string.Twitter.
    		url = Settings.getString("info_twitter_url");
    	}
    	if(labels[tab_id-1].equals(getString(R.string.Facebook))){
    		url = Settings.getString("info_facebook_url");
    	}
    	
    	// fetch the webview fragment
    	Fragment layout_webview = getSupportFragmentManager().findFragmentById(R.id.layout);
		// When the content slot holds no WebView_F, the tab change loads nothing.
		if (layout_webview != null && layout_webview instanceof WebView_F) {
			((WebView_F) layout_webview).prepareNewUrl(url, null);
    	}
	}


	@Override
	public void onProgressChanged(int newProgress) {
		// fetch the actionbar to control the progress
		Fragment layout_actionbar = getSupportFragmentManager().findFragmentById(R.id.layout_actionbar);
		
		if (layout_actionbar != null && layout_actionbar instanceof ActionBar_F) {
			// Any value below 100 shows the indicator and 100 hides it, so it stays visible until
			// a page finishes loading.
			if (newProgress<100){
				((ActionBar_F) layout_actionbar).showActivityIndicator();
			} else {
				((ActionBar_F) layout_actionbar).hideActivityIndicator();
			}
		}		
	}	
}
