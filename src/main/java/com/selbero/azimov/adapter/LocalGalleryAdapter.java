/*
 * Turns an array of asset paths into image views for a gallery list. Each view is either inflated
 * from R.layout.local_gallery_item, whose root must be an ImageView, or reused from convertView.
 * The image is decoded from the assets every time a position is bound, and a path that cannot be
 * read leaves the view with no image.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selbero.azimov.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gallery adapter showing images from the app's assets, one per asset path (e.g.
 * "gallery/a.jpg").
 */
public class LocalGalleryAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final String[] mItems;

    public LocalGalleryAdapter(Context context, String[] items) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getCount() {
        // A null array counts as zero items, so the list shows nothing instead of failing.
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // Items carry no id of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // The cast of a recycled view holds because every view this adapter hands out is an
        // ImageView.
        if (convertView == null) {
            imageView = (ImageView) mInflater.inflate(R.layout.local_gallery_item, parent, false);
        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setImageBitmap(loadBitmap(mItems[position]));
        return imageView;
    }

    /**
     * Decodes an asset image; null when it cannot be read.
     */
    private Bitmap loadBitmap(String assetPath) {
        // in stays null when open throws, so finally closes only a stream that was actually
        // opened.
        InputStream in = null;
        try {
            in = mContext.getAssets().open(assetPath);
            // decodeStream also returns null for data it cannot decode, so null reaches
            // setImageBitmap in that case too.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
