/*
 * Builds, on demand, a list with two sections, all joined in one merge adapter: an "all" entry
 * showing the total venue count, then a categories header followed by one row per venue category
 * read from a database cursor. Every entry opens the alphabetical places screen with a
 * "venueCategorySerial" extra, so the category choice travels only through that intent.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Places_ListABC_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.VenueCategoryAdapter;

public class Places_ListCat_F extends AzimovList_F {

	private static final String TAG = Places_ListCat_F.class.getSimpleName();

	@Override
	public void initDataset() {

		MergeAdapter mergeAdapter = new MergeAdapter();

		// all
		{
			mergeAdapter.addView(ViewUtil.makeListHeaderItem(getActivity(),
					R.string.all));

			// The label is the localized "all" text followed by the venue count in parentheses;
			// with a count of 42 it ends in " (42)".
			String allString = getString(R.string.all) + " ("
					+ Venue.nb_venues() + ")";
			View placeholder = ViewUtil.makeContextActionItem(getActivity()
					.getLayoutInflater(), R.drawable.placeholder_generic,
					allString, new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent i = new Intent(getActivity(),
									Places_ListABC_Activity.class);
							// -1 is the same serial that the places list turns into its "all"
							// header instead of a category name.
							i.putExtra("venueCategorySerial", -1);
							startActivity(i);
						}
					}, true);
			mergeAdapter.addView(placeholder);

		}

		// Header-View item
		{
			mergeAdapter.addView(ViewUtil.makeListHeaderItem(getActivity(),
					R.string.categories));

			// adapter
			Cursor cursorCat = VenueCategory.venueCategoriesCursor(
					getActivity(), false);
			CursorAdapter adapter = new VenueCategoryAdapter(getActivity(),
					cursorCat, new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Category rows may carry either a bare Integer serial or a
							// VenueCategory object as their tag, and both build the same intent; a
							// null tag or any other type makes the click do nothing.
							Object tag = v.getTag();
							if (tag != null) {
								if (tag instanceof Integer) {

									Intent i = new Intent(getActivity(),
											Places_ListABC_Activity.class);
									i.putExtra("venueCategorySerial",
											(Integer) tag);
									startActivity(i);

								} else if (tag instanceof VenueCategory) {

									Intent i = new Intent(getActivity(),
											Places_ListABC_Activity.class);
									i.putExtra("venueCategorySerial",
											((VenueCategory) tag).serial());
									startActivity(i);
								}
							}

						}
					});
			mergeAdapter.addAdapter(adapter);
		}

		setListAdapter(mergeAdapter);

	}

}
