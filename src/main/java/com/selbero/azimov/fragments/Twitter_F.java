/*
 * Lets the user sign in to Twitter through OAuth inside an embedded web view and then post a
 * status, with an image attached if one came in the fragment arguments. The login button fetches a
 * request token in the background and loads its authentication URL in the web view. The web view
 * client watches finished pages for callback URLs and calls requestToken, which exchanges the
 * request token for an access token. That token pair is saved in default shared preferences, and
 * the presence of both keys is what enables typing and tweeting, both at startup and in
 * updateCounter. Background threads report back only through toast and runOnUiThread.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.CustomWebView;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class Twitter_F extends Azimov_F {
	// Classname for logging
	private static final String TAG = Twitter_F.class.getSimpleName();

	// Keys AND Access Tokens
	private static final String KEY = Settings.getString("AUTH_twitter_key");
	/**
	 * Consumer key pair read from Settings; it is set on every Twitter instance and also on the
	 * separate image upload configuration.
	 */
	private static final String SECRET = Settings
			.getString("AUTH_twitter_secret");

	// Others
	private static final String PREFS_ACCESS_TOKEN = "Twitter_AccessToken";
	/**
	 * Both keys must be present for the fragment to treat the user as logged in, and logout
	 * removes both.
	 */
	private static final String PREFS_ACCESS_TOKEN_SECRET = "Twitter_AccessTokenSecret";
	// Limit Errors
	private static final String LIMIT_REACHED = "The request is understood, but it has been refused. An accompanying error message will explain why. This code is used when requests are being denied due to update limits";
	// Max limit Twitter message length
	private static final int TWITTER_MAX_CHARS = 140;

	// Callbacks
	private static final String DESKTOP_CALLBACK = "xomo-android:///";
	/**
	 * In client mode, a finished page starting with CLIENT_CALLBACK_AFTER_LOGIN triggers the token
	 * exchange without a verifier.
	 */
	private static final String CLIENT_CALLBACK = "http://api.twitter.com/oauth/authenticate";
	private static final String CLIENT_CALLBACK_AFTER_LOGIN = "https://api.twitter.com/oauth/authenticate";
	/**
	 * In desktop mode a finished page starting with this prefix, but not with DESKTOP_CALLBACK, is
	 * treated as the user refusing access.
	 */
	private static final String DESKTOP_CALLBACK_KO = "https://api.twitter.com/oauth/authenticate";

	/**
	 * Set by the login task before the auth pages load; requestToken exchanges it, so it must
	 * belong to the same mTwitter instance.
	 */
	private RequestToken mRequestToken;
	/**
	 * Shared by the UI thread, the login task (which replaces it) and the tweet timer thread.
	 */
	private Twitter mTwitter;
	private SharedPreferences mPrefs;
	private EditText mText;
	private TextView mCounter;
	private Button mTweet;
	private Button mLogin;
	private CustomWebView mWebView;
	private View twitter_layout;
	/**
	 * Kept as a field so manageDialogLogin can dismiss it from the web view client once a page
	 * finishes.
	 */
	private ProgressDialog progressDialogLogin;

	// Send image intent
	private File mImageFile;

	// Choose between DESKTOP MODE and CLIENT MODE
	private MODE_TYPE MODE = MODE_TYPE.CLIENT;

	/**
	 * MODE is fixed at CLIENT in this class; the DESKTOP branches expect a custom-scheme callback
	 * carrying an oauth_verifier query parameter.
	 */
	private enum MODE_TYPE {
		CLIENT, DESKTOP
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.twitter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Getting subject from the arguments
		String message = "";

		// A null "message" becomes empty, so the later length checks never see null.
		Bundle args = this.getArguments();

		if (args != null) {
			message = args.getString("message");
			if (message == null) {
				message = "";
			}

			// look for a shared image
			if (args.containsKey("EXTRA_INTENT_IMAGE_PATH")) {
				String mImagePath = args.getString("EXTRA_INTENT_IMAGE_PATH");
				if (!TextUtils.isEmpty(mImagePath)) {
					// Existence is not checked here; the send path checks exists() again and falls
					// back to a text-only tweet.
					mImageFile = new File(mImagePath);
				}
			}
		}

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		mWebView = (CustomWebView) getView().findViewById(R.id.webview);
		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		twitter_layout = getView().findViewById(R.id.twitter_layout);

		// Only the consumer key is set now; the stored access token is attached at the end of this
		// method if both keys exist.
		mTwitter = new TwitterFactory().getInstance();

		mTwitter.setOAuthConsumer(KEY, SECRET);

		mText = (EditText) getView().findViewById(R.id.twitter_text);

		mCounter = (TextView) getView().findViewById(R.id.twitter_counter);

		mTweet = (Button) getView().findViewById(R.id.twitter_tweet);

		// Set subject in EditText
		mText.setText(message);

		// If the user is writing text the counter will be updated
		mText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateCounter();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Update the counter
		updateCounter();

		// If we got an image path we will show it in the UI
		if (mImageFile != null) {

			ImageView imagePreview = (ImageView) getView().findViewById(
					R.id.twitter_image_preview);
			try {
				// Preview decode failures, including out-of-memory, only leave the preview hidden;
				// sending still uses mImageFile.
				Bitmap bitmap = ImageUtil.decodeImage(mImageFile, 512);
				imagePreview.setImageBitmap(bitmap);
				imagePreview.setVisibility(View.VISIBLE);
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, e);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// user sends a tweet
		mTweet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ProgressDialog progressDialog = ProgressDialog.show(
						getActivity(), "",
						getString(R.string.Twitter_sending), true, false);

				// Stays disabled until the finally block re-enables it, so a second tap cannot
				// start another send while the dialog is up.
				mTweet.setEnabled(false);

				// Each tap creates a Timer that runs the task once after 1000 ms on its own
				// thread, keeping network calls off the UI thread.
				Timer t = new Timer();
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							// Trimmed before sending, so "  hi  " is posted as "hi".
							String msg = mText.getText().toString().trim();
							if (mImageFile != null && mImageFile.exists()) {
								// The image upload builds its own configuration from the stored
								// token pair, with empty strings if a key is missing.
								Configuration conf = new ConfigurationBuilder()
										.setOAuthConsumerKey(KEY)
										.setOAuthConsumerSecret(SECRET)
										.setOAuthAccessToken(
												mPrefs.getString(
														PREFS_ACCESS_TOKEN, ""))
										.setOAuthAccessTokenSecret(
												mPrefs.getString(
														PREFS_ACCESS_TOKEN_SECRET,
														"")).build();

								ImageUpload upload = new ImageUploadFactory(
										conf).getInstance(MediaProvider.TWITTER);
								upload.upload(mImageFile, msg);
							} else {
								mTwitter.updateStatus(msg);
							}
							toast(getString(R.string.Twitter_successful));
						} catch (TwitterException e) {
							e.printStackTrace();
							// The limit case is recognised by finding LIMIT_REACHED inside the
							// exception message; any other Twitter error gets the generic toast.
							if (e.getMessage().contains(LIMIT_REACHED)) {
								toast(getString(R.string.Twitter_error_limit));
							} else {
								toast(getString(R.string.Twitter_error));
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
							toast("Error while Tweeting: check your credentials");
						} finally {
							// The fragment may be detached by now; the button is then left
							// disabled.
							Activity activity = getActivity();
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mTweet.setEnabled(true);
									}
								});
							}
							progressDialog.dismiss();
						}
					}
				}, 1000);
			}
		});

		mLogin = (Button) getView().findViewById(R.id.twitter_login);

		// user wants to login to Twitter, or to logout
		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's current label picks the action: the login text starts OAuth,
				// anything else logs out.
				if (((Button) v).getText().equals(getString(R.string.login))) {
					// show progressbar until page will be stopped
					progressDialogLogin = new ProgressDialog(getActivity());
					progressDialogLogin.setMessage("Connecting to Twitter...");
					progressDialogLogin.setCancelable(true);
					progressDialogLogin
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									showTwitter();
								}
							});
					progressDialogLogin.show();

					// Async task in order to perform network calls
					AsyncTask<Void, Void, String> loginTask = new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							try {
								// A new instance per attempt, so the request token and the later
								// exchange in requestToken run on the same object.
								mTwitter = new TwitterFactory().getInstance();
								mTwitter.setOAuthConsumer(KEY, SECRET);

								if (MODE == MODE_TYPE.DESKTOP) {
									mRequestToken = mTwitter
											.getOAuthRequestToken(DESKTOP_CALLBACK);
								} else {
									mRequestToken = mTwitter
											.getOAuthRequestToken();
								}
								// Any failure returns null, which onPostExecute reports as the
								// site being down.
								return mRequestToken.getAuthenticationURL();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						/**
						 * {@inheritDoc}
						 */
						@Override
						protected void onPostExecute(String result) {
							// On success this dialog stays up until onPageFinished dismisses it.
							if (DataUtil.isStringEmpty(result)) {
								manageDialogLogin();
								toast(getString(R.string.Twitter_website_down));
							} else {
								// load generated URL in the webview
								mWebView.loadUrl(result);
								// hide twitter layout
								twitter_layout.setVisibility(View.GONE);
								// set webview to visible
								mWebView.setVisibility(View.VISIBLE);
								mWebView.requestFocus(View.FOCUS_DOWN);
							}
						}
					};
					loginTask.execute();
				} else {
					// removing stored access token
					mText.setEnabled(false);
					mTweet.setEnabled(false);
					((Button) v).setText(R.string.login);
					mLogin.setTypeface(null, Typeface.BOLD);
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.remove(PREFS_ACCESS_TOKEN);
					editor.remove(PREFS_ACCESS_TOKEN_SECRET);
					editor.commit();
					clearWebviewCache();
					mTwitter.shutdown();
				}
			}
		});

		// If token is saved on SharedPreferences, the twitter app will enables
		// inserting and sending the message
		if (mPrefs.contains(PREFS_ACCESS_TOKEN)
				&& mPrefs.contains(PREFS_ACCESS_TOKEN_SECRET)) {
			mLogin.setText(R.string.logout);
			mLogin.setTypeface(null, Typeface.NORMAL);
			mText.setEnabled(true);

			// A 150-character prefilled message gives -10, so the text is editable but the tweet
			// button stays disabled.
			if (TWITTER_MAX_CHARS - message.length() >= 0) {
				mTweet.setEnabled(true);
			}

			// Restores the saved pair so text tweets work without signing in again.
			mTwitter.setOAuthAccessToken(new AccessToken(mPrefs.getString(
					PREFS_ACCESS_TOKEN, ""), mPrefs.getString(
					PREFS_ACCESS_TOKEN_SECRET, "")));
		}
	}

	/**
	 * Shows remaining characters and enables tweeting only when within the limit and both token
	 * keys exist. For example, 135 characters leaves 5, shown in the warning color, and 141 leaves
	 * -1 and disables the button. When logged out it leaves the button's state unchanged.
	 */
	private void updateCounter() {
		String message = mText.getText().toString();
		int charsLeft = TWITTER_MAX_CHARS - message.length();

		mCounter.setText(String.valueOf(charsLeft));

		if (charsLeft > 10) {
			mCounter.setTextColor(Color.WHITE);
		} else {
			mCounter.setTextColor(0xFFFFCE00);
		}

		if (charsLeft < 0) {
			mTweet.setEnabled(false);
		} else {
			if (mPrefs.contains(PREFS_ACCESS_TOKEN)
					&& mPrefs.contains(PREFS_ACCESS_TOKEN_SECRET)) {
				mTweet.setEnabled(true);
			}
		}
	}

	/**
	 * removeAllCookie clears every cookie in the app's WebView store, so the next login starts
	 * without a session.
	 */
	private void clearWebviewCache() {
		// Clean webview cache
		CookieManager.getInstance().removeAllCookie();
		mWebView.clearCache(true);
	}

	/**
	 * Posts to the UI thread because it is also called from requestToken's background thread; it
	 * does nothing when detached.
	 */
	private void showTwitter() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stop loading
					mWebView.stopLoading();
					// Clear webview
					mWebView.clearView();
					// hide webview and show the twitter layout again
					mWebView.setVisibility(View.GONE);
					twitter_layout.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * onPageFinished calls this for every page, including when no login dialog was ever created,
	 * hence both checks.
	 */
	private void manageDialogLogin() {
		if (progressDialogLogin != null && progressDialogLogin.isShowing()) {
			progressDialogLogin.dismiss();
		}
	}

	private class CustomWebViewClient extends WebViewClient {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Patch for client callback
			if (MODE == MODE_TYPE.CLIENT
					&& url.startsWith(CLIENT_CALLBACK)) {
				// Loads are kept in this web view; returning true tells WebView the app handled
				// the navigation.
				view.loadUrl(url);
			} else if (MODE == MODE_TYPE.DESKTOP
					&& url.startsWith(DESKTOP_CALLBACK)) {
				// Patch for desktop mode
				manageCallbackDesktop(url);
			} else {
				view.loadUrl(url);
			}

			// pass the new url to the WebView
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// The first finished page ends the connecting dialog.
			manageDialogLogin();
			if (MODE == MODE_TYPE.DESKTOP) {
				// twitter will show in the webview the token, therefore we have
				// to dismiss it
				if (url.startsWith(DESKTOP_CALLBACK)) {
					manageCallbackDesktop(url);
				} else if (url.startsWith(DESKTOP_CALLBACK_KO)) {
					// access denied from user
					showTwitter();
				}
			} else {
				// CLIENT MODE
				// user taps on the connect button
				if (url.startsWith(CLIENT_CALLBACK_AFTER_LOGIN)) {
					// request token
					requestToken(null);
				}
			}
			super.onPageFinished(view, url);
		}
	}

	/**
	 * With an oauth_verifier the exchange starts; with only "denied" the compose layout returns;
	 * with neither nothing happens.
	 */
	private void manageCallbackDesktop(final String url) {
		Uri uri = Uri.parse(url);

		String oauth_verifier = uri.getQueryParameter("oauth_verifier");
		if (oauth_verifier != null) {
			requestToken(uri.getQueryParameter("oauth_verifier"));
		} else {
			// the user denied the access

			String denied = uri.getQueryParameter("denied");

			if (denied != null) {
				showTwitter();
			}
		}
	}

	/**
	 * Request to token method
	 *
	 * @param oauth_verifier OAuth verifier, or null in client mode
	 */
	private void requestToken(final String oauth_verifier) {
		// Skipped when the activity is gone or finishing, so no dialog is shown on a dying
		// activity.
		FragmentActivity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			final ProgressDialog progressDialog = ProgressDialog.show(activity,
					"", getString(R.string.Request_x_user_token,
							getString(R.string.Twitter)), true, false);

			AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					AccessToken accessToken = null;
					try {
						// A null verifier, as passed in client mode, uses the exchange overload
						// without one.
						if (oauth_verifier == null) {
							accessToken = mTwitter
									.getOAuthAccessToken(mRequestToken);
						} else {
							accessToken = mTwitter.getOAuthAccessToken(
									mRequestToken, oauth_verifier);
						}
					} catch (TwitterException e) {
						e.printStackTrace();
					}

					// A failed exchange leaves accessToken null and falls into the error branch.
					if (accessToken != null) {
						toast(getString(R.string.Login_successful));

						// if access token is generated put it in SharedPreferences
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString(PREFS_ACCESS_TOKEN,
								accessToken.getToken());
						editor.putString(PREFS_ACCESS_TOKEN_SECRET,
								accessToken.getTokenSecret());

						// Saved before being set on mTwitter; the send path and updateCounter both
						// read the preferences.
						editor.commit();
						mTwitter.setOAuthAccessToken(accessToken);

						Activity activity = getActivity();
						// user is enabled to type in the twitter EditText
						if (activity!=null && !activity.isFinishing()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mText.setEnabled(true);
									mLogin.setText(R.string.logout);
									// Runs after enabling so the tweet button matches the current
									// text length.
									updateCounter();
									mLogin.setTypeface(null, Typeface.NORMAL);
								}
							});
						}
					} else {
						// Something went wrong while connecting to Twitter
						toast(getString(R.string.Error_access_x_account,
								getString(R.string.Twitter)));
						// Clean webview cache if we get any error while
						// connecting
						Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// WebView methods must run on the UI thread, hence the post.
									clearWebviewCache();
								}
							});
						}
					}
					// Both outcomes hide the web view and show the compose layout again.
					showTwitter();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					progressDialog.dismiss();
				}
			};
			loginTask.execute();
		}
	}

	/**
	 * Safe to call from any thread; the message is dropped when the fragment is detached.
	 */
	private void toast(final String text) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}
}
