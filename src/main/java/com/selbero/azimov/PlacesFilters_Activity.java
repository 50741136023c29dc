/*
 * Shows the places filter editor on its own screen and, when the user leaves by back or the up
 * button, asks whether unsaved filter changes should be applied. Both exits go through
 * checkIfFiltersChanged. It looks up the PlacesFilters_F in the main layout, shows a confirm
 * dialog if the fragment reports changes, and otherwise just finishes.
 */
package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.PlacesFilters_F;
import com.selbero.azimov.util.AnalyticsUtils;

public class PlacesFilters_Activity extends Azimov_Activity {
    public static final String TAG = "PlacesFilters_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.requiresInit) {
            setContentView(R.layout.fragments_activity);
            if (savedInstanceState == null) {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                // A separate ActionBar_F is inserted only when the ActionBarSherlock bar is not in
                // use.
                if(!super.useActionBarSherlock) {
                    ft.replace(R.id.layout_actionbar, new ActionBar_F());
                }
                ft.add(R.id.layout, new PlacesFilters_F());
                ft.commit();
            }
        }
    }

  @Override
    protected void onHomeAsUpSelected() {
      checkIfFiltersChanged();
    }

    @Override
    public void onBackPressed() {
      checkIfFiltersChanged();
    }

  private void checkIfFiltersChanged() {
    AnalyticsUtils.getInstance(this).trackEvent("Filters", "Apply", "", 0);

    Fragment layout = getSupportFragmentManager().findFragmentById(R.id.layout);
    // If the main slot holds no filters fragment there is nothing to save, so the activity simply
    // closes.
    if(layout != null && (layout instanceof PlacesFilters_F)) {
      final PlacesFilters_F placesFilters_f = (PlacesFilters_F) layout;
      // we need some extra confirmation here in case user made some changes and goes back (not clicking save button)
      if(placesFilters_f.haveFiltersChanged()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You've made changes to your filters. Do you want to apply them?");
        // Cancel drops the changes by finishing without calling saveFilters. Apply saves first and
        // then finishes.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            AnalyticsUtils.getInstance(PlacesFilters_Activity.this).trackEvent("Filters", "Cancel", "", 0);
            finish();
          }
        });
        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            AnalyticsUtils.getInstance(PlacesFilters_Activity.this).trackEvent("Filters", "Apply", "", 0);
            placesFilters_f.saveFilters();
            finish();
          }
        });
        AlertDialog alert = builder.create();
        alert.show();

      } else {
        finish();
      }
    } else {
      finish();
    }
  }
}
