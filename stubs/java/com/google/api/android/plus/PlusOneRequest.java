/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.PlusOneRequest (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver.
 */
package com.google.api.android.plus;

import android.content.Intent;

abstract class PlusOneRequest {

    /**
     * The intent that starts the +1 flow, or null when there is none to start.
     */
    public abstract Intent getIntent();
}
