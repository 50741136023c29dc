/*
 * Lists the names of Foursquare venues near the device's last known location. initDataset builds a
 * Foursquare client from Settings credentials and, given a location fix, either starts
 * authorization or calls loadPlaces. The request callback parses response.venues into a new list
 * and posts it to mHandler, which stores it in mVenues and rebuilds the adapter in updateVenues.
 * Without a location fix it shows a toast and loads nothing.
 */
package com.selbero.azimov.fragments;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.social.Foursquare;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FsPlacesNearby_F extends AzimovList_F {

	private static final int MSG_DISPLAY_PLACES = 2;

	/**
	 * Only the venue name is kept.
	 */
	private static final class VenueItem {
		public String name;
	}

	/**
	 * Built as a new list on the request callback thread and set on the UI thread through the
	 * handler; the adapter wraps this same list.
	 */
	private volatile ArrayList<VenueItem> mVenues = new ArrayList<VenueItem>();

	@Override
	protected void initDataset() {
		final String clientKey = Settings.getString("AUTH_foursquare_key");
		final String clientSecret = Settings.getString("AUTH_foursquare_secret");
		final String redirectUrl = Settings.getString("CONFIG_foursquare_redirect_url");

		final Foursquare fsAPI = new Foursquare(getActivity(), clientKey,
				clientSecret, redirectUrl);

		final AzimovLocationManager locManager = AzimovLocationManager.getInstance(getActivity());
		if (locManager != null) {
			final Location loc = locManager.getLastLocation();
			if (loc != null) {
				// With no valid session this call only starts authorization; the places are not
				// loaded here.
				if (!fsAPI.isSessionValid()) {
					fsAPI.authorize(getActivity());
				} else {
					loadPlaces(fsAPI, loc.getLatitude(), loc.getLongitude());
				}
			} else {
				Toast.makeText(getActivity(), "Need location", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	protected void loadPlaces(final Foursquare api, final double lat,
			final double lon) {
		api.placesNearby(lat, lon, new Foursquare.OnFoursquareRequestListener() {

			
			@Override
			public void onFoursquareRequestLoadFail(String errorMessage) {
				Log.d("TesT", errorMessage);
			}
			
			@Override
			public void onFoursquareRequestBegin() {
			}
			
			@Override
			public void onFoursquareRequestLoad(final String jsonString) {
				try {
					JSONObject root = new JSONObject(jsonString);
					JSONObject response = root.getJSONObject("response");
					JSONArray venues = response.getJSONArray("venues");
					
					// A venue without a name throws in the inner try and is skipped, so the list
					// may be shorter than the array. A malformed response fails the outer try and
					// nothing is posted.
					final ArrayList<VenueItem> list = new ArrayList<VenueItem>();
					for (int i = 0; i < venues.length(); i++) {
						JSONObject venue = (JSONObject) venues.get(i);
						VenueItem item = new VenueItem();
						try {
							item.name = venue.getString("name");					
							list.add(item);							
	
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
					
					// The list goes through the handler so that mVenues and the adapter change on
					// the handler's thread rather than the request callback's.
					final Message msg = mHandler.obtainMessage(MSG_DISPLAY_PLACES, list);
					mHandler.sendMessage(msg);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Returns early when detached. Otherwise it builds a new adapter over mVenues on each update.
	 * Rows reuse convertView and hide the thumbnail and checkmark of the shared row layout.
	 */
	protected synchronized void updateVenues() {
		if (getActivity() == null) {
			return;
		}
		
		ArrayAdapter<VenueItem> adapter = new ArrayAdapter<VenueItem>(getActivity(), R.layout.row_2lines_fb_friends,
				mVenues) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View row;

				if (convertView != null) {
					row = convertView;
				} else {
					row = getActivity().getLayoutInflater().inflate(
							R.layout.row_2lines_fb_friends, parent, false);
				}

				VenueItem item = getItem(position);				
				TextView titleTV = (TextView) row.findViewById(R.id.title);
				titleTV.setText(item.name);
				
				ImageView iconV = (ImageView) row.findViewById(R.id.thumbnail);
				iconV.setVisibility(View.GONE);
				
				ImageButton arrowB = (ImageButton) row.findViewById(R.id.checkmark);
				arrowB.setVisibility(View.GONE);
										
				return row;
			}
		};
		setListAdapter(adapter);
	}
		
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the fragment.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_DISPLAY_PLACES:
				mVenues = (ArrayList<VenueItem>) msg.obj;
				updateVenues();
				break;			
			default:
				super.handleMessage(msg);
			}
		}
	};
}
