/*
 * Base for the favorites lists: it sets up the list view once, then calls the subclass's
 * initDataset on every resume to rebuild the data.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;

public abstract class Favorites_List_F extends AzimovList_F {

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initListView();

	}

    @Override
	public void onResume() {
		super.onResume();

		initDataset();

	}
}
