/*
 * Shows a bar for logging in and out of a remote favorites account and for syncing favorites with
 * it. The login dialog collects credentials, and newSync stores them in Prefs and calls sync,
 * which opens a progress dialog and queues a SyncFavoritesRequest on HttpQueue. The request
 * reports back through mSyncFavoritesRequestListener, whose callbacks switch to the UI thread and
 * close the progress dialog. On success they also notify the host activity through
 * OnFavoriteBarChangedListener. Which buttons are visible depends on whether "Sync_username" is
 * present in Prefs.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFavoriteBarChangedListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ViewUtil;

public class Favorites_Bar_F extends Azimov_F {

	/**
	 * The host activity, cast in onAttach; updateLayout calls it after every successful sync.
	 */
	private OnFavoriteBarChangedListener mListener;
	/**
	 * This is non-null only while a sync is running, so startSyncIndicator and stopSyncIndicator
	 * can use the null check to keep at most one progress dialog open.
	 */
	private ProgressDialog progressDialogSync;
	/**
	 * Created in onActivityCreated and passed to every new request by getRequestObject, so sync
	 * must not run before onActivityCreated.
	 */
	protected Sync.SyncFavoritesRequest.OnSyncFavoritesResultListener mSyncFavoritesRequestListener;
	private Button sync_btn;
	private Button login_btn;
	private Button logout_btn;
	private View separator;

	private Prefs mPrefs;

	private final  View.OnClickListener sync_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sync();
		}
	};

	private final View.OnClickListener login_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LayoutInflater factory = LayoutInflater.from(getActivity());
			// Inflated with a null parent because the view is handed to the dialog through setView
			// instead of being attached here.
			final View textEntryView = factory.inflate(R.layout.sync_login, null);
			
			// Both links take their target URLs from Settings config keys and open them through
			// ViewUtil.
			String signUpUrl = Settings.getString("CONFIG_favorite_sync_new_account");
			TextView signUpTv = (TextView) textEntryView.findViewById(R.id.signup);
            ViewUtil.linkTextViewToWebView(getActivity(), signUpTv, signUpUrl, R.string.New_User_Sign_Up);

            String forgotPwdUrl = Settings.getString("CONFIG_favorite_sync_forgot_password");
            TextView forgotPwdTv = (TextView) textEntryView.findViewById(R.id.forgotPassword);
            ViewUtil.linkTextViewToWebView(getActivity(), forgotPwdTv, forgotPwdUrl, R.string.Forgot_Password);


			AlertDialog.Builder alertLogin = new AlertDialog.Builder(getActivity());
			alertLogin.setTitle(R.string.login_to_your_account);
			alertLogin.setView(textEntryView);
			alertLogin.create();

			final EditText input_username = (EditText) textEntryView.findViewById(R.id.sync_username);
			final EditText input_password = (EditText) textEntryView.findViewById(R.id.sync_password);
			final EditText input_token = (EditText) textEntryView.findViewById(R.id.sync_conf_code);

			alertLogin.setPositiveButton(R.string.login, new  DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final String username = input_username.getText().toString();
					final String password = input_password.getText().toString();
					final String token = input_token.getText().toString();

					// If the username or password is empty, only a toast is shown; nothing is
					// stored or synced, and the user has to open the dialog again.
					if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
						Toast.makeText(getActivity(),R.string.login_password_error, Toast.LENGTH_SHORT).show();
					}else {
						// Logging into a different account while local event favorites exist asks
						// first. For example, if the last user was "a", the new user is "b" and 3
						// favorites are stored, the warning appears. With the same user or zero
						// favorites, syncing starts straight away. Confirming deletes every local
						// event favorite before the sync.
						if(mPrefs.contains("Sync_last_username") && !mPrefs.get("Sync_last_username", "").equals(username) && EventFavorites.getEventsCount(getActivity()) > 0){
							AlertDialog.Builder alertMultiple = new AlertDialog.Builder(getActivity());
							alertMultiple.setTitle(R.string.multiple_accounts_title);
							alertMultiple.setMessage(R.string.multiple_accounts_text);
							alertMultiple.setPositiveButton(R.string.multiple_accounts_positive, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									EventFavorites.removeEvents(getActivity());
									newSync(username, password, token);
								}
							});
							// Cancelling leaves both the stored credentials and the favorites
							// unchanged.
							alertMultiple.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							});
							alertMultiple.show();
						}else{
							newSync(username, password, token);
						}
					}
				}
			});

			alertLogin.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});

			alertLogin.show();

		}
	};

	private final View.OnClickListener logout = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only Sync.logout clears the login; this listener then only switches the buttons back
			// to the logged-out state.
			Sync.logout();
			
			hideSyncButton();
			
		}
	};
	
	/**
	 * Logged-in state: login is hidden, and logout, sync and the separator are shown.
	 * hideSyncButton is the exact inverse, so any new button must be added to both.
	 */
	private void showSyncButton(){
		login_btn.setVisibility(View.GONE);
		logout_btn.setVisibility(View.VISIBLE);
		sync_btn.setVisibility(View.VISIBLE);
		separator.setVisibility(View.VISIBLE);
	}
	
	private void hideSyncButton(){
		login_btn.setVisibility(View.VISIBLE);
		logout_btn.setVisibility(View.GONE);
		sync_btn.setVisibility(View.GONE);
		separator.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favoritesbar, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Prefs and the button lookups need getView, which is only available once the view has
		// been created.
		mPrefs = Prefs.getInstance(getActivity());
		
		login_btn = (Button) getView().findViewById(R.id.login_btn);
		login_btn.setOnClickListener(login_listener);
		sync_btn = (Button) getView().findViewById(R.id.sync_btn);
		sync_btn.setOnClickListener(sync_listener);
		separator = getView().findViewById(R.id.separator);
		
		logout_btn = (Button) getView().findViewById(R.id.logout_btn);
		logout_btn.setOnClickListener(logout);
		
		// The buttons depend on whether the key is present, not on its value; newSync is what
		// writes this key.
		if(!mPrefs.contains("Sync_username")){
		hideSyncButton();
        }else{
        	showSyncButton();
        }
		
		mSyncFavoritesRequestListener = new Sync.SyncFavoritesRequest.OnSyncFavoritesResultListener() {

			@Override
			public void onSuccess() {
				// The callback can arrive after the fragment has been detached, when getActivity
				// is null; in that case the result is dropped.
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				// The toast, the dialog dismissal and the listener call all run through
				// runOnUiThread, so they never depend on the thread the callback arrived on.
				activity.runOnUiThread(new Runnable() {

					@Override
					public
                    void run() {
                        // A successful sync clears the first-time flag before the host is told to
                        // refresh.
                        mPrefs.put("SYNCTOWEB_firsttime", false);
                        final Toast toast = Toast.makeText(getActivity(), R.string.sync_complete, Toast.LENGTH_SHORT);
                        toast.show();
                        updateLayout();
						stopSyncIndicator();

					}
				});

			}

			@Override
			public void onFailure(final String msg) {
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The failure message is shown exactly as the request supplied it.
						final Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
						toast.show();
						stopSyncIndicator();

					}
				});
			}
		};
	}
	
	/**
	 * Switches the bar to the logged-in state before the sync result is known. If the sync fails,
	 * the stored keys and the logged-in buttons stay as they are.
	 */
	private void newSync(String username, String password, String token){
		// set this as the last username
	showSyncButton();
		mPrefs.put("Sync_username", username);
		// "Sync_last_username" is what login_listener compares against, while "Sync_username"
		// controls which buttons are shown.
		mPrefs.put("Sync_last_username" , username);
		mPrefs.put("Sync_password", password);
		// The token is stored only when it is non-empty, so leaving the field blank keeps any
		// earlier "Sync_token".
		if(token.length() > 0){
			mPrefs.put("Sync_token", token);
		}
		sync();
	}

	/**
	 * Sync the event favorites
	 */
	protected void sync() {
		// Each call logs the click, opens the indicator and queues a fresh request.
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Clicks", "Button", "Sync click", 0);

			startSyncIndicator();
			HttpQueue.addUploadTask(getRequestObject());
		}
	
	/**
	 * Protected so that a subclass can supply a different request; each call builds a new one tied
	 * to the current activity and the shared listener.
	 */
	protected HttpRequest getRequestObject(){
		return (new Sync.SyncFavoritesRequest(getActivity(), mSyncFavoritesRequestListener));
	}

	private void startSyncIndicator() {

		// Repeated sync taps never stack dialogs. The last argument (false) makes the dialog
		// non-cancelable, so it stays open until a callback dismisses it.
		if (progressDialogSync == null) {
			progressDialogSync = ProgressDialog.show(getActivity(), "", getString(R.string.syncing), true, false);
		}
	}

	private void stopSyncIndicator() {

		if (progressDialogSync != null) {
			progressDialogSync.dismiss();
			// Set to null so the next startSyncIndicator creates a new dialog.
			progressDialogSync = null;
		}
	}
	
	 @Override
     public void onAttach(final Activity activity) {
         super.onAttach(activity);
         // Fails at attach time, with a clearer message, if the host activity does not implement
         // the interface.
         try {
        	 mListener = (OnFavoriteBarChangedListener) activity;
         } catch (final ClassCastException e) {
             throw new ClassCastException(activity.toString() + " must implement OnFavoriteBarChangedListener");
         }
     }
	 
	 private void updateLayout(){
         mListener.onFavoriteBarChanged();
	 }
}
