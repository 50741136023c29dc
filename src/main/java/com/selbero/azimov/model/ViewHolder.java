/*
 * Holds one row's views and acts as a FileCache listener. When a resource loads, it decodes a
 * bitmap from the URI and posts a displayer to the activity's UI thread that shows it in imageView
 * alongside progressView.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

import java.io.File;

/**
 * A view holder that displays an image once the FileCache has loaded it
 */
public class ViewHolder implements FileCache.Listener {

	public ImageView progressView;
	
	public ImageView imageView;
	
	public Bitmap bitmap;
	
	private Activity mActivity;
	
	public ViewHolder(Activity activity) {
		mActivity = activity;
	}
	
	@Override
	public void resourceLoaded(String uri, File fileDownloaded, boolean newThread) {
		bitmap = ImageUtil.getBitmapFromUrl(uri, null, 0);
		displayImage();
	}
	
	public void displayImage() {
		// Without an activity nothing is shown, though the bitmap stays in the field.
		if(mActivity != null) {
			mActivity.runOnUiThread(ImageUtil.makeBitmapDisplayer(imageView, bitmap, progressView));
		}
	}
}
