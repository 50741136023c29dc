/*
 * Stand-in for RSSItem of the android-rss library copy org.raltanix.rss (not published anywhere
 * reachable): written from this app's calls. One <item> of an RSS 2.0 feed, with its Media RSS
 * thumbnails and the texts of the custom tags the reader was asked for.
 */
package org.raltanix.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSItem {

    private String mTitle;
    private String mDescription;
    private Uri mLink;
    private final List<MediaThumbnail> mThumbnails = new ArrayList<MediaThumbnail>();
    private final Map<String, String> mCustomTags = new HashMap<String, String>();

    RSSItem() {
    }

    public String getTitle() {
        return mTitle;
    }

    void setTitle(String title) {
        mTitle = title;
    }

    /**
     * The description as written in the feed; it may hold HTML.
     */
    public String getDescription() {
        return mDescription;
    }

    void setDescription(String description) {
        mDescription = description;
    }

    /**
     * The item's link, or null when the item has none.
     */
    public Uri getLink() {
        return mLink;
    }

    void setLink(Uri link) {
        mLink = link;
    }

    /**
     * The item's media:thumbnail elements in document order.
     */
    public List<MediaThumbnail> getThumbnails() {
        return mThumbnails;
    }

    void addThumbnail(MediaThumbnail thumbnail) {
        mThumbnails.add(thumbnail);
    }

    /**
     * The text of the item's element with this name, if the name was one of the reader's custom
     * tags and the item has it; otherwise null. The first such element counts.
     */
    public String getCustomTag(String name) {
        return mCustomTags.get(name);
    }

    void putCustomTag(String name, String text) {
        if (!mCustomTags.containsKey(name)) {
            mCustomTags.put(name, text);
        }
    }
}
