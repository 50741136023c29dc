/*
 * Loads a gallery RSS feed and shows its items in a grid of thumbnails; tapping an item opens
 * GalleryImage_Activity with that item's fields as extras. The feed URL comes from the
 * EXTRA_FEED_URL argument, and without it XomoAPI builds a recent or popular URL. The host starts
 * a load through loadRecent, loadPopular or refresh; RssUtil's async task then calls back the
 * LoadRssFeedListener methods, which rebuild the grid and forward the start and finish events to
 * the host activity through OnGalleryStatusListener.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selbero.azimov.GalleryImage_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.GalleryPreviewImageAdapter;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.util.RssUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;

public class GalleryPreview_F extends Azimov_F implements RssUtil.LoadRssFeedListener {

    public interface OnGalleryStatusListener {
        public void onGalleryLoadFinished();
        public void onGalleryLoadStarted();
    }
    
    // extras
    public final static String EXTRA_FEED_URL = "com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_URL"; 
    
    // data from extras
    private String mFeedUrl;

    // data from elsewhere
    private OnGalleryStatusListener mListener;
    private List<RSSItem> mRssItems;
    /**
     * Records which kind of URL was built last, so refresh reloads the same kind; it changes only
     * when a URL is built, which happens only without EXTRA_FEED_URL.
     */
    private boolean mLoadRecent = true;

    // UI elements
    private GalleryPreviewImageAdapter mAdapter;
    private GridView mGridView;

    public GalleryPreview_F() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey(EXTRA_FEED_URL)) {
                mFeedUrl = extras.getString(EXTRA_FEED_URL);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_preview, container, false);    
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement OnGalleryStatusListener, or this cast throws.
        mListener = (OnGalleryStatusListener) getActivity();
    }

    public void loadRecent() {
        // With EXTRA_FEED_URL set, loadRecent, loadPopular and refresh all load that same URL.
        loadRssFeed(mFeedUrl == null ? buildGalleryRssUrl(true) : mFeedUrl);
    }
    
    public void loadPopular() {
        loadRssFeed(mFeedUrl == null ? buildGalleryRssUrl(false) : mFeedUrl);
    }
    
    public void refresh() {
        loadRssFeed(mFeedUrl == null ? buildGalleryRssUrl(mLoadRecent) : mFeedUrl);
    }

    private void initGrid() {
        // The feed callback can arrive after the fragment is detached, and in that case no grid is
        // built.
        if (getActivity() == null) {
            return;
        }
        mAdapter = new GalleryPreviewImageAdapter(getActivity(), mRssItems);
        mGridView = (GridView) getView().findViewById(R.id.thumbsGridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes mRssItems, the same list the adapter was built from; the extra
                // keys match the ones GalleryImage_F reads from its arguments.
                RSSItem item = mRssItems.get(position);
                Intent intent = new Intent(getActivity(), GalleryImage_Activity.class);
                intent.putExtra("itemId", item.getCustomTag("id"));
                intent.putExtra("itemDescription", item.getCustomTag("description"));
                intent.putExtra("itemAuthor", item.getCustomTag("author"));
                intent.putExtra("itemRating", item.getCustomTag("rating"));
                intent.putExtra("com.selbero.azimov.GalleryImage_Activity.KEY_ITEM_IMAGE_URL",
                        item.getCustomTag("image_url"));
                getActivity().startActivity(intent);                            
            }
        });
        mGridView.postInvalidate();
    }

    private String buildGalleryRssUrl(boolean recent) {
        mLoadRecent = recent;
        return XomoAPI.buildLiveXpGalleryRssUrl(getActivity(), recent);
    }
    
    private void loadRssFeed(String url) {
        // Custom tags RssUtil extracts from each item; every tag read in initGrid must appear
        // here.
        String[] tags = {
                "id",
                "description",
                "author",
                "count_comments",
                "rating",
                "image_url",
                "thumbnail_url" };
        RssUtil.makeLoadRssFeedAsyncTask(
                this, 
                new ArrayList<String>(Arrays.asList(tags)))
                .execute(new String[]{url});
    }

    @Override
    public void onRssFeedLoadStarted() {
        if (mListener != null) {
            mListener.onGalleryLoadStarted();
        }
    }

    @Override
    public void onRssFeedLoadFinished(RSSFeed feed) {
        // A null feed or item list keeps the previous grid, but the host is still told that
        // loading finished.
        if (feed != null && feed.getItems() != null) {
            mRssItems = feed.getItems();
            initGrid();    
        }
        if (mListener != null) {
            mListener.onGalleryLoadFinished();
        }
    }

    @Override
    public void onRssFeedLoadFailed() {
        if (mListener != null) {
            // A failed load also reports "finished" to the listener.
            mListener.onGalleryLoadFinished();
        }
    }    
}
