/*
 * Lists favorite indexes through an IndexAdapter filled by a cursor loader that initDataset
 * restarts on every resume. onLoadFinished swaps in the cursor and adds or removes the shared
 * empty-favorite view. Tapping a row opens Event_Activity for that index, and a second adapter
 * callback reloads the list.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.view.IndexAdapter;

public class Favorites_IndexesList_F extends Favorites_List_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_INDEXES_ADAPTER = 0;

	private IndexAdapter mIndexAdapter;

	@Override
	public void initDataset() {

		// Adapters
		mIndexAdapter = new IndexAdapter(getActivity(), null, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The row's tag holds the Index whose serial identifies it to the event screen.
				final Index index = (Index) view.getTag();

				// Open the index in the event screen
				final Intent intent = new Intent(view.getContext(), Event_Activity.class);
				// The extra key is this literal string, so the receiving activity must read the
				// identical text.
				intent.putExtra("com.selbero.azimov.model.Index.KEY_SERIAL", index.serial());

				// Start activity
				startActivity(intent);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchLoader();
			}
		});
		setListAdapter(mIndexAdapter);

		setListShown(false);

		launchLoader();

	}

	private void launchLoader() {
		// Restarting the loader re-runs the favorites query, so changes made elsewhere show up
		// after a resume or a reload.
		getLoaderManager().restartLoader(LOADER_INDEXES_ADAPTER, null, this);
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader loader=null;

        switch (id) {
            case LOADER_INDEXES_ADAPTER:
                loader = Index.favoritesCursorLoader(getActivity());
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
        mIndexAdapter.swapCursor(data);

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
