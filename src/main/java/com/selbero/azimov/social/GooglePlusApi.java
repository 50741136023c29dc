/*
 * Builds a plain-text send intent aimed at the Google+ package, and falls back to the system
 * chooser when no activity in that package can take it.
 */
package com.selbero.azimov.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.selbero.azimov.R;

/**
 * Shares text or links to Google+ through the Google+ app's share screen.
 */
public class GooglePlusApi {

    private static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    private final Context mContext;

    public GooglePlusApi(Context context) {
        mContext = context;
    }

    /**
     * Opens a Google+ post with the link and, when given, a comment before it. Without the
     * Google+ app the user picks another app to share with.
     */
    public void shareLink(String link, String comment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, comment == null ? link : comment + "\n" + link);
        intent.setPackage(PLUS_PACKAGE);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Clearing the package lets any app that handles text/plain sends appear in the
            // chooser, which is titled from R.string.post_to_googleplus.
            intent.setPackage(null);
            mContext.startActivity(Intent.createChooser(intent,
                    mContext.getString(R.string.post_to_googleplus)));
        }
    }
}
