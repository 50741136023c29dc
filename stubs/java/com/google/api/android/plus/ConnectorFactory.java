/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.ConnectorFactory (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver.
 */
package com.google.api.android.plus;

interface ConnectorFactory {

    /**
     * The Google+ account the app is signed in with, or null when there is none.
     */
    String getAccountName();
}
