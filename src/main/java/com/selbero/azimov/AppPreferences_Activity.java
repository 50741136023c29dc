/*
 * Builds a settings screen in code and stores its values in the private shared-preferences file
 * "prefs". onCreate points the PreferenceManager at that file before the hierarchy is built, so
 * the checkbox reads and writes its value there. createPreferenceHierarchy puts two categories
 * under a root screen: a push-notification checkbox that switches PushManager on or off as soon as
 * it is toggled, and a title-only category that shows the build and database versions.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.urbanairship.push.PushManager;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.Logger;

public class AppPreferences_Activity extends PreferenceActivity {
    public static final String TAG = "AppPreferences_Activity";

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        
        PreferenceManager prefsManager = getPreferenceManager();
        // The file name and mode must be set before the preferences are created, or they would
        // bind to the default shared preferences instead of "prefs".
        prefsManager.setSharedPreferencesName("prefs");
        prefsManager.setSharedPreferencesMode(Activity.MODE_PRIVATE);
        
        setPreferenceScreen(createPreferenceHierarchy());
    }
    

    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
        // add preference category push_notifications
        PreferenceCategory catPref_pushNotifications = new PreferenceCategory(this);
        catPref_pushNotifications.setTitle(R.string.push_notifications);
        root.addPreference(catPref_pushNotifications);
        
        // allow airmail to be disabled
        CheckBoxPreference screenPref_pushNotifications_enable = new CheckBoxPreference(this);
        // The key comes from a string resource, so any code that reads this setting must use the
        // same resource.
        screenPref_pushNotifications_enable.setKey(getString(R.string.pref_airmail_enabled));
        screenPref_pushNotifications_enable.setTitle(R.string.enable_airmail_notifications);
        screenPref_pushNotifications_enable.setOnPreferenceChangeListener( 
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // A CheckBoxPreference delivers its new value as a Boolean. Returning true
                        // below lets that value be saved.
                        boolean isEnabled = (Boolean)newValue;
                        
                        if (isEnabled) {
                            PushManager.enablePush();
                            
                        } else {
                            PushManager.disablePush();
                        }

                        return true;
                    }
                });
        
        catPref_pushNotifications.addPreference(screenPref_pushNotifications_enable);

        // Add version info to end of preferences
        PreferenceCategory catPref_applicationVersion = new PreferenceCategory(this);
        // If the package lookup fails, versionCode stays 0 and the title shows "Build v0".
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "buildversion");
        }

        // Example: a live build with versionCode 12 gives "Live Build v12 - Database v" followed
        // by Model.INFO.dbVersion(). The category has no children and serves only as a line of
        // text.
        catPref_applicationVersion.setTitle((Android.isDebugBuild(this) ? "Debug " : "Live ") + "Build v" + versionCode + " - Database v" + Model.INFO.dbVersion());
        root.addPreference(catPref_applicationVersion);
      
        return root;
    }
}
