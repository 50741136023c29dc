/*
 * Lets the WebView load http and https links itself and starts an ACTION_VIEW activity for every
 * other scheme, logging when no installed app can take the link.
 */
package com.selbero.azimov.model;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.selbero.azimov.util.Logger;

/**
 * Keeps web links inside the WebView and hands other links (mailto:, tel:, market:, ...) to the
 * app that handles them.
 */
public class CustomWebViewClient extends android.webkit.WebViewClient {
    private static final String TAG = "CustomWebViewClient";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the view's context need not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "No app for " + url);
        }
        // Returns true in both outcomes, so the WebView never tries to load a non-web scheme
        // itself.
        return true;
    }
}
