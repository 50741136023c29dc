/*
 * Shows scavenger hunt progress with an action bar fragment, a progress fragment and a footer tab
 * bar. A venue selected in the progress list opens Venue_Activity with its serial and top filter
 * reference.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.ScavengerHuntProgress_F;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;

/**
 * This activity shows scavenger hunt progress
 */
public class ScavengerHuntProgress_Activity extends Azimov_Activity implements OnVenueSelectedListener {

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (!super.requiresInit) {

            this.setContentView(R.layout.fragments_activity);
            if (savedState == null) {

                // Each fragment is added in its own transaction and committed straight away, and
                // this happens only on a fresh start, since a restore brings them back.
                this.getSupportFragmentManager().beginTransaction().add(R.id.layout_actionbar, new ActionBar_F()).commit();
                this.getSupportFragmentManager().beginTransaction().add(R.id.layout, new ScavengerHuntProgress_F()).commit();
                final FooterTabbar_F footerTabbarFragment = new FooterTabbar_F();
                // The footer tab bar receives this activity's launch extras unchanged as its
                // arguments.
                footerTabbarFragment.setArguments(getIntent().getExtras());
                this.getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_tabbar, footerTabbarFragment).commit();

            }
        }
    }

    @Override
    public void onVenueSelected(long serial, int topFilterRef) {
        final Intent intent = new Intent(this, Venue_Activity.class);
        // The serial is narrowed to int because Venue_Activity receives it as an int extra under
        // "serial".
        intent.putExtra("serial", (int) serial);
        intent.putExtra("top_filter_ref", topFilterRef);
        this.startActivity(intent);
    }

}
