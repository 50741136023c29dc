/*
 * Loads an RSS feed, whose URL comes from the fragment arguments, on a background task; shows its
 * items as rows with a title and an optional HTML description; and opens a tapped item in the web
 * view activity. Load start, finish and failure are forwarded to the hosting activity, which is
 * cast to the status listener type in onActivityCreated. loadRssFeed asks the parser to collect a
 * "pageUrl" custom tag, which a click uses only when the item has no link.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.WebView_Activity;
import com.selbero.azimov.interfaces.RssFeedStatusListener;
import com.selbero.azimov.util.RssUtil;

import java.util.ArrayList;
import java.util.List;

import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;

public class RssFeed_F extends AzimovList_F implements RssUtil.LoadRssFeedListener {

	private RssFeedStatusListener mRssStatusListener;

	/**
	 * One listener is shared by all rows; each row's tag holds its RSSItem, which is how a click
	 * finds the item.
	 */
	private final View.OnClickListener mItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RSSItem item = (RSSItem) v.getTag();
			if (item != null) {

				String url = null;

				// get feed item
				Uri uri = item.getLink();
				String pageUrl = item
						.getCustomTag("pageUrl");

				// 1. if rss item has link
				if (uri != null && uri.toString().length() > 0) {
					url = uri.toString();
				}
				// 2. if rss item has the custom tag
				else if (pageUrl != null && pageUrl.length() > 0) {
					url = pageUrl;
				}

				openUri(url);
			}
		}
	};

	/**
	 * Constructor
	 */
	public RssFeed_F() {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/**
		 * Listener of the RSS load status
		 */
		mRssStatusListener = (RssFeedStatusListener) getActivity();

	}

	@Override
	protected void initDataset() {

		Bundle args = getArguments();

		// Without a non-empty "url" argument no task starts, so the list is never filled and the
		// status listener gets no callbacks.
		if (args != null && args.containsKey("url")) {

			String rssUrl = args.getString("url");

			if (rssUrl != null && rssUrl.length() > 0) {
				loadRssFeed(rssUrl);
			}

		}

	}

	private void openUri(String link) {

		if (link != null) {

			String title = null;
			// The forced-title argument, if present, is passed through to the web view; without it
			// the title stays null.
			if (getArguments() != null
					&& getArguments().containsKey(
							"com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE")) {
				title = getArguments().getString(
						"com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE");
			}

			WebView_Activity.launch(getActivity(), link, title);

		}
	}

	private void loadRssFeed(String url) {

		ArrayList<String> customTags = new ArrayList<String>();
		customTags.add("pageUrl");

		AsyncTask<String, Void, Void> task = RssUtil
				.makeLoadRssFeedAsyncTask(this, customTags);

		task.execute(url);
	}

	@Override
	public void onRssFeedLoadStarted() {

		if (mRssStatusListener != null) {
			mRssStatusListener.onRssFeedStartedLoading();
		}
	}

	@Override
	public void onRssFeedLoadFinished(RSSFeed feed) {

		// The list is shown before the result is checked, so loading ends visibly even for a null
		// feed; the getActivity check skips building rows if the fragment is no longer attached
		// when the task finishes.
		setListShown(true);

		if (getActivity() != null && feed != null && feed.getItems() != null) {
			RSSItemListAdapter itemAdapter = new RSSItemListAdapter(
					getActivity(), 0, feed.getItems());
			getListView().setAdapter(itemAdapter);
			getListView().invalidate();
		}

		if (mRssStatusListener != null) {
			mRssStatusListener.onRssFeedFinishedLoading();
		}

	}

	@Override
	public void onRssFeedLoadFailed() {
		setListShown(true);
		if (mRssStatusListener != null) {
			mRssStatusListener.onRssFeedFinishedLoading();
		}
	}

	private class RSSItemListAdapter extends ArrayAdapter<RSSItem> {

		public RSSItemListAdapter(Context context, int textViewResourceId,
				List<RSSItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(
						R.layout.row_rss_feed, parent, false);
			}

			RSSItem item = getItem(position);
			// Tag and listener are set on every call, so a recycled row always points at the item
			// it now shows.
			row.setTag(item);
			row.setOnClickListener(mItemClickListener);

			// Title
			TextView titleTV = (TextView) row.findViewById(R.id.title);
			titleTV.setText(item.getTitle());

			// Description
			TextView subtitleTV = (TextView) row.findViewById(R.id.subtitle);
			// Visibility is set in both branches because a recycled row may arrive with the
			// subtitle hidden or shown from its previous item.
			if (!TextUtils.isEmpty(item.getDescription())) {
				subtitleTV.setVisibility(View.VISIBLE);
				subtitleTV.setText(Html.fromHtml(item.getDescription()));
			} else {
				subtitleTV.setVisibility(View.GONE);
			}

			return row;
		}

	}

}
