/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.Connector (not published): written from the calls in this package's
 * GooglePlus, PlusOneButton, ShareButton and AccountObserver.
 */
package com.google.api.android.plus;

public interface Connector {

    void addCallbacks(ConnectorCallbacks callbacks);
}
