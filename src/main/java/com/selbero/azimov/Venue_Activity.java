/*
 * Shows a venue's details screen. onCreate builds the content fragment from a deep-link bundle or
 * the launch intent, then may add a footer ad whose tag depends on the top filter, and a tab bar
 * footer. The favorite toggle is either a button in a legacy ActionBar_F built by getActionBar_f,
 * when ActionBarSherlock is off, or an options menu item, when it is on. Both flip the venue's
 * stored favorite state and swap the icon. launch puts the serial and top filter into the intent
 * that onCreate reads.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.LocogVenueDetails_F;
import com.selbero.azimov.fragments.Venue2_F;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Favorites;
import com.selbero.azimov.model.LocogTopFilterEnum;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Logger;

public class Venue_Activity extends Azimov_Activity implements OnEventSelectedListener {


    public final static String TAG = "Venue_Activity";
    /**
     * Read from the CONFIG_force_detail_event_view setting in onCreate; false until then.
     */
    private boolean mEventScreenEnabled = false;
    /**
     * Venue serial copied from the fragment arguments on a fresh start; it stays 0 when no serial
     * is given or the activity is restored.
     */
    protected int mSerial = 0;


    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Nothing is built while the base class's requiresInit flag is set.
        if (!super.requiresInit) {

            setupActionBarSherlockWithProgress();
            setContentView(R.layout.fragments_activity);
            mEventScreenEnabled = Settings.getBoolean("CONFIG_force_detail_event_view", false);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // The action bar replacement sits outside the savedState check, so after a restore the
            // action bar is rebuilt and its favorite icon reflects the current stored state.
            if (!super.useActionBarSherlock) {
                ft.replace(R.id.layout_actionbar, getActionBar_f());
            }

            if (savedState == null) {


                LocogVenueDetails_F venue_fragment = new LocogVenueDetails_F();
                Bundle args;
                // A deep-link bundle, when present, is used instead of the intent extras as the
                // venue fragment's arguments.
                if (deepLinkBundle != null) {
                    args = deepLinkBundle;
                } else {
                    args = getIntent().getExtras();
                }
                venue_fragment.setArguments(args);

                if (args != null && args.containsKey("serial"))
                    mSerial = args.getInt("serial");

                ft.add(R.id.layout, venue_fragment);

                int topFilterRef;
                // Bundle.getInt returns 0 when top_filter_ref is absent, so only an explicit -1
                // skips the footer ad; a missing key still goes on to the enum lookup with 0.
                if (deepLinkBundle != null) {
                    topFilterRef = deepLinkBundle.getInt("top_filter_ref");
                } else {
                    topFilterRef = getIntent().getExtras().getInt("top_filter_ref");
                }


                if (topFilterRef != -1) {

                    String tagSettingKey = null;

                    LocogTopFilterEnum locogTopFilterEnum = LocogTopFilterEnum.fromSerial(topFilterRef);

                    if (locogTopFilterEnum != null) {

                        // Only these three filters choose an ad tag key. Any other enum value
                        // leaves tagSettingKey null, and the ad fragment is still added below.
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
                        footerArgs.putString("KEY_TAG_NAME", Settings.getString(tagSettingKey));
                        ads_f.setArguments(footerArgs);
                        ft.add(R.id.layout_footer_ads, ads_f);
                    } else {
                        // An unknown filter serial adds no ad footer and is only logged.
                        Logger.e(TAG, "LocogTopFilterEnum=null, topFilterRef=" + topFilterRef);
                    }
                }

                // The tab bar gets the intent extras even when the venue fragment was given a
                // deep-link bundle.
                if (!super.useActionBarSherlock) {

                    FooterTabbar_F footerTabbar_f = new FooterTabbar_F();
                    footerTabbar_f.setArguments(getIntent().getExtras());
                    ft.add(R.id.layout_footer_tabbar, footerTabbar_f);
                }
            }

            // Commits on restore too, when the transaction holds at most the action bar
            // replacement.
            ft.commit();

        }
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public ActionBar_F getActionBar_f() {

        // The legacy action bar gets a favorite button only when favorites are enabled (default
        // true) and the intent carries a serial; otherwise it is returned without buttons.
        ActionBar_F actionBar_f = new ActionBar_F();


        if (getIntent() != null) {

            if (Settings.getBoolean("CONFIG_enable_favorites", true) && getIntent().hasExtra("serial")) {

                final int serial = getIntent().getExtras().getInt("serial");
                final Venue venue = new Venue(serial);

                // Favorite button
                int favoriteDrawable = Favorites.getDrawableResource(venue.isFavorite(
                    getBaseContext()));
                // The icon starts from the venue's favorite state at the time the action bar is
                // built.
                ImageButton favorite = ActionBar_F.createImageButton(favoriteDrawable);

                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // invertFavorite returns the new state, which sets the icon. Analytics and
                        // the flicker effect fire only when the venue becomes a favorite, not when
                        // it is removed.
                        boolean favorited = venue.invertFavorite(view.getContext());
                        int favoriteDrawable = Favorites.getDrawableResource(favorited);
                        ((ImageButton) view).setImageResource(favoriteDrawable);

                        if (favorited) {
                            AnalyticsUtils.getInstance(getBaseContext()).trackEvent(
                                "Clicks", "Button",
                                "Venue Favoriting: " + serial, 0);
                            Favorites.flickerFavorite(Venue_Activity.this);
                        }
                    }
                });
                actionBar_f.addButton(favorite);
            }

        }

        return actionBar_f;
    }


    /**
     * With ActionBarSherlock and a serial in the intent, this adds an always-shown Favorite item
     * and returns true without calling the superclass, so the base menu is not built in that case.
     * On every other path the superclass result decides, since newItem stays false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = true;
        boolean newItem = false;

        if (super.useActionBarSherlock) {

            // The share hook runs before the serial check, so it applies even when no favorite
            // item is added.
            addShareOption(menu);

            if (getIntent() != null && getIntent().hasExtra("serial")) {
                final int serial = getIntent().getExtras().getInt("serial");

                final Venue venue = new Venue(serial);

                // Favorite button

                int favoriteDrawableId = Favorites.getDrawableResource(venue.isFavorite(
                    getBaseContext()));
                menu.add("Favorite")
                    .setIcon(favoriteDrawableId).setOnMenuItemClickListener(
                        new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(
                                com.actionbarsherlock.view.MenuItem item) {

                                // Same toggle as the legacy button, except that no flicker effect
                                // follows favoriting.
                                boolean isFavorited = venue.invertFavorite(getBaseContext());
                                int favoriteDrawableId = Favorites.getDrawableResource(
                                    isFavorited);
                                item.setIcon(favoriteDrawableId);

                                if (isFavorited) {
                                    AnalyticsUtils.getInstance(getBaseContext()).trackEvent(
                                        "Clicks",
                                        "Button",
                                        "Venue Favoriting: " + serial, 0);
                                }
                                return true;
                            }
                        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return result;

            }

        }
        return super.onCreateOptionsMenu(menu) || newItem;
    }

    /**
     * Empty here; it is called only from onCreateOptionsMenu when ActionBarSherlock is used, and a
     * subclass may override it to add a share entry.
     */
    protected void addShareOption(Menu menu) {


    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Back first closes an image preview when the content slot holds a Venue2_F
                // showing one, and consumes the key; otherwise normal Back handling runs.
                Fragment fr = getSupportFragmentManager().findFragmentById(R.id.layout);

                if (fr != null && fr instanceof Venue2_F && ((Venue2_F) fr).isInImagePreview()) {
                    ((Venue2_F) fr).exitImagePreview();
                    result = true;
                } else {
                    result = super.onKeyDown(keyCode, event);
                }

                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * Forwards the selected event's serial and the top filter to Event.launchDetailsActivity, with
     * this activity as context.
     */
    @Override
    public void onEventSelected(long serial, int topFilterRef) {
        // Launch
        Event.launchDetailsActivity(this, serial, topFilterRef);
    }

    /**
     * Starts this screen only for a positive serial and a non-null context. A serial of 0 or less
     * shows a Venue TBA toast instead, and a positive serial with a null context does nothing.
     */
    public static void launch(Context context, int serial, int topFilterRef) {

        if (serial > 0) {

            if (context != null) {

                // Launch
                Intent intent = new Intent(context, Venue_Activity.class);
                intent.putExtra("serial", serial);
                intent.putExtra("top_filter_ref", topFilterRef);
                context.startActivity(intent);
            }

        } else {
            Toast.makeText(context, "Venue TBA", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Up navigation opens the places map screen instead of returning to the previous screen.
     */
    @Override
    protected void onHomeAsUpSelected() {
        Places_GMap_Activity.launchActivity(this);
    }

}
