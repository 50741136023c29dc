/*
 * Checks the venue screens: the A to Z list, category lists sorted by name or distance, a venue's
 * details and schedule, its getting-there links, and a category list with the top filter bar after
 * a rotation. Each test starts its screen through open, which follows the first download and
 * restart. List rows are read as joined texts taken from fresh adapter views, and rows are clicked
 * the way a finger does. Some tests call the model's queries directly to pin down ordering and
 * filtering rules. Intents the screens start are taken from the shadow activity and checked by
 * class and extras.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;

/** Venue lists, venue details and getting there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PlacesVenueTest {

    /**
     * Every screen fetches its content from this server, so it must be listening before open runs.
     */
    @Before
    public void startServer() throws Exception {
        ContentServer.start(ContentServer.PORT);
        // Each test is a fresh start of the app: its model is set up again, as in a new process.
        com.selbero.azimov.model.Model.CONTEXT = null;
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * Robolectric's application context, used to build explicit intents for the app's activities.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a screen; the first one downloads the content and restarts itself. */
    static Activity open(Intent intent) {
        Screens.device();
        // Allows 1.5 s after each start for a next screen to be launched; the extra half second
        // lets lists fill on the last one.
        Activity activity = Screens.follow(Screens.start(intent), 1500);
        Screens.idle(500);
        return activity;
    }

    /** The rows of the screen's list, each as the texts it shows joined by " / ". */
    static List<String> rows(Activity activity) {
        ListView list = EventsTest.findView(activity.getWindow().getDecorView(), ListView.class);
        List<String> rows = new ArrayList<String>();
        // Rows are built by asking the adapter for a view at every position, so rows scrolled off
        // screen are read too, not just the ListView's children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a new row instead of reusing one
            // that shows another position.
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<String>();
            collect(row, texts);
            // Texts are joined in view-tree order; for example, a title and its subtitle give "Old
            // Market Hall / Theatre and workshops".
            rows.add(String.join(" / ", texts));
        }
        return rows;
    }

    static void collect(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, so hidden
        // labels never reach the row text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so they add no empty segments between the " / " separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Lays the window out as the phone's screen does after a change. */
    static void layout(Activity activity) {
        Screens.idle(100);
        View root = activity.getWindow().getDecorView();
        // Measuring at EXACTLY the current size and laying out again makes the ListView rebuild
        // its children for a new selection without waiting for a frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    /** Clicks the list row whose texts start with the given text, as a finger does. */
    static void clickRow(Activity activity, String text) {
        ListView list = EventsTest.findView(activity.getWindow().getDecorView(), ListView.class);
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // A prefix match lets callers give only the first texts of a row, such as "Travel
            // alerts" for the whole alert row.
            if (rows.get(i).startsWith(text)) {
                // getChildAt only covers the rows on screen, so a row outside the visible range is
                // scrolled to first and the list is laid out again.
                if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                    list.setSelection(i);
                    layout(activity);
                }
                // Child indexes count from the first visible row, so position i is child i minus
                // the first visible position.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // Only the row's first text is looked for, since the joined row text is not the
                // text of any single view.
                if (PlacesMapTest.findText(row, text.split(" / ")[0]) == null) {
                    throw new AssertionError(text + " not shown at row " + i + " of " + list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition());
                }
                View target = PlacesMapTest.clickable(row, text.split(" / ")[0]);
                // A row whose own view handles clicks gets performClick; otherwise the list's item
                // click runs with the adapter's id, as a tap on a plain row would.
                if (target != null && target.hasOnClickListeners()) {
                    target.performClick();
                } else {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                Screens.idle(300);
                return;
            }
        }
        // Reached only when no row starts with the text, and the message lists every row.
        throw new AssertionError(text + " not in " + rows);
    }

    /** The activity the screen started last, checked to be of the given class. */
    static Intent started(Activity activity, Class<?> type) {
        // Takes the intent off the shadow's queue, so two calls in a row return two different
        // started screens; with none queued, next is null and the check throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The venues A to Z; a tap opens the venue. */
    @Test
    public void venuesAtoZ() {
        Activity list = open(new Intent(app(), Places_ListABC_Activity.class));
        List<String> rows = rows(list);
        // Row 0 is the "All" entry, and the venues follow it, compared by their first text only.
        assertEquals("All", rows.get(0));
        List<String> names = new ArrayList<String>();
        for (String row : rows.subList(1, rows.size())) {
            names.add(row.split(" / ")[0]);
        }
        assertEquals(java.util.Arrays.asList("Castle Park Tent", "Central Library", "Harbour Sports Ground", "Harbourside Stage",
                "Lantern Workshop", "Old Market Hall", "Riverside Gallery"), names);
        // The first venue's name must have room to be read and enough contrast against the solid
        // colour behind it.
        Screens.assertReadable(list, "Castle Park Tent");
        clickRow(list, "Harbourside Stage");
        assertEquals(1, started(list, Venue_Activity.class).getIntExtra("serial", 0));
    }

    /** A category opens its venues, by name or by distance from the user. */
    @Test
    public void categoryVenuesSortedByNameOrDistance() {
        Activity categories = open(new Intent(app(), VenueCategoryList_Activity.class));
        assertTrue(Screens.texts(categories).containsAll(java.util.Arrays.asList("Galleries and halls", "Info points", "Sports grounds", "Stages")));
        PlacesMapTest.clickable(categories.getWindow().getDecorView(), "Stages").performClick();
        Intent details = started(categories, VenueCategoryDetails_Activity.class);
        // Stages is category serial 1, passed to the details screen in this extra.
        assertEquals(1, details.getIntExtra("venueCategorySerial", 0));
        List<String> rows = rows(open(details));
        // Row 0 is the category's heading, as the single "[Stages]" row in the rotation test
        // shows, so the venues start at row 1 in name order.
        assertTrue(rows.get(1).startsWith("Castle Park Tent") && rows.get(2).startsWith("Harbourside Stage"));

        // The rule: by name without a location (or when sorting by name), nearest first by distance.
        assertEquals("[2, 1]", venueOrder(1, 2, null));
        // Without a location, both sort choices give the same name order. With a location, the
        // nearer venue comes first, so the two points give opposite orders, and an unknown
        // category gives no rows.
        assertEquals("[2, 1]", venueOrder(1, 1, null));
        assertEquals("[1, 2]", venueOrder(1, 1, location(51.4500, -2.5990)));
        assertEquals("[2, 1]", venueOrder(1, 1, location(51.4562, -2.5875)));
        assertEquals("[]", venueOrder(99, 1, location(51.4562, -2.5875)));
    }

    static android.location.Location location(double lat, double lon) {
        android.location.Location location = new android.location.Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    static String venueOrder(int category, int sortBy, android.location.Location location) {
        // venuesQuery only builds the SQL and its arguments; the test runs it on the app's
        // database itself and keeps the order the rows come back in.
        com.selbero.azimov.util.SqlQuery query = com.selbero.azimov.model.VenueCategory.venuesQuery(category, -1, sortBy, location);
        android.database.Cursor cursor = com.selbero.azimov.model.Database.DB.query(query.sql, query.selectionArgs);
        List<Integer> serials = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            serials.add(cursor.getInt(0));
        }
        cursor.close();
        return serials.toString();
    }

    /** The venue's details, schedule and sub-venues; the phone number is dialled. */
    @Test
    public void venueDetails() {
        // Venue 3 has a sub-venue and a schedule that includes an event with no time set yet.
        Activity venue = open(new Intent(app(), Venue_Activity.class).putExtra("serial", 3));
        List<String> rows = rows(venue);
        assertEquals("Old Market Hall / Theatre and workshops", rows.get(0));
        assertTrue(rows.containsAll(java.util.Arrays.asList("Spots at this venue", "Lantern Workshop", "Schedule",
                "Sun 13 Dec, 3:00PM / The Tide Keeper", "Time to be announced / Surprise guest")));
        // The phone row's click starts an intent whose data is a tel: URI built from the venue's
        // number.
        clickRow(venue, "Phone number");
        Intent dial = shadowOf(venue).getNextStartedActivity();
        assertEquals("tel:0117 000 0003", dial.getDataString());
    }

    /** A spot inside a venue lists its own events; a venue's events of a day can be narrowed to event categories. */
    @Test
    public void spotEventsAndDayEventsByCategory() {
        // Opening the venue screen sets up the app's model and database, which the direct queries
        // below need.
        open(new Intent(app(), Venue_Activity.class).putExtra("serial", 6));
        android.database.Cursor spot = new com.selbero.azimov.model.Venue(6).eventsWithDetails(); // as its Events list reads them
        assertEquals(1, spot.getCount());
        spot.moveToFirst();
        // Column 1 of this cursor holds the event title.
        assertEquals("Lantern making workshop", spot.getString(1));
        spot.close();

        java.util.Date day = com.selbero.azimov.util.DateUtil.midnight(new java.util.GregorianCalendar(2026, 11, 12, 12, 0).getTime());
        // Called with one day, a top filter, the venue serial and the category string "3"; in this
        // cursor the title sits in column 2, not in column 1 as with eventsWithDetails.
        android.database.Cursor byCategory = com.selbero.azimov.model.Venue.place_events(day, -1, 6, "3");
        // The null check comes first, so a missing cursor fails with this message and not with a
        // NullPointerException.
        assertTrue("place_events gave no rows", byCategory != null && byCategory.moveToFirst());
        assertEquals("Lantern making workshop", byCategory.getString(2));
        assertEquals(1, byCategory.getCount());
        byCategory.close();
    }

    /** Getting there, with the journey planner link and the venue's travel alert. */
    @Test
    public void gettingThere() {
        Activity venue = open(new Intent(app(), Venue_Activity.class).putExtra("serial", 1));
        List<String> rows = rows(venue);
        // The travel alert row appears only after the incidents file is downloaded, so the rows
        // are read again every 200 ms for up to 5 s.
        for (int wait = 0; wait < 25 && !rows.contains("Travel alerts / Data from Transport Direct"); wait++) {
            Screens.idle(200);
            rows = rows(venue);
        }
        // Using rows.toString() as the message shows every row when one is missing.
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Getting there", "Plan your journey / To your Games venue",
                "Plan your journey / Using Google Maps", "Travel alerts / Data from Transport Direct")));
        assertTrue(ContentServer.requests().contains("/files/places/VenueIncidents.xml"));
        clickRow(venue, "Plan your journey / To your Games venue");
        String journey = started(venue, WebView_Activity.class).getStringExtra(com.selbero.azimov.fragments.WebView_F.EXTRA_URL);
        // Only the start of the URL and the destination parameter are checked, not the whole link.
        assertTrue(journey, journey.startsWith(ContentServer.root() + "files/places/journey.html?from=") && journey.contains("&to=BRS-QUAY&date="));
        clickRow(venue, "Travel alerts");
        // The full URL of the venue's travel news page is compared.
        assertEquals(ContentServer.root() + "files/places/travel_news_quay.html",
                started(venue, WebView_Activity.class).getStringExtra(com.selbero.azimov.fragments.WebView_F.EXTRA_URL));
    }

    /** A category's venues with the top filter bar switched on in the content database: after a rotation a tab still filters the venues. */
    @Test
    public void categoryVenuesTopFilterAfterRotation() {
        // Published before the first open, so the downloaded content already has the top filter
        // setting switched on.
        ContentServer.publishFullUpdate("INSERT INTO settings (name, value) VALUES ('CONFIG_enable_topfilter_event_category_events', '1')");
        Activity categories = open(new Intent(app(), VenueCategoryList_Activity.class));
        PlacesMapTest.clickable(categories.getWindow().getDecorView(), "Stages").performClick();
        // The details screen is built with its own controller, not through Screens.start, so the
        // test can call recreate on it to stand in for a rotation.
        org.robolectric.android.controller.ActivityController<VenueCategoryDetails_Activity> details = org.robolectric.Robolectric
                .buildActivity(VenueCategoryDetails_Activity.class, started(categories, VenueCategoryDetails_Activity.class)).setup();
        Screens.idle(500);
        // recreate destroys the activity and builds it again from its saved state, and the tabs
        // must still filter afterwards.
        details.recreate();
        Screens.idle(500);
        Screens.tap(details.get(), "Sport");
        Screens.idle(500);
        // Only the category heading is left, because no stage venue falls under the Sport tab.
        assertEquals("[Stages]", rows(details.get()).toString()); // the stages are See & do venues
        Screens.tap(details.get(), "See & do");
        Screens.idle(500);
        List<String> rows = rows(details.get());
        assertTrue(rows.toString(), rows.get(1).startsWith("Castle Park Tent") && rows.get(2).startsWith("Harbourside Stage"));
    }
}
