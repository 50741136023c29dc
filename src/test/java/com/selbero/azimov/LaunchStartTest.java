/*
 * Runs the launcher as its icon would against a local content server, checking the first-start
 * download, the error dialog when the server is down, an interstitial picture from the content
 * database, and the terms of use. The static helpers here are shared by the other launch tests.
 * launchUntilShown starts Loader and waits for a view or a non-progress dialog. waitFor and
 * followTo pump the main looper within a 15-second limit, and requested searches the server's
 * request log.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.selbero.azimov.fragments.Interstitial_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;

import contentserver.ContentServer;

/** The launcher, its content download, the interstitial and the terms of use. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchStartTest {

    /** A 16x16 PNG, the interstitial picture a settings editor would upload. */
    static final String PICTURE = "89504e470d0a1a0a0000000d49484452000000100000001008060000001ff3ff61000000194944"
            + "415478da6338639cf69f12cc306ac0a801a3060c17030006e5641ff11f523b0000000049454e44ae426082";

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        // Screens.device is not called here; launchUntilShown applies it on every launch.
        Screens.freshProcess();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    /** Starts the launcher as its icon does and runs it until it shows a view with the given id. */
    static Activity launchUntilShown(final int viewId) {
        Screens.device();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches what the home screen sends, aimed explicitly
        // at Loader.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Loader.class.getName());
        final Activity loader = Screens.firstStart(Screens.start(main));
        // The wait ends on the wanted view or on any other showing dialog, so an error AlertDialog
        // also ends it instead of running out the 15 seconds.
        waitFor(() -> loader.findViewById(viewId) != null && loader.findViewById(viewId).isShown()
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)); // not the download's progress
        // The launcher is returned even if the wait timed out; callers' own assertions catch that
        // case.
        return loader;
    }

    /** Runs the main looper, letting background work answer, until the condition holds (at most 15 s). */
    static void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time; a condition that never holds costs 15 seconds and then
        // returns silently, leaving the check to callers.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round advances the main looper by 100 ms, so results posted from background
            // work get delivered.
            Screens.idle(100);
        }
    }

    /** Follows started activities until one of the given class is on screen. */
    static <T extends Activity> T followTo(Activity activity, Class<T> target) {
        long end = System.currentTimeMillis() + 15000;
        while (!target.isInstance(activity) && System.currentTimeMillis() < end) {
            Screens.idle(100);
            // One queued start request is taken per round; intents without a component are left
            // unstarted.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The loop then watches the newly started activity, so each hop is followed in
                // turn.
                activity = Screens.start(next);
            }
        }
        // If time ran out first, the message names the activity actually reached.
        assertTrue("reached " + activity, target.isInstance(activity));
        // A last idle lets the target screen finish loading before callers inspect it.
        Screens.idle(300);
        return target.cast(activity);
    }

    /**
     * True if any request the server logged contains the text, for example a method together with
     * its parameters.
     */
    static boolean requested(String part) {
        for (String r : ContentServer.requests()) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** First start downloads the content database, then the terms, then What's on. */
    @Test
    public void firstStartDownloadsContentAndShowsWhatsOn() {
        // A shown agree button means the download has finished and the terms are on screen.
        Activity loader = launchUntilShown(R.id.button_agree);
        assertTrue(requested("method=db_content&cid=harbourlights&pid=locog_olymp"));
        // The file name in Database.DB_FOLDER matches the pid in the request above.
        File db = new File(Database.DB_FOLDER + "locog_olymp");
        assertTrue(db.getPath(), db.isFile());
        // The model's info reports the version the server published, so the downloaded file is the
        // one loaded.
        assertEquals(ContentServer.dbVersion(), Model.INFO.dbVersion());

        loader.findViewById(R.id.button_agree).performClick();
        Activity whatsOn = followTo(loader, Events_ListToday_Activity.class);
        assertTrue(loader.isFinishing());
        // Acceptance is read from the default shared preferences under PREF_TERMSOFUSE_ACCEPTED.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(whatsOn)
                .getBoolean("PREF_TERMSOFUSE_ACCEPTED", false));
        List<String> texts = Screens.texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("What's on"));
    }

    /** The harmless mistake: with the server down the launcher says it can't run, and Close ends it. */
    @Test
    public void serverDownShowsCrashDialog() {
        // With the server stopped before launching, the download fails.
        ContentServer.stop();
        // The agree button never appears here; launchUntilShown returns because the error dialog
        // is not a ProgressDialog.
        Activity loader = launchUntilShown(R.id.button_agree);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        List<String> texts = Screens.texts(loader);
        assertTrue(texts.toString(), texts.contains(loader.getString(R.string.can_not_run)));
        // Besides the general can_not_run text, the dialog shows the database error message.
        assertTrue(texts.toString(), texts.contains("Error opening the database"));

        // The negative button ends the launcher without asking for any other screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle(100);
        assertTrue(loader.isFinishing());
        assertNull(shadowOf(loader).getNextStartedActivity());
    }

    /** A picture set in the content database shows between splash and terms; a tap opens its link. */
    @Test
    public void interstitialPictureShowsThenTerms() {
        // Two updates: the picture bytes as a blob literal in resources, and the link a tap opens
        // in settings.
        ContentServer.publishUpdate(
                "INSERT INTO resources (name, value) VALUES ('info_interstitial_picture', X'" + PICTURE + "')",
                "INSERT INTO settings (name, value) VALUES ('INFO_interstitial_picture_link', 'http://example.org/sponsor')");
        // The wait ends on the interstitial image, before the terms appear.
        final Activity loader = launchUntilShown(R.id.interstitial_image);
        ImageView picture = (ImageView) loader.findViewById(R.id.interstitial_image);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        // A width of 16 shows the stored bytes were decoded into a bitmap at their own size.
        assertEquals(16, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        picture.performClick();
        // The tap opens a chooser, and the actual view intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(loader).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/sponsor", view.getDataString());

        // after info_interstitial_duration_secs (2 s by default) the terms follow
        waitFor(() -> loader.findViewById(R.id.button_agree) != null);
        assertTrue(loader.findViewById(R.id.button_agree).isShown());
        // Once the terms show, the container no longer holds the interstitial fragment.
        assertFalse(((Loader) loader).getSupportFragmentManager().findFragmentById(R.id.container) instanceof Interstitial_F);
    }

    /** The terms of use from assets; declining ends the app without accepting. */
    @Test
    public void declineTermsEndsTheApp() {
        Activity loader = launchUntilShown(R.id.button_disagree);
        assertTrue(Screens.texts(loader).contains(loader.getString(R.string.Disagree)));
        // The shadow WebView records the last loaded URL, here the terms file in the app's assets.
        assertEquals("file:///android_asset/TermsOfUse.txt",
                shadowOf((android.webkit.WebView) loader.findViewById(R.id.webview)).getLastLoadedUrl());

        loader.findViewById(R.id.button_disagree).performClick();
        assertTrue(loader.isFinishing());
        assertNull(shadowOf(loader).getNextStartedActivity());
        // The preference keeps its default of false after declining.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(loader)
                .getBoolean("PREF_TERMSOFUSE_ACCEPTED", false));
    }
}
