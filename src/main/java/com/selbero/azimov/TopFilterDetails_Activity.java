/*
 * Fills the action bar, content and footer tab bar containers in one fragment transaction on first
 * creation. Any failure to build the content fragment leaves its container empty rather than
 * stopping the activity. Index selections open Event_Activity with the serial narrowed to int.
 * Venue category selections open EventType_ListABC_Activity without extras.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.interfaces.HasSerial;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnVenueCategorySelectedListener;

/**
 * Generic activity to show details.
 * <p/>
 * The content fragment class is determined by the setting
 * <i>top_filter_details_fragment_class</i>.
 * <p/>
 * A serial passed in the intent is handed to the fragment when it
 * implements HasSerial.
 */
public class TopFilterDetails_Activity extends Azimov_Activity
        implements OnIndexSelectedListener, OnVenueCategorySelectedListener {

    public static final String TAG = "TopFilterDetails_Activity";

    public static final String KEY_SERIAL = "serial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!requiresInit) {
            this.setContentView(R.layout.fragments_activity);
            // Fragments are built only on a fresh start. After recreation the fragment manager has
            // already restored them, and replacing them would discard their restored state.
            if (savedInstanceState == null) {
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.replace(R.id.layout_actionbar, new ActionBar_F());

                Fragment mContentFragment = null;
                String fragmentClassName = Settings.getString("top_filter_details_fragment_class");

                // sanity - instantiate fragment
                try {
                    // A null or unknown class name, or a class that cannot be instantiated or
                    // isn't a Fragment, throws here. The exception is caught and mContentFragment
                    // stays null.
                    Class<?> fragmentClass = Class.forName(fragmentClassName);
                    mContentFragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // pass the serial on only if the fragment accepts one
                if (mContentFragment != null) {
                    if (this.getIntent() != null && this.getIntent().hasExtra(KEY_SERIAL) && mContentFragment instanceof HasSerial) {
                        // The default 0 is not reached, because hasExtra was checked just above.
                        long serial = getIntent().getLongExtra(KEY_SERIAL, 0);
                        ((HasSerial) mContentFragment).setSerial(serial);
                    }
                    ft.replace(R.id.layout, mContentFragment);
                }

                // add footer tab
                FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F();
                // getExtras() returns null when the intent carries no extras, and the footer then
                // gets no arguments.
                mFooterTabbar_f.setArguments(this.getIntent().getExtras());
                ft.replace(R.id.layout_footer_tabbar, mFooterTabbar_f);

                ft.commit();
            }
        }
    }

    @Override
    public void onIndexSelected(long serial, int topFilterRef) {
        Intent details = new Intent(this, Event_Activity.class);
        // The long serial is narrowed to int under this literal key, so the receiver has to read
        // it as an int extra.
        details.putExtra("com.selbero.azimov.model.Index.KEY_SERIAL", (int) serial);
        startActivity(details);
    }

    @Override
    public void onVenueCategorySelected(long serial) {
        Intent intent = new Intent(this, EventType_ListABC_Activity.class);
        startActivity(intent);
    }

}
