/*
 * Runs the scavenger hunt form in the WebView set up by WebView_F, with back navigation off. The
 * success URL from Settings sets KEY_SCAVENGER_FORM_COMPLETED in Prefs, and a finished load of the
 * close URL ends the activity.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.webkit.WebView;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Prefs;

/**
 * WebView fragment for the scavenger hunt form; records completion and closes on the close URL.
 */
public class WebViewScavenger_F extends WebView_F {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.mWebView.setWebViewClient(new CustomWebViewClient());
		this.mWebView.backEnabled = false;
    }

	private class CustomWebViewClient extends com.selbero.azimov.model.CustomWebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				final String url) {
			
			// Every URL is loaded in this same view and true is returned, so links never leave the
			// app; the flag is set as soon as the success URL is requested.
			view.loadUrl(url);

			if( url.equals(Settings.getString("INFO_scavenger_hunt_success_url")) )
			{
				Prefs.getInstance(getActivity()).put("KEY_SCAVENGER_FORM_COMPLETED", true);
			}

			return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	
        	super.onPageFinished(view, url);

        	// URLs are compared exactly, so a success or close URL with extra parameters matches
        	// neither check.
        	if( url.equals(Settings.getString("INFO_scavenger_hunt_close_url")) )
        	{	      	       
        		getActivity().finish();
        	}
        	else if( url.equals(Settings.getString("INFO_scavenger_hunt_success_url")) )
			{
				Prefs.getInstance(getActivity()).put("KEY_SCAVENGER_FORM_COMPLETED", true);
			}
        }
	}
	
}
