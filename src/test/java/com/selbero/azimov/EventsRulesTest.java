/*
 * Tests the rules below What's on and search without the screens: the event query, the festival
 * day's time window and the matching of search words. whatsOn() is called first only so that the
 * model is set up and loaded. The queries then run directly on the model, and their cursors are
 * turned into sorted serial lists for exact comparison. The window test writes the time filter the
 * way the filter screen saves it and broadcasts the change, as that screen does.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules What's on and search rest on: the event query, the festival day's time window, search matching. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsRulesTest extends EventsTest {

    /** Event.eventsQuery: start time from the day (24 h, or up to an end), top filter, categories, What's on only. */
    @Test
    public void eventQueryByDayWindowAndCategory() {
        // The returned activity is not needed; the launch loads the model that Event and Search
        // query.
        whatsOn();
        // With no end date, the query covers 24 hours from hour 0 of day 12.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), serials(day(12, 0), null, -1, null));
        // The window from hour 18 to hour 20 of day 12 keeps only serials 1 to 3 of that day's
        // six.
        assertEquals(Arrays.asList(1, 2, 3), serials(day(12, 18), day(12, 20), -1, null));
        assertEquals(Arrays.asList(12, 13, 14), serials(day(14, 0), null, -1, null));
        // Top filter 1, which EventsTopFilterTest shows to be Sport, leaves only serial 5; -1
        // means All.
        assertEquals(Arrays.asList(5), serials(day(12, 0), null, 1, null));
        // Categories are passed as a comma-separated string of serials. A single category keeps
        // serial 5 here, and "1,3" below keeps every event of the day except 5.
        assertEquals(Arrays.asList(5), serials(day(12, 0), null, -1, "5"));
        assertEquals(Arrays.asList(1, 2, 3, 4, 6), serials(day(12, 0), null, -1, "1,3"));
        // A top filter with no events that day gives an empty list, not an error.
        assertEquals(Arrays.asList(), serials(day(12, 0), null, 3, null));
    }

    /** The time window of What's on: hours before the midnight hour belong to the night after the picked day. */
    @Test
    public void festivalDayEndsAtTheMidnightHour() {
        Activity whatsOn = whatsOn();
        pickDay(whatsOn, 0);
        List<String> texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("Late light DJ set"));
        assertTrue(texts.contains("Opening after-party"));

        // Hours 0 to 3 are taken from the night after the picked day, so only the after-party
        // remains.
        window(whatsOn, 0, 3);
        texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("Opening after-party"));
        assertFalse(texts.contains("Late light DJ set"));
        assertFalse(texts.contains("Harbour swim"));

        // The window 20 to 23 keeps the evening DJ set and excludes the after-party, which falls
        // in the early hours after midnight.
        window(whatsOn, 20, 23);
        texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("Late light DJ set"));
        assertFalse(texts.contains("Opening after-party"));
        assertFalse(texts.contains("Opening night"));
    }

    /** Search: every word must be in the search text, in any order, within the top filter. */
    @Test
    public void searchMatching() {
        Activity activity = whatsOn();
        assertEquals(Arrays.asList(9, 17), search(activity, "tide keeper", -1, "event"));
        // Upper-case words in reverse order give the same result, so matching ignores case and
        // word order.
        assertEquals(Arrays.asList(9, 17), search(activity, "KEEPER Tide", -1, "event"));
        // Both words must match, so one missing word empties the result.
        assertEquals(Arrays.asList(), search(activity, "tide lantern", -1, "event"));
        assertEquals(Arrays.asList(9, 11, 17, 18, 21), search(activity, "market", 2, "event"));
        // Adding a word to "market" within top filter 2 narrows five events to two.
        assertEquals(Arrays.asList(11, 18), search(activity, "food market", 2, "event"));
        assertEquals(Arrays.asList(), search(activity, "market", 1, "event"));
        // The table argument chooses what is searched: venues and event types give their own
        // serials.
        assertEquals(Arrays.asList(6), search(activity, "lantern", -1, "venue"));
        assertEquals(Arrays.asList(3), search(activity, "lantern", -1, "event_type"));
        // An empty text matches nothing rather than everything.
        assertEquals(Arrays.asList(), search(activity, "", -1, "event"));
    }

    private static Date day(int day, int hour) {
        // Building the date in the festival time zone keeps the hours festival-local whatever the
        // JVM's default zone is.
        java.util.Calendar c = java.util.Calendar.getInstance(com.selbero.azimov.util.DateUtil.getFestivalTimeZone());
        // clear() zeroes minutes, seconds and milliseconds, so the dates sent to the query fall
        // exactly on the hour.
        c.clear();
        c.set(2026, java.util.Calendar.DECEMBER, day, hour, 0);
        return c.getTime();
    }

    private static List<Integer> serials(Date from, Date to, int topFilter, String categories) {
        Cursor c = com.selbero.azimov.model.Event.eventsCursor(from, to, topFilter, categories, null, -1, true);
        return sorted(c);
    }

    private static List<Integer> search(Activity activity, String text, int topFilter, String table) {
        return sorted(com.selbero.azimov.model.Search.getLoader(activity, text, topFilter, table).loadInBackground());
    }

    /**
     * Reads the serial from column 0 of each row and closes the cursor. Sorting makes the
     * comparison independent of the query's row order.
     */
    private static List<Integer> sorted(Cursor c) {
        List<Integer> serials = new ArrayList<Integer>();
        while (c.moveToNext()) {
            serials.add(c.getInt(0));
        }
        c.close();
        java.util.Collections.sort(serials);
        return serials;
    }

    /** Sets the time window as the filter screen saves it, and tells What's on as the filter screen does. */
    private static void window(Activity whatsOn, int start, int end) {
        // These two calls write the window the way the filter screen saves it; What's on reads
        // them again only when it gets the broadcast below.
        com.selbero.azimov.model.TimeFilter.setStartTime(whatsOn, start);
        com.selbero.azimov.model.TimeFilter.setEndTime(whatsOn, end);
        whatsOn.sendBroadcast(new Intent(Events_ListToday_Activity.INTENT_ACTION_URI));
        Screens.idle(1500);
    }
}
