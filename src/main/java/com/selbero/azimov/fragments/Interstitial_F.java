/*
 * Shows one full-screen interstitial image, taken either from the constructor or loaded in
 * onResume from the picture URL setting, sized for the screen, with a stored settings bitmap as
 * fallback. Each display and each tap is reported to analytics, and a tap opens the video or link
 * URL in the browser after a confirmation prompt. The bitmap is recycled in onPause, so every
 * resume loads it again.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;

public class Interstitial_F extends Azimov_F {

    private static final String TAG = "Interstitial_F";

    /**
     * Owned by this fragment: recycled and set to null in onPause, then loaded again on the next
     * resume.
     */
    private Bitmap mBitmap;

    /**
     * @param bmp Interstitial bitmap
     */
    public Interstitial_F(Bitmap bmp) {
        super();
        mBitmap = bmp;
    }

    /**
     * Public no-argument constructor the framework needs to re-create the fragment; mBitmap then
     * starts null and is loaded in onResume.
     */
    public Interstitial_F() {

    }

    private ImageView interstitial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup arg1, Bundle arg2) {

        return inflater.inflate(R.layout.fragment_interstitial,
                arg1, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up here so displayInterstitial and onPause, which run later, can use it.
        interstitial = (ImageView) getView().findViewById(R.id.interstitial_image);

    }

    /**
     * @return bitmap with the interstitial image
     */
    public static Bitmap getInterstitialBitmap(Activity activity) {

        // Stays null if the activity is gone or finishing, or if both the URL and the stored
        // bitmap fail.
        Bitmap bmp = null;

        if(activity != null && !activity.isFinishing()) {

            final String info_interstitial_picture_url = Settings.getString("info_interstitial_picture_url", null);

            if (!TextUtils.isEmpty(info_interstitial_picture_url)) {

                // The URL is adjusted to the screen size before download.
                String url = ImageUtil.getOptimizedBitmapUrl(info_interstitial_picture_url,
                        ImageUtil.getScreenSize(activity));

                bmp = ImageUtil.getBitmapFromUrl(url, null, 0);
            }

            if (bmp == null) {

                // Failures of the stored-bitmap fallback are logged, and null is returned instead
                // of an error.
                try {

                    bmp = Settings
                            .getBitmap("info_interstitial_picture");

                } catch (Throwable e) {
                    Logger.e(TAG + ".getInterstitialBitmap()", e);
                }

            }
        }

        return bmp;
    }

    /**
     * Display the ad.
     */
    private void displayInterstitial() {

        // Null after every pause, and also when the no-argument constructor was used.
        if (mBitmap == null) {
            mBitmap = getInterstitialBitmap(getActivity());
        }

        if (mBitmap != null) {

            // A view is reported on every resume that has a bitmap, labelled with the picture URL.
            AnalyticsUtils
                    .getInstance(getActivity().getApplicationContext())
                    .trackEvent(
                            "advertising",
                            "interstitial viewed",
                            Settings.getString("info_interstitial_picture_url", null), 0);

            interstitial.setImageBitmap(mBitmap);

            interstitial.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // The video URL takes priority over the link; if both are empty, the click is
                    // still tracked but no browser opens.
                    String clickTrackLabel = Settings
                            .getString("INFO_interstitial_picture_video");

                    if (TextUtils.isEmpty(clickTrackLabel)) {
                        clickTrackLabel = Settings
                                .getString("INFO_interstitial_picture_link");
                    }

                    // Track it with google analytics.
                    AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent(
                            "advertising",
                            "interstitial clicked",
                            clickTrackLabel, 0);

                    // interstitial image has a link - open in browser
                    if (!TextUtils.isEmpty(clickTrackLabel)) {

                        Android.browserIntent(getActivity(), clickTrackLabel,
                                getActivity().getString(R.string.open_in_browser_question));
                    }
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        displayInterstitial();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The image is detached before recycling so the view never draws a recycled bitmap.
        interstitial.setImageBitmap(null);

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

}
