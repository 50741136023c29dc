/*
 * Adapts a list of RSS gallery items to thumbnail views. The constructor copies the given list and
 * caches a layout inflater. getView reuses or inflates a thumbnail row and picks either the item's
 * thumbnail URL or a built gallery image URL. It then hands the image and progress views to a new
 * ViewHolder, which loads and displays the bitmap.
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

public class GalleryPreviewImageAdapter extends BaseAdapter {
    private Activity mActivity;
    private LayoutInflater mInflater;
    
    // List of items in the gallery
    private ArrayList<RSSItem> mItems;

    public GalleryPreviewImageAdapter(Activity a, List<RSSItem> items) {
        // The items are copied into a new list, so later changes to the caller's list do not reach
        // the adapter.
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
        // Item ids are the positions themselves: position 3 has id 3.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        if (convertView == null) {
            view = mInflater.inflate(R.layout.gallery_preview_thumb, parent, false);
        } else {
            view = convertView;
        }

        // Get the data and pull out the view references.
        RSSItem item = (RSSItem) getItem(position);
        ImageView img = (ImageView) view.findViewById(R.id.thumbImage);
        ImageView progress = (ImageView) view.findViewById(R.id.progress);

        // Preferentially fetch the thumbnail_url, but fetch the image as a
        // backup
        String thumb_url = item.getCustomTag("thumbnail_url");
        // Items without a thumbnail_url tag fall back to a URL that GalleryImage_Activity builds
        // from their id tag.
        if (thumb_url == null)
            thumb_url = GalleryImage_Activity.buildGalleryImageUrl(mActivity, item.getCustomTag("id"), false);

        // A fresh ViewHolder is made on every call, even for recycled views; the result of
        // getBitmapFromUrl is stored on it before displayImage runs.
        ViewHolder viewHolder = new ViewHolder(mActivity);
        viewHolder.imageView = img;
        viewHolder.progressView = progress;
        viewHolder.bitmap = ImageUtil.getBitmapFromUrl(thumb_url, viewHolder, 0);
        viewHolder.displayImage();
        
        return view;
    }
}
