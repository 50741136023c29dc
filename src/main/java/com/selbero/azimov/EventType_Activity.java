/*
 * Shows one event type's details from the intent extras. Selecting an event opens either the event
 * screen or the event's venue. The back key first closes an image preview open in the details
 * fragment, before normal back handling. Page views are tracked with the event type serial
 * appended.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.EventType_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.AnalyticsUtils;

public class EventType_Activity extends Azimov_Activity implements OnEventSelectedListener {
    public static final String TAG = "EventType_Activity";

    @Override
    public void analyticsTrack() {
        // Falls back to 0 when the intent has no serial, so the tracked page is
        // "EventType_Activity/0"; with serial 42 it is "EventType_Activity/42".
        int serial = 0;
        if (getIntent() != null && getIntent().hasExtra("serial")) {
            serial = getIntent().getExtras().getInt("serial");
        }

        AnalyticsUtils.getInstance(this).trackPageView(this.getClass().getSimpleName() + "/" + serial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.requiresInit) {
            setContentView(R.layout.fragments_activity);

            if (savedInstanceState == null) {
                // Each fragment is added in its own transaction. The action bar and footer tab bar
                // are added without checking the ActionBarSherlock setting.
                getSupportFragmentManager().beginTransaction().add(R.id.layout_actionbar, new ActionBar_F()).commit();

                EventType_F mEventtypeFragment = new EventType_F();
                // The details fragment and the footer tab bar both take the launching intent's
                // extras as arguments.
                mEventtypeFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.layout, mEventtypeFragment).commit();

                FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
                mFooterTabbarFragment.setArguments(getIntent().getExtras());

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.layout_footer_tabbar, mFooterTabbarFragment).commit();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        EventType_F detailsFragment;
        Fragment layout = null;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            layout = getSupportFragmentManager().findFragmentById(R.id.layout);
            if (layout != null && layout instanceof EventType_F) {
                detailsFragment = (EventType_F) layout;
                // Returning true consumes the back press, so the activity stays open after the
                // preview closes.
                if (detailsFragment.isInImagePreview()) {
                    detailsFragment.exitImagePreview();
                    return true;
                }
            }
        }
        // Any other key, or back with no preview open, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onEventSelected(long serial, int topFilterRef) {
        // With sub-events enabled, the event screen receives the serial as a long extra plus the
        // top filter reference. Otherwise the event is loaded by its int serial and its venue
        // serial is sent to the venue screen.
        if (Settings.getBoolean("CONFIG_enable_subevents", false)) {
            Intent intent = new Intent(this, Event_Activity.class);
            intent.putExtra("serial", serial);
            intent.putExtra("top_filter_ref", topFilterRef);
            startActivity(intent);
        } else {
            Event event = new Event((int) serial);
            if (event != null) {
                Intent intent = new Intent(this, Venue_Activity.class);
                intent.putExtra("serial", event.venue_serial());
                startActivity(intent);
            }
        }
    }
}
