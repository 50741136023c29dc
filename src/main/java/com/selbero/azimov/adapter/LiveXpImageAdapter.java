/*
 * Adapts a list of RSS items to thumbnail views that load each item's gallery image, and can
 * shuffle the list in place. The constructor copies the items and caches an inflater. getView
 * reuses or inflates a thumbnail row and gives a new ViewHolder the image and progress views. It
 * also gives the holder the bitmap obtained for a URL built from the item's id tag.
 */
package com.selbero.azimov.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selbero.azimov.GalleryImage_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.ViewHolder;
import com.selbero.azimov.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.raltanix.rss.RSSItem;

public class LiveXpImageAdapter extends BaseAdapter {
    private Activity mActivity;
    private LayoutInflater mInflater;
    
    // List of items in the gallery
    private ArrayList<RSSItem> mItems;

    public LiveXpImageAdapter(Activity a, List<RSSItem> items) {
        mItems = new ArrayList<RSSItem>(items);
        mActivity = a;
        mInflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (mItems == null)
            return 0;
        else
            return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        if (convertView == null) {
            view = mInflater.inflate(R.layout.livexp_image_thumb, parent, false);
        } else {
            view = convertView;
        }

        // Get the data and pull out the view references.
        RSSItem item = (RSSItem) getItem(position);
        ImageView img = (ImageView) view.findViewById(R.id.thumbImage);
        ImageView progress = (ImageView) view.findViewById(R.id.progress);

        ViewHolder viewHolder = new ViewHolder(mActivity);
        viewHolder.imageView = img;
        viewHolder.progressView = progress;
        // The URL here always comes from GalleryImage_Activity.buildGalleryImageUrl with the
        // item's id tag; no thumbnail tag is consulted.
        viewHolder.bitmap = ImageUtil.getBitmapFromUrl(GalleryImage_Activity.buildGalleryImageUrl(mActivity, item.getCustomTag("id"), false), viewHolder, 0);
        viewHolder.displayImage();
        
        return view;
    }

    /**
     * Randomize the list of items in the adapter
     */
    public void randomizeItems() {
        int numItems = getCount();
        for (int i = 0; i < numItems; i++) {
            // Each step swaps position i with a random index from i to numItems - 1. For example,
            // with 4 items and i = 1, Math.random() * 3 truncates to 0, 1 or 2, giving index 1, 2
            // or 3.
            int randomReplacementInd = (int)(Math.random() * (numItems - i)) + i;
            RSSItem item1 = (RSSItem) getItem(i);
            RSSItem item2 = (RSSItem) getItem(randomReplacementInd);
            // When the random index equals i, both sets write the same item back, leaving it in
            // place.
            mItems.set(i, item2);
            mItems.set(randomReplacementInd, item1);
        }
    }
}
