/*
 * Builds a preference screen under a map-filters heading, with one checkbox for each row of the
 * venue category cursor. Each checkbox keeps its state under a key made from the category serial.
 * Every change sends a refresh broadcast whose action names the extended map fragment.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.AnalyticsUtils;

@Deprecated
public class Places_Filters_Activity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page view is recorded before the screen is built, under the class's simple name.
        AnalyticsUtils.getInstance(this).trackPageView(getClass().getSimpleName());
        setPreferenceScreen(createPreferenceHierarchy());
    }

    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        final PreferenceCategory catPref_newFilter = new PreferenceCategory(this);
        catPref_newFilter.setTitle(R.string.map_filters);
        root.addPreference(catPref_newFilter);

        // Column 0 holds the category serial and column 2 its display name (column 1 is its venue count).
        Cursor cursor = VenueCategory.venueCategoriesCursor(this, false);
        while (cursor.moveToNext()) {
            int serial = cursor.getInt(0);
            String name = cursor.getString(2);

            final CheckBoxPreference screenPref_myFilter_enable = new CheckBoxPreference(this);
            // For a category with serial 12 the key is pref_venuefilter_12_enable. The checkbox
            // persists its checked state under that key through this screen's preference manager.
            screenPref_myFilter_enable.setKey("pref_venuefilter_" + serial + "_enable");
            screenPref_myFilter_enable.setTitle(name);
            screenPref_myFilter_enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Places_Filters_Activity.this.sendBroadcast(new Intent("com.selbero.azimov.fragments.AzimovMapExtended_F.REFRESH_DATA_INTENT"));
                    if ((Boolean) newValue) {
                    }
                    // Returning true lets the checkbox store the new value. The refresh broadcast
                    // above is sent from inside the listener, before that value is saved.
                    return true; /* return true to change the value */
                }
            });
            root.addPreference(screenPref_myFilter_enable);
        }
        return root;
    }
}
