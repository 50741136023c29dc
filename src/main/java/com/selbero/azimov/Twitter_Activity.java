/*
 * Hosts a Twitter_F content fragment on a light theme. The custom ActionBar_F is added only when
 * the ActionBarSherlock bar is not in use. The intent extras become the fragment's arguments,
 * including the keys EXTRA_INTENT_MESSAGE and EXTRA_INTENT_IMAGE_PATH declared here.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.Twitter_F;

public class Twitter_Activity
        extends Azimov_Activity {

    public static final String TAG = "Twitter_Activity";

    public static final String EXTRA_INTENT_MESSAGE = "message";
    public static final String EXTRA_INTENT_IMAGE_PATH = "EXTRA_INTENT_IMAGE_PATH";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (!requiresInit) {
            // setTheme must run before setContentView, or the inflated layout won't use the light
            // theme.
            this.setTheme(R.style.Theme_AzimovTheme_Light);
            this.setContentView(R.layout.fragments_activity);
            // After recreation the fragment manager restores the fragments, so they are added only
            // on a fresh start to avoid duplicates.
            if (savedState == null) {
                FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                if (!useActionBarSherlock)
                    ft.add(R.id.layout_actionbar, new ActionBar_F());
                Twitter_F twitter_f = new Twitter_F();
                twitter_f.setArguments(this.getIntent().getExtras());
                ft.add(R.id.layout, twitter_f);
                ft.commit();
            }
        }
    }

}
