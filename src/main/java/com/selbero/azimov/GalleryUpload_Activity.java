/*
 * Hosts the gallery upload fragment under an optional action bar. It turns the fragment's
 * upload-start and upload-finish callbacks into showing and hiding the activity's progress
 * indicator. The fragment is created on a fresh start, or bound from the fragment manager after
 * recreation.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.GalleryUpload_F;

public class GalleryUpload_Activity extends Azimov_Activity implements
		GalleryUpload_F.OnGalleryImageUploadStatusListener {

  // Members.
  public GalleryUpload_F mGalleryUploadFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (requiresInit) return;

    setContentView(R.layout.fragments_activity);

		// check for reconstruction
		if (savedInstanceState == null) {

			// get reference to fragment manager
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			// add fragment
			if (!useActionBarSherlock)
			  ft.add(R.id.layout_actionbar, new ActionBar_F());

			// add fragment
			mGalleryUploadFragment = new GalleryUpload_F();

			ft.add(R.id.layout, mGalleryUploadFragment);
			
			ft.commit();
		}
    else {
      // get reference to the Gallery fragment
      Fragment layoutFragment = getSupportFragmentManager().findFragmentById(R.id.layout);
      
      // keep a reference to the restored upload fragment
      if (layoutFragment!=null && layoutFragment instanceof GalleryUpload_F) {
        // Only a restored GalleryUpload_F is bound; otherwise the field stays null.
        mGalleryUploadFragment = (GalleryUpload_F) layoutFragment;
      }
    }
  }

  @Override
  public void onGalleryImageUploadStarted() {
    showActivityIndicator();
  }

  @Override
  public void onGalleryImageUploadFinished() {
    hideActivityIndicator();
  }
}
