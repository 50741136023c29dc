/*
 * Checks how the app keeps its content database current. A newer db_version triggers a full
 * background download, and a change script is applied at start and rolled back as a whole on
 * failure. Checks are spaced by an interval, a minimum version applies offline, and unreadable
 * files are recovered. Each test starts with a reachable server and a connected mobile network,
 * then changes the server content, stored preferences, network state or local files, and
 * relaunches through the shared launch helpers. Assertions count the server's logged requests by
 * method and read the local database through Database.DB.
 */
package com.selbero.azimov;

import static com.selbero.azimov.LaunchScreensTest.intent;
import static com.selbero.azimov.LaunchScreensTest.open;
import static com.selbero.azimov.LaunchStartTest.launchUntilShown;
import static com.selbero.azimov.LaunchStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.selbero.azimov.model.Database;

import contentserver.ContentServer;

/** Content updates, and the version and file checks they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchUpdateTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        Screens.freshProcess();
        Screens.device();
        // Every test begins on a connected mobile network; versionChecks later switches to no
        // network.
        network(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    /** The phone's active network: a type, or -1 for none. */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so the app sees no connection; otherwise a
        // connected NetworkInfo of that type is installed.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Sets when the app last asked the server for a new version (prefs dbPrefs, lastCheckUpdate). */
    static void lastChecked(long millis) {
        // commit writes synchronously, so the next screen opened already sees the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("dbPrefs", 0).edit()
                .putLong("lastCheckUpdate", millis).commit();
    }

    static String local(String sql) {
        // Runs the query on the app's open database and returns the result as a string.
        return Database.DB.getString(sql);
    }

    /**
     * Counts logged requests containing the text, so a test can tell one download from two.
     */
    static int count(String part) {
        int n = 0;
        for (String r : ContentServer.requests()) {
            if (r.contains(part)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Only the latest dialog is considered; an earlier one still showing is not seen.
     */
    static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** A newer db_version found when a screen opens downloads the database, swaps it in and restarts the screens. */
    @Test
    public void backgroundUpdateSwapsDatabase() {
        // The model loads at the current version before the server publishes a newer full
        // database.
        Activity whatsOn = open(intent(Events_ListToday_Activity.class), Events_ListToday_Activity.class);
        final int version = ContentServer.publishFullUpdate("UPDATE event SET name = 'Opening night on the water' WHERE serial = 1");
        lastChecked(0); // long ago: more than R.integer.database_check_delay

        // Moving to another tab starts a screen, and that start is where the version check
        // happens.
        whatsOn.findViewById(R.id.footer_2).performClick();
        final Activity events = Screens.start(shadowOf(whatsOn).getNextStartedActivity());
        // The new screen finishes itself once the new database is in place, leaving a restart
        // request behind.
        waitFor(() -> events.isFinishing());
        // Two full downloads: one at the first start and this background one.
        assertEquals(2, count("method=db_content"));
        assertEquals(Integer.toString(version), local("SELECT db_version FROM info WHERE serial = 1"));
        assertEquals("Opening night on the water", local("SELECT name FROM event WHERE serial = 1"));
        // No pending file is left at DB_PATH + .new after the swap.
        assertFalse(new File(Database.DB_PATH + ".new").exists());
        // the screens open again on the new database
        Intent again = shadowOf(events).getNextStartedActivity();
        // The restart goes to EventCategoryList_Activity, and the earlier What's on screen is
        // finished too.
        assertEquals(EventCategoryList_Activity.class.getName(), again.getComponent().getClassName());
        assertTrue(whatsOn.isFinishing());
    }

    /** At the next start the server's change script is applied to the database; the next silent check finds nothing new. */
    @Test
    public void startAppliesChangeScript() {
        launchUntilShown(R.id.button_agree);
        // publishUpdate returns the version the change script brings the database to.
        int version = ContentServer.publishUpdate("UPDATE event SET subtitle = 'Moved indoors' WHERE serial = 2");

        launchUntilShown(R.id.button_agree);
        // The second start sends the local version, 260, with db_with_version exactly once and
        // makes no second full download.
        assertEquals(1, count("method=db_with_version&v=260&cid=harbourlights&pid=locog_olymp"));
        assertEquals(1, count("method=db_content"));
        assertEquals(Integer.toString(version), local("SELECT db_version FROM info WHERE serial = 1"));
        assertEquals("Moved indoors", local("SELECT subtitle FROM event WHERE serial = 2"));

        lastChecked(0); // long ago: the next screen checks
        final Activity whatsOn = open(intent(Events_ListToday_Activity.class), Events_ListToday_Activity.class);
        // Once the silent check has been sent, a further second lets it act; the versions now
        // match, so nothing is downloaded and What's on stays open.
        waitFor(() -> count("method=db_version") > 0);
        Screens.idle(1000);
        assertEquals(1, count("method=db_content"));
        assertFalse(whatsOn.isFinishing());
    }

    /** A change script that fails on the phone is rolled back as a whole, and a full download is offered. */
    @Test
    public void failedChangeScriptRollsBack() {
        final Activity first = launchUntilShown(R.id.button_agree);
        // Creating the table locally makes the script's CREATE TABLE fail on the phone after its
        // UPDATE has already run.
        Database.DB.execSQL("CREATE TABLE local_notes (note TEXT)");
        ContentServer.publishUpdate("UPDATE event SET subtitle = 'Moved indoors' WHERE serial = 2",
                "CREATE TABLE local_notes (note TEXT)");

        final Activity loader = launchUntilShown(R.id.button_agree);
        // The failure is offered as an available update; meanwhile the version is still 260 and
        // the subtitle unchanged, so the UPDATE was undone too.
        waitFor(() -> Screens.texts(loader).contains(loader.getString(R.string.schedule_update_available)));
        assertEquals("260", local("SELECT db_version FROM info WHERE serial = 1"));
        assertFalse("Moved indoors".equals(local("SELECT subtitle FROM event WHERE serial = 2")));
        List<String> texts = Screens.texts(loader);
        assertTrue(texts.toString(), texts.contains(loader.getString(R.string.schedule_update_available)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> loader.findViewById(R.id.button_agree) != null);
        assertTrue(loader.findViewById(R.id.button_agree).isShown());
        assertEquals(1, count("method=db_content"));
    }

    /**
     * Version rules: a silent check within database_check_delay asks nothing, and the same version
     * downloads nothing; offline, a database of version 258 or more still starts, an older one doesn't.
     */
    @Test
    public void versionChecks() {
        launchUntilShown(R.id.button_agree); // the first start: the default edition, picked on the splash
        open(intent(Events_ListToday_Activity.class), Events_ListToday_Activity.class);
        // The number of checks made so far is the baseline for the two starts below.
        int checks = count("method=db_version");
        // A check stamped now keeps the next screen within database_check_delay, so it asks
        // nothing.
        lastChecked(System.currentTimeMillis());
        Screens.start(intent(EventCategoryList_Activity.class));
        Screens.idle(300);
        assertEquals(checks, count("method=db_version"));
        // With the last check long ago, the next screen asks once, and the unchanged version
        // downloads nothing.
        lastChecked(0);
        Screens.start(intent(EventCategoryList_Activity.class));
        Screens.idle(1000);
        assertEquals(checks + 1, count("method=db_version"));
        assertEquals(1, count("method=db_content"));

        // Offline with a current database, the launcher reaches the terms without an error dialog.
        network(-1);
        launchUntilShown(R.id.button_agree);
        assertFalse(dialogShowing());

        // Lowering the stored version to 257 makes the offline start fail with can_not_run and the
        // could_not_download_database_internet message.
        Database.DB.execSQL("UPDATE info SET db_version = 257 WHERE serial = 1");
        Activity old = launchUntilShown(R.id.button_agree);
        assertTrue(dialogShowing());
        List<String> texts = Screens.texts(old);
        assertTrue(texts.toString(), texts.contains(old.getString(R.string.can_not_run)));
        assertTrue(texts.toString(), texts.contains(old.getString(R.string.could_not_download_database_internet)));
    }

    /** An unreadable database file is downloaded again; an unreadable pending update is not swapped in. */
    @Test
    public void invalidDatabaseFiles() throws IOException {
        launchUntilShown(R.id.button_agree);
        File db = Database.DB_PATH;
        // Overwriting the database with plain text leaves a file SQLite can't open.
        write(db, "not a database");

        launchUntilShown(R.id.button_agree);
        // The unreadable file leads to a second full download, after which the file checks as
        // valid.
        assertEquals(2, count("method=db_content"));
        assertTrue(Database.isDbValid(db));

        // A pending update that is not a database is not swapped in; the version stays 260 and
        // nothing else is downloaded.
        write(new File(db + ".new"), "not a database either");
        launchUntilShown(R.id.button_agree);
        assertEquals(2, count("method=db_content"));
        assertEquals("260", local("SELECT db_version FROM info WHERE serial = 1"));
        // Over all three starts, exactly one db_with_version request was made.
        assertEquals(1, count("method=db_with_version"));
    }

    /**
     * Replaces the file's contents with the UTF-8 bytes of the text.
     */
    static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
