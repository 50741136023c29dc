/*
 * Hosts the events filter fragment and routes both Back and the action bar's Up through one check
 * before leaving. If the filter fragment reports unsaved changes, a dialog asks whether to apply
 * them: Apply saves through the fragment and closes, and Cancel closes without saving. With no
 * changes, or with no filter fragment in the main container, the screen closes at once. An
 * analytics event is recorded on every exit attempt, and again for the button chosen.
 */
package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.EventsFilters_F;
import com.selbero.azimov.util.AnalyticsUtils;

/**
 * Screen holding the events filters; leaving it asks whether unsaved changes should be applied.
 */
public class EventsFilters_Activity extends Azimov_Activity {
    public static final String TAG = "EventsFilters_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.requiresInit) {
            setContentView(R.layout.fragments_activity);
            // Fragments are added only on first creation; after recreation the fragment manager
            // restores them, the action bar included.
            if (savedInstanceState == null) {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (!super.useActionBarSherlock) {
                    ft.replace(R.id.layout_actionbar, new ActionBar_F());
                }
                ft.add(R.id.layout, new EventsFilters_F());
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
        // super.onBackPressed is not called, so Back closes the screen only through the finish
        // calls in checkIfFiltersChanged.
        checkIfFiltersChanged();
    }

    private void checkIfFiltersChanged() {
        AnalyticsUtils.getInstance(this).trackEvent("Filters", "Apply", "", 0);

        // The instanceof check means an empty container, or any other fragment in it, closes the
        // screen straight away.
        Fragment layout = getSupportFragmentManager().findFragmentById(R.id.layout);
        if (layout != null && (layout instanceof EventsFilters_F)) {
            final EventsFilters_F eventsFilters_f = (EventsFilters_F) layout;
            // Changes made without pressing save are confirmed before leaving.
            if (eventsFilters_f.haveFiltersChanged()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You've made changes to your filters. Do you want to apply them?");
                // Cancel discards the edits just by finishing without calling saveFilters.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnalyticsUtils.getInstance(EventsFilters_Activity.this).trackEvent("Filters", "Cancel", "", 0);
                        finish();
                    }
                });
                builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnalyticsUtils.getInstance(EventsFilters_Activity.this).trackEvent("Filters", "Apply", "", 0);
                        eventsFilters_f.saveFilters();
                        finish();
                    }
                });
                // If the dialog is dismissed without a button, for example with Back, no listener
                // runs and the screen stays open with the edits unsaved.
                builder.create().show();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
