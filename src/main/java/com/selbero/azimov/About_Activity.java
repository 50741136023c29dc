/*
 * Hosts the About screen. Once base initialisation is done, it sets the shared fragment layout,
 * and on first creation it adds About_F and, only when useActionBarSherlock is off, an
 * ActionBar_F.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.About_F;
import com.selbero.azimov.fragments.ActionBar_F;

/**
 * About App activity
 * <p/>
 * Activity wrapper for com.selbero.azimov.fragments.About_F
 *
 */
public class About_Activity extends Azimov_Activity {
  @Override
  protected void onCreate(final Bundle savedState) {
    super.onCreate(savedState);
    if (!super.requiresInit) {
      // android need to set the content view first
      setContentView(R.layout.fragments_activity);

      // A non-null savedState means the fragment manager restores the earlier fragments, so adding
      // them again would duplicate them.
      if (savedState == null) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        if (!useActionBarSherlock) ft.add(R.id.layout_actionbar, new ActionBar_F());
        
        ft.add(R.id.layout, new About_F());
        ft.commit();
      }
    }
  }
}
