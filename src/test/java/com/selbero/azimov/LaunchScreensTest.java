/*
 * Drives the app's screens under Robolectric against a local content server, checking the product
 * list, home routing from the title logo, footer and drop-down navigation, and deep links. Each
 * test reaches its screen through open, which pumps the main looper with LaunchStartTest's waitFor
 * and followTo. Along the way it starts every activity the previous one asked for, until the
 * wanted class is on screen. Settings rows pushed with ContentServer.publishUpdate before open
 * change how the app behaves once it loads its database. Most assertions read the intent an
 * activity asked to start, through its Robolectric shadow, instead of starting that activity.
 */
package com.selbero.azimov;

import static com.selbero.azimov.LaunchStartTest.followTo;
import static com.selbero.azimov.LaunchStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.actionbarsherlock.app.ActionBar;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;

import contentserver.ContentServer;

/** The product list, home routing, section navigation and deep links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreensTest {

    /**
     * The server must be listening before any screen starts, because opening a screen can download
     * content; Screens.freshProcess and Screens.device then prepare the app state the tests share.
     */
    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        Screens.freshProcess();
        Screens.device();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start it again on
        // ContentServer.PORT.
        ContentServer.stop();
    }

    /**
     * An explicit intent built on the Robolectric application context, so no running activity is
     * needed; LaunchUpdateTest uses it too.
     */
    static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Starts a screen; with no model yet, Azimov_Activity initialises it and restarts the screen. */
    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // requireInit is read before the start: when it is true, the first activity is expected to
        // finish and ask for the real screen, so that request must be picked up before following
        // on.
        boolean init = Model.requireInit();
        final Activity first = Screens.start(intent);
        if (init) {
            // Waiting until the first screen is finishing means its restart request is already
            // recorded; otherwise getNextStartedActivity could still return null.
            waitFor(() -> first.isFinishing());
            // The restarted screen can hand on to further activities, so followTo keeps following
            // until an instance of the requested class appears.
            return followTo(Screens.start(shadowOf(first).getNextStartedActivity()), screen);
        }
        return followTo(first, screen);
    }

    /** The server's product list; a product's details launch the guide for it. */
    @Test
    public void productListLaunchesChosenEdition() {
        // the launcher has run (its showMultiEventPicker starts the list with this intent)
        LaunchStartTest.launchUntilShown(R.id.button_agree);
        // launchUntilShown ran first, so the content database and app state exist; the picker
        // itself is started directly.
        final Activity picker = Screens.start(intent(MultiEventPicker_Activity.class));
        final ListView list = (ListView) picker.findViewById(android.R.id.list);
        // The adapter stays null until the server's product list has arrived, hence the null check
        // before getCount; two products are expected.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // On failure, the message lists every request the server saw and the picker's visible
        // texts.
        assertTrue(ContentServer.requests() + " " + Screens.texts(picker), LaunchStartTest.requested("method=pid_list&cid=harbourlights"));

        Screens.assertReadable(picker, "Harbour Lights Family Weekend");
        // Tapping a product keeps the picker on screen and shows its details, including the
        // location formatted through R.string.location_x.
        Screens.tap(picker, "Harbour Lights Family Weekend");
        Screens.idle(200);
        Screens.assertReadable(picker, "Harbour Lights Family Weekend");
        Screens.assertReadable(picker, picker.getString(R.string.location_x, "Bristol"));

        // Launching the guide stores the product id under multievent_pid, asks for Loader and
        // finishes the picker.
        Screens.tap(picker, picker.getString(R.string.launch_event_guide));
        assertEquals("harbourlightsfamily2026", Prefs.getInstance(picker).get("multievent_pid", null));
        assertEquals(Loader.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(picker.isFinishing());
    }

    /** The title logo goes home; Main routes to the first activity set in the content database. */
    @Test
    public void logoRoutesHomeToFirstActivity() {
        // The setting names the class Main should route to; it is published before open so the app
        // loads it with the database.
        ContentServer.publishUpdate("INSERT INTO settings (name, value) VALUES ('first_activity_class', "
                + "'com.selbero.azimov.EventCategoryList_Activity')");
        Activity whatsOn = open(intent(Events_ListToday_Activity.class), Events_ListToday_Activity.class);
        // The click only records an intent for Main; the test starts that intent itself below.
        whatsOn.findViewById(R.id.title_img).performClick();
        Intent home = shadowOf(whatsOn).getNextStartedActivity();
        assertEquals(Main.class.getName(), home.getComponent().getClassName());

        Activity main = Screens.start(home);
        // Main forwards and finishes itself, and followTo starts what it asked for until
        // EventCategoryList_Activity is reached.
        Activity first = followTo(main, EventCategoryList_Activity.class);
        assertTrue(main.isFinishing());
        // The default of 0 makes the check fail if the tab position extra is missing.
        assertEquals(R.id.footer_1, first.getIntent().getIntExtra(FooterTabbar_F.KEY_POSITION, 0));
    }

    /** A footer tab starts its section, brought to front, with its own tab selected. */
    @Test
    public void footerTabOpensSection() {
        Activity whatsOn = open(intent(Events_ListToday_Activity.class), Events_ListToday_Activity.class);
        // The footer's labels already include Places, so that tab exists on this screen.
        assertTrue(Screens.texts(whatsOn).contains("Places"));
        whatsOn.findViewById(R.id.footer_3).performClick();
        Intent next = shadowOf(whatsOn).getNextStartedActivity();
        assertEquals(Places_GMap_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.id.footer_3, next.getIntExtra(FooterTabbar_F.KEY_POSITION, 0));
        // Masking with the two flags checks that both CLEAR_TOP and SINGLE_TOP are set, whatever
        // other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        Activity places = Screens.start(next);
        Screens.idle(300);
        assertTrue(Screens.texts(places).contains("Places"));
    }

    /** The navigation with ActionBarSherlock switched on in the content database: the drop-down replaces the footer. */
    @Test
    public void actionBarDropDownOpensSection() {
        // With useActionBarSherlock on before open, the screen builds the list navigation instead
        // of the footer.
        ContentServer.publishUpdate("INSERT INTO settings (name, value) VALUES ('useActionBarSherlock', '1')");
        Events_ListToday_Activity whatsOn = open(intent(Events_ListToday_Activity.class), Events_ListToday_Activity.class);
        ActionBar bar = whatsOn.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        // In this mode no footer view exists at all, so findViewById returns null.
        assertEquals(null, whatsOn.findViewById(R.id.footer_1));

        // Selecting item 3 in code fires the navigation callback as a user choice would; the idle
        // lets it ask for the section.
        bar.setSelectedNavigationItem(3);
        Screens.idle(200);
        Intent next = shadowOf(whatsOn).getNextStartedActivity();
        assertEquals(LiveXp_Activity.class.getName(), next.getComponent().getClassName());
        // The extra is read by the literal key KEY_POSITION and holds the list index 3; a default
        // of -1 makes a missing extra fail.
        assertEquals(3, next.getIntExtra("KEY_POSITION", -1));
    }

    static Intent link(String path, Class<? extends Activity> screen) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("joinin://open/" + path))
                .setClass(RuntimeEnvironment.getApplication(), screen);
    }

    /** A link to an event opens its details. */
    @Test
    public void eventLinkOpensEvent() {
        Activity event = open(link("event/opening-night", Event_Activity.class), Event_Activity.class);
        // Details load asynchronously, so the test waits for the name first; if it never appears,
        // the message prints every text on screen.
        waitFor(() -> Screens.texts(event).contains("Opening night"));
        assertTrue(Screens.texts(event).toString(), Screens.texts(event).contains("Opening night"));
    }

    /** Deep links: a link to a venue opens its details. */
    @Test
    public void venueLinkOpensVenue() {
        Activity venue = open(link("venue/harbourside-stage", Venue_Activity.class), Venue_Activity.class);
        waitFor(() -> Screens.texts(venue).contains("Harbourside Stage"));
        assertTrue(Screens.texts(venue).toString(), Screens.texts(venue).contains("Harbourside Stage"));
    }

    /** Deep links: index links, the old numeric form, and links the app can't resolve (back to the launcher). */
    @Test
    public void linksToIndexAndVenueAndUnknown() {
        // Event_Activity also resolves index links and shows the index's name.
        Activity index = open(link("index/night-owls", Event_Activity.class), Event_Activity.class);
        waitFor(() -> Screens.texts(index).contains("The Night Owls"));
        assertTrue(Screens.texts(index).toString(), Screens.texts(index).contains("The Night Owls"));

        // Screens.start is enough here, because the earlier open has already initialised the
        // model.
        Activity numeric = Screens.start(link("event/2", Event_Activity.class));
        waitFor(() -> Screens.texts(numeric).contains("The Night Owls live"));
        assertTrue(Screens.texts(numeric).toString(), Screens.texts(numeric).contains("The Night Owls live"));

        // Three failures: an unknown slug, a path without an id, and a type the link handler
        // doesn't resolve.
        for (String bad : new String[] {"event/no-such-event", "event", "ticket/1"}) {
            // finished in onCreate, so Android neither starts nor resumes it
            Activity unknown = Robolectric.buildActivity(Event_Activity.class, link(bad, Event_Activity.class)).create().get();
            assertTrue(bad, unknown.isFinishing());
            // Each bad link hands over to Loader, the launcher.
            assertEquals(bad, Loader.class.getName(),
                    shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
