/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.ShareIntentBuilder (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. Builds a plain text share
 * intent addressed to the Google+ app.
 */
package com.google.api.android.plus;

import android.content.Intent;

public final class ShareIntentBuilder {

    ShareIntentBuilder(String apiKey, String clientId, String version) {
    }

    public Intent build() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.google.android.apps.plus");
        return intent;
    }
}
