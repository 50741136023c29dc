package com.selbero.azimov.fragments;

import android.app.Activity;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.CustomWebView;
import com.selbero.azimov.model.CustomWebViewClient;
import com.selbero.azimov.model.CustomWebViewClient_Honeycomb;
import com.selbero.azimov.util.AnalyticsUtils;

import org.apache.http.util.EncodingUtils;

/**
 * Fragment hosting a CustomWebView; the host activity must implement OnProgressChangedListener or
 * attaching throws.
 */
public class WebView_F extends Azimov_F {
	private String currentBaseUrl;

	public static final String TAG = WebView_F.class.getSimpleName();
	
	protected CustomWebView mWebView;

	public static final String EXTRA_URL = "com.selbero.azimov.fragments.WebView_F.EXTRA_URL";
	public static final String EXTRA_CANGOBACK = "com.selbero.azimov.fragments.WebView_F.EXTRA_CANGOBACK";
	public static final String EXTRA_POSTDATA = "com.selbero.azimov.fragments.WebView_F.EXTRA_POSTDATA";


	// this listener receives progress changes of the webview so the hosting
	// activity can update its progress bar
	//
	// Note that progress changes are reported through the WebChromeClient and not the WebViewClient

	private OnProgressChangedListener mListenerProgress;
	/**
	 * Implemented by the host activity, which receives load progress through the chrome client.
	 */
	public interface OnProgressChangedListener {
		public void onProgressChanged(int progress);
	}

	/**
	 * The custom chrome client class used in the WebView
	 * @see WebView_F#onActivityCreated
	 */
	private class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// mListenerProgress is set in onAttach, so progress arriving before attach would hit a
			// null listener.
			mListenerProgress.onProgressChanged(newProgress);
		}
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mWebView = (CustomWebView) getView().findViewById(R.id.webview);

		// API level 11 and above get the Honeycomb variant of the client; older devices use the
		// plain one.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			mWebView.setWebViewClient(new CustomWebViewClient_Honeycomb());
		} else {
			mWebView.setWebViewClient(new CustomWebViewClient());
		}
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		// Initial focus is asked for here, and the touch listener below asks again whenever focus
		// is lost.
		mWebView.requestFocus(View.FOCUS_DOWN);

		// make sure the web view gets focus when it is touched
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				// Returning false leaves the event unconsumed, so the WebView still scrolls, zooms
				// and follows links.
				return false;
			}
		});

		// check and see if a starting URL is attached to the bundle
		Bundle args = getArguments();
		if (args != null) {
			// Without EXTRA_URL nothing is loaded and the optional extras are ignored.
			if (args.containsKey(EXTRA_URL)) {
				String url = args.getString(EXTRA_URL);
				AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Embedded Web page", "sendToBrowser", url, 0);

				// secondary options
				String postData = null;
				if(args.containsKey(EXTRA_CANGOBACK))
					mWebView.backEnabled = args.getBoolean(EXTRA_CANGOBACK);
				if(args.containsKey(EXTRA_POSTDATA)) 
					postData = args.getString(EXTRA_POSTDATA);
				prepareNewUrl(url, postData);
			}
		}
	}

	/**
	 * Method is used to clean the WebView and cancel all pending transactions on it.
	 */
	public void cleanWebview() {
		// Stopping first keeps a pending load from repainting after the view is cleared.
		mWebView.stopLoading();
		mWebView.clearView();
		mWebView.clearHistory();
		try{
			// A disk I/O error from the cache database is swallowed so that cleaning never aborts
			// loading.
			mWebView.clearCache(true);
		}catch (SQLiteDiskIOException sqlDiskIOe) {}
	}

	/**
	 * General method used to load a new web page into the web view. It may also optionally
	 * send post data to the page
	 * @param url - The web page you would like to load
	 * @param pPostData - optional post data to send to the page. If null or empty, url is loaded normally
	 */
	public void prepareNewUrl(String url, String pPostData) {
		// The base URL is recorded before anything is loaded, even if the load later fails.
		this.currentBaseUrl = url;

		cleanWebview();

		// Null and empty post data both fall back to a plain GET.
		if (pPostData != null && pPostData.length() != 0) {
			// convert the post data string to bytes and post it to the page
			mWebView.postUrl(url, EncodingUtils.getBytes(pPostData, "BASE64"));
		} else {
			mWebView.loadUrl(url);
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails fast at attach time rather than at the first progress callback.
			mListenerProgress = (OnProgressChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnProgressChangedListener");
		}
	}
}
