/*
 * Base cursor adapter for list rows; subclasses fill their row views through the populate helpers,
 * which post messages to mHandler instead of touching views directly. mImageMap records the URL
 * each ImageView last asked for, and PictureListener checks it so that a late download for a
 * recycled view is dropped. The adapter is also a FileCache.Listener itself. Views registered in
 * uri_lookup_ are redrawn through handler_ once their URI loads, using the DataObject found in the
 * row's tag.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

public abstract class RowAdapter extends CursorAdapter implements FileCache.Listener {
	/**
	 * Used only with handler_; sharing the value 1 with MSG_THUMBNAIL causes no clash because each
	 * handler reads only its own messages.
	 */
	private static final int MSG_UPDATE_THUMB = 1;

	private static final int MSG_THUMBNAIL = 1;
	private static final int MSG_TEXTVIEW = 2;
	private static final int MSG_FAVORITE = 3;
	private static final int MSG_VIEWVISIBLE = 4;
	private static final int MSG_VIEWSELECTED = 5;

	/**
	 * Last URL requested for each ImageView; a recycled view's new request overwrites the entry,
	 * so a download for its old URL no longer matches.
	 */
	private final HashMap<ImageView, String> mImageMap = new HashMap<ImageView, String>();
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the adapter, so every
	 * populate update runs there whichever thread posts it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_THUMBNAIL: {
				ThumbnailViewObj thumbnail = (ThumbnailViewObj) msg.obj;
				ImageView thumbnailIV = thumbnail.imageView;
				Bitmap bitmap = thumbnail.bitmap;
				if (bitmap != null) {
					thumbnailIV.setImageBitmap(bitmap);
				} else {
					// A null bitmap falls back to the generic placeholder instead of leaving the
					// previous row's image.
					thumbnailIV.setImageResource(R.drawable.placeholder_generic);
				}
			}
				break;
			case MSG_TEXTVIEW: {
				TextViewObj textViewObj = (TextViewObj) msg.obj;
				TextView textView = textViewObj.textView;
				String text = textViewObj.text;
				textView.setText(text);
			}
				break;
			case MSG_FAVORITE: {
				FavoriteViewObj favorite = (FavoriteViewObj) msg.obj;
				Boolean isFav = (Boolean) favorite.isSelected;
				ViewUtil.configureFavButtonUI(favorite.favoriteView, null, isFav);
			}
				break;

			case MSG_VIEWVISIBLE: {
				BooleanViewObj favorite = (BooleanViewObj) msg.obj;
				View iconIfNeeded = favorite.booleanView;
				boolean value = favorite.value;
				iconIfNeeded.setVisibility(value ? View.VISIBLE : View.GONE);
			}
				break;
			case MSG_VIEWSELECTED: {
				BooleanViewObj view = (BooleanViewObj) msg.obj;
				View _view = view.booleanView;
				boolean value = view.value;
				_view.setSelected(value);
			}
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	public RowAdapter(Context context, Cursor c) {
		super(context, c);

	}

	/**
	 * Records the expected URL before delegating the actual loading to ImageUtil.
	 */
	protected void populateImageView(final ImageView imageView, String imageUrl) {
		mImageMap.put(imageView, imageUrl);
		ImageUtil.populateImageView(imageView, imageUrl);
	}

	/**
	 * Posts through mHandler so the bitmap is applied on the handler's thread even when the caller
	 * runs elsewhere.
	 */
	private void populateImageView(Bitmap fileDownloaded, ImageView imageView) {
		Message messageThumb = mHandler.obtainMessage();
		messageThumb.what = MSG_THUMBNAIL;
		messageThumb.obj = new ThumbnailViewObj(imageView, fileDownloaded);
		mHandler.sendMessage(messageThumb);
	}

	/**
	 * Blanks every tracked image but keeps the URL entries, so pending matches still succeed.
	 */
	public void clearImageViews() {
		Set<ImageView> imageViews = mImageMap.keySet();
		for (ImageView imageView : imageViews) {
			imageView.setImageBitmap(null);
		}
	}

	protected void populateTextView(TextView textView, String text) {
		Message messageEventName = mHandler.obtainMessage();
		messageEventName.what = MSG_TEXTVIEW;
		messageEventName.obj = new TextViewObj(textView, text);
		mHandler.sendMessage(messageEventName);
	}

	protected void populateFavorite(View favoriteView, boolean isFavorite) {
		Message messageFavorite = mHandler.obtainMessage();
		messageFavorite.what = MSG_FAVORITE;
		messageFavorite.obj = new FavoriteViewObj(favoriteView, Boolean.valueOf(isFavorite));
		mHandler.sendMessage(messageFavorite);
	}

	protected void populateVisibleView(View view, boolean visible) {
		Message messageVisible = mHandler.obtainMessage();
		messageVisible.what = MSG_VIEWVISIBLE;
		messageVisible.obj = new BooleanViewObj(view, visible);
		mHandler.sendMessage(messageVisible);
	}

	protected void populateSelectedView(View view, boolean visible) {
		Message messageSelected = mHandler.obtainMessage();
		messageSelected.what = MSG_VIEWSELECTED;
		messageSelected.obj = new BooleanViewObj(view, visible);
		mHandler.sendMessage(messageSelected);
	}

	/**
	 * A missing entry gives false, so a view with no recorded URL, or one already served, never
	 * matches.
	 */
	protected boolean resourceMatchImageView(ImageView thumbnail, String pictureUrl) {
		String mapUrl = mImageMap.get(thumbnail);
		return mapUrl != null && mapUrl.equals(pictureUrl);
	}

	/**
	 * Filled by subclasses with the row view waiting on each URI; read and emptied in
	 * resourceLoaded.
	 */
	protected Hashtable<String, View> uri_lookup_ = new Hashtable<String, View>();

	/**
	 * Sets a row's thumbnail once its file is downloaded, if the view
	 * still expects that url.
	 */
	public class PictureListener implements FileCache.Listener {

		private ImageView mThumbnail;

		public PictureListener(ImageView thumbnailIV, String pictureUrl) {
			mThumbnail = thumbnailIV;
			// Overwrites the view's expected URL, so an earlier listener for the same view stops
			// matching.
			mImageMap.put(thumbnailIV, pictureUrl);
		}

		@Override
		public void resourceLoaded(String uri, File fileDownloaded, boolean newThread) {
			//verify if is asynch call to right thumbnail;
			if (resourceMatchImageView(mThumbnail, uri)) {
				// The entry is removed before decoding, so this view is updated at most once for
				// this request.
				mImageMap.remove(mThumbnail);
				// The bitmap is rebuilt from the uri through ImageUtil rather than from
				// fileDownloaded.
				Bitmap b = ImageUtil.getBitmapFromUrl(uri, null, 0);
				if (b != null) {
					populateImageView(b, mThumbnail);
				}
			}

		}
	}

	@Override
	public void resourceLoaded(String uri, File fileDownloaded, boolean newThread) {
		// Only registered URIs cause work, and each entry is removed after posting, so a second
		// load of the same URI does nothing unless it is registered again.
		View view = uri_lookup_.get(uri);
		if (view != null) {
			Message msg = Message.obtain();
			// Targets handler_ rather than mHandler, because MSG_UPDATE_THUMB would otherwise be
			// read as MSG_THUMBNAIL.
			msg.setTarget(handler_);
			msg.what = MSG_UPDATE_THUMB;
			msg.obj = view;
			msg.sendToTarget();
			uri_lookup_.remove(uri);
		}
	}


	private Handler handler_ = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_THUMB:
				View v = (View) msg.obj;

				// Three tag shapes: a DataObject directly; an Integer serial (as checked by
				// isRebound), which is skipped; or an Object[] with the DataObject at index 1.
				Object objTag = v.getTag();
				if (null != objTag) {
					DataObject obj = null;
					if (objTag instanceof DataObject) {
						obj = (DataObject) objTag;
					} else if (objTag instanceof Integer) {
						break;
					} else {
						objTag = (Object[]) objTag;
						obj = (DataObject) ((Object[]) objTag)[1];
					}
					ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
					// A null picture leaves the thumbnail's current image unchanged.
					final Bitmap thumb = obj.picture(null);
					if (thumb != null) {
						thumbnail.setImageBitmap(thumb);
					}
				}
				break;
			}
		}
	};

	/**
	 * Holders carry a target view and its new value through Message.obj to mHandler.
	 */
	protected class TextViewObj {
		TextView textView;
		String text;

		public TextViewObj(TextView textEventName, String eventName) {
			this.textView = textEventName;
			this.text = eventName;
		}
	}

	private class ThumbnailViewObj {
		ImageView imageView;
		Bitmap bitmap;

		public ThumbnailViewObj(ImageView thumbnail, Bitmap picture) {
			this.imageView = thumbnail;
			this.bitmap = picture;
		}
	}

	private class FavoriteViewObj {
		View favoriteView;
		boolean isSelected;

		public FavoriteViewObj(View favoriteView, boolean isFavorite) {
			this.favoriteView = favoriteView;
			this.isSelected = isFavorite;
		}
	}
	
	/**
	 * True when the row view has since been bound to another item: its tag no longer holds this
	 * serial. Rows filled on a background thread check it before each step.
	 */
	protected static boolean isRebound(View view, int serial) {
		return !Integer.valueOf(serial).equals(view.getTag());
	}

	/**
	 * Shared by the visibility and selection messages; value means visible or selected depending
	 * on msg.what.
	 */
	private class BooleanViewObj {
		View booleanView;
		boolean value;

		public BooleanViewObj(View v, boolean visible) {
			this.booleanView = v;
			this.value = visible;
		}
	}

}
