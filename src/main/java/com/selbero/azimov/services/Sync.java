/*
 * Handles web sync of favourite events: the login state kept in Prefs, a dialog that offers
 * syncing, and an HttpRequest that exchanges favourites with a server. SyncFavoritesRequest reads
 * the stored credentials when it is built and picks a set or get endpoint by whether local
 * favourites exist. It posts the JSON made by getUserDoc. On reply it either replaces local
 * favourites through saveFavorites or maps the reply to a message from the sync_errors array.
 * Results go to an OnSyncFavoritesResultListener: onSuccess after saving, onFailure with a
 * user-facing message otherwise.
 */
package com.selbero.azimov.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MathUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sync {

	protected static final String TAG ="Sync";
	protected static final String USER_AGENT = "ASIHTTPRequest";	
	/**
	 * Read from resources when the class loads, so Model.CONTEXT must be set before Sync is first
	 * used.
	 */
	protected static final String HTTP_AUTH_USERNAME = Model.CONTEXT.getString(R.string.sync_http_auth_username);	
	protected static final String HTTP_AUTH_PASSWORD = Model.CONTEXT.getString(R.string.sync_http_auth_password);
	
	public static final String PREF_SYNC_TOKEN = "Sync_token";
	public static final String PREF_SYNC_USERNAME = "Sync_username";
	public static final String PREF_SYNC_PASSWORD = "Sync_password";
	public static final String PREF_SYNC_IS_LOGGEDIN ="Sync_is_logged_in";
	public static final String PREF_SYNC_LAST_USERNAME = "Sync_last_username";
	
	public static void displaySync(final Context context){
		
		LayoutInflater factory = LayoutInflater.from(context);
		
		View textEntryView = factory.inflate(R.layout.sync_ask, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(R.string.sync_to_web);
		alert.setMessage(R.string.sync_to_web_message);

		alert.setView(textEntryView);
		alert.create();
		
		// The positive button, labelled sync later, only closes the dialog; the negative button,
		// labelled sync now, opens the favourites tab.
		alert.setPositiveButton(R.string.sync_later, null);
		
		alert.setNegativeButton(R.string.sync_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(context, FooterTabbar_F.getFavoriteClass(context));
				// SINGLE_TOP reuses the favourites activity if it is already on top; the extra
				// selects the favourite tab position.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("com.selbero.azimov.fragments.FooterTabbar_F.KEY_POSITION", FooterTabbar_F.footerFavorite);
				context.startActivity(intent);
			}
		});

		alert.show();
	}
	
	public static boolean isLoggedIn(Context context){
		Prefs prefs = Prefs.getInstance(context);
		// Logged in means a stored token, or a stored username and password with the logged-in
		// flag true; a token alone is enough.
		return (
				(prefs.contains(PREF_SYNC_USERNAME) && prefs.contains(PREF_SYNC_PASSWORD) && prefs.get(PREF_SYNC_IS_LOGGEDIN, false)) ||
				(prefs.contains(PREF_SYNC_TOKEN))
				);
	}
	
	public static void logout(Context context){
		Prefs prefs = Prefs.getInstance(context);
		prefs.remove(PREF_SYNC_USERNAME);
		prefs.remove(PREF_SYNC_PASSWORD);
		prefs.remove(PREF_SYNC_TOKEN);
		// PREF_SYNC_LAST_USERNAME is left as it is.
		prefs.put(PREF_SYNC_IS_LOGGEDIN, false);
	}
	
	public static void logout(){
		Sync.logout(Model.CONTEXT);
	}

	public static class SyncFavoritesRequest extends HttpRequest {

		private static final String TAG = "Sync.SyncFavoritesRequest";

		private Context mContext;

		private OnSyncFavoritesResultListener mListener;

		protected String username;
		protected String password;

		public SyncFavoritesRequest(Context context, OnSyncFavoritesResultListener listener) {
			super();

			mContext = context;
			mListener = listener;

			Prefs prefs = Prefs.getInstance(context);

			// Credentials are captured at construction, so a later login does not change this
			// request; missing values become empty strings.
			this.username = prefs.get(PREF_SYNC_USERNAME,"");
			this.password = prefs.get(PREF_SYNC_PASSWORD,"");
		}

		public interface OnSyncFavoritesResultListener {
			void onSuccess();
			void onFailure(String errorMessage);
		}

		private String[] getErrorCodes(){
			return mContext.getResources().getStringArray(R.array.sync_errors);
		}

		@Override
		public String uri() {
			// With local favourites the request uploads them to the set endpoint, otherwise it
			// fetches from the get endpoint; getUserDoc includes events under the same condition.
			if(EventFavorites.getEventsCount(mContext)>0) {
				return Settings.getString("API_favorite_sync_set_url");
			}else {
				return Settings.getString("API_favorite_sync_get_url");
			}
		}

		@Override
		protected boolean onSendHeaders(HttpURLConnection conn)
				throws IOException {

			super.onSendHeaders(conn);
			conn.setRequestProperty("User-Agent", USER_AGENT);		
			conn.setRequestProperty("Content-Type", "application/json");

			// Basic auth is added only when both configured strings are non-empty.
			if (!Model.CONTEXT.getString(R.string.sync_http_auth_username).equals("") 
					&& 
				!Model.CONTEXT.getString(R.string.sync_http_auth_password).equals("")) 
			{
				set_basic_auth(conn, HTTP_AUTH_USERNAME, HTTP_AUTH_PASSWORD);
			}

			return false;
		}

		protected Object onWrite() throws IOException{
			Log.i(TAG, "onWrite");
			// The request body is the UserDoc JSON built from the stored credentials.
			String json = Sync.getUserDoc(mContext, username, password);
			return json;
		}

		protected void onRead(HttpURLConnection conn) throws IOException {
			Log.i("Sync.SyncFavoritesRequest", "onRead");
			String jsonReceived = read_string(conn);

			if (jsonReceived.length() > 0) {
				JSONObject jso = null;

				Log.d("Sync.SyncFavoritesRequest.onRead",jsonReceived);
				try {
					jso = new JSONObject(jsonReceived);
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not a JSON object is read as a numeric error code by
					// syncErrors.
					String error_message = syncErrors(jsonReceived, getErrorCodes());
					mListener.onFailure(error_message);
					return;
				}
				// Favourites are saved before success is reported; only a successful save adds the
				// sync tag for the username and calls onSuccess.
				boolean returnValue = saveFavorites(mContext, jso,username);
				if(returnValue) {
					UrbanAirship.addSyncTag(mContext, username);

				}
				if(returnValue){
					mListener.onSuccess();
				}else {
					mListener.onFailure(mContext.getString(R.string.sync_error));
				}

			} else {
				Log.d("Sync.SyncFavoritesRequest","Empty response");
				// An empty body fails with the first sync error message.
				String error_message = getErrorCodes()[0];
				mListener.onFailure(error_message);
			}
		}

		@Override
		protected void onFinish(boolean success) {
			if (!success) {
				Log.d("Sync.SyncFavoritesRequest", "No network connection");
				// A failed request reports the internet-connection message.
				mListener.onFailure(mContext.getString(R.string.internet_connection_error));
			}

		}

		/**
		 * Maps a reply from -1 to -6 to the same index of error_codes, so "-3" gives
		 * error_codes[3]; anything else, including text that is not an integer, falls back to
		 * error_codes[0]. error_codes needs at least seven entries.
		 */
		protected static String syncErrors(String jsonReceived, String[] error_codes){
			String responseMsg = null;
			int error_code = 0;

			try{
				error_code = Integer.parseInt(jsonReceived);
			}catch(Exception e){
				e.printStackTrace();
			}

			switch(error_code){

			case -1:
				responseMsg = error_codes[1];
				break;
			case -2: 
				responseMsg = error_codes[2];
				break;
			case -3: 
				responseMsg = error_codes[3];
				break;
			case -4:
				responseMsg = error_codes[4];
				break;
			case -5:
				responseMsg = error_codes[5];
				break;
			case -6:
				responseMsg = error_codes[6];
				break;
			default:
				responseMsg = error_codes[0];
				break;
			}

			return responseMsg;
		}

		/**
		 * Returns false only for a null object or a JSON error; a reply whose email differs from
		 * username, or whose events list is empty, still returns true but leaves local favourites
		 * untouched.
		 */
		protected static boolean saveFavorites(Context context, JSONObject jso, String username){

			JSONArray events = null;
			JSONObject userDoc = null;
			int count = 0;
			boolean returnValue = false;

			if(jso != null) {
				// In serial-list mode the reply's values are added as serials without clearing
				// existing favourites.
				if(Model.CONTEXT.getResources().getBoolean(R.bool.favorite_sync_no_user_doc_list_of_serials)) {
					try {
						favorites(context, jso);
						returnValue = true;
					} catch (JSONException e1) {
						Logger.e("Sync.SyncFavoritesRequest.SyncFavorites.saveFavorites()", e1.toString());
						returnValue = false;
					}			    	
				}else {
					try {
						userDoc = jso.getJSONObject("UserDoc");

						String Email = null;
						boolean emailMatch = true;
						// Without an email field the reply is accepted for any username.
						if(userDoc.has("email")){
							Email = userDoc.getString("email");
							if(Email.equals(username)){
								emailMatch = true;
							}else{
								emailMatch = false;
							}

						}
						events = userDoc.getJSONArray("events");
						count = events.length();

						if(events != null && emailMatch && count > 0){
							// Local favourites are cleared and replaced by the reply's serials,
							// each converted from its original serial.
							EventFavorites.removeEvents(context);

							String originalSerial;
							int eventsSerial[] = new int[count];

							for(int ii = 0; ii < count; ii++){
								originalSerial = events.getJSONObject(ii).getString("serial");
								eventsSerial[ii] = Event.getSerial_from_originalSerial(originalSerial);
							}

							EventFavorites.addEvents(context, eventsSerial);
						}
						returnValue = true;
					} catch (JSONException e1) {
						Logger.e("Sync.SyncFavoritesRequest.SyncFavorites.saveFavorites()", e1.toString());
						returnValue = false;
					}
				}
			}
			return returnValue;
		}

	}

	/**
	 * Reads every key's value as an int serial and ignores the keys themselves, e.g.
	 * {"a":12,"b":7} adds serials 12 and 7.
	 */
	private static void favorites(Context context, JSONObject events) throws JSONException {

		Iterator<?> keys = events.keys();
		int[] serials = new int[events.length()];
		int nth = 0;
		while( keys.hasNext() ) {
			String element = (String) keys.next();
			serials[nth++] = events.getInt(element);
		}
		EventFavorites.addEvents(context, serials);
	}

	/**
	 * Produces {"UserDoc":{email, password fields, optional events}}; a JSONException is logged
	 * and the object built so far is still returned.
	 */
	protected static String getUserDoc(Context context, String username, String password){

		JSONObject json = new JSONObject();
		JSONArray events;	
		JSONObject userDoc = new JSONObject();

		try {

			userDoc.put("email", username);	

			// By default the password is sent as the md5 of password plus salt, together with the
			// salt; the plain password is sent only when this setting is false.
			if(Settings.getBoolean("API_favorite_is_hashed_password", true)){
				String salt = getSalt();
				userDoc.put("password_md5", MathUtil.md5(password + salt));
				userDoc.put("salt", salt);
			} else {
				userDoc.put("password", password);	
			}

			// Events are sent only when favourites exist, as an array of {"serial": original
			// serial} objects.
			if(EventFavorites.getEventsCount(context) > 0){
				events = new JSONArray();

				String eventsOriginalSerial[] = EventFavorites.getEventsOriginalSerial(context);

				for(String eventOriginalSerial: eventsOriginalSerial){

					JSONObject serial = new JSONObject();

					try {
						serial.put("serial", eventOriginalSerial);
						events.put(serial);		  
					} catch (Exception e) {
						Logger.e("Sync.getUserDoc()", e.toString());
					}
				}
				userDoc.put("events", events);

			}

			json.put("UserDoc", userDoc);

		} catch (JSONException e) {
			Logger.e("Sync.getUserDoc()", e.toString());
		}
		return json.toString();
	}	
	
	protected static String getSalt(){

		String salt = Model.CONTEXT.getString(R.string.sync_salt);
		// When the configured salt equals the random resource string, a new 10-character random
		// salt is made on every call, so each request carries its own salt.
		if(salt.equals(Model.CONTEXT.getString(R.string.random))) {
			salt = MathUtil.random_string(10);
		}
		return salt;
	}
}
