/*
 * Feeds push broadcasts into the app and follows each message through notification, hub badge,
 * inbox dialog and web page. Screens are reached through BuzzHubTest's hub and clickOption, as a
 * user would reach them. unread reads the count straight from PersistentStorage, so the tests
 * check the store as well as the screens. resume pauses and resumes the hub so it shows its
 * current badge. The last test covers the push switch in preferences and its effect when the app
 * starts again.
 */
package com.selbero.azimov;

import static com.selbero.azimov.BuzzHubTest.clickOption;
import static com.selbero.azimov.BuzzHubTest.hub;
import static com.selbero.azimov.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.selbero.azimov.fragments.WebView_F;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.UrbanAirship;
import com.urbanairship.push.PushManager;

import contentserver.ContentServer;

/** A push message is received, shows in the inbox unread, then read; the push switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuzzPushTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        Screens.freshProcess();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    /** A C2DM push as Google's service delivers it to the app. */
    static void push(String messageId, String message, String url) {
        // The intent carries the C2DM receive action, with id, text and link as string extras; any
        // of them may be null, as the tests pass.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message_id", messageId);
        push.putExtra("message", message);
        push.putExtra("url", url);
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // The broadcast is delivered on the main looper, so the looper must run before the message
        // is stored and notified.
        Screens.idle(50);
    }

    static int unread() {
        // A new store is opened and closed around a single query, so the count reflects what the
        // receiver has already written. The argument false selects the count this method reports
        // as unread.
        PersistentStorage storage = new PersistentStorage();
        storage.open(RuntimeEnvironment.getApplication());
        int count = storage.pushMessageCount(false);
        storage.close();
        return count;
    }

    /** The screen goes to the background and comes back to the front. */
    static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // Pause and then resume, followed by a looper run, so work started in onResume is done
        // before the badge is read.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Screens.idle(50);
    }

    @Test
    public void receivedMessageShowsUnreadThenRead() {
        Activity hub = hub();
        push("7", "Ferries run until 1am tonight", "http://harbourlights.example.org/news/ferries");

        // a notification that opens the inbox through the launcher
        NotificationManager notifications = (NotificationManager) hub.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the message id, 7, which is also how the test later checks that
        // it was cancelled.
        Notification notification = shadowOf(notifications).getNotification(7);
        assertNotNull(notification);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification starts Loader with the message id. Only this first step is
        // checked, not the inbox it leads to.
        assertEquals(Loader.class.getName(), opens.getComponent().getClassName());
        assertEquals(7, opens.getIntExtra(PushMessageList_Activity.KEY_MESSAGE_ID, 0));

        // the hub counts it
        resume(hub);
        // The badge is found by its tag and kept in count. The later check after the second resume
        // reads the same view.
        TextView count = (TextView) hub.getWindow().getDecorView().findViewWithTag("PushMessageCount");
        assertTrue(count.isShown());
        assertEquals("1", count.getText().toString());

        Activity inbox = Screens.start(clickOption(hub, "Messages"));
        ListView list = (ListView) inbox.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        Screens.assertReadable(inbox, "Ferries run until 1am tonight");
        // A fresh row view is built for position 0 and clicked with position 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Screens.idle(50);
        assertEquals(0, unread());
        // Opening the message both marks it read in the store and cancels notification 7.
        assertNull(shadowOf(notifications).getNotification(7));
        List<String> texts = Screens.texts(inbox);
        assertTrue(texts.toString(), texts.contains("Message") && texts.contains("Open full message"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(50);
        Intent page = shadowOf(inbox).getNextStartedActivity();
        assertEquals("http://harbourlights.example.org/news/ferries", page.getStringExtra(WebView_F.EXTRA_URL));

        resume(hub);
        // Nothing is unread any more, so after the resume the badge is hidden rather than showing
        // 0.
        assertFalse(count.isShown());
    }

    @Test
    public void unreadCountAndMessageFields() {
        Activity hub = hub();
        push("8", "Lantern parade starts at 6pm", null);
        push("9", "Fireworks moved to Sunday", "http://harbourlights.example.org/news/fireworks");
        push("10", null, null); // no text: not a message
        // Three pushes give two unread messages, because the one without text is not stored.
        assertEquals(2, unread());

        Activity inbox = Screens.start(clickOption(hub, "Messages"));
        ListView list = (ListView) inbox.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // newest first; a message without a link has only its text
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Screens.idle(50);
        // Opening one of the two drops the unread count from 2 to 1.
        assertEquals(1, unread());
        List<String> texts = Screens.texts(inbox);
        assertTrue(texts.toString(), texts.contains("Lantern parade starts at 6pm"));
        assertFalse(texts.contains("Open full message"));
        resume(hub);
        assertEquals("1", ((TextView) hub.getWindow().getDecorView().findViewWithTag("PushMessageCount")).getText().toString());
    }

    /** The app updated over an older version, whose store (version 2) had pins and ratings but no inbox yet. */
    @Test
    public void messageArrivesAfterUpdateFromAnOlderStore() {
        // The store file is created at version 2 with only the two older tables, before any screen
        // opens it. PersistentStorage therefore has to upgrade it to hold the inbox before the
        // push can be saved.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("persistentstorage.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE UserLocations (_id INTEGER PRIMARY KEY,label TEXT,latitude INTEGER,longitude INTEGER,icon TEXT);");
        old.execSQL("CREATE TABLE ImageRatings (_id INTEGER PRIMARY KEY,imageId TEXT,rating INTEGER);");
        old.setVersion(2);
        old.close();

        Activity hub = hub();
        push("7", "Ferries run until 1am tonight", "http://harbourlights.example.org/news/ferries");
        assertEquals(1, unread());
        Activity inbox = Screens.start(clickOption(hub, "Messages"));
        assertTrue(Screens.texts(inbox).contains("Ferries run until 1am tonight"));
    }

    @Test
    public void pushSwitchInPreferences() {
        Activity hub = hub();
        // 999 is the id of the hub's Preferences menu item; the click queues the preferences
        // screen's start.
        shadowOf(hub).clickMenuItem(999); // Preferences
        PreferenceActivity prefs = (PreferenceActivity) Screens.start(shadowOf(hub).getNextStartedActivity());
        Screens.idle(50);
        CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(prefs.getString(R.string.pref_airmail_enabled));
        // Push starts switched off until the user enables it.
        assertFalse(box.isChecked());
        assertNotNull(shown(prefs.getWindow().getDecorView(), "Enable push notifications"));

        ListView list = prefs.getListView();
        // The box is found by identity among the adapter's items and clicked through the list, as
        // a user's tap would be, so the preference's own click handling toggles and saves it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == box) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(box.isChecked());
        assertTrue(PushManager.shared().isPushEnabled());
        // the next start of the app keeps it on
        PushManager.disablePush();
        UrbanAirship.initAirMail(hub);
        assertTrue(PushManager.shared().isPushEnabled());
        assertTrue(Prefs.getInstance(hub).get(hub.getString(R.string.pref_airmail_enabled), false));
    }
}
