/*
 * Robolectric test that opens the What's on screen through helpers of the EventsTest base, picks
 * the first festival day, checks which event titles are shown and which are not, then taps one
 * event and checks the intent that tap starts.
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

/** What's on lists the picked festival day's events; a tap opens the details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsWhatsOnTest extends EventsTest {

    @Test
    public void listsTheDayAndOpensAnEvent() {
        Activity whatsOn = whatsOn();
        // Day 0 must be Saturday, December 12, as the heading check below asserts; the title
        // checks rely on that day's content.
        pickDay(whatsOn, 0);
        List<String> texts = texts(whatsOn);
        // The whole list is the failure message, so a missing heading shows every text that was on
        // screen.
        assertTrue(texts.toString(), texts.contains("Saturday, December 12"));
        assertTrue(texts.contains("Harbour swim"));
        assertTrue(texts.contains("Opening night"));
        // The time window runs from the midnight hour to the next: the after-party at 00:30 on
        // Sunday belongs to Saturday; Sunday's events don't show, nor events hidden from What's on.
        assertTrue(texts.contains("Opening after-party"));
        // The light trail is expected on neither side of this window, so its absence shows the
        // filter works.
        assertFalse(texts.contains("Winter light trail"));

        click(whatsOn, "Harbour swim");
        // Robolectric records a started activity instead of launching it, so the intent is read
        // back from the shadow.
        Intent details = shadowOf(whatsOn).getNextStartedActivity();
        assertEquals(Event_Activity.class.getName(), details.getComponent().getClassName());
        // Harbour swim is an event of the Harbour Sports Club: its index opens.
        assertEquals(4, details.getIntExtra(com.selbero.azimov.model.Index.KEY_SERIAL, 0));
    }
}
