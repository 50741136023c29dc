/*
 * Stand-in for the Facebook Android SDK class com.facebook.android.Facebook (the old Facebook
 * class API): written from this app's calls. Facebook is not rebuilt here, so nothing goes to
 * Facebook: there is never a session, login and dialogs report an error to their listener, and
 * Graph requests fail with an IOException.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

    /** Activity code for authorize: always use the login dialog, never the Facebook app. */
    public static final int FORCE_DIALOG_AUTH = -1;

    private static final String NOT_AVAILABLE = "Facebook is not available";

    private final String mAppId;

    public Facebook(String appId) {
        // A null appId is simply kept here, whereas the Facebook SDK constructor throws
        // IllegalArgumentException for it.
        mAppId = appId;
    }

    /**
     * Would show the Facebook login; as no login can be made, reports a DialogError at once.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode,
            DialogListener listener) {
        listener.onError(new DialogError(NOT_AVAILABLE));
    }

    /**
     * Would show a Facebook web dialog (e.g. "stream.publish"); reports a DialogError at once.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onError(new DialogError(NOT_AVAILABLE));
    }

    /**
     * Ends the (never existing) session.
     */
    public String logout(Context context) throws MalformedURLException, IOException {
        // Returns "true" with no request and no cookie clearing, whereas the Facebook SDK clears
        // the web cookies, calls auth.expireSession and returns that call's answer.
        return "true";
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    public String request(String graphPath, Bundle parameters) throws MalformedURLException,
            IOException {
        return request(graphPath, parameters, "GET");
    }

    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws FileNotFoundException, MalformedURLException, IOException {
        throw new IOException(NOT_AVAILABLE + ": " + httpMethod + " " + graphPath + " (app "
                + mAppId + ")");
    }

    /**
     * Receives the result of authorize and dialog.
     */
    public static interface DialogListener {

        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
