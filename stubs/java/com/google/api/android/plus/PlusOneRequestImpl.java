/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.PlusOneRequestImpl (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. The Google+ app's +1
 * activity is not rebuilt, so there is no intent to start (PlusOneButton then starts nothing).
 */
package com.google.api.android.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

final class PlusOneRequestImpl extends PlusOneRequest {

    PlusOneRequestImpl(Context context, String apiKey, String clientId, String version, Uri url,
            boolean undo, Bundle extras) {
    }

    @Override
    public Intent getIntent() {
        return null;
    }
}
