/*
 * Lists YouTube videos in a YoutubeVideoList_F between an action bar and a tab bar footer, and
 * opens a selected video through Android.youtubeIntent.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.YoutubeVideoList_F;
import com.selbero.azimov.interfaces.OnVideoSelectedListener;
import com.selbero.azimov.interfaces.RssFeedStatusListener;
import com.selbero.azimov.util.Android;

public class YoutubeVideoList_Activity extends Azimov_Activity implements OnVideoSelectedListener, RssFeedStatusListener {

    public static final String TAG = "YoutubeVideoList_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!super.requiresInit) {
            this.setContentView(R.layout.fragments_activity);

            if (savedInstanceState == null) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ActionBar_F actionBar_f = new ActionBar_F();
                // replace is used rather than add, so each slot ends up holding only the fragment
                // placed here; the content and footer fragments both get the intent extras.
                ft.replace(R.id.layout_actionbar, actionBar_f);

                YoutubeVideoList_F contentFragment = new YoutubeVideoList_F();
                contentFragment.setArguments(getIntent().getExtras());
                ft.replace(R.id.layout, contentFragment);

                FooterTabbar_F footerTabbar_f = new FooterTabbar_F();
                footerTabbar_f.setArguments(getIntent().getExtras());
                ft.replace(R.id.layout_footer_tabbar, footerTabbar_f);

                ft.commit();
            }
        }
    }

    @Override
    public void onVideoSelected(String videoUrl) {
        // A fixed placeholder title is passed, since the listener supplies only the URL.
        String videoTittle = "...";
        Android.youtubeIntent(this, videoUrl, videoTittle);
    }

    /**
     * The feed loading callbacks are accepted but ignored, so no progress is shown while the RSS
     * feed loads.
     */
    @Override
    public void onRssFeedStartedLoading() {

    }

    @Override
    public void onRssFeedFinishedLoading() {


    }
}
