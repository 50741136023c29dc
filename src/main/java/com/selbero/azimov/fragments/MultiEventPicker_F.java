/*
 * Lists Pid items as three-line rows and reports a tapped item to the hosting activity. onAttach
 * takes the activity as the OnPidSelectedListener, onCreate builds the PidAdapter over the
 * fragment's own mItems list, and initDataset wraps that adapter in a MergeAdapter for the list.
 * setEvents replaces the contents of that same list in place, so the adapter sees new items
 * without being rebuilt. Thumbnails come through ImageUtil, and a Handler applies late downloads
 * on the thread that built the adapter.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Art;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Event picker as fragment
 *
 */
public class MultiEventPicker_F extends AzimovList_F
{
	OnPidSelectedListener	mOnPidSelectedListener;
	PidAdapter				mAdapter;
	ArrayList<Pid>			mItems;

	/**
	 * The list is created here so that setEvents can fill it even before onCreate has built the
	 * adapter.
	 */
	public MultiEventPicker_F()
	{
		mItems = new ArrayList<Pid>();
	}

	

	public static final String	TAG	= "MultiEventPicker_F";

	
	public interface OnPidSelectedListener
	{
		public void onPidSelected(Pid e);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAdapter = new PidAdapter(getActivity(), mItems, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A click is dropped when the host does not implement the listener or the view
				// carries no Pid.
				if (mOnPidSelectedListener != null)
				{
					Pid p = (Pid) v.getTag();
					if (p != null)
					{
						mOnPidSelectedListener.onPidSelected(p);
					}
				}
			}
		});
	}	

	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A host that does not implement the interface is logged and left with a null listener
			// instead of failing.
			mOnPidSelectedListener = (OnPidSelectedListener) activity;
		}
		catch (ClassCastException e)
		{
			Logger.e(TAG, "Hosting activity needs to implement OnPidSelectedListener");
			mOnPidSelectedListener = null;
		}

	}
	
	@Override
	protected void initDataset()
	{
		MergeAdapter adp = new MergeAdapter();
		adp.addAdapter(mAdapter);
		setListAdapter(adp);
	}

	/**
	 * Replaces the list contents rather than appending to them. The adapter is notified only once
	 * it exists.
	 */
	public void setEvents(ArrayList<Pid> events)
	{
		mItems.clear();
		mItems.addAll(events);
		if (mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	private static class PidAdapter extends ArrayAdapter<Pid>
	{
		ArrayList<Pid>			mItems;
		LayoutInflater			mInflater;
		View.OnClickListener	mOnItemSelectedListener;

		public PidAdapter(Context context, ArrayList<Pid> objects, View.OnClickListener onListener)
		{
			super(context, 0, objects);
			// Holds the same list reference as the fragment, so changes made by setEvents show
			// through getItem and getCount.
			mItems = objects;
			mInflater = LayoutInflater.from(context);
			mOnItemSelectedListener = onListener;
		}

		public Pid getItem(int i)
		{
			return mItems.get(i);
		}

		public int getCount()
		{
			return mItems.size();		
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				v = mInflater.inflate(R.layout.row_3lines, null, false);
			}
			Pid p = getItem(position);
			if (p != null)
			{
				final TextView title = (TextView) v.findViewById(R.id.title);
				final TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
				// The shared click listener reads this tag back to find the tapped Pid.
				v.setTag(p);
				v.setOnClickListener(mOnItemSelectedListener);
				if (p.getTitle() != null)
				{
					title.setText(p.getTitle());
				}
				if (p.getCity() != null)
				{
					subtitle.setText(p.getCity());
				}
				// Thumbnail visibility is set on every bind because a recycled row may have hidden
				// it.
				if (p.getImage() != null)
				{				
					ImageView thumb = (ImageView)v.findViewById(R.id.thumbnail);				
					thumb.setVisibility(View.VISIBLE);
					loadImageFromUrl(thumb, p.getImage());					
				}
				else
				{
					v.findViewById(R.id.thumbnail).setVisibility(View.GONE);
				}
			}
			return v;
		}

		private final static int MSG_IMG = 11;

		/**
		 * Sets a downloaded bitmap on the UI thread. The bitmap travels in the ImageView's tag; a
		 * load for a URL the recycled view no longer shows is dropped.
		 */
		private Handler	mHandler	= new Handler()
									{

										// A Handler created without a Looper runs on the thread
										// that created it, here the UI thread in the fragment's
										// onCreate, so the bitmap is set there.
										public void handleMessage(android.os.Message msg)
										{
											if (msg.what == MSG_IMG)
											{
												try
												{
													ImageView v = (ImageView) msg.obj;
													Bitmap b = (Bitmap) v.getTag();
													// For example, if an image view is recycled from URL
													// A to URL B before A's download ends, the tag holds
													// B and A's message is ignored.
													if (b != null && msg.getData().getString("url").equals(v.getTag(R.id.thumbnail)))
													{
														v.setImageBitmap(b);
													}
												}
												catch (Exception e)
												{
												}
											}
											else
												super.handleMessage(msg);
										}
									};

		private void loadImageFromUrl(final ImageView imgView, final String imgUrl)
		{
			// The URL is recorded before any early return, so the handler always compares against
			// the latest request for this view.
			imgView.setTag(R.id.thumbnail, imgUrl);
			if (imgUrl == null || imgUrl.length() == 0)
			{
				imgView.setImageBitmap(Art.PLACEHOLDER_EVENT);
				return;
			}

			// A bitmap that is already available is returned at once. Otherwise the view shows
			// PLACEHOLDER_EVENT_TYPE until the listener fires, which re-reads the bitmap with no
			// listener and posts it to mHandler.
			Bitmap b = ImageUtil.getBitmapFromUrl(imgUrl, new FileCache.Listener()
			{
				@Override
				public void resourceLoaded(String uri, File fileDownloaded, boolean newThread)
				{
					Bitmap b = ImageUtil.getBitmapFromUrl(uri, null,0);
					imgView.setTag(b);
					Message msg = mHandler.obtainMessage();
					msg.getData().putString("url", imgUrl);
					msg.obj = imgView;
					msg.what = MSG_IMG;
					mHandler.sendMessage(msg);
				}
			},0);
			if (b != null)
			{
				imgView.setImageBitmap(b);
			}
			else
			{
				imgView.setImageBitmap(Art.PLACEHOLDER_EVENT_TYPE);
			}
		}
	}
}
