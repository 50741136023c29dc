/*
 * Runs on the IntentService worker thread, one intent at a time. It builds a form body from the
 * intent's extras and sends it through a private HttpRequest subclass that records the body and
 * the outcome. The result then falls into one of three cases: network failure, server error id or
 * attendee list. Only a list reaches the cache. The reply broadcast is sent in every case, and a
 * receiver tells success from failure by whether the error extra is present.
 */
package com.selbero.azimov.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendees;
import com.selbero.azimov.model.Cache;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the attendee list: POSTs username, password and token (form-encoded) to
 * R.string.API_attendee_url. A JSON object with an "attendees" array is saved as the attendee
 * cache file; any other body is the server's error id (e.g. "3" = wrong login). Answers with the
 * broadcast ACTION_GET_ATTENDEES carrying the request id and, on failure, EXTRA_ERROR_ID ("-2" when
 * the server could not be reached).
 */
public class GetAttendeesService extends IntentService {
    public static final String TAG = "com.selbero.azimov.services.GetAttendeesService";
    public static final String ACTION_GET_ATTENDEES = TAG + ".ACTION_GET_ATTENDEES";
    public static final String EXTRA_USERNAME = TAG + ".EXTRA_USERNAME";
    public static final String EXTRA_PASSWORD = TAG + ".EXTRA_PASSWORD";
    public static final String EXTRA_TOKEN = TAG + ".EXTRA_TOKEN";
    public static final String EXTRA_REQUESTID = TAG + ".EXTRA_REQUESTID";
    public static final String EXTRA_ERROR_ID = TAG + ".EXTRA_ERROR_ID";

    private static final String ERROR_NETWORK = "-2";

    public GetAttendeesService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras become empty strings rather than "null". Uri.encode escapes & and =, so a
        // password containing them cannot split into extra fields; for example "a&b" is sent as
        // "a%26b".
        final String body = "username=" + Uri.encode(valueOf(intent.getStringExtra(EXTRA_USERNAME)))
                + "&password=" + Uri.encode(valueOf(intent.getStringExtra(EXTRA_PASSWORD)))
                + "&token=" + Uri.encode(valueOf(intent.getStringExtra(EXTRA_TOKEN)));
        final String url = getString(R.string.API_attendee_url);

        AttendeesRequest request = new AttendeesRequest(url, body);
        // The checks below read mSuccess and mResult as soon as run() returns, so they rely on the
        // request having finished and called onFinish within run().
        request.run();

        String errorId = null;
        // A failed transport maps to "-2" whatever mResult holds.
        if (!request.mSuccess) {
            errorId = ERROR_NETWORK;
        } else if (!isAttendeeList(request.mResult)) {
            errorId = request.mResult.trim();
        } else {
            // The raw response text is cached as received, not a parsed form.
            Cache.saveString(request.mResult, Attendees.CACHE_FULL_FILEPATH, true);
        }

        Intent broadcastIntent = new Intent(ACTION_GET_ATTENDEES);
        // CATEGORY_DEFAULT lets receivers whose intent filters list that category match the
        // broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_REQUESTID, intent.getStringExtra(EXTRA_REQUESTID));
        if (errorId != null) {
            broadcastIntent.putExtra(EXTRA_ERROR_ID, errorId);
        }
        // Sent on failure as well, so each handled intent produces exactly one reply.
        sendBroadcast(broadcastIntent);
    }

    private static String valueOf(String s) {
        // Maps null to empty so the literal "null" is never encoded into the body.
        return s == null ? "" : s;
    }

    private static boolean isAttendeeList(String json) {
        try {
            // has() only checks that the key exists; its value is not checked to be an array.
            return new JSONObject(json).has("attendees");
        } catch (JSONException e) {
            return false;
        }
    }

    private static class AttendeesRequest extends HttpRequest {
        private final String mUrl;
        private final String mBody;
        /**
         * Starts empty, so a success without any read still gives a non-null string to trim. That
         * case yields an empty error id.
         */
        private String mResult = "";
        private boolean mSuccess;

        AttendeesRequest(String url, String body) {
            mUrl = url;
            mBody = body;
        }

        @Override
        public String uri() {
            return mUrl;
        }

        @Override
        protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
            // The base headers are set first, and the content type set afterwards overrides any
            // value the base gave that key.
            super.onSendHeaders(conn);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            return false;
        }

        @Override
        protected Object onWrite() throws IOException {
            // The already-encoded form string is the payload handed to the base class.
            return mBody;
        }

        @Override
        protected void onRead(HttpURLConnection conn) throws IOException {
            mResult = read_string(conn);
        }

        @Override
        protected void onFinish(boolean success) {
            mSuccess = success;
        }
    }
}
