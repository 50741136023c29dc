/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.BatchFetcher (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver.
 */
package com.google.api.android.plus;

import android.net.Uri;

import java.util.Map;

abstract class BatchFetcher {

    /**
     * The +1 data of each URL asked for.
     */
    public abstract Map<Uri, PlusOneData> getResults();
}
