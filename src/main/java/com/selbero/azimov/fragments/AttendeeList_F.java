/*
 * Lists attendees from stored JSON and opens a detail screen for the tapped one. The base class's
 * onActivityCreated runs initDataset first, which creates the MergeAdapter with a fixed "View/Edit
 * my profile" row. This class's onActivityCreated then appends an ArrayAdapter over mAttendees and
 * installs the merged adapter. loadAttendees refills mAttendees from
 * Attendees.getAttendeesJsonString and notifies the adapter. Each row carries its JSONObject as a
 * view tag, which the shared click listener serializes into the extra that AttendeeDetails_F
 * parses.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.AttendeeDetails_Activity;
import com.selbero.azimov.MyDetails_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Art;
import com.selbero.azimov.model.Attendees;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show an attendee list.
 */
public class AttendeeList_F extends AzimovList_F {
	private MergeAdapter mMergeAdapter;
	private ArrayList<JSONObject> mAttendees;
	private AttendeeAdapter mAttendeesAdapter;
	private View mLoginView;
	/**
	 * Reads the JSONObject that getView stored as the row's tag and passes it as a string under
	 * the same extra key that AttendeeDetails_F reads in onCreate.
	 */
	private final View.OnClickListener mAttendeeOnClickLister = new View.OnClickListener() {

		public void onClick(final View v) {
			final JSONObject obj = (JSONObject) v.getTag();

			final Intent intent = new Intent(getActivity(), AttendeeDetails_Activity.class);
			intent.putExtra("com.selbero.azimov.model.Attendees.EXTRA_ATTENDEE_JSON", obj.toString());
			startActivity(intent);
		}
	};

	public interface OnAttendeeListListener {
		public void onLoadAttendeeList(String key, String orderBy, String direction);
		public void onLoadAttendeeListFinished();
	}


	@Override
	public void onActivityCreated(final Bundle arg0) {
		// The super call runs initDataset, which creates mMergeAdapter before it is used below.
		super.onActivityCreated(arg0);

		mAttendees = new ArrayList<JSONObject>();
		mAttendeesAdapter = new AttendeeAdapter(getActivity(), mAttendees, mAttendeeOnClickLister);
		setEmptyText(getString(R.string.attendee_list_please_login));		
		// The attendee adapter is added after the profile row, so the profile entry stays first.
		mMergeAdapter.addAdapter(mAttendeesAdapter);
		setListAdapter(mMergeAdapter);
	}

	@Override
	protected void initDataset() {

		mMergeAdapter = new MergeAdapter();
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View myProfileView = inflater.inflate(R.layout.row_1line, null, false);
		myProfileView.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				final Intent intent = new Intent(getActivity(), MyDetails_Activity.class);
				startActivity(intent);
			}
		});
		((TextView) myProfileView.findViewById(R.id.title)).setText("View/Edit my profile");
		mMergeAdapter.addView(myProfileView);
	}

	/**
	 * Must be called after onActivityCreated, because mAttendees and mAttendeesAdapter are created
	 * there. With no activity attached it does nothing.
	 */
	public void loadAttendees() {
		final Activity a = getActivity();
		if (a != null) {
			// The list is cleared first, so a parse failure below returns with an empty or partial
			// list after notifyDataSetChanged.
			mAttendees.clear();
			final String jsonStr = Attendees.getAttendeesJsonString(a);
			JSONObject jsonObj = null;
			// With a null string the list ends up empty.
			if (!(jsonStr == null)) {
				try {
					jsonObj = new JSONObject(jsonStr);
				} catch (final JSONException e) {
					e.printStackTrace();
					mAttendeesAdapter.notifyDataSetChanged();
					return;
				}
				JSONArray attendees;
				try {
					// Expects a top-level object whose "attendees" key holds an array of attendee
					// objects; entries are kept in array order.
					attendees = jsonObj.getJSONArray("attendees");
				} catch (final JSONException e) {
					// not valid json. return.
					e.printStackTrace();
					mAttendeesAdapter.notifyDataSetChanged();
					return;
				}

				final int size = attendees.length();
				for (int i = 0; i < size; i++) {
					JSONObject attendee;
					try {
						attendee = attendees.getJSONObject(i);
					} catch (final JSONException e) {
						e.printStackTrace();
						mAttendeesAdapter.notifyDataSetChanged();
						return;
					}
					mAttendees.add(attendee);
				}
			} else {
				mAttendees.clear();
			}
			mAttendeesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows reuse the event_row layout with the date and the favorite button hidden.
	 */
	private static class AttendeeAdapter extends ArrayAdapter<JSONObject> {
		private View.OnClickListener mOnClickListener;
		private LayoutInflater mInflater;

		public AttendeeAdapter(final Context context, final List<JSONObject> objects, final View.OnClickListener clickListener) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
			mOnClickListener = clickListener;
		}

		/**
		 * Marks the messages that carry a finished thumbnail load back to the handler.
		 */
		private static final int MSG_IMG = 11;
		/**
		 * The handler is created together with the adapter, so its messages run on that thread's
		 * looper. The load listener hands its result over through it.
		 */
		private final Handler mHandler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				if (msg.what == MSG_IMG) {

					try {
						final ImageView v = (ImageView) msg.obj;
						final Bitmap b = (Bitmap) v.getTag();
						// The bitmap travels in the ImageView's plain tag, and the URL the view
						// currently wants sits under R.id.thumbnail. The bitmap is applied only
						// when the URLs match, so a recycled row that has moved on to another
						// attendee keeps its newer image; any exception here leaves the view
						// unchanged.
						if (b != null && msg.getData().getString("url").equals(v.getTag(R.id.thumbnail))) {
							v.setImageBitmap(b);
						}
					} catch (final Exception e) {

					}
				} else {
					super.handleMessage(msg);
				}
			}
		};

		// build the row for one attendee
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View v;
			// Reuses the recycled row when the list offers one and inflates event_row only for new
			// rows.
			if (convertView == null) {

				v = mInflater.inflate(R.layout.event_row, null, false);

			} else {
				v = convertView;
			}

			// hide the date and the favorite button
			v.findViewById(R.id.date).setVisibility(View.GONE);
			final ImageButton favorite = (ImageButton) v.findViewById(R.id.favorite);
			favorite.setVisibility(View.GONE);

			final JSONObject item = getItem(position);

			try {
				final String firstName = item.getString("first_name");
				final String lastName = item.getString("last_name");

				final TextView title = (TextView) v.findViewById(R.id.name);
				// A top padding of 15 dp is converted to pixels with the screen density, for
				// example 30 px at density 2.0.
				title.setPadding(0, (int) (15 * Model.getDensity()), 0, 0);
				// Unlike the detail header, this shows "First Last". If either key is missing,
				// setText is skipped and the title keeps the recycled row's text.
				title.setText(firstName + " " + lastName);

			} catch (final JSONException e) {
				e.printStackTrace();
			}

			String pos = null;
			try {
				pos = item.getString("position");
			} catch (final JSONException e) {
				e.printStackTrace();
			}

			String affiliation = null;
			try {
				affiliation = item.getString("affiliation");
			} catch (final JSONException e) {
				e.printStackTrace();
			}

			final ArrayList<String> arr = new ArrayList<String>();
			if (pos != null && pos.length() > 0) {
				arr.add(pos);
			}
			if (affiliation != null && affiliation.length() > 0) {
				arr.add(affiliation);
			}
			final String combined = ArrayUtil.joinArrayList(arr, ", ");

			final TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
			// The subtitle is always set, so an empty join clears text left over from a recycled
			// row.
			subtitle.setText(combined);


			// load photo from server
			try {
				final String photo = item.getString("photo");
				final ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
				thumb.setVisibility(View.VISIBLE);
				loadImageFromUrl(thumb, photo);

			} catch (final JSONException e) {
				e.printStackTrace();
			}

			// The row's tag holds the attendee for the click listener; the thumbnail's own tags
			// are used separately for image loading.
			v.setTag(item);
			v.setOnClickListener(mOnClickListener);

			return v;
		}

		@Override
		public long getItemId(final int position) {
			// Row ids are simply the positions.
			return position;
		}

		private void loadImageFromUrl(final ImageView imgView, final String imgUrl) {
			// Recording the requested URL first lets the handler reject late results that were
			// meant for an earlier URL on this recycled view.
			imgView.setTag(R.id.thumbnail, imgUrl);
			if (imgUrl == null || imgUrl.length() == 0) {
				imgView.setImageBitmap(Art.PLACEHOLDER_EVENT_TYPE);

				return;
			}
			final Bitmap b = ImageUtil.getBitmapFromUrl(imgUrl, new FileCache.Listener() {

				public void resourceLoaded(final String uri, final File image, final boolean newThread) {
					final Bitmap b = ImageUtil.getBitmapFromUrl(uri, null, 0);

					// hand the bitmap to the UI thread through the handler
					imgView.setTag(b);
					final Message msg = mHandler.obtainMessage();
					msg.getData().putString("url", imgUrl);
					msg.obj = imgView;
					msg.what = MSG_IMG;
					mHandler.sendMessage(msg);
				}
			}, 0);

			if (b != null) {
				imgView.setImageBitmap(b);
			} else {
				imgView.setImageBitmap(Art.PLACEHOLDER_EVENT_TYPE);
			}

		}
	}

}
