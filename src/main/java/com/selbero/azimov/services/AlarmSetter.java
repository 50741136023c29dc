package com.selbero.azimov.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.selbero.azimov.Main;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Prefs;

/**
 * AlarmSetter runs once the phone boots: it flags the fresh boot and, if
 * reminders are set, posts the favorites reminder notification.
 * 
 */
public class AlarmSetter extends BroadcastReceiver {

    /**
     * Preference key that marks the first app start since a device reboot.
     */
    public static final String FLAG_FRESH_BOOT = "AlarmSetter.FLAG_FRESH_BOOT";

    @Override
    public void onReceive(Context context, Intent intent) {

        // This flag is used to indicate to other classes that this is the
        // first time this device started the app after rebooting
        Prefs.getInstance(context).put(FLAG_FRESH_BOOT, true);

        // Only the presence of the REMINDER key is checked; its stored value is ignored.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(
                "REMINDER")) {

            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // A fixed request code of 0 means each boot replaces the previous notification with
            // this id instead of stacking.
            int requestCode = 0;

            String title = context.getString(R.string.favorites_reminder_notif_title);
            String subtitle = context.getString(R.string.favorites_reminder_notif_subtitle);
            Intent appIntent = new Intent(context, Main.class);
            // NEW_TASK is required because the activity starts from a receiver context that has no
            // task of its own.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode,
                    appIntent, 0);

            Notification notif = new Notification(R.drawable.app_icon, title,
                    System.currentTimeMillis());
            // Auto-cancel removes the notification once the user taps it.
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            notif.setLatestEventInfo(context, title, subtitle, contentIntent);

            nm.notify(requestCode, notif);
        }
    }
}
