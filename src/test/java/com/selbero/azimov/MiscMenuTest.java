/*
 * Drives the about page and the preferences screen the way a user reaches them, through the
 * options menu of What's on. The about test checks the page texts and the feedback mail handed to
 * a chooser. It also checks that only the third tap on the logo clears the stored last-update
 * time. The preferences test taps the push check box twice and checks that the stored preference
 * and the push manager follow each toggle. Each test starts the content server and resets the
 * model first.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;

/** The about page and the app preferences, reached from the options menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiscMenuTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        // Without this, a model left initialised by an earlier test in the same JVM would make the
        // app skip its first-start path.
        MiscWhatsOnTest.freshProcess();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    /**
     * Searches the view tree depth first for the first button whose text equals the label exactly.
     * It returns null when none matches, so a caller that clicks the result fails with a
     * NullPointerException when the label is missing.
     */
    private static Button button(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aboutPageShowsTheFestivalAndSendsFeedback() {
        Activity whatsOn = MiscWhatsOnTest.whatsOn();
        MiscWhatsOnTest.clickMenu(whatsOn, "About");
        // The menu click only records the intent it starts; the about activity is then built from
        // that recorded intent.
        Activity about = Screens.start(shadowOf(whatsOn).getNextStartedActivity());

        List<String> texts = Screens.texts(about);
        assertTrue(texts.containsAll(Arrays.asList("Rate this app", "Visit website", "Tell a friend", "Send feedback",
                "Five days of music, theatre, art, food and sport around the harbour, 12 to 16 December 2026.")));

        button(about.getWindow().getDecorView(), "Send feedback").performClick();
        Intent mail = MiscWhatsOnTest.chosen(about);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject's value is empty in the settings table: its default applies.
        assertEquals("Festival guide feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The third tap on the logo makes the next start check for new content.
        SharedPreferences dbPrefs = about.getSharedPreferences("dbPrefs", 0);
        // A known nonzero value is stored first, so the test can tell an untouched value (1234)
        // from a cleared one (0).
        dbPrefs.edit().putLong("lastCheckUpdate", 1234L).commit();
        about.findViewById(R.id.info_image).performClick();
        about.findViewById(R.id.info_image).performClick();
        // After two taps the value is still 1234, so the earlier taps change nothing.
        assertEquals(1234L, dbPrefs.getLong("lastCheckUpdate", -1));
        about.findViewById(R.id.info_image).performClick();
        assertEquals(0L, dbPrefs.getLong("lastCheckUpdate", -1));
    }

    @Test
    public void preferencesSwitchPushAndShowTheVersions() {
        Activity whatsOn = MiscWhatsOnTest.whatsOn();
        MiscWhatsOnTest.clickMenu(whatsOn, "Preferences");
        Activity prefs = Screens.start(shadowOf(whatsOn).getNextStartedActivity());

        List<String> texts = Screens.texts(prefs);
        assertTrue(texts.toString(), texts.contains("Push notifications"));
        assertTrue(texts.toString(), texts.contains("Enable push notifications"));
        assertTrue(texts.toString(), texts.contains("Live Build v1 - Database v" + ContentServer.dbVersion()));

        ListView list = (ListView) prefs.findViewById(android.R.id.list);
        // Rows: the push category, its check box, the versions.
        int row = 1;
        // The same row is clicked twice. The first click turns push on in both the stored
        // preference and the push manager, and the second click turns both off.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        SharedPreferences stored = prefs.getSharedPreferences("prefs", 0);
        // The preference key is read from the string resource, so the test follows the key the app
        // itself uses.
        assertTrue(stored.getBoolean(prefs.getString(R.string.pref_airmail_enabled), false));
        assertTrue(PushManager.shared().isPushEnabled());

        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // The default is true here, so a missing key fails the assertion instead of passing on the
        // default.
        assertFalse(stored.getBoolean(prefs.getString(R.string.pref_airmail_enabled), true));
        assertFalse(PushManager.shared().isPushEnabled());
    }
}
