/*
 * Shows the posts returned for one place in a list. onActivityCreated reads the place id and name
 * from the arguments, builds the list header and adapter, and then asks ShareUtil for the posts at
 * that place. The result arrives through a listener as a JSON string. Its "data" entries are
 * appended to mFriends, which the adapter reads from, and the adapter is then refreshed on the UI
 * thread. Failures and cancellations are only logged.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFbPlacesResultListener;
import com.selbero.azimov.util.ShareUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbPlacesFriendsList_F extends Azimov_F {

	/**
	 * Backing list handed to the adapter. updateResults appends to it under its own lock, and the
	 * adapter only shows new rows after notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> mFriends = new ArrayList<JSONObject>();
	private String mFbPlaceId;
	private String mFbPlaceName;
	private ArrayAdapter<JSONObject> mAdapter;
	private ListView mListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return  inflater.inflate(R.layout.fragment_fb_friends, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Either key may be missing. A missing id is passed on to ShareUtil as null, and a missing
		// name leaves the header's place text untouched.
		final Bundle args = getArguments();
		if(args!=null){
			if(args.containsKey("keyFbPlaceId")){
				mFbPlaceId = args.getString("keyFbPlaceId");
			}
			if(args.containsKey("keyFbPlaceName")){
				mFbPlaceName = args.getString("keyFbPlaceName");
			}
		}
		
		initUiElements();
		
		loadFriends();
	}

	private void initUiElements() {
		
		final LinearLayout header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.row_header_fb_friends, null, false);
		
		if(mFbPlaceName != null && mFbPlaceName.length()>0){
			String location = getString(R.string.at_x, mFbPlaceName);
			TextView place = (TextView) header.findViewById(R.id.place);
			place.setText(location);
			place.setVisibility(View.VISIBLE);
		}
		
		mListView = (ListView) getView().findViewById(R.id.listview);
		// The header is added before setAdapter is called, which is the order older ListView
		// versions require.
		mListView.addHeaderView(header);

		mAdapter = new ArrayAdapter<JSONObject>(getActivity(), R.layout.row_2lines_fb_friends, mFriends){
			@Override
			public View getView(int position,View convertView, ViewGroup parent) {
				final View row;
				if(convertView!=null){
					row = convertView;
				}else{
					final LayoutInflater inflater = getActivity().getLayoutInflater();
					row = inflater.inflate(R.layout.row_2lines_fb_friends, parent, false);
				}
				final JSONObject obj = getItem(position);
				
				String name = "";
				String statusMsg = "";
				// A post without "from.name" leaves both strings empty. A post with a name but no
				// "message" keeps the name and gets an empty subtitle.
				try {
					name = obj.getJSONObject("from").getString("name");
					statusMsg = obj.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				TextView titleTV = (TextView) row.findViewById(R.id.title);
				titleTV.setText(name);
				
				TextView subtitleTv = (TextView) row.findViewById(R.id.subtitle);
				subtitleTv.setText(statusMsg);
				

				// The thumbnail and checkmark of the shared row layout are not used here, so they
				// are always hidden.
				final ImageView thumbnailIv = (ImageView) row.findViewById(R.id.thumbnail);
				thumbnailIv.setVisibility(View.GONE);
				
				final ImageButton checkmarkIb = (ImageButton) row.findViewById(R.id.checkmark);
				checkmarkIb.setVisibility(View.GONE);
				
				return row;
			}
		};
		mListView.setAdapter(mAdapter);
	}
	
	private void loadFriends() {
		ShareUtil.getFbFriendsAtPlace(getActivity(),mFbPlaceId, new OnFbPlacesResultListener() {
			@Override
			public void onFbPlacesResultLoad(String jsonString) {
				updateResults(jsonString);		
			}
			
			@Override
			public void onFbPlacesResultFail(String message) {
				Log.d("tesT", "failed");
			}
			
			@Override
			public void onFbPlacesResultCancel() {
				Log.d("tesT", "canceled");
			}
		});
	}

	private void updateFriendsList() {
		this.mAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Entries are appended rather than replaced, so a second result adds its rows after the first.
	 * If parsing fails part way, the rows already added stay but no refresh is posted. With no
	 * activity the rows are kept and the refresh is skipped.
	 */
	private void updateResults(final String jsonString) {
		try {
			synchronized (mFriends) {
				final JSONObject result = new JSONObject(jsonString);
				final JSONArray arr = result.getJSONArray("data");
				final int resSize = arr.length();
				for(int i=0;i<resSize;++i){
					mFriends.add(arr.getJSONObject(i));
				}
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateFriendsList();		
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
