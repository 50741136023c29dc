package com.selbero.azimov.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

import java.util.TimerTask;

public class FooterAds_F extends Azimov_F {

	private boolean mTimerStarted=false;

	private View mFullScreenAdLayout;
	private String mPageTag;
	private TimerTask mTask;
	private LinearLayout mAdViewLayout;
	private boolean mAnimationHiding = false;
	
	private boolean mBitmapLoaded = false;

	private View mCurrentFragmentView;
	
	public static final String KEY_TAG_NAME = "KEY_TAG_NAME";
	private static final String TAG = "FooterAds_F";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mCurrentFragmentView = inflater.inflate(R.layout.empty, container, false);
		
		return mCurrentFragmentView;
	}

	/**
	 * This returns the full-screen overlay instead of the fragment's own view, so every getView()
	 * call in this class, including the ones that size the banner, uses the overlay.
	 */
	@Override
	/**
	 * Get the main view, not the fragment's view.
	 */
	public View getView() {
		return mFullScreenAdLayout;
	}

	@Override
	public void onActivityCreated(final Bundle bundle) {
		super.onActivityCreated(bundle);

		// Load layout resource.
		mFullScreenAdLayout = View.inflate(getActivity(), R.layout.fragment_footer_ads, null);
		
		// Get page tag.
		mPageTag = getArguments().getString(KEY_TAG_NAME);
		
		mAdViewLayout = (LinearLayout) getView().findViewById(R.id.ad_view);
		
		// Add the on touch listener to the window.
		final View transparentLayout = getView().findViewById(R.id.transparent_layout);
		transparentLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Hide the ad-view.
				hideAd();
				
				// Returning false lets the touch reach the views beneath, so the ad never blocks
				// input.
				return false;
			}
		});
		
		/*
		 * Set this full-screen ad layout within the current fragment.
		 */
		ViewParent parent = (ViewParent) mCurrentFragmentView;
		while(parent.getParent() instanceof ViewGroup) parent = parent.getParent();
		if (parent instanceof ViewGroup) {
			final ViewGroup fullScreenLayout = (ViewGroup) parent;
			fullScreenLayout.addView(getView());
		}

		// Make sure layout isn't visible until the image bitmap loads.
		mAdViewLayout.setVisibility(View.GONE);
		
		launchNewTimer();
	}

	/**
	 * Loads the banner bitmap and shows the ad once it is set.
	 * @param url
	 */
	private void loadBannerBitmap(final String url) {
		
		ImageUtil.loadBitmapFromUrl(url, new FileCache.ListenerBitmap() {
			
			@Override
			public void resourceLoaded(String url, final Bitmap fileDownloaded,
					final boolean newThread) {
				
				// A null bitmap, or an activity that is gone or finishing, means the ad simply
				// stays hidden.
				if(fileDownloaded != null && getActivity()!=null && !getActivity().isFinishing()){
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							final ImageView bv = (ImageView) mAdViewLayout.findViewById(R.id.banner_view);
							bv.setImageBitmap(fileDownloaded);
							setBannerOnClickListener(bv);
							
							// Indicate we've loaded the image bitmap.
							mBitmapLoaded = true;
							
							/*
							 * Only show the image when the image bitmap is set.
							 */
							showAdViewAnimation();
						}
					});
				}
			}
		},0, 2);
		
	}

	private void setBannerOnClickListener(final ImageView bv) {
		bv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open the URL.
				Android.openWebsite(FooterAds_F.this.getActivity(), makeBannerLink(), getString(R.string.open_in_browser_title), true, false);
				
			}
		});
	}

	private String getBannerSize() {
		// Views wider than 320 pixels request the 640x100 creative; all others request 320x50.
		return getView().getWidth()>320?"640x100":"320x50";
	}

	private String makeBannerBitmapUrl() {
		return makeBannerUrl("ad");
	}

	private String makeBannerUrl(String adType) {
		final StringBuilder url = new StringBuilder();
		url.append("http://pubads.g.doubleclick.net/gampad/").append(adType).append("?");
		url.append("u_w=").append(getView().getWidth());
		url.append("&u_h=").append(getView().getHeight());
		url.append("&submodel=Android");
		url.append("&mob=js");
		url.append("&sz=").append(getBannerSize());
		// The ad unit is the configured id with the page tag appended directly, with no separator.
		url.append("&iu=").append(Settings.getString("dfp_ad_unit_id")).append(mPageTag);
		
		return url.toString();
	}

	private String makeBannerLink() {
		return makeBannerUrl("jump");
	}

	/**
	 * Schedule the timer that shows the ad again.
	 */
	private void launchNewTimer() {
		
		mTask = new TimerTask() {
			
			@Override
			public void run() {
				final FragmentActivity activity = getActivity();
				if(activity != null){
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showAdViewAnimation();
							
							// Resetting the flag means the next touch hides the ad instead of
							// restarting the timer.
							mTimerStarted = false;
						}
					});
				}

			}
		};
		
		mTimerStarted = true;
		// The delay setting is in seconds and defaults to 5; for example, 2.5 becomes 2500 ms.
		double secondsToWait = Settings.getDouble("INFO_banner_ad_reappear_secs_12",5d);
		Model.TIMER.schedule(mTask, (long)(secondsToWait*1000d));
	}
	
	/**
	 * Reset the timer if it is running, otherwise hide the ad.
	 */
	private void hideAd() {
		// A touch while the timer is waiting restarts the countdown; otherwise, if the ad is
		// showing, it is hidden.
		if(mTimerStarted){
			// Delete the timer task and restart it.
			mTask.cancel();
			
			// Launch new timer.
			launchNewTimer();
		}else{
			// Hide ad-view element.
			hideAdViewAnimation();
		}
	}

	private void showAdViewAnimation() {

		// Only show the image view if we've loaded the bitmap and we're not hiding (animated) already.
		if(!mBitmapLoaded){
			// Load the bitmap.
			loadBannerBitmap(makeBannerBitmapUrl());
		}else if(!mAnimationHiding){
			// mAnimationHiding guards both the show and hide animations, so one cannot start while
			// another is running.
			mAnimationHiding = true;
			
			// Create animation for showing ad view.
			final Animation animation = new ScaleAnimation(
					1f, 1f, // values for x 
					0f, 1f, // values for y
					Animation.RELATIVE_TO_PARENT, 1, // center point for x
					Animation.RELATIVE_TO_PARENT, 1 // center point for y
					);
			animation.setDuration(2000);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mAnimationHiding = false;
				}
			});
			
			mAdViewLayout.startAnimation(animation);
			mAdViewLayout.setVisibility(View.VISIBLE);
			
			// Set the on-click listener.
			final ImageView bv = (ImageView) mAdViewLayout.findViewById(R.id.banner_view);			
			setBannerOnClickListener(bv);
		}
	}

	private void hideAdViewAnimation() {

		if(!mAnimationHiding){
			mAnimationHiding = true;
			final Animation animation = new ScaleAnimation(
					1f, 1f, // values for x 
					1f, 0f, // values for y
					Animation.RELATIVE_TO_PARENT, 1, // center point for x
					Animation.RELATIVE_TO_PARENT, 1 // center point for y
					);
			
			final AlphaAnimation aa = new AlphaAnimation(1f, 0f);
			
			final AnimationSet as = new AnimationSet(true);
			as.addAnimation(aa);
			as.addAnimation(animation);
			as.setDuration(2000);
			as.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mAdViewLayout.setVisibility(View.GONE);
					// Once hidden, the timer is scheduled again so that the ad comes back later.
					launchNewTimer();
					mAnimationHiding = false;
				}
			});
	
			mAdViewLayout.startAnimation(as);
	
			// Remove the on-click listener.
			final ImageView bv = (ImageView) mAdViewLayout.findViewById(R.id.banner_view);
			// An empty listener replaces the click handler, so a hidden banner does not open the
			// link.
			bv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {}
			});
		}
	}
	
	@Override
	public void onResume() {
		// Resuming clears the flag, so the next show downloads the bitmap again with the current
		// sizes.
		mBitmapLoaded = false;
		super.onResume();
	}
	@Override
	public void onDestroy() {
		if (mTask != null) mTask.cancel();
		if (mFullScreenAdLayout != null && mFullScreenAdLayout.getParent() instanceof ViewGroup) {
			((ViewGroup) mFullScreenAdLayout.getParent()).removeView(mFullScreenAdLayout);
		}
		super.onDestroy();
	}
}
