/*
 * Shows an image from a list. launch packs the selected index and the image list into intent
 * extras, and onCreate passes those extras on unchanged as the arguments of a LocogGalleryImage_F,
 * which it adds only on first creation.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.LocogGalleryImage_F;
import com.selbero.azimov.model.Image;

import java.util.ArrayList;

public class LocogGalleryImage_Activity extends Azimov_Activity {

	public static final String KEY_IMAGES = "images";
	public static final String KEY_SELECTED_IMAGE = "image";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (super.requiresInit) {
			return;
		}

		setupActionBarSherlockWithProgress();

		setContentView(R.layout.fragments_activity);
		if (savedInstanceState == null) {

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			// The fragment-based action bar is added only when useActionBarSherlock is false.
			if (!useActionBarSherlock) {
				ft.add(R.id.layout_actionbar, new ActionBar_F());
			}

			LocogGalleryImage_F frag = new LocogGalleryImage_F();

			Bundle args = getIntent().getExtras();
			// Missing extras become an empty bundle, so the fragment always gets non-null
			// arguments.
			if (args == null) {
				args = new Bundle();
			}

			frag.setArguments(args);
			ft.add(R.id.layout, frag);

			ft.commit();
		}
	}

	/**
	 * The list goes in as a Serializable extra under KEY_IMAGES, and the index goes under
	 * KEY_SELECTED_IMAGE.
	 */
	public static void launch(Context context, int image,
			ArrayList<Image> images) {
		Intent intent = new Intent(context, LocogGalleryImage_Activity.class);
		intent.putExtra(KEY_SELECTED_IMAGE, image);
		intent.putExtra(KEY_IMAGES, images);
		context.startActivity(intent);
	}
}
