/*
 * Builds Foursquare v2 requests and screens from one client's credentials. Screen methods put the
 * credentials and flags into an intent for Foursquare_Activity. API methods go through request(),
 * which adds either the shared token or the client credentials plus the version, then calls
 * Util.openUrl on a fresh thread. The token lives in static fields, loaded from preferences by the
 * first instance that finds none in memory, replaced through setAccessToken and written back only
 * by saveToken. getFsUsersCount turns the text listener into a number listener by parsing the
 * response.
 */
package com.selbero.azimov.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.selbero.azimov.Foursquare_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foursquare API v2 client: sign-in and check-in screens, nearby venues, check-ins and a venue's
 * user count. Requests run on their own thread and report to their listener from there; only
 * onFoursquareRequestBegin is called on the caller's thread. The access token is shared by all
 * instances and kept in preferences.
 */
public class Foursquare {

    /**
     * Told about a request whose answer is the JSON text of the response.
     */
    public interface OnFoursquareRequestListener {
        /**
         * Called synchronously before the request thread starts, so it always comes before either
         * load callback.
         */
        public void onFoursquareRequestBegin();

        public void onFoursquareRequestLoad(String jsonString);

        /**
         * Receives the exception's message, or the text "null" when it had none, since request()
         * passes it through String.valueOf.
         */
        public void onFoursquareRequestLoadFail(String errorMessage);
    }

    /**
     * Told about a request whose answer is a number.
     */
    public interface OnFoursquareIntRequestListener {
        public void onFoursquareIntRequestLoad(int result);

        public void onFoursquareIntRequestLoadFail(String error);
    }

    private static final String PREFS_NAME = "Foursquare";
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_CLIENT_ID = "client_id";

    /**
     * Static so a token set through one instance is used by every instance.
     */
    private static String sAccessToken;
    /**
     * Saved and loaded together with the token. request() sends the instance's own mClientId, not
     * this value.
     */
    private static String sTokenClientId;

    private final String mClientId;
    private final String mClientSecret;
    private final String mRedirectUrl;

    public Foursquare(Context context, String clientId, String clientSecret, String redirectUrl) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mRedirectUrl = redirectUrl;
        // Preferences are read only while no token is in memory. If they hold none, both fields
        // stay null and the next construction reads them again.
        if (sAccessToken == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sAccessToken = prefs.getString(PREF_ACCESS_TOKEN, null);
            sTokenClientId = prefs.getString(PREF_CLIENT_ID, null);
        }
    }

    public static void setAccessToken(String accessToken, String clientId) {
        // Changes memory only; nothing is stored until saveToken. A null token makes
        // isSessionValid false.
        sAccessToken = accessToken;
        sTokenClientId = clientId;
    }

    public static void saveToken(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_ACCESS_TOKEN, sAccessToken)
                .putString(PREF_CLIENT_ID, sTokenClientId)
                .commit();
    }

    public boolean isSessionValid() {
        // Only checks that a token is present; nothing here tests whether the server still accepts
        // it.
        return sAccessToken != null;
    }

    /**
     * Opens the Foursquare sign-in page; the screen closes once signed in.
     */
    public void authorize(Context context) {
        Intent intent = makeIntent(context);
        intent.putExtra("authOnly", true);
        context.startActivity(intent);
    }

    /**
     * Opens the check-in screen for the venue in args ("venueId", "venueName"), signing in first
     * when there is no session.
     */
    public void checkIntoPlace(Context context, Bundle args) {
        Intent intent = makeIntent(context);
        if (args != null) {
            // The args extras go in first, so "action" and "needsAuth" added after them replace
            // any keys of the same name in args.
            intent.putExtras(args);
        }
        intent.putExtra("action", 1);
        // Worked out at call time from the shared token.
        intent.putExtra("needsAuth", !isSessionValid());
        context.startActivity(intent);
    }

    /**
     * Venues near a position (GET venues/search).
     */
    public void placesNearby(double lat, double lon, OnFoursquareRequestListener listener) {
        Bundle params = new Bundle();
        // Locale.US keeps the decimal point a '.' so it cannot be confused with the separating
        // comma. %f gives six decimals; for example 52.5 and 13.4 become "52.500000,13.400000".
        params.putString("ll", String.format(Locale.US, "%f,%f", lat, lon));
        request("venues/search", "GET", params, listener);
    }

    /**
     * Checks in with the given parameters (POST checkins/add: venueId, shout, ll, broadcast).
     */
    public void checkIntoPlaceRequest(Bundle params, OnFoursquareRequestListener listener) {
        // Copying the bundle keeps the token, client and version keys that request() adds out of
        // the caller's bundle.
        request("checkins/add", "POST", new Bundle(params), listener);
    }

    /**
     * The number of users who have checked in at a venue (venue.stats.usersCount).
     */
    public void getFsUsersCount(String venueId, final OnFoursquareIntRequestListener listener) {
        // The inner begin callback does nothing, so the number listener hears only success or
        // failure, both on the request thread.
        request("venues/" + venueId, "GET", new Bundle(), new OnFoursquareRequestListener() {
            @Override
            public void onFoursquareRequestBegin() {
            }

            @Override
            public void onFoursquareRequestLoad(String jsonString) {
                int count;
                try {
                    // Expects {"response":{"venue":{"stats":{"usersCount":N}}}}. A missing level,
                    // or a value that cannot be read as an int, throws JSONException and is
                    // reported as a failure with its message.
                    count = new JSONObject(jsonString).getJSONObject("response")
                            .getJSONObject("venue").getJSONObject("stats").getInt("usersCount");
                } catch (JSONException e) {
                    listener.onFoursquareIntRequestLoadFail(e.getMessage());
                    return;
                }
                listener.onFoursquareIntRequestLoad(count);
            }

            @Override
            public void onFoursquareRequestLoadFail(String errorMessage) {
                listener.onFoursquareIntRequestLoadFail(errorMessage);
            }
        });
    }

    /**
     * Both screen methods start from this intent, so the activity always receives the three
     * credential extras.
     */
    private Intent makeIntent(Context context) {
        Intent intent = new Intent(context, Foursquare_Activity.class);
        intent.putExtra("clientId", mClientId);
        intent.putExtra("clientSecret", mClientSecret);
        intent.putExtra("redirectUrl", mRedirectUrl);
        return intent;
    }

    /**
     * Sends a request on a new thread. Signed-in requests carry the user's token, others the
     * app's client id and secret; "v" is the API version date from Settings.
     */
    private void request(final String path, final String method, final Bundle params,
            final OnFoursquareRequestListener listener) {
        // The token wins when present. Client id and secret are sent only when no user is signed
        // in, which turns the same call into a userless one.
        if (sAccessToken != null) {
            // Changes params in place. Every caller here passes a fresh bundle or a copy.
            params.putString("oauth_token", sAccessToken);
        } else {
            params.putString("client_id", mClientId);
            params.putString("client_secret", mClientSecret);
        }
        // With no configured version, "v" is left out entirely.
        String version = Settings.getString("CONFIG_foursquare_date_verified");
        if (version != null) {
            params.putString("v", version);
        }
        final String url = Settings.getString("CONFIG_foursquare_api_url",
                "https://api.foursquare.com/v2/") + path;

        listener.onFoursquareRequestBegin();
        new Thread("Foursquare " + path) {
            @Override
            public void run() {
                String response;
                try {
                    // Any exception, runtime ones included, becomes a single fail callback;
                    // nothing is retried.
                    response = Util.openUrl(url, method, params);
                } catch (Exception e) {
                    listener.onFoursquareRequestLoadFail(String.valueOf(e.getMessage()));
                    return;
                }
                // Outside the try, so an exception thrown by the load callback is not turned into
                // a fail callback; it ends the thread instead.
                listener.onFoursquareRequestLoad(response);
            }
        }.start();
    }
}
