/*
 * Shows a TwoFourVideoList_F under an ActionBarSherlock bar that has a progress indicator, and
 * passes the intent extras to the fragment as its arguments. When the fragment reports a chosen
 * video, onVideoSelected hands its URL and a title string to Android.videoIntent to start
 * playback.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.TwoFourVideoList_F;
import com.selbero.azimov.interfaces.OnVideoSelectedListener;
import com.selbero.azimov.util.Android;

/**
 * Lists videos and launches the selected one.
 */
public class TwoFourVideoList_Activity extends Azimov_Activity
        implements OnVideoSelectedListener {

    public static final String TAG = "TwoFourVideoList_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!requiresInit) {
            // This call is kept before setContentView, because Android rejects window feature
            // requests made after content is set.
            setupActionBarSherlockWithProgress();

            this.setContentView(R.layout.fragments_activity);
            // The fragment is created only on a fresh start; after recreation the fragment manager
            // restores the existing one.
            if (savedInstanceState == null) {
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                TwoFourVideoList_F contentFragment = new TwoFourVideoList_F();
                contentFragment.setArguments(this.getIntent().getExtras());
                ft.replace(R.id.layout, contentFragment);
                ft.commit();
            }
        }
    }

    @Override
    public void onVideoSelected(String mediaUrl) {
        Android.videoIntent(this, mediaUrl, "Launch video");
    }

}
