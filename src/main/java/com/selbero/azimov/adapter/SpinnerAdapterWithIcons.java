/*
 * Spinner adapter whose labels come from one string array resource and whose icons come from a
 * second array of drawable names, matched by position. The closed spinner and its drop-down use
 * separate row layouts and text colors, and the closed view can omit the icon after
 * showIconInDropDownViewOnly is called.
 */
package com.selbero.azimov.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Android;

public class SpinnerAdapterWithIcons extends ArrayAdapter<String> {

	private boolean showIconInDropDownViewOnly = false;
	private Activity mActivity;
	private String[] mListIcons;

	public SpinnerAdapterWithIcons(Activity activity, int resourceId, int listNamesId, int listIconsId) {
		// resourceId names the text view inside row_spinner_with_icon that ArrayAdapter fills with
		// each label.
		super(activity.getBaseContext(), R.layout.row_spinner_with_icon, resourceId, activity.getResources().getStringArray(listNamesId));
		mActivity = activity;
		// Must hold at least as many entries as the names array, because getView and
		// getDropDownView index it with the same position.
		mListIcons = mActivity.getResources().getStringArray(listIconsId);
	}

	public void showIconInDropDownViewOnly() {
		showIconInDropDownViewOnly = true;
	}

	@Override
	public View getView(int position, View gv, ViewGroup parent) {
		// The recycled view gv is ignored, so a new row is inflated on every call.
		View row = mActivity.getLayoutInflater().inflate(R.layout.row_spinner_with_icon, parent, false);
		if (!showIconInDropDownViewOnly) {
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			// The entry is a drawable name that is resolved to a resource id at draw time.
			int icon_id = Android.getResourceId("drawable", mListIcons[position]);
			icon.setImageResource(icon_id);
		}

		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(getItem(position));
		label.setTextColor(mActivity.getResources().getColor(R.color.spinner_textColor));
		return row;
	}

	@Override
	public View getDropDownView(int position, View gv, ViewGroup parent) {
		View row = mActivity.getLayoutInflater().inflate(R.layout.row_spinner_with_icon_dropdown, parent, false);
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		int icon_id = Android.getResourceId("drawable", mListIcons[position]);
		icon.setImageResource(icon_id);
		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(getItem(position));
		// The drop-down uses its own text color, separate from the closed spinner's.
		label.setTextColor(mActivity.getResources().getColor(R.color.spinner_dropdown_textColor));
		return row;
	}
}
