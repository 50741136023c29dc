/*
 * Static wrappers around PushManager, each gated by the same resource flag, so builds with the
 * flag off never touch PushManager. Tags are prefixed by kind; for example addEventTag with serial
 * "42" adds "event_42". A tag set is written back only when the new tag was not already in it.
 */
package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Prefs;
import com.urbanairship.push.PushManager;

import java.util.Set;

/**
 * Urban Airship AirMail: switches push on or off at start-up from the user's preference and tags
 * the device with the user's favourites and sync account, so pushes can be targeted at them. Does
 * nothing when R.bool.airmail_enabled is false.
 */
public class UrbanAirship {

    private static final String TAG_EVENT = "event_";
    private static final String TAG_INDEX = "index_";
    private static final String TAG_VENUE = "venue_";
    private static final String TAG_SYNC = "user_";

    /**
     * Push is on when the user turned it on in the preferences (key R.string.pref_airmail_enabled in
     * prefs "prefs"); the preferences screen's box starts unticked.
     */
    public static void initAirMail(Context context) {
        if (!isEnabled(context)) return;

        // The default is false, so a user who never touched the setting has push disabled.
        boolean pushEnabled = Prefs.getInstance(context).get(context.getString(R.string.pref_airmail_enabled), false);
        if (pushEnabled) {
            // Each call re-applies the stored preference, switching push on or off to match it.
            PushManager.enablePush();
        } else {
            PushManager.disablePush();
        }
    }

    public static void addEventTag(Context context, String serial) {
        addTag(context, TAG_EVENT + serial);
    }

    public static void addIndexTag(Context context, String serial) {
        addTag(context, TAG_INDEX + serial);
    }

    public static void addVenueTag(Context context, String serial) {
        addTag(context, TAG_VENUE + serial);
    }

    public static void addSyncTag(Context context, String username) {
        addTag(context, TAG_SYNC + username);
    }

    private static void addTag(Context context, String tag) {
        if (!isEnabled(context)) return;

        // setTags is called with the changed set so the library stores the new tag. When add
        // returns false the tag was already present and nothing is written.
        Set<String> tags = PushManager.shared().getTags();
        if (tags.add(tag)) {
            PushManager.shared().setTags(tags);
        }
    }

    private static boolean isEnabled(Context context) {
        // Read from resources, so the value can differ between builds or resource configurations.
        return context.getResources().getBoolean(R.bool.airmail_enabled);
    }
}
