package com.selbero.azimov.fragments;

import android.os.Bundle;

/**
 * WebView fragment that opens Twitter links on the mobile site.
 */
public class WebViewTwitter_F extends WebView_F {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 
		Bundle args = getArguments();
		if (args != null && args.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_URL")) {
			String url = args.getString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL");
			// Rewrite to the mobile site and use a mobile user agent
			final String key = "twitter.com";
			if (url.contains(key)) {
				String post_key = url.substring(url.indexOf(key)+key.length());
				url = "https://mobile.twitter.com/"+post_key;
				String userAgent = "Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
				mWebView.getSettings().setUserAgentString(userAgent);
			}
			prepareNewUrl(url, null);
		}
    }
	 
}
