/*
 * Stand-in for MediaThumbnail of the android-rss library copy org.raltanix.rss (not published
 * anywhere reachable): written from this app's calls. One Media RSS <media:thumbnail> of an item.
 */
package org.raltanix.rss;

import android.net.Uri;

public class MediaThumbnail {

    private final Uri mUrl;

    MediaThumbnail(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }
}
