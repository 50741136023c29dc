/*
 * Handles the C2DM push flow in two halves. registerC2DM sends a registration request to the
 * Google services package, and the answer arrives later as a REGISTRATION broadcast whose id is
 * stored in or removed from Prefs. Each RECEIVE broadcast that carries message text is written to
 * PersistentStorage as unread and raised as a notification. Tapping the notification opens Loader
 * with the message id. PersistentStorage is opened and closed around that single write.
 */
package com.selbero.azimov.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbero.azimov.Loader;
import com.selbero.azimov.PushMessageList_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.PersistentStorage.PushMessageState;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Notifications;

/**
 * Google C2DM push: registers the device (when R.bool.c2dm_enabled), keeps the registration id,
 * and stores each received message unread in the push-message inbox (PersistentStorage) with a
 * notification that opens the inbox through the Loader. The message's data fields are "message",
 * "message_id" (an int, also the notification id) and, optionally, "url".
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "C2DMBroadcastReceiver";

    /**
     * REGISTER is sent as a service intent; REGISTRATION and RECEIVE are the broadcasts onReceive
     * acts on, and any other action is ignored.
     */
    private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * The account the push server sends as; the original account is not part of this code.
     */
    private static final String C2DM_SENDER = "";

    public static final String PREF_REGISTRATION_ID = "C2DMBroadcastReceiver.registration_id";

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_URL = "url";

    public static void registerC2DM(Context context) {
        // With the resource flag false, nothing is sent, so no registration broadcast follows and
        // no id is stored.
        if (!context.getResources().getBoolean(R.bool.c2dm_enabled)) return;

        Intent registrationIntent = new Intent(ACTION_REGISTER);
        registrationIntent.setPackage("com.google.android.gsf");
        // The "app" extra is a PendingIntent that tells the registration service which application
        // is asking.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra("sender", C2DM_SENDER);
        context.startService(registrationIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistration(context, intent);
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    private void onRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        // Checked in this order: an error reply changes nothing stored, an unregister reply drops
        // the saved id, and only a plain reply with an id saves it.
        if (intent.getStringExtra("error") != null) {
            Logger.e(TAG, "C2DM registration failed: " + intent.getStringExtra("error"));
        } else if (intent.getStringExtra("unregistered") != null) {
            Prefs.getInstance(context).remove(PREF_REGISTRATION_ID);
        } else if (registrationId != null) {
            Prefs.getInstance(context).put(PREF_REGISTRATION_ID, registrationId);
        }
    }

    private void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        // A message without text is dropped entirely: nothing is stored and no notification is
        // shown.
        if (message == null) return;

        int messageId;
        try {
            // Integer.parseInt also throws NumberFormatException for a missing id, so both missing
            // and malformed ids fall back to the clock in seconds; for example, 1500000000123 ms
            // gives 1500000000.
            messageId = Integer.parseInt(intent.getStringExtra(EXTRA_MESSAGE_ID));
        } catch (NumberFormatException e) {
            messageId = (int) (System.currentTimeMillis() / 1000);
        }

        PersistentStorage storage = new PersistentStorage();
        storage.open(context);
        // The url extra, null when the push has none, is passed with EXTRA_URL as its name.
        storage.addPushMessage(messageId, message, PushMessageState.UNREAD, EXTRA_URL, intent.getStringExtra(EXTRA_URL));
        storage.close();

        Intent launch = new Intent(context, Loader.class);
        // NEW_TASK is required to start an activity from a broadcast receiver's context.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra(PushMessageList_Activity.KEY_MESSAGE_ID, messageId);
        // Using messageId as the request code keeps each message's PendingIntent separate, so
        // UPDATE_CURRENT only replaces the extras of one with the same id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, messageId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notifications.launchNotif(context, context.getString(R.string.app_name), message, contentIntent, messageId);
    }
}
