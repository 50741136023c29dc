/*
 * Lists favorite venues through a VenueAdapter inside a MergeAdapter, filled by a cursor loader
 * that initDataset restarts on every resume. onLoadFinished swaps in the cursor and shows or hides
 * the shared empty-favorite view. Tapping a row opens Venue_Activity for that venue, and a second
 * adapter callback reloads the list.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Venue_Activity;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.SqlCursorLoader;

public class Favorites_VenuesList_F extends Favorites_List_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_VENUES_ADAPTER = 0;

	private VenueAdapter mVenueAdapter;
	private MergeAdapter mMergeAdapter;

	@Override
	public void initDataset() {

		// A new merge adapter and venue adapter are built on every resume, replacing the ones from
		// the previous resume.
		mMergeAdapter = new MergeAdapter();

		// Adapters
		mVenueAdapter = new VenueAdapter(getActivity(), null, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				final Venue venue = (Venue) v.getTag();

				// Open the venue details
				final Intent intent = new Intent(v.getContext(),Venue_Activity.class);
				// Venue_Activity receives both the serial and the top filter reference under these
				// exact key strings.
				intent.putExtra("serial", venue.serial());
				intent.putExtra("top_filter_ref", venue.topFilterRef());

				// Start activity
				startActivity(intent);

			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchLoader();
			}
		});
		mMergeAdapter.addAdapter(mVenueAdapter);

		setListAdapter(mMergeAdapter);

		// The list stays hidden until the first onLoadFinished shows it.
		setListShown(false);

		launchLoader();
	}

	private void launchLoader() {
		// Restarting the loader discards the previous loader, so each call queries the favorites
		// again.
		getLoaderManager().restartLoader(LOADER_VENUES_ADAPTER, null, this);
	}


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader loader=null;

        switch (id) {
            case LOADER_VENUES_ADAPTER:
                loader = Venue.favoritesCursorLoader(getActivity());
                break;
        }

        return loader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {

          // Because this runs on every reload, the id lookup keeps the empty view from being added
          // twice and removes it once rows exist.
          if(data.getCount()>0){
            // Hide empty view
            final ViewGroup parent = (ViewGroup) getListView().getParent();
            View empty = getView().findViewById(R.id.empty_favorite);
            if (empty != null){
                parent.removeView(empty);
            }
        }else if (getView().findViewById(R.id.empty_favorite) == null){
            // Show empty view, if not already added
            ViewGroup parent = (ViewGroup) getListView().getParent();
            parent.addView(View.inflate(getActivity(), R.layout.empty_favorite, null));
        }

          // Notify adapter
        mVenueAdapter.swapCursor(data);

        // Scroll animation
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {

    }


}
