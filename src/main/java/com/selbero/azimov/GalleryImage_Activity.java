/*
 * Shows a single gallery image with an ad footer, and offers static helpers to build image URLs
 * and to launch the screen. The launching intent's extras pass straight to GalleryImage_F. The
 * fragment's load-start and load-finish callbacks drive the activity's progress indicator.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.GalleryImage_F;

import java.net.URLEncoder;

public class GalleryImage_Activity extends Azimov_Activity implements
		GalleryImage_F.OnImageStatusListener {
	// Keys
	public static final String KEY_ITEM_ID = "itemId";
	public static final String KEY_ITEM_DESCRIPTION = "itemDescription";
	/**
	 * Extra keys read from the intent; the image and thumbnail URL keys are fully qualified, the
	 * others are short names.
	 */
	public static final String KEY_ITEM_IMAGE_URL = 
	    "com.selbero.azimov.GalleryImage_Activity.KEY_ITEM_IMAGE_URL";
	public static final String KEY_ITEM_THUMBNAIL_URL = 
      "com.selbero.azimov.GalleryImage_Activity.KEY_ITEM_THUMBNAIL_URL";
public static final String KEY_ITEM_AUTHOR = "itemAuthor";
public static final String KEY_ITEM_RATING = "itemRating";
	
	// members
	private GalleryImage_F mGalleryImageFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (requiresInit) return;
		
		// add progress to action bar if desired
		setupActionBarSherlockWithProgress();
		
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
			mGalleryImageFragment = new GalleryImage_F();

			// set arguments to this fragment
			Bundle arguments = getIntent().getExtras();
			// The fragment always gets a bundle, an empty one when the intent carries no extras.
			if (arguments == null) {
				arguments = new Bundle();
			}

			mGalleryImageFragment.setArguments(arguments);
			ft.add(R.id.layout, mGalleryImageFragment);
			
			// Add footer with ads.
			FooterAds_F ads = new FooterAds_F();
      Bundle args = new Bundle();
      // The ad footer uses the buzz ad tag from settings.
      args.putString("KEY_TAG_NAME", Settings.getString("dfp_ad_tag_buzz"));
      ads.setArguments(args);
      ft.add(R.id.layout_footer_ads, ads);
			
			ft.commit();
		}
	}
	
	/**
	 * Joins server_root, "event", the lowercased and URL-encoded cid and pid, "live", the id and a
	 * size suffix. With cid ABC, pid X1, id 42 and fullSize false, the result is server_root
	 * followed by event/abc/x1/live/42/thumb. server_root is concatenated with no separator, so it
	 * must end in one, and id is appended unencoded.
	 */
	public static String buildGalleryImageUrl(Context context, String id,
			boolean fullSize) {
		// construct gallery image image full-size query string
		Resources res = context.getResources();
		String server_root = res.getString(R.string.server_root);
		String cid = res.getString(R.string.cid);
		String pid = res.getString(R.string.pid);

		StringBuilder buffer = new StringBuilder(server_root + "event");
		buffer.append("/" + URLEncoder.encode(cid.toLowerCase()));
		buffer.append("/" + URLEncoder.encode(pid.toLowerCase()));
		buffer.append("/live/" + id);
		if (fullSize) {
			buffer.append("/full");
		}
		else {
			buffer.append("/thumb");
		}
		return buffer.toString();
	}

	@Override
	public void onImageLoadStarted() {
		showActivityIndicator();
	}

	@Override
	public void onImageLoadFinished() {
		// Hiding is posted to the UI thread, so the indicator changes on that thread whichever
		// thread delivers this callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideActivityIndicator();
			}
		});
	}
	
	/**
	 * Starts the screen with the id, description and image URL as extras; the thumbnail, author
	 * and rating extras are not set here.
	 */
	public static void launch(Context context, String id, String imageUrl, String description) {
		Intent intent = new Intent(context, GalleryImage_Activity.class);
		intent.putExtra(GalleryImage_Activity.KEY_ITEM_ID, id);
		intent.putExtra(GalleryImage_Activity.KEY_ITEM_DESCRIPTION,
				description);
		intent.putExtra(GalleryImage_Activity.KEY_ITEM_IMAGE_URL,
				imageUrl);
		context.startActivity(intent);
	}
}
