/*
 * Sends the user's favorite events to the favorites API and replaces the local favorites with what
 * the server returns. onWrite builds a JSON UserDoc holding either a confirmation code or email
 * and password plus the favorites' original serials; uri picks the set or get endpoint by whether
 * any favorites exist; onRead parses the reply, maps numeric error replies to sync_errors strings,
 * and saves favorites before calling the listener. The class also acts as the ISync provider,
 * where sync queues a new instance built from the Sync prefs.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.util.Log;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.ISync;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.Sync.SyncFavoritesRequest.OnSyncFavoritesResultListener;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MathUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSyncRequest extends HttpRequest implements ISync {

    private static final String TAG = "FavoriteSyncRequest";
    private static final String USER_AGENT = "ASIHTTPRequest";

    /**
     * Null for requests made by sync(), so those report their result to no one.
     */
    private OnSyncFavoritesResultListener mListener;
    private Context mContext;
    private String mPassword;
    private String mUsername;
    private String mToken;
    /**
     * Entries of R.array.sync_errors; index 0 is the general failure message and indices 1 to 6
     * match server codes -1 to -6, so the array needs at least seven entries.
     */
    private String[] mErrorCodes;

    /*
     * Error message for the last error, taken from the sync_errors resources.
     */
    protected String error_message = "";

    /**
     * The sync provider that FavoriteSync makes from R.string.sync_provider_class; it syncs with
     * the login kept in the Sync prefs.
     */
    public FavoriteSyncRequest() {
    }

    /**
     * Uses the username, password and token to sync the user's favorites
     */
    public FavoriteSyncRequest(Context context, String username,
            String password, String token, OnSyncFavoritesResultListener listener) {
        mContext = context;
        mListener = listener;
        mErrorCodes = mContext.getResources().getStringArray(R.array.sync_errors);
        mUsername = username;
        mPassword = password;
        mToken = token;
    }

    /*
     * Build the json doc that we're sending to the API with the username and
     * password as well as the user's favorites
     */
    protected String buildJsonDoc(String username, String password, String token) {
        JSONObject json = new JSONObject();
        JSONObject userDoc = new JSONObject();

        try {
            // The branch tests the mToken field while the value written is the token argument;
            // onWrite passes mToken, so with that caller a non-null token always sends
            // confirmation_code instead of credentials.
            if (mToken != null) {
                userDoc.put("confirmation_code", token);
            } else {
                userDoc.put("email", username);
                userDoc.put("password", password);
            }

            // With no favorites the events key is left out, e.g.
            // {"UserDoc":{"email":"...","password":"..."}}, which matches uri() choosing the get
            // endpoint in that case.
            if (EventFavorites.getEventsCount(mContext) > 0) {
                JSONArray events = new JSONArray();

                String[] eventsOriginalSerial = EventFavorites.getEventsOriginalSerial(mContext);

                for (String eventOriginalSerial : eventsOriginalSerial) {
                    JSONObject serial = new JSONObject();
                    try {
                        serial.put("serial", eventOriginalSerial);
                        events.put(serial);

                    } catch (Exception e) {
                        Logger.e("FavoriteSyncRequest.buildJsonDoc()", e.toString());
                    }
                }
                userDoc.put("events", events);
            }
            json.put("UserDoc", userDoc);

        } catch (JSONException e) {
            Logger.e("FavoriteSyncRequest.buildJsonDoc()", e.toString());
        }
        return json.toString();
    }

    /*
     * Use the salt from the string resource, or a random string if the
     * resource is set to random.
     */
    protected String getSalt() {
        String salt = mContext.getString(R.string.sync_salt);
        // The salt is replaced by a 10-character random string only when the resource equals
        // R.string.random; otherwise the configured value is used unchanged.
        if (salt.equals(mContext.getString(R.string.random))) {
            salt = MathUtil.random_string(10);
        }
        return salt;
    }

    /**
     * Reads the favorite count on every call rather than caching it.
     */
    @Override
    public String uri() {
        /*
         * We use the set API if we have favorites to send over, otherwise we
         * use the get API that returns what's on the backend right now.
         */
        return (EventFavorites.getEventsCount(mContext) > 0) ? Settings.getString("API_favorite_sync_set_url")
                : Settings.getString("API_favorite_sync_get_url");
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        super.onSendHeaders(conn);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Content-Type", "application/json");

        // Set authorization basic if we were passed in a username and password
        if (!mContext.getString(R.string.sync_http_auth_username).equals("")
                && !mContext.getString(R.string.sync_http_auth_password).equals("")) {
            // Reached only when both sync_http_auth resources are non-empty; one empty value skips
            // basic auth.
            set_basic_auth(conn, mContext.getString(R.string.sync_http_auth_username),
                    mContext.getString(R.string.sync_http_auth_password));
        }

        return false;
    }

    @Override
    protected Object onWrite() throws IOException {
        Log.i(TAG, "onWrite");
        return buildJsonDoc(mUsername, mPassword, mToken);
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        Log.i(TAG, "onRead");
        String jsonReceived = read_string(conn);

        if (jsonReceived.length() > 0) {
            Log.d("FavoriteSyncRequest.onRead", jsonReceived);
            JSONObject jso = null;
            try {

                jso = new JSONObject(jsonReceived);

            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not a JSON object is read as a numeric error code: "-3" gives
                // sync_errors entry 3, while "abc" fails to parse, stays 0 and gives entry 0.
                error_message = syncErrors(jsonReceived, mErrorCodes);

                if (mListener != null) {
                    mListener.onFailure(error_message);
                }
                return;
            }
            // Only reached when the body parsed as a JSON object.
            boolean returnValue = saveFavorites(jso, mUsername);

            // saveFavorites returns false only when reading the reply's JSON fails, which is
            // reported as onFailure with a null message.
            if (mListener != null) {
                if (returnValue) {
                    mListener.onSuccess();
                } else {
                    mListener.onFailure(null);
                }
            }
        } else {
            Log.d(TAG, "Empty response");
            // An empty body is treated as the general failure, sync_errors entry 0.
            error_message = mErrorCodes[0];
            if (mListener != null) {
                mListener.onFailure(error_message);
            }
        }

    }

    @Override
    protected void onFinish(boolean success) {
        // Runs after the request; when no favorites remain or the request failed, error_message is
        // reset to entry 0, replacing any more specific message onRead set.
        if ((EventFavorites.getEventsCount(mContext) == 0) || !success) {
            Log.d(TAG, "No network connection");
            error_message = mErrorCodes[0];
        }
    }

    private static String syncErrors(String jsonReceived, String[] error_codes) {
        int error_code = 0;

        try {
            error_code = Integer.parseInt(jsonReceived);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Codes -1 to -6 select entries 1 to 6; any other integer falls through to entry 0.
        switch (error_code) {
            case -1:
                return error_codes[1];
            case -2:
                return error_codes[2];
            case -3:
                return error_codes[3];
            case -4:
                return error_codes[4];
            case -5:
                return error_codes[5];
            case -6:
                return error_codes[6];
        }
        return error_codes[0];
    }

    private boolean saveFavorites(JSONObject jso, String username) {
        boolean returnValue = false;

        if (jso != null) {

            // The boolean resource selects the reply format: a flat object of serial values, or a
            // UserDoc with email and events.
            if (mContext.getResources().getBoolean(
                    R.bool.favorite_sync_no_user_doc_list_of_serials)) {
                // Response is a plain list of serials without a "UserDoc"
                try {
                    favorites(jso);
                    returnValue = true;

                } catch (JSONException e) {
                    Logger.e("FavoriteSyncRequest.SyncFavorites.saveFavorites()", e.toString());
                }
            } else {

                try {
                    JSONObject userDoc = jso.getJSONObject("UserDoc");
                    String email = userDoc.getString("email");
                    JSONArray events = userDoc.getJSONArray("events");
                    int count = events.length();

                    // Local favorites are replaced only when the reply's email equals the username
                    // sent and it lists at least one event; otherwise nothing changes, but the
                    // result is still true.
                    if (events != null && email.equals(username) && (count > 0)) {
                        // Existing favorites are cleared before the mapped serials are added, so
                        // the server list fully replaces the local one.
                        EventFavorites.removeEvents(mContext);
                        int[] eventsSerial = new int[count];

                        for (int ii = 0; ii < count; ii++) {
                            // The reply carries original serials as strings, which are converted
                            // back to local event serials.
                            int serial = Event.getSerial_from_originalSerial(
                                    events.getJSONObject(ii).getString("serial"));
                            eventsSerial[ii] = serial;
                        }
                        EventFavorites.addEvents(mContext, eventsSerial);
                    }
                    returnValue = true;
                } catch (JSONException e) {
                    Logger.e("FavoriteSyncRequest.SyncFavorites.saveFavorites()", e.toString());
                }
            }
        }
        return returnValue;
    }

    /**
     * Ignores the keys and reads each value as an int, e.g. {"a":12,"b":40} adds 12 and 40 in
     * key-iterator order; existing favorites are not removed first.
     */
    private void favorites(JSONObject events) throws JSONException {
        Iterator<?> keys = events.keys();
        int[] serials = new int[events.length()];
        int nth = 0;

        while (keys.hasNext()) {
            String element = (String)keys.next();
            serials[nth++] = events.getInt(element);
        }

        EventFavorites.addEvents(mContext, serials);
    }

    // ISync: this platform logs in with the credentials sent along with each sync request.

    @Override
    public String getToken(Context ctx) {
        // Returns an empty string when no token has been stored.
        return Prefs.getInstance(ctx).get(Sync.PREF_SYNC_TOKEN, "");
    }

    @Override
    public void login(Context ctx) {
        // Login is just a sync, since credentials travel with each request; FavoriteSync.login
        // never reaches this because hasStandaloneLogin returns false.
        sync(ctx);
    }

    @Override
    public void logout(Context ctx) {
        Sync.logout(ctx);
    }

    @Override
    public boolean hasStandaloneLogin(Context ctx) {
        return false;
    }

    @Override
    public void sync(Context ctx) {
        Prefs prefs = Prefs.getInstance(ctx);
        // A missing token pref yields null, which makes buildJsonDoc send email and password
        // instead of a confirmation code.
        String token = prefs.contains(Sync.PREF_SYNC_TOKEN) ? prefs.get(Sync.PREF_SYNC_TOKEN, "") : null;
        // The request is queued for upload rather than run here, and it has a null listener.
        HttpQueue.addUploadTask(new FavoriteSyncRequest(ctx, prefs.get(Sync.PREF_SYNC_USERNAME, ""),
                prefs.get(Sync.PREF_SYNC_PASSWORD, ""), token, null));
    }

    @Override
    public boolean isLoggedIn(Context ctx) {
        return Sync.isLoggedIn(ctx);
    }
}
