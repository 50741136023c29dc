/*
 * Shows a fixed list of six social entries. onActivityCreated pairs socialLineNames with
 * socialLineThumbs by index into SocialLine objects and hands them to LiveAdapter. The adapter
 * reuses row views through a ViewHolder kept in each view's tag. A row click calls show(position),
 * which selects a branch by comparing the entry's name with the name constants.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class Live_List_F extends AzimovList_F {

	private List<SocialLine> listSocialLines;

	private String PHOTO_GALLERY = "Photo Gallery";
	private String SXSOCIAL = "EventSocial";
	private String SXSOCIAL_URL = "http://social.festival.example";
	private String SXSOCIAL_URL_NEW = "http://social.festival.example/user_session/new";
	private String HP_EPRINT = "HP ePrint";
	private String HP_EPRINT_URL = "http://lxp.festival.example/lxp/aboutHP/";
	private String GOWALLA = "Gowalla";
	private String GOWALLA_URL_TRIPS = "http://gowalla.com/trips/festival.html";
	private String TWITTER = "Festival on Twitter";
	private String TWITTER_URL_MOBILE = "http://mobile.twitter.com/Festival";
	private String FACEBOOK = "Festival on Facebook";

	/**
	 * Must stay the same length and order as socialLineThumbs. The loop runs over the names, so a
	 * shorter thumbs array would throw ArrayIndexOutOfBoundsException.
	 */
	private String[] socialLineNames = { PHOTO_GALLERY, SXSOCIAL, HP_EPRINT,
			GOWALLA, TWITTER, FACEBOOK };

	private int[] socialLineThumbs = { R.drawable.photos_icon,
			R.drawable.sxsocial_icon, R.drawable.hp_icon,
			R.drawable.gowalla_icon, R.drawable.twitter_icon,
			R.drawable.facebook_icon };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Rebuilt every time onActivityCreated runs, and a new adapter is attached each time.
		listSocialLines = new ArrayList<SocialLine>();

		for (int i = 0; i < socialLineNames.length; i++) {
			SocialLine line = new SocialLine();

			line.setName(socialLineNames[i]);

			line.setImage(socialLineThumbs[i]);

			listSocialLines.add(line);
		}

		setListAdapter(new LiveAdapter(getActivity(), listSocialLines));
	}

	private class LiveAdapter extends BaseAdapter {
		final LayoutInflater inflater;
		final List<SocialLine> listItems;

		LiveAdapter(Context context, List<SocialLine> list) {
			inflater = LayoutInflater.from(context);
			listItems = list;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				// Inflated with a null parent; the list attaches the returned view itself.
				convertView = inflater.inflate(R.layout.live_row, null);

				holder.thumbnail = (ImageView) convertView
						.findViewById(R.id.live_thumbnail);

				holder.name = (TextView) convertView
						.findViewById(R.id.live_name);

				// Bind the data efficiently with the holder.
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// An OutOfMemoryError while loading the drawable is caught and logged. The row keeps
			// its previous image, if any, and the name is still set.
			try {
				holder.thumbnail.setImageResource(listItems.get(position)
						.getImage());
			} catch (OutOfMemoryError e) {
				Logger.e("LiveAdapter.getView", e.getMessage());
			}

			holder.name.setText(listItems.get(position).getName());

			// A fresh listener is set on each bind because recycled views move between positions,
			// so each listener must capture the position it is currently showing.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					show(position);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			ImageView thumbnail;
			TextView name;
		}

	}

	private void show(int position) {
		SocialLine line = listSocialLines.get(position);

		if (line.getName().equals(PHOTO_GALLERY)) {

		} else if (line.getName().equals(SXSOCIAL)) {

		} else if (line.getName().equals(HP_EPRINT)) {

		} else if (line.getName().equals(GOWALLA)) {

		} else if (line.getName().equals(TWITTER)) {

		} else if (line.getName().equals(FACEBOOK)) {

		}

	}

	private class SocialLine {

		private int id;
		private int image;
		private String name;

		public void setId(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public void setImage(int image) {
			this.image = image;
		}

		public int getImage() {
			return image;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	@Override
	public void initDataset() {
	}
}
