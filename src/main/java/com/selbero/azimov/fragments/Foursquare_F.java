/*
 * Runs the Foursquare OAuth login in a WebView and a venue checkin form, reporting progress to the
 * host activity. onActivityCreated reads the arguments, then casts the host to both listener types
 * and builds the views. When an auth flag is set it loads the URL from getUrl;
 * FoursquareWebViewClient catches the redirect that carries access_token and passes the parsed
 * values to both listeners. Otherwise action 1 shows the checkin form, whose button posts a
 * checkin with the last known location and message. The result is shown through setMessage on the
 * UI thread.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.social.Foursquare;
import com.selbero.azimov.social.FoursquareError;
import com.selbero.azimov.util.Util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Foursquare_F extends Azimov_F {

	/**
	 * Progress and outcome callbacks for the whole flow. The host activity is cast to this type in
	 * onActivityCreated.
	 */
	public static interface OnFoursquareListener {

		/**
		 * Called when the login redirect returned an access token.
		 * 
		 * @param values
		 *            Bundle containing the values of the parameters returned by
		 *            the server.
		 */
		public void onFoursquareLoadEnd(Bundle values);

		/**
		 * Called when a checkin was successful.
		 */
		public void onFoursquareCheckinSuccess();

		/**
		 * Called when a page or request starts loading.
		 */
		public void onFoursquareLoadBegin();

		/**
		 * Called when the checkin was cancelled.
		 */
		public void onFoursquareCancel();

		/**
		 * Called when there was an error.
		 * 
		 * @param e
		 *            The error thrown.
		 */
		public void onFoursquareError(FoursquareError e);
	}

	/**
	 * Receives the token bundle built by FoursquareWebViewClient when the redirect is intercepted.
	 */
	public static interface OnFoursquareLoginListener {

		public void onFoursquareLogin(Bundle values);
	}

	/**
	 * Watches the login page's navigation and intercepts the redirect that carries the access
	 * token before the WebView loads it.
	 */
	private class FoursquareWebViewClient extends WebViewClient {
		private final OnFoursquareLoginListener mLoginListener;

		public FoursquareWebViewClient(OnFoursquareLoginListener loginListener) {
			mLoginListener = loginListener;
		}

		// drops query and fragment so tokens and secrets stay out of the log
		private String loggableUrl(String url) {
			if (url == null) {
				return null;
			}
			// The cut falls at whichever of '?' and '#' comes first. For "cb?q=1#t=2" that is the
			// '?', for "cb#t=2?q" the '#', and both give "cb". With neither character the URL is
			// returned whole.
			int cut = url.indexOf('?');
			int hash = url.indexOf('#');
			if (cut < 0 || (hash >= 0 && hash < cut)) {
				cut = hash;
			}
			return cut < 0 ? url : url.substring(0, cut);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("FoursquareWebViewClient", "onPageFinished: " + loggableUrl(url));
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// mListener is the enclosing fragment's field, read at call time, so it reflects
			// whatever onActivityCreated assigned.
			if (mListener != null) {
				mListener.onFoursquareLoadBegin();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean retval;

			Log.d("FoursquareWebViewClient", "shouldOverrideUrlLoading: " + loggableUrl(url));
			// getUrl asks for response_type=token, so the token arrives in the redirect URL
			// itself. Any URL containing access_token is treated as that redirect.
			if (url.contains("access_token")) {
				Bundle values = Util.parseUrl(url);
				// Adds the fragment's own clientId, action and venueId so listeners can continue
				// with the intended action after login.
				values.putString("clientId", mClientKey);
				values.putInt("action", mAction);
				values.putString("venueId", mPlaceId);
				// also provide the token under the "oauth_token" key
				values.putString("oauth_token", values.getString("access_token"));

				if (mLoginListener != null) {
					mLoginListener.onFoursquareLogin(values);
				}
				if (mListener != null) {
					mListener.onFoursquareLoadEnd(values);
				}
				// Returning true stops the WebView from loading the redirect target.
				retval = true;
			} else {
				retval = super.shouldOverrideUrlLoading(view, url);
			}
			return retval;
		}
	}

	private OnFoursquareListener mListener;

	private OnFoursquareLoginListener mOnLoginListener;
	
	/**
	 * These are read from the arguments and used to build the login URL; the checkin request takes
	 * its credentials from Settings instead.
	 */
	private String mClientKey;
	private String mClientSecret;
	private String mRedirectUri;
	
	/**
	 * Either auth flag sends the fragment to the WebView login. With both false, mAction decides
	 * the view, and only the value 1 shows the checkin form.
	 */
	private boolean mNeedsAuth;
	private boolean mAuthOnly;
	private int mAction;
	private String mPlaceId;
	private String mPlaceName;
	
	private Button mCheckInButton;
	private TextView mSuccess;
	private TextView mWarning;

	private View mHeader;
	private WebView mWebView;
	private View mMessageLayout;
	private View mCheckInLayout;
	private ImageView mProgressIndicator;
	private TextView mMessageTextView;
	
	private AnimationDrawable mProgressIndicatorDrawable;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_foursquare, container, false);
	}


	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			args.getParcelable("fake");
			
			mClientKey = args.getString("clientId");
			mClientSecret = args.getString("clientSecret");
			mRedirectUri = args.getString("redirectUrl");

			mNeedsAuth = args.getBoolean("needsAuth");
			mAuthOnly = args.getBoolean("authOnly");
			mAction = args.getInt("action");
			
			mPlaceId = args.getString("venueId");
			mPlaceName = args.getString("venueName");
			
		}
		
		// The host activity must implement both listener interfaces, or these casts throw
		// ClassCastException.
		mListener = (OnFoursquareListener)getActivity();
		mOnLoginListener = (OnFoursquareLoginListener)getActivity();
		// Must come after the listener assignment, because initUiElements hands mOnLoginListener
		// to the WebViewClient constructor, which keeps that reference.
		initUiElements();

		if (mAuthOnly || mNeedsAuth) {
			// if we're either only doing auth, or we need an auth and haven't
			// done it yet, can just go ahead and show the web view
			
			setHeaderBarVisible(false);
			setWebViewVisibile(true);
			setMessageLayoutVisible(false, false, false);
			setCheckinLayoutVisible(false);
			
			mWebView.loadUrl(getUrl());
		} else {
					
			switch (mAction) {
	
			case 1:
				// we have auth and we want to user to select a place to
				// checkin to
				showCheckinLayout();
				break;
			default:
				break;

			}
		}		
	}

	private void initUiElements() {
		mHeader = getView().findViewById(R.id.header);
		
		mWebView = (WebView)getView().findViewById(R.id.webview);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setWebViewClient(new FoursquareWebViewClient(mOnLoginListener));
		mWebView.getSettings().setJavaScriptEnabled(true);

		mMessageLayout = getView().findViewById(R.id.messageLayout);
		mProgressIndicator = (ImageView) mMessageLayout.findViewById(R.id.progress);
		// The progress image's drawable must be an AnimationDrawable or this cast fails. It is
		// started in setProgressIndicatorVisible.
		mProgressIndicatorDrawable = (AnimationDrawable)mProgressIndicator.getDrawable();
		mSuccess = (TextView) mMessageLayout.findViewById(R.id.success);
		mWarning = (TextView) mMessageLayout.findViewById(R.id.warning);
		// Looked up from the whole fragment view, unlike the success and warning views above.
		mMessageTextView = (TextView) getView().findViewById(R.id.message);
		
		TextView placeNameTextView = (TextView) getView().findViewById(R.id.placeName);
		if (mPlaceName != null) {
			placeNameTextView.setText(mPlaceName);
		}
		
		mCheckInLayout = getView().findViewById(R.id.checkinLayout);
		mCheckInButton = (Button) mCheckInLayout.findViewById(R.id.checkInButton);
		mCheckInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				checkInCurrentPlace();
			}
		});
		Button cancelButton = (Button) mCheckInLayout.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onFoursquareCancel();
				}
			}
		});		
	}

	/**
	 * Runs on the UI thread because the request callbacks that call it may arrive on another
	 * thread. The checkin button is re-enabled only on error so the user can retry; after a
	 * success it stays disabled.
	 */
	private void setMessage(final String message, final boolean isError) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMessageTextView.setText(message);
				mCheckInButton.setEnabled(isError);
				setMessageLayoutVisible(true, false, isError);
			}
		});
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view's window token reaches the window; the message text view is used for that here.
		inputManager.hideSoftInputFromWindow(mMessageTextView.getWindowToken(),
				0);
	}

	private void checkInCurrentPlace() {

		hideKeyboard();
		
		// Shows the spinner; the button is disabled below so a second tap cannot send a duplicate
		// checkin while this one is pending.
		setMessageLayoutVisible(false, true, false);
		

		final EditText checkInMessageTextView = (EditText) getView().findViewById(R.id.checkInMessage);
		final String checkInMessage = checkInMessageTextView.getText().toString();

		mCheckInButton.setEnabled(false);

		final String clientKey = Settings.getString("AUTH_foursquare_key");
		final String clientSecret = Settings.getString("AUTH_foursquare_secret");
		final String redirectUrl = Settings.getString("CONFIG_foursquare_redirect_url");

		final AzimovLocationManager locManager = AzimovLocationManager.getInstance(getActivity());
		if (locManager != null) {
			final Location loc = locManager.getLastLocation();

			// With no location fix a toast is shown and the button is enabled again for a retry.
			if (loc == null) {
				Toast.makeText(getActivity(), R.string.waiting_for_gps_location,
						Toast.LENGTH_LONG).show();
				setMessageLayoutVisible(false, false, false);
				mCheckInButton.setEnabled(true);
			} else {

				final Foursquare fs = new Foursquare(getActivity(), clientKey,
						clientSecret, redirectUrl);

				final Bundle params = new Bundle();
				params.putString("venueId", mPlaceId);
				params.putString("shout", checkInMessage);
				// Locale.US forces a '.' decimal separator, and %f gives six decimals. Latitude
				// 48.1 and longitude 11.5 become "48.100000,11.500000".
				params.putString("ll", String.format(Locale.US, "%f,%f", loc.getLatitude(),
						loc.getLongitude()));
				params.putString("broadcast", "public");

				fs.checkIntoPlaceRequest(params,
						new Foursquare.OnFoursquareRequestListener() {


							@Override
							public void onFoursquareRequestLoadFail(
									String errorMessage) {
								// The fragment may have been detached before the response arrived,
								// and getString and setMessage both need the activity.
								if (getActivity() == null) {
									return;
								}
								setMessage(
										getString(R.string.could_not_check_in),
										true);
							}

							@Override
							public void onFoursquareRequestBegin() {
								if (mListener != null) {
									mListener.onFoursquareLoadBegin();
								}
							}

							@Override
							public void onFoursquareRequestLoad(
									final String jsonString) {
								if (getActivity() == null) {
									return;
								}
								try {
									final JSONObject root = new JSONObject(
											jsonString);
									final JSONObject responeMeta = root
											.getJSONObject("meta");
									final int statusCode = responeMeta
											.getInt("code");
									// Only meta.code 200 counts as success. Any other code shows
									// the could-not-check-in message, as does a body without meta
									// or code, which throws JSONException.
									if (statusCode == 200) {
										// successful
										if (mListener != null) {
											mListener
													.onFoursquareCheckinSuccess();
										}
										setMessage(
												getString(R.string.checked_in_success),
												false);
									} else {
										// unsuccessful -- should grab error
										// message
										String errorMessage = getString(R.string.could_not_check_in);
										setMessage(errorMessage, true);
										return;
									}
								} catch (final JSONException e) {
									e.printStackTrace();
									setMessage(
											getString(R.string.could_not_check_in),
											true);
								}
							}

						});
			}
		}
	}

	/**
	 * Public so the host can switch to the form. It is also the view chosen for action 1: header
	 * and form shown, WebView hidden.
	 */
	public void showCheckinLayout() {
		setHeaderBarVisible(true);
		setWebViewVisibile(false);
		setMessageLayoutVisible(false, false, false);
		setCheckinLayoutVisible(true);	
	}

	private void setCheckinLayoutVisible(boolean visible) {
		mCheckInLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setWebViewVisibile(boolean visible) {
		mWebView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setHeaderBarVisible(boolean visible) {
		mHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The message layout itself is always made visible, and showMessage takes precedence over
	 * showProgresssIndicator. With both false, the layout fades in and its parts are hidden when
	 * the animation ends, leaving it empty.
	 */
	private void setMessageLayoutVisible(final boolean showMessage, final boolean showProgresssIndicator, final boolean isError) {
		mMessageLayout.setVisibility(View.VISIBLE);
		
		if (showMessage) {
			// for the showMessage case we just animate the new message all at once
			setProgressIndicatorVisible(false);
			// isError picks between the warning and success icons, and exactly one of them is
			// shown.
			mWarning.setVisibility(isError ? View.VISIBLE : View.GONE);
			mSuccess.setVisibility(isError ? View.GONE : View.VISIBLE);			
			mMessageTextView.setVisibility(View.VISIBLE);
		
			Animation anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			mMessageLayout.startAnimation(anim1);
			
		} else if (showProgresssIndicator) {
			// for the show progress indicator case we hide the message layout contents
			hideMessageLayoutParts();
			// and show the progress indicator
			setProgressIndicatorVisible(true);				
		} else {			
			// for the show nothing case the message layout contents are hidden after the animation
			setProgressIndicatorVisible(false);
				
			Animation anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			anim1.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					hideMessageLayoutParts();
				}
			});
			mMessageLayout.startAnimation(anim1);
		}
	}

	private void hideMessageLayoutParts( ){
		mWarning.setVisibility(View.GONE);
		mSuccess.setVisibility(View.GONE);
		mMessageTextView.setVisibility(View.GONE);
	}
	
	private void setProgressIndicatorVisible(final boolean visible) {
		mProgressIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			// start() is posted rather than called directly so it runs after the pending
			// visibility change has gone through the view's message queue.
			mProgressIndicator.post(new Runnable() {
				
				@Override
				public void run() {
					mProgressIndicatorDrawable.start();
				}
			});
		}
	}

	/**
	 * Adds response_type=token and redirect_uri only under an auth flag. The token response type
	 * is what lets FoursquareWebViewClient find access_token in the redirect URL. With neither
	 * flag set, the result has no base URL and only client_id and display.
	 */
	String getUrl() {
		Bundle parameters = new Bundle();
		parameters.putString("client_id", mClientKey);
		parameters.putString("display", "touch");
		
		// only print when we're doing auth
		String url = "";
		if (mAuthOnly || mNeedsAuth) {
			url += "https://foursquare.com/oauth2/authenticate";
			
			parameters.putString("response_type", "token");
			parameters.putString("redirect_uri",
					mRedirectUri);
			
		}
		
		return url + "?" + Util.encodeUrl(parameters);
	}



}
