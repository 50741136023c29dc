/*
 * Lists the files in the app's "gallery" assets folder and turns each name into an asset-relative
 * path. It then hands the array of paths to a LocalGalleryAdapter bound to the Gallery widget.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.LocalGalleryAdapter;

import java.io.File;
import java.io.IOException;

public class LocalGallery_F extends Azimov_F {

	private String[] mGalleryItems;

	public LocalGallery_F() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_local_gallery, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// AssetManager.list returns bare names, so the folder is prefixed to make paths that
			// resolve from the asset root; for example, "a.jpg" becomes "gallery/a.jpg".
			String[] galleryItems = getActivity().getAssets().list("gallery");
			mGalleryItems = new String[galleryItems.length];
			for (int i = 0; i < galleryItems.length; i++) {
				mGalleryItems[i] = "gallery" + File.separator
						+ galleryItems[i];
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		Gallery gal = (Gallery) getView().findViewById(R.id.gallery);
		LocalGalleryAdapter adapter = new LocalGalleryAdapter(getActivity(), mGalleryItems);

		gal.setAdapter(adapter);
	}

}
