/*
 * Fills a show-more list from an RSS feed: setData records which custom tags hold the icon, title,
 * subtitle and link, then starts an asynchronous load through RssUtil. When the load finishes,
 * each feed item becomes a LineBarItem that is handed to the parent's setItems. The subtitle
 * prefix and the title expressions are read only when the load finishes, so they must be set
 * before then to take effect. Load failures are forwarded to an optional listener.
 */
package com.selbero.azimov.adapter;

import com.selbero.azimov.util.RssUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;

public class RssUrlAdapter extends ShowMoreAdapter implements RssUtil.LoadRssFeedListener {
	
	private static final String LOG_TAG = RssUrlAdapter.class.getSimpleName();
	
	private String iconRef;
	private String titleRef;
	private String subtitleRef;
	private String linkRef;
	private String subtitlePrefix = "";
	private String[] exprToRemoveInTitle = null;
	private RssFeedFailedListener rssFeedFailedListener = null;

	public RssUrlAdapter() {}
	
	public RssUrlAdapter(int showMoreIconResId, int showMoreTitleResId, int showMoreSubTitleResId) {
		super(showMoreIconResId, showMoreTitleResId, showMoreSubTitleResId);
	}
	
	public RssUrlAdapter(int showMoreIconResId, int showMoreTitleResId, int showMoreSubTitleResId, int maxCountToDisplayWhenCollapsed, int countOpenNewScreenIfGreater) {
		super(showMoreIconResId, showMoreTitleResId, showMoreSubTitleResId, maxCountToDisplayWhenCollapsed, countOpenNewScreenIfGreater);
	}
	
	/**
	 * The same four tag names are both stored for onRssFeedLoadFinished and passed to the task in
	 * the order icon, title, subtitle, link.
	 */
	public void setData(String url, String icon, String title, String subtitle, String link) {		
		iconRef = icon;
		titleRef = title;
		subtitleRef = subtitle;
		linkRef = link;
		
		String[] itemRefs = { icon, title, subtitle, link };
		final ArrayList<String> itemRefs2 = new ArrayList<String>(Arrays.asList(itemRefs));
		
		RssUtil.makeLoadRssFeedAsyncTask(this, itemRefs2).execute(url);
	}
	
	@Override
	public void onRssFeedLoadStarted() { 
	}

	@Override
	public void onRssFeedLoadFinished(RSSFeed rssFeed) {
		ArrayList<LineBarItem> items = new ArrayList<LineBarItem>();
		for (RSSItem rssItem : rssFeed.getItems()) {
			LineBarItem item = new LineBarItem();
			item.iconUrl = rssItem.getCustomTag(iconRef);			
			item.title = rssItem.getCustomTag(titleRef);
			if (exprToRemoveInTitle != null) {
				for (int i=0; i<exprToRemoveInTitle.length; i++)
					item.title = item.title.replaceAll(exprToRemoveInTitle[i], "");
			}
			// The prefix defaults to the empty string, so without setSubtitlePrefix the subtitle
			// is the tag value alone.
			item.subtitle = subtitlePrefix + rssItem.getCustomTag(subtitleRef);
			item.link = rssItem.getCustomTag(linkRef);
			items.add(item);
		}
		
		// The whole item list is replaced on every successful load.
		setItems(items);
	}
	
	public void setSubtitlePrefix(String prefix) {
		subtitlePrefix = prefix;
	}
	
	public void setExprToRemoveInTitle(String[] expr) {
		exprToRemoveInTitle = expr;
	}
	
	public void setRssFeedFailedListener(RssFeedFailedListener listener) {
		rssFeedFailedListener = listener;
	}
	
	public interface RssFeedFailedListener {
		public void onRssFeedLoadFailed();
	}
	
	@Override
	public void onRssFeedLoadFailed() {
		// With no listener registered, a failed load leaves the current items unchanged and
		// reports nothing.
		if (rssFeedFailedListener != null)
			rssFeedFailedListener.onRssFeedLoadFailed();
	}
	
	
}
