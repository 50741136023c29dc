/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.BatchFetcherImpl (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. The +1 counts come from
 * the Google+ service, which is not rebuilt, so every URL gets UNKNOWN data (a click then starts
 * the +1 flow).
 */
package com.google.api.android.plus;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class BatchFetcherImpl extends BatchFetcher {

    private final Set<Uri> uris;

    BatchFetcherImpl(Context context, String apiKey, String clientId, String version, Set<Uri> uris) {
        this.uris = uris;
    }

    @Override
    public Map<Uri, PlusOneData> getResults() {
        Map<Uri, PlusOneData> map = new HashMap<Uri, PlusOneData>();
        for (Uri uri : uris) {
            map.put(uri, new PlusOneData.Builder().setUrl(uri).setStatus(PlusOneData.Status.UNKNOWN)
                    .build());
        }
        return map;
    }
}
