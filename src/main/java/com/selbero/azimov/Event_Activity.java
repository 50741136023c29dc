/*
 * Builds a screen that shows either an event's details or an index entry's details, chosen from
 * the deep-link bundle or else the launching intent's extras. All fragments go into one
 * transaction, which is committed at the end of onCreate. When the activity is recreated with
 * saved state, only the custom action bar replacement is queued, because the fragment manager
 * restores the fragments that were added before. An ad footer is added when the top-filter
 * reference maps to a known filter. A tab-bar footer is added whenever the custom action bar is in
 * use.
 */
package com.selbero.azimov;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.LocogEventDetails_F;
import com.selbero.azimov.fragments.LocogIndexDetails_F;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.LocogTopFilterEnum;
import com.selbero.azimov.util.Logger;

/**
 * Shows one event's details, or one index entry's details when started with an
 * Index.KEY_SERIAL, with optional ad and tab footers.
 */
public class Event_Activity extends Azimov_Activity {

    /**
     * Log tag, used when a top-filter reference matches no filter.
     */
    public final static String TAG = "Event_Activity";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // While requiresInit is set, onCreate builds no layout and no fragments.
        if (!super.requiresInit) {

            setupActionBarSherlockWithProgress();
            setContentView(R.layout.fragments_activity);

            // The transaction is opened outside the savedState check, so the action bar
            // replacement is queued on every creation, whether first or restored.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // replace rather than add, so a restored ActionBar_F in that slot is swapped out
            // instead of doubled.
            if (!super.useActionBarSherlock) {
                ft.replace(R.id.layout_actionbar, new ActionBar_F());
            }

            if (savedState == null) {

                // Deep-link arguments take priority over the launching intent's extras.
                Bundle args;
                if (deepLinkBundle != null) {
                    args = deepLinkBundle;
                } else {
                    args = getIntent().getExtras();
                }

                // Some callers put the event serial as a long; the details fragment reads an int.
                if (args != null && args.get("serial") instanceof Long) {
                    // Narrowing keeps only the low 32 bits, so a serial above Integer.MAX_VALUE
                    // wraps: 2147483648L becomes -2147483648.
                    args.putInt("serial", (int) args.getLong("serial"));
                }

                // An index serial opens the index details; an event serial (Event.KEY_SERIAL or
                // "serial") opens the event details.
                Fragment details;
                if (args != null && args.containsKey(Index.KEY_SERIAL)) {
                    details = new LocogIndexDetails_F();
                } else {
                    details = new LocogEventDetails_F();
                }
                // The same bundle, which may be null, becomes the fragment's arguments, so the
                // fragment sees the int serial written above.
                details.setArguments(args);
                ft.add(R.id.layout, details);

                // A missing key reads as 0, so only an explicit -1 skips the ad footer.
                int topFilterRef = args != null ? args.getInt(Event.KEY_TOP_FILTER_REF) : 0;

                if (topFilterRef != -1) {
                    String tagSettingKey = null;
                    // A reference that fromSerial maps to no filter is handled by the null check
                    // below: it is logged and no ad footer is added.
                    LocogTopFilterEnum locogTopFilterEnum = LocogTopFilterEnum.fromSerial(topFilterRef);

                    if (locogTopFilterEnum != null) {
                        // Each of these three filters reads its ad tag from its own setting;
                        // SEE_AND_DO uses the festival tag.
                        switch (locogTopFilterEnum) {
                            case TORCH:
                                tagSettingKey = "dfp_ad_tag_torch";
                                break;
                            case SPORT:
                                tagSettingKey = "dfp_ad_tag_sport";
                                break;
                            case SEE_AND_DO:
                                tagSettingKey = "dfp_ad_tag_festival";
                                break;
                        }

                        FooterAds_F ads_f = new FooterAds_F();
                        Bundle footerArgs = new Bundle();
                        // The footer gets the setting's value, not its key, under KEY_TAG_NAME.
                        footerArgs.putString("KEY_TAG_NAME", Settings.getString(tagSettingKey));
                        ads_f.setArguments(footerArgs);
                        ft.add(R.id.layout_footer_ads, ads_f);
                    } else {
                        Logger.e(TAG, "LocogTopFilterEnum=null, topFilterRef=" + topFilterRef);
                    }
                }

                // The tab bar follows the same flag as the custom action bar, and it gets the
                // intent's extras even when a deep-link bundle supplied the details arguments.
                if (!super.useActionBarSherlock) {
                    FooterTabbar_F footerTabbar_f = new FooterTabbar_F();
                    footerTabbar_f.setArguments(getIntent().getExtras());
                    ft.add(R.id.layout_footer_tabbar, footerTabbar_f);
                }
            }

            // This commit also runs when savedState is non-null, so the action bar replacement
            // still applies after recreation. With the Sherlock bar in use, that transaction is
            // empty.
            ft.commit();
        }
    }

    /**
     * Opens the event details for an event serial and the top filter it belongs to.
     */
    public static void launch(Context context, int serial, int topFilterRef) {
        Event.launchDetailsActivity(context, serial, topFilterRef);
    }

}
