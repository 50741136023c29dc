/*
 * Moves the What's on list between days with the day list, the next-day arrow and the calendar,
 * using EventsTest helpers in the tall w360dp-h1600dp configuration. After each change of day the
 * test idles 1.5 s and reads the shown texts again. The calendar is reached from the empty list,
 * stepped a month forward and back, and a day is picked, which closes it and returns to the list.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The day selector's arrows and day list, and the calendar from the empty list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsDayTest extends EventsTest {

    @Test
    public void picksDaysAndTheCalendar() {
        Activity whatsOn = whatsOn();
        // pickDay is an EventsTest helper, called here with 2.
        pickDay(whatsOn, 2);
        List<String> texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("Monday, December 14"));
        assertTrue(texts.contains("Night run 5k"));

        whatsOn.findViewById(R.id.day_next).performClick();
        // The list reloads for the next day during this idle; 1500 ms is the same wait used after
        // the calendar closes.
        Screens.idle(1500);
        texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("Tuesday, December 15"));
        assertTrue(texts.contains("DJ Lumen: light and sound"));
        // Night run 5k belongs to the previous day only, so its absence shows the list was
        // replaced, not added to.
        assertFalse(texts.contains("Night run 5k"));

        // No torch parade on Tuesday: the empty list offers the calendar.
        click(whatsOn, "Torch parade");
        assertTrue(texts(whatsOn).toString(), texts(whatsOn).contains("No events"));
        click(whatsOn, "Change the date");
        Activity calendar = next(whatsOn);
        assertTrue(texts(calendar).toString(), texts(calendar).contains("Dec 2026"));
        // January 2027 starts on a Friday: after December's last five days its 31st is in a sixth row.
        click(calendar, ">");
        assertTrue(texts(calendar).toString(), texts(calendar).contains("Jan 2027"));
        List<String> days = texts(calendar.findViewById(R.id.content_grid));
        // The search starts at the first "1", so the last December days shown before it do not
        // count; the 31 must come after January's 1st.
        assertTrue(days.toString(), days.subList(days.indexOf("1"), days.size()).contains("31"));
        click(calendar, "<");
        click(calendar, "16");
        // Picking a day closes the calendar; the events list then shows that day after the idle
        // below.
        assertTrue(calendar.isFinishing());
        Screens.idle(1500);
        texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("Wednesday, December 16"));
        assertTrue(texts.contains("Torch Day 3: lantern finale"));
    }
}
