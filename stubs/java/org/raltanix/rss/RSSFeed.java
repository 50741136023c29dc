/*
 * Stand-in for RSSFeed of the android-rss library copy org.raltanix.rss (not published anywhere
 * reachable): written from this app's calls. The items of one RSS 2.0 channel.
 */
package org.raltanix.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

    private final List<RSSItem> mItems = new ArrayList<RSSItem>();

    RSSFeed() {
    }

    void addItem(RSSItem item) {
        mItems.add(item);
    }

    /**
     * The items in document order; empty, never null, for a feed without items.
     */
    public List<RSSItem> getItems() {
        return mItems;
    }
}
