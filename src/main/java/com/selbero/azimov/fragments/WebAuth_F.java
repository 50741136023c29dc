/*
 * Runs a web sign-in page in a CustomWebView and hands the parameters of the final redirect to the
 * host activity. onAttach stores the host as the required finish listener and, if it implements
 * it, as the progress listener. onActivityCreated loads the URL given in the arguments.
 * AuthWebViewClient checks each navigation for the redirect URL, and AuthWebChromeClient forwards
 * load progress.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbero.azimov.R;
import com.selbero.azimov.model.CustomWebView;
import com.selbero.azimov.util.Util;

/**
 * Fragment that shows a WebView for web authentication and reports when the redirect URL is reached.
 */
public class WebAuth_F extends Azimov_F {

	public static final String TAG = "WebAuth_F";
	/**
	 * Both argument keys must be present; otherwise onActivityCreated loads nothing and
	 * mRedirectUrl stays null.
	 */
	public static final String KEY_URL = "com.selbero.azimov.fragments.WebAuth_F.KEY_URL";
	public static final String KEY_REDIRECT_URL = "com.selbero.azimov.fragments.WebAuth_F.KEY_REDIRECT_URL";

	private CustomWebView mWebView;
	private String mUrl;
	private String mRedirectUrl;
	private OnWebAuthFinishListener mWebAuthListener;
	private OnProgressChangedListener mListenerProgress;

	public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
	}
	
	public interface OnWebAuthFinishListener {
	    public void onWebAuthFinish(Bundle values);
	}
	
    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Progress reporting is optional, so a host without OnProgressChangedListener is accepted
      // and no progress is forwarded.
      if (activity instanceof OnProgressChangedListener) {
    	  mListenerProgress = (OnProgressChangedListener) activity;
      }
      
      // Make sure that container activity implement the callback interface
      try {
    	  // The finish listener is required: a host without it fails here with a
    	  // ClassCastException naming the activity.
    	  mWebAuthListener = (OnWebAuthFinishListener) activity;
      } catch (ClassCastException e) {
          throw new ClassCastException(activity.toString()
                  + " must implement OnWebAuthFinishListener");
      }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mWebView = (CustomWebView) getView().findViewById(R.id.webview);
		
	    // Needed so we don't open the actual URL in the browser.
	    mWebView.setWebViewClient(new AuthWebViewClient());
	    mWebView.setWebChromeClient(new AuthWebChromeClient());
	    mWebView.getSettings().setSupportZoom(true);
	    mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		Bundle args = getArguments();
		if (args != null
				&& args.containsKey(KEY_URL)
				&& args.containsKey(KEY_REDIRECT_URL)) {
			mUrl = args.getString(KEY_URL);
			mRedirectUrl = args.getString(KEY_REDIRECT_URL);
		    // Stop existing loading
		    mWebView.stopLoading();
		    mWebView.clearView();
		    mWebView.clearHistory();
		    
		    mWebView.loadUrl(mUrl);
		}
	}
	/**
	 * The WebViewClient to attach to the WebView, this will determine when the redirect has taken place.
	 */
	private class AuthWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean consumed = false;
	        // This is a substring match, so the redirect URL followed by a query string also
	        // matches, and Util.parseUrl turns the whole URL into the Bundle for the host.
	        // Returning true keeps the WebView from loading the redirect target; any other URL
	        // returns false and loads as usual.
	        if (url.contains(mRedirectUrl)) {
                Bundle values = Util.parseUrl(url);
                mWebAuthListener.onWebAuthFinish(values);
                consumed = true;
	        }
	        return consumed;
	    }
	}

	private class AuthWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			
			// Forward the progress to the activity
            if (mListenerProgress != null)
            {
                // newProgress is the WebView's page-load progress, from 0 to 100.
                mListenerProgress.onProgressChanged(newProgress);
            }
		}
	}
	
}
