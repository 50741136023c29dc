/*
 * Rotates a list of ads as banner views inside a flipper, creating one child view per ad the first
 * time that ad's picture is ready, so child i always shows ad i. loadNextBanner advances the
 * shared index pair and gets the picture, either at once or later through a download callback,
 * then slides and restarts the timer. The Timer thread and the download callback only post
 * messages to mHandler, which does the view work and calls loadNextBanner again. Rotation stops
 * while the view is detached and restarts on attach when there are at least two ads.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Ad;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.FileCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AdGallery extends ViewFlipper {
	private static final int MSG_UPDATEIMAGE = 1;
	private static final int MSG_LOADNEXTBANNER = 2;
	private static final long ANIMATION_DURATION = 500;
	private static AdGallery mInstance;
	/**
	 * Replaced by a new Timer on every schedule, since a cancelled Timer cannot take new tasks.
	 */
	protected Timer mTimer;
	/**
	 * Index shown before the last advance; it stays -1 until a second load, which keeps
	 * slideToNextBanner from moving on the first banner.
	 */
	protected int mPrevAdIndex = -1;
	protected int mCurrentAdIndex = -1;
	/**
	 * True while the current ad's picture is awaited; timer-driven loads are skipped meanwhile so
	 * the index stays on that ad.
	 */
	private boolean mDownloadPending;
	protected ArrayList<Ad> mAds;
	protected long mTimeInterval;
	/**
	 * Created on the constructing thread, so messages from the Timer and download threads are
	 * handled there rather than on those threads.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATEIMAGE:
				// Cleared before the fall-through below so its pending check lets the next load
				// start.
				mDownloadPending = false;
				if (Settings.getBoolean("CONFIG_whatson_banner_resized",
						true)) {
					BannerView iv = getCurrentBannerView();
					iv.setImageBitmap((Bitmap) msg.obj);
				} else {
					ImageView iv = getCurrentImageView();
					iv.setImageBitmap((Bitmap) msg.obj);
				}
				slideToNextBanner();
			// MSG_UPDATEIMAGE has no break and falls through, so setting a downloaded image also
			// starts loading the following banner at once while attached, without waiting for the timer.
			case MSG_LOADNEXTBANNER:
				// A null window token means the view is detached; nothing loads until
				// onAttachedToWindow schedules again.
				if (mDownloadPending || getWindowToken() == null)
					break;
				loadNextBanner();
				break;
			}
		}
	};

	public AdGallery(Context context, ArrayList<Ad> ads, long timeinterval) {
		super(context);

		mAds = ads;
		mTimeInterval = timeinterval;

		// With an empty list nothing loads and mCurrentAdIndex stays -1.
		if (ads.size() > 0)
			loadNextBanner();
	}

	protected void scheduleNextBannerLoad() {
		cancelTimer();
		mTimer = new Timer();
		// One-shot delay of mTimeInterval milliseconds, not repeating; each following delay is
		// scheduled again from loadNextBanner.
		mTimer.schedule(new TimerTask() {
			public void run() {
				// Runs on the Timer thread, so it only posts a message instead of loading.
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_LOADNEXTBANNER;
				mHandler.sendMessage(msg);
			}
		}, mTimeInterval);
	}

	public void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	protected void loadNextBanner() {
		// Example with three ads: indices go 0, 1, 2, then wrap to 0 with prev 2, which
		// slideToNextBanner turns into a jump back to child 0.
		mPrevAdIndex = mCurrentAdIndex;
		mCurrentAdIndex++;

		if (mCurrentAdIndex >= mAds.size())
			mCurrentAdIndex = 0;

		// all banners have already been loaded
		if (getChildCount() == mAds.size()) {
			// Once every ad has a child view, no picture is fetched again; the existing view is
			// shown and the timer restarted.
			scheduleNextBannerLoad();
			slideToNextBanner();
		} else {
			final Ad ad = mAds.get(mCurrentAdIndex);
			Bitmap bitmap = ad.picture(new FileCache.Listener() {

				@Override
				public void resourceLoaded(String uri, File fileDownloaded,
						boolean newThread) {
					// get the bitmap from the ad; it is null if the download failed, and the message
					// is still sent so the pending download ends and the gallery goes on
					Bitmap bmp = ad.picture(null);
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_UPDATEIMAGE;
					msg.obj = bmp;

					mHandler.sendMessage(msg);
				}

			});

			// A null result means a download is pending; no timer is scheduled, and the
			// MSG_UPDATEIMAGE handler continues the rotation instead.
			mDownloadPending = bitmap == null;
			if (bitmap != null) {
				// Reads the same flag as the handler, so both paths create and cast the same child
				// type.
				if (Settings.getBoolean("CONFIG_whatson_banner_resized", true)) {
					BannerView bannerView = getCurrentBannerView();
					bannerView.setImageBitmap(bitmap);
				} else {
					// now set our image

					ImageView imageView = getCurrentImageView();
					imageView.setImageBitmap(bitmap);
				}

				// slide the banner
				slideToNextBanner();

				// start timer again
				scheduleNextBannerLoad();
			}
		}
	}

	/**
	 * Slides to the current banner, forward or back to the first one
	 * depending on the previous ad index
	 */
	protected void slideToNextBanner() {
		// No move on the first banner (prev -1), nor with a single ad, where the index stays 0.
		if (mPrevAdIndex == -1 || mPrevAdIndex == mCurrentAdIndex) {
			return;
		} else if (mPrevAdIndex < mCurrentAdIndex) {
			// animate only if sliding is enabled
			if (Settings.getBoolean("CONFIG_whatson_banner_sliding", true)) {
				setInAnimation(inFromRightAnimation());
				setOutAnimation(outToLeftAnimation());
			}

			// A forward move is always by exactly one index, so showNext lands on the child for
			// the current ad.
			showNext();
		} else {
			// animate only if sliding is enabled
			if (Settings.getBoolean("CONFIG_whatson_banner_sliding", true)) {
				setInAnimation(inFromLeftAnimation());
				setOutAnimation(outToRightAnimation());
			}

			// Only the wrap from the last ad back to index 0 reaches this branch.
			setDisplayedChild(0);
		}
	}

	protected BannerView getCurrentBannerView() {
		BannerView bannerView;

		// Children are added in index order, so an index equal to the child count means this ad
		// has no view yet and the new one is appended at that position.
		if (mCurrentAdIndex >= getChildCount()) {
			bannerView = new BannerView(getContext());
			bannerView.setOnClickListener(mOnBannerClickListener);
			// The ad index is read back from this tag by mOnBannerClickListener.
			bannerView.setTag(Integer.valueOf(mCurrentAdIndex));
			addView(bannerView);
		} else {
			bannerView = (BannerView) getChildAt(mCurrentAdIndex);
		}

		return bannerView;
	}

	protected ImageView getCurrentImageView() {
		ImageView imageView;

		if (mCurrentAdIndex >= getChildCount()) {
			imageView = new ImageView(getContext());
			imageView.setAdjustViewBounds(true);
			imageView.setOnClickListener(mOnBannerClickListener);
			imageView.setTag(Integer.valueOf(mCurrentAdIndex));
			addView(imageView);
		} else {
			imageView = (ImageView) getChildAt(mCurrentAdIndex);
		}

		return imageView;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// With fewer than two ads there is nothing to rotate, so no timer is started.
		if (mAds.size() >= 2)
			scheduleNextBannerLoad();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelled first so no further load message is posted after detaching.
		cancelTimer();

		// if detaching fails, stop flipping instead
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			stopFlipping();
		}
	}

	private Animation inFromRightAnimation() {

		// RELATIVE_TO_PARENT values are fractions of the parent width: this starts one full width
		// to the right (+1.0), ends in place (0.0) and has no vertical move.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(ANIMATION_DURATION);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;

	}

	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(ANIMATION_DURATION);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(ANIMATION_DURATION);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(ANIMATION_DURATION);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	private View.OnClickListener mOnBannerClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			Ad ad = mAds.get(index);
			String link = ad.url_link();
			// Clicks on ads with an empty or null link do nothing; otherwise the click is tracked
			// before the link is passed on.
			if (TextUtils.isEmpty(link) == false) {
				AnalyticsUtils.getInstance(getContext()).trackEvent(
						"advertising", "whatson banner clicked", link, 0);

				Android.browserIntent(
						getContext(),
						link,
						getContext().getString(
								R.string.open_in_browser_question), false);
			}
		}
	};
}
