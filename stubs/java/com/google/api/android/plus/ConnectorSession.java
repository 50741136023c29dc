/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.ConnectorSession (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. The Google+ service is
 * not rebuilt, so a session never connects; it keeps its scope, callbacks and the current account
 * name.
 */
package com.google.api.android.plus;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

final class ConnectorSession implements Connector, AccountListener {

    private final String scope;
    private final Set<ConnectorCallbacks> callbacks = new HashSet<ConnectorCallbacks>();
    private String accountName;

    ConnectorSession(Context context, String scope) {
        this.scope = scope;
    }

    public void addCallbacks(ConnectorCallbacks cb) {
        synchronized (callbacks) {
            callbacks.add(cb);
        }
    }

    public void onAccountChanged(String accountName) {
        this.accountName = accountName;
    }
}
