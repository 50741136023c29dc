/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.ConnectorCallbacks (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. No callback is called in
 * this package.
 */
package com.google.api.android.plus;

public interface ConnectorCallbacks {
}
