/*
 * Hosts one Note_F in the shared fragments layout. Its arguments are the base activity's deep-link
 * bundle when that is set, and otherwise the launching intent's extras.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.Note_F;

public class Note_Activity extends Azimov_Activity {
    public static final String TAG = "Note_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.requiresInit) {
            setContentView(R.layout.fragments_activity);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The fragment is created only on a fresh start. After recreation the fragment manager
            // restores it, and the empty transaction is still committed.
            if (savedInstanceState == null) {
                Note_F mContentFragment = new Note_F();
                if(super.deepLinkBundle != null) {
                    mContentFragment.setArguments(deepLinkBundle);
                } else {
                    mContentFragment.setArguments(getIntent().getExtras());
                }
                ft.add(R.id.layout, mContentFragment);
            }

            ft.commit();
        }
    }
}
