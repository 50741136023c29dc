/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.ConnectorImpl (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. The Google+ app's account
 * provider is not rebuilt, so no account is known.
 */
package com.google.api.android.plus;

import android.content.Context;

final class ConnectorImpl implements ConnectorFactory {

    ConnectorImpl(Context context) {
    }

    public String getAccountName() {
        return null;
    }
}
