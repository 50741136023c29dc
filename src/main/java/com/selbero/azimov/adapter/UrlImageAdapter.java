/*
 * Grid or list adapter over an in-memory list of Image objects that loads each thumbnail from its
 * URL into the layout's R.id.image view. setImages replaces the whole list and refreshes, and
 * getView reuses a recycled view only when it was last used for the same thumbnail URL.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Image;
import com.selbero.azimov.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class UrlImageAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<Image> mImages;
	private int mLayoutResId;

	public UrlImageAdapter(Context context, int layoutResId) {
		mContext = context;
		mImages = new ArrayList<Image>();
		mLayoutResId = layoutResId;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across calls to setImages.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		View view = v;
		Image image = (Image) getItem(position);
		String thumbUrl = image.getThumbUrl();
		// A recycled view is kept only if its tag equals this URL; a null URL is stored as a null
		// tag, so such rows are inflated again on every call.
		if (view == null || view.getTag()==null || !view.getTag().equals(thumbUrl)) {			
			view = LayoutInflater.from(mContext).inflate(mLayoutResId, viewGroup, false);				
			view.setTag(thumbUrl);
		}		
		ImageView imageView = (ImageView)view.findViewById(R.id.image);		
		if (!TextUtils.isEmpty(thumbUrl))
			ImageUtil.populateImageView(imageView, thumbUrl, 150, 0);
		return view;
	}

	public void setImages(List<Image> images) {
		// The caller's list is copied into mImages, so later changes to the argument do not reach
		// the adapter.
		mImages.clear();
		mImages.addAll(images);
		notifyDataSetChanged();
	}

	public ArrayList<Image> getImages() {
		// This returns the internal list itself, so changes made through it skip
		// notifyDataSetChanged.
		return mImages;
	}
}
