/*
 * Turns an alarm broadcast into a notification that opens Main, using the requestCode, title and
 * subtitle carried in the intent's extras.
 */
package com.selbero.azimov.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selbero.azimov.Main;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Notifications;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String TAG = "AlarmReceiver";

    // Shows the reminder notification described by the alarm's extras
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults used when reading the extras throws, for example when the intent has no extras
        // and getExtras() returns null; the failure is logged and a notification is still posted.
        int requestCode = 0;
        String title = "Reminder";
        String subtitle = "";
        try {
            Bundle extras = intent.getExtras();
            requestCode = extras.getInt("requestCode");
            title = extras.getString("title");
            subtitle = extras.getString("subtitle");
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        Notifications.launchNotif(context, title, subtitle, Main.class,
                requestCode);
    }
}
