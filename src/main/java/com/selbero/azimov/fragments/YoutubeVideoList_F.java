/*
 * Loads a JSON feed from the URL passed in the fragment arguments and lists each entry of its
 * data.items array as a row with a title and a thumbnail. JsonUtil runs the load as an async task
 * and reports back through the three onJsonFeed callbacks, which the fragment relays to the
 * activity's RssFeedStatusListener. Each row's tag becomes the entry's player URL, which the click
 * listener passes to onVideoSelected. Thumbnails arrive through the FileCache listener, whose
 * Handler uses mUriLookup to find the matching row.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnVideoSelectedListener;
import com.selbero.azimov.interfaces.RssFeedStatusListener;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeVideoList_F  extends AzimovList_F implements JsonUtil.OnJsonFeedListener {
	public static final String TAG = YoutubeVideoList_F.class.getSimpleName();
	

	private String mYoutubeChannelUrl;
	private Cursor mCursor;
	private ListAdapter mAdapter;
	private OnVideoSelectedListener mOnVideoSelectedListener;
	private RssFeedStatusListener mRssStatusListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These casts throw ClassCastException unless the hosting activity implements both
		// listener interfaces.
		mOnVideoSelectedListener = (OnVideoSelectedListener) getActivity();
		mRssStatusListener = (RssFeedStatusListener) getActivity();

		initAdapter();
		
		Bundle args = getArguments();
		if(args!=null) {
			// The key is this literal text, so the URL must be stored under exactly this string.
			if(args.containsKey("com.selbero.azimov.model.Constants.KEY_URL")) {
				mYoutubeChannelUrl = args.getString("com.selbero.azimov.model.Constants.KEY_URL");
				// With a null or empty URL nothing is loaded, so neither the start nor the finish
				// callback fires.
				if(mYoutubeChannelUrl!=null && mYoutubeChannelUrl.length()>0) {
					loadChannel(mYoutubeChannelUrl);
				}
			}
		}
	}

	
	protected void loadChannel(String pUrl) {
		
		List<JSONObject> items = new ArrayList<JSONObject>();
		
		// Returns at once; the result comes back through the OnJsonFeedListener methods below,
		// because this fragment is passed as the listener.
		JsonUtil.makeLoadJsonFeedAsyncTask(this).execute(pUrl);
	}
	

	@Override
	public void initDataset() {
	}



	protected void initAdapter() {
	}
	

	public void onJsonFeedLoadStarted() {
		if (mRssStatusListener!=null) { mRssStatusListener.onRssFeedStartedLoading(); }
	}


	public void onJsonFeedLoadFinished(JSONObject pResult) {
		// If the fragment is detached or the result is null, the list is left as it is, but the
		// finished callback below still fires.
		if(getActivity()!=null && pResult!=null) {
			
			ArrayList<JSONObject> mYoutubeVideos = new ArrayList<JSONObject>();

			// When the data or items key is missing, a JSONException leaves the list empty. If an
			// entry fails partway, the entries already added are kept, so a failure at the third
			// item still shows the first two.
			try {
				// the videos are found in data.items
				JSONArray items = pResult.getJSONObject("data").getJSONArray("items");
				
				if (items!=null) {
					for (int i=0; i<items.length(); i++) {
						mYoutubeVideos.add(items.getJSONObject(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			// The resource id 0 is never used, because getView inflates its own row layout.
			YoutubeVideoListAdapter adapter = new YoutubeVideoListAdapter(getActivity(), 0, mYoutubeVideos, mLinkOnClickListener);
			getListView().setAdapter(adapter);
			getListView().invalidate();
			setListShown(true);
        }
        if (mRssStatusListener!=null) { mRssStatusListener.onRssFeedFinishedLoading(); }
	}

	
	/**
	 * Failure sends the same finished signal as success, so the status listener sees one end event
	 * either way.
	 */
	public void onJsonFeedLoadFailed() {
		if (mRssStatusListener!=null) { mRssStatusListener.onRssFeedFinishedLoading(); }		
	}
	
	
	private static class YoutubeVideoListAdapter extends ArrayAdapter<JSONObject> implements FileCache.Listener {
        private LayoutInflater mInflater;	        
        private View.OnClickListener mOnClickListener;
        /**
         * Maps each thumbnail URL to the row view now showing it, so a finished download updates
         * only that row.
         */
        protected Hashtable<String, View> mUriLookup = new Hashtable<String, View>();
        
        
        /**
         * Built without an explicit Looper, so it runs on the thread that created the adapter, not
         * on the thread that called resourceLoaded.
         */
        private Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
	            	case MSG_UPDATE_THUMB: {
	            		String pUri = (String) msg.obj;
	            		if(pUri!=null) {
		            		View row = mUriLookup.get(pUri);
		            		if(row!=null) {
		            	        ImageView thumb = (ImageView) row.findViewById(R.id.thumbnail);
		            	        // Passes no listener, so this lookup registers no further download
		            	        // callback through this adapter.
		            	        Bitmap b = ImageUtil.getBitmapFromUrl(pUri, null, 0);
		            	        if(b!=null) {
		            	    		thumb.setImageBitmap(b);
				                    thumb.setVisibility(View.VISIBLE);
		            	        }		            		
		            		}
	            		}
					}
					break;
				}
			}
        };
    	
    	private static final int MSG_UPDATE_THUMB = 1;
        

        public YoutubeVideoListAdapter(Context context,
				int textViewResourceId, List<JSONObject> objects, View.OnClickListener pOnClickListener) {
			super(context, textViewResourceId, objects);
	        mInflater = LayoutInflater.from(context);
	        mOnClickListener = pOnClickListener;
		}

	
		/**
		 * Make a view to hold each row
		 */
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			// And actually create the row view 
	        View row;
	        if (convertView == null) {
	            // A new view needs to be created
	            row = mInflater.inflate(R.layout.row_1line, null);
	        } else {
	            // We are recycling a previous view
	            row = convertView;
	        }
	        
			JSONObject item = getItem(position);
						                            
	        // this will give us access to tag data
	        row.setTag(item);
	        row.setOnClickListener(mOnClickListener);
	        
	        ImageView thumb = (ImageView) row.findViewById(R.id.thumbnail);
	        TextView tv = (TextView) row.findViewById(R.id.title);
	        // A recycled row may still be mapped to an earlier thumbnail URL. Each remove call
	        // drops only one matching entry, so the loop repeats until none are left.
	        while (mUriLookup.values().remove(row)) { }
	        // Clears the old image so a recycled row does not show the previous video's thumbnail
	        // while the new one loads.
	        thumb.setImageDrawable(null);
	        
            try {
            	
	        	String videoUrl = item.getJSONObject("player").getString("default");
            	// Replaces the JSONObject tag with the player URL. If the player lookup throws,
            	// the tag stays a JSONObject and clicking the row does nothing.
            	row.setTag(videoUrl);
    	        
            	tv.setText(item.getString("title"));
            	
            	String thumbUrl = item.getJSONObject("thumbnail").getString("sqDefault");
                
        		// Map this thumbnail URL to the row so a finished download can find it.
        		mUriLookup.put(thumbUrl, row);

        		// Registers this adapter as the listener, so a later download reaches
        		// resourceLoaded and then the Handler.
        		Bitmap b = ImageUtil.getBitmapFromUrl(thumbUrl, this, 0);
        		if(b!=null) {
            		thumb.setImageBitmap(b);
                    thumb.setVisibility(View.VISIBLE);
	            }

            } catch (JSONException e) {
            	e.printStackTrace();
            }
	        
	        return row;
	    }


		@Override
		public void resourceLoaded(String pUri, File pFileDownloaded,
				boolean pStatic) {
						
			// Hands the URI to the Handler instead of touching views here, so the row is updated
			// on the Handler's thread.
			Message msg = mHandler.obtainMessage();
            msg.what = MSG_UPDATE_THUMB;
            msg.obj = pUri;
            mHandler.sendMessage(msg);
		}

    }
	
	
	// listeners -----------------------------------------------------------------------------

	private View.OnClickListener mLinkOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The instanceof test skips rows whose tag is still the JSONObject because parsing the
			// player URL failed.
			if(mOnVideoSelectedListener!=null && v.getTag() instanceof String) {
				String url = (String) v.getTag();
				mOnVideoSelectedListener.onVideoSelected(url);
			}
		}
	};


}
