/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.UrlObserver (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. Keeps the +1 callbacks of
 * each URL and, on a change, fetches the URLs' data again and hands it to their callbacks.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class UrlObserver {

    private final Map<Uri, Set<PlusOneCallback>> callbacks = new HashMap<Uri, Set<PlusOneCallback>>();
    private Context appContext;

    UrlObserver() {
    }

    void register(Context context, Uri uri, PlusOneCallback callback) {
        synchronized (callbacks) {
            appContext = context.getApplicationContext();
            Set<PlusOneCallback> set = callbacks.get(uri);
            if (set == null) {
                set = new HashSet<PlusOneCallback>();
                callbacks.put(uri, set);
            }
            set.add(callback);
        }
    }

    void unregister(Context context, Uri uri, PlusOneCallback callback) {
        synchronized (callbacks) {
            Set<PlusOneCallback> set = callbacks.get(uri);
            if (set != null) {
                set.remove(callback);
                if (set.isEmpty()) {
                    callbacks.remove(uri);
                }
            }
        }
    }

    void onChange(boolean selfChange) {
        final Context context;
        final Set<Uri> uris;
        synchronized (callbacks) {
            if (callbacks.isEmpty()) {
                return;
            }
            context = appContext;
            uris = new HashSet<Uri>(callbacks.keySet());
        }
        new AsyncTask<Void, Void, Map<Uri, PlusOneData>>() {
            @Override
            protected Map<Uri, PlusOneData> doInBackground(Void... params) {
                return GooglePlus.getSharedInstance().createBatchFetcher(context, uris).getResults();
            }

            @Override
            protected void onPostExecute(Map<Uri, PlusOneData> results) {
                synchronized (callbacks) {
                    for (Map.Entry<Uri, PlusOneData> entry : results.entrySet()) {
                        Set<PlusOneCallback> set = callbacks.get(entry.getKey());
                        if (set != null) {
                            for (PlusOneCallback callback : set) {
                                callback.onDataChanged(entry.getValue());
                            }
                        }
                    }
                }
            }
        }.execute();
    }
}
