/*
 * Lists favorite notes from the cursor that NoteFavorites.getNotesByRating returns, queried on the
 * calling thread in every initDataset. Tapping a row opens Note_Activity for that note.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.view.View;

import com.selbero.azimov.Note_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.favorites.NoteFavorites;
import com.selbero.azimov.view.FavoritesNotesAdapter;

public class Favorites_NotesList_F extends Favorites_List_F {

	@Override
	public void initDataset() {

		mCursor = NoteFavorites.getNotesByRating(getActivity());
		final FavoritesNotesAdapter adapter = new FavoritesNotesAdapter(getActivity(), mCursor, new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The row's tag is an Integer note id, which is passed under the extra key "id".
				final int noteId = (Integer) v.getTag();
				final Intent intent = new Intent(v.getContext(), Note_Activity.class);
				intent.putExtra("id", noteId);
				startActivity(intent);
			}

		});
		setListAdapter(adapter);

		// Empty view
		if (mCursor.getCount() == 0) {
			this.setEmptyText(getString(R.string.no_favorites));
		}

	}

}
