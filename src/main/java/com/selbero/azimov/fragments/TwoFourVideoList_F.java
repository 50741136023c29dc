/*
 * Shows a list of videos read from a JSON channel feed, and when a row is tapped it fetches that
 * video's details and hands its playback URL to the host activity. initDataset reads the feed URL
 * from the arguments, and loadChannel queues the download on HttpQueue. The result is parsed on
 * the UI thread into the row adapter. Each row's tag holds its media id, which the click listener
 * uses to request the per-media JSON; parseJsonVideoFile pulls out "Url" and hides the busy
 * indicator. The adapter asks ImageUtil for thumbnails, and when a file arrives through
 * FileCache.Listener its Handler redraws the row mapped to that URL.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.interfaces.OnVideoSelectedListener;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwoFourVideoList_F extends AzimovList_F {
	public static final String TAG = "TwoFourVideoList_F";
	
	private OnVideoSelectedListener mOnVideoSelectedListener;
	private String mTwoFourChannelUrl;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host activity must implement OnVideoSelectedListener, or this cast throws
		// ClassCastException.
		mOnVideoSelectedListener = (OnVideoSelectedListener)getActivity();
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void initDataset() {
		Bundle b = getArguments();
		// The key is this literal string, not the value of a constant, so callers must put the URL
		// under exactly this text.
		if(b!=null && b.containsKey("com.selbero.azimov.model.Constants.KEY_URL")){
			mTwoFourChannelUrl = b.getString("com.selbero.azimov.model.Constants.KEY_URL");
			// Only spaces are escaped, so "my channel" becomes "my%20channel"; other characters
			// are passed as they are.
			mTwoFourChannelUrl = mTwoFourChannelUrl.replaceAll(" ", "%20");
			loadChannel(mTwoFourChannelUrl);
		}
		// The indicator is hidden before the download ends; the list is revealed later by
		// setListShown in loadJsonVideosListFile.
		hideActivityIndicator();
	}
	
	protected void loadChannel(String url){
		HttpQueue.addUploadTask(new StringDownloader(url, "", new OnStringListener() {

			@Override
			public void onStringReady(final String string, boolean onNewThread) {
				// The callback can arrive after the fragment has left its activity; in that case
				// the result is dropped, because the list must be built on that activity's UI
				// thread.
				FragmentActivity activity = getActivity();
				if (activity == null || activity.isFinishing()) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						loadJsonVideosListFile(string);
					}
				});
			}
		}));
	}
	
	private void loadJsonVideosListFile(String json){
		// A null or empty response leaves the list hidden. If parsing fails partway, the objects
		// read before the error are still shown: if the third element is not an object, two rows
		// appear.
		if(!TextUtils.isEmpty(json)){
			ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
			try {
				JSONArray videosArray = new JSONArray(json);
				for(int i=0;i<videosArray.length();i++){
					objects.add(videosArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The resource id 0 is never used, because getView inflates its own row layout.
			TwoFourVideoListAdapter adapter = new TwoFourVideoListAdapter(getActivity(), 0, objects, mLinkOnClickListener);
			getListView().setAdapter(adapter);
			getListView().invalidate();
			setListShown(true);
		}
	}
	
	/**
	 * The tag is the row's MediaOnDemandId. It stays null when that row's JSON lacked any of the
	 * fields getView reads.
	 */
	private View.OnClickListener mLinkOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			showActivityIndicator();
			String mediaId = (String) v.getTag();
			getJsonVideoFile(mediaId);
		}
	};
	
	private void getJsonVideoFile(String mediaId){
		// The media id is joined into the query without encoding.
		String url = "http://content.delivery.mediafreedom.com/api/v1/media?id=" + mediaId + "&accountid=YOUR_ACCOUNT_ID";
		HttpQueue.addUploadTask(new StringDownloader(url, "", new OnStringListener() {

			@Override
			public void onStringReady(final String string, boolean onNewThread) {
					// This runs on whatever thread the downloader calls back on, so the listener
					// is invoked there; only hiding the indicator is moved to the UI thread.
					parseJsonVideoFile(string);
			}
		}));
	}
	
	/**
	 * If the JSON has no "Url", the listener is not called, but the indicator is still hidden
	 * while the activity is alive.
	 */
	private void parseJsonVideoFile(String json){
		try {
			JSONObject videoJobj = new JSONObject(json);
			String videoUrl = videoJobj.getString("Url");
			if(mOnVideoSelectedListener!=null){
				mOnVideoSelectedListener.onVideoSelected(videoUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				hideActivityIndicator();
			}
		});
		
	}
	
	private static class TwoFourVideoListAdapter extends ArrayAdapter<JSONObject> implements FileCache.Listener{
		private static final int MSG_UPDATE_THUMB = 1;
		
		private LayoutInflater mInflater;
		private View.OnClickListener mOnClickListener;
		
		public TwoFourVideoListAdapter(Context context, int textViewResourceId,
				List<JSONObject> objects, View.OnClickListener onClickListener) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mOnClickListener = onClickListener;
			
		}
		
		/**
		 * Rows are recycled. The old URL-to-view mapping is removed first so a late thumbnail for
		 * the row's previous item cannot land on it.
		 */
		public View getView(final int position, View _v, ViewGroup parent) {
			View v;
			if (_v == null) {
				v = mInflater.inflate(R.layout.row_1or2lines, parent, false);
			} else {
				v = _v;
			}
			JSONObject item = this.getItem(position);
			
			v.setOnClickListener(mOnClickListener);
			v.getLayoutParams().height = Android.dpToPixel(getContext(), 75);
			ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView sub = (TextView)v.findViewById(R.id.subtitle);
			mUriLookup.values().remove(v);
			// The image and tag are cleared so a recycled row shows no stale data if reading this
			// item's JSON fails.
			thumb.setImageBitmap(null);
			v.setTag(null);
			try {
				String titleStr = item.getString("Title");
				title.setText(titleStr);
				title.setMaxLines(2);
				title.setSingleLine(false);
				title.setTypeface(null, Typeface.BOLD);
				title.setTextSize(14);
				
				String subStr = item.getString("Description");
				if (TextUtils.isEmpty(subStr)) {
					sub.setVisibility(View.GONE);
				} else {
					sub.setMaxLines(3);
					sub.setSingleLine(false);
					sub.setPadding(3, 0, 0, 5);
					sub.setTextSize(11);
					sub.setTextColor(Color.GRAY);
					sub.setText(subStr);
					sub.setVisibility(View.VISIBLE);
				}
				
				// 75dp by 133dp gives roughly a 16:9 thumbnail, stretched to fit by FIT_XY.
				thumb.getLayoutParams().height = Android.dpToPixel(getContext(), 75);
				thumb.getLayoutParams().width = Android.dpToPixel(getContext(), 133);
				thumb.setScaleType(ImageView.ScaleType.FIT_XY);

				String thumbnailUrl = item.getString("ThumbnailUrl");
				
				// map the URI to the View, so it can be updated after the
				// download is done
				mUriLookup.put(thumbnailUrl, v);
				
				// This adapter is passed as the listener so that resourceLoaded can refresh the
				// row later; a null bitmap leaves the image cleared for now.
				Bitmap b = ImageUtil.getBitmapFromUrl(thumbnailUrl, this, 0);
				thumb.setImageBitmap(b);
				if(b!=null){
					thumb.setVisibility(View.VISIBLE);
				}

				String videoId = item.getString("MediaOnDemandId");
				v.setTag(videoId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}
		
		// keep track of what addresses go to what view
		protected Hashtable<String, View> mUriLookup = new Hashtable<String, View>();
		
		/**
		 * The no-argument Handler binds to the looper of the thread that builds the adapter, which
		 * is the UI thread via runOnUiThread, so row views are changed there.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPDATE_THUMB: {
					String url = (String) msg.obj;
					if (url == null) {
						break;
					}
					
					// get the view and update it
					View v = mUriLookup.get(url);
					
					if (v != null) {
						ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
						// A null listener is passed because the file has just loaded; if no bitmap
						// comes back, the row is left as it is.
						Bitmap b = ImageUtil.getBitmapFromUrl(url, null, 0);
						if (b != null) {
							thumb.setImageBitmap(b);
							thumb.setVisibility(View.VISIBLE);
						}
					}
					break;
				}
				}
			}
		};
		
		/**
		 * This may run on a background thread, so the URL is forwarded as a message rather than
		 * touching views directly.
		 */
		public void resourceLoaded(String url, File file, boolean onNewThread) {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_THUMB;
			msg.obj = url;
			mHandler.sendMessage(msg);
		}
	}
}
