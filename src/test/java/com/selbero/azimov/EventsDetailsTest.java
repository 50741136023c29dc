/*
 * Drives the app from What's on through the categories footer tab to one event's details screen,
 * then checks the texts it shows and where its "Show N more" link leads. Both tests go through the
 * details helper, which calls next after every tap. Each step therefore opens and loads the screen
 * that the previous tap started before the following tap looks for its text.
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

/** The details of an event, with its feeds and its full category list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsDetailsTest extends EventsTest {

    @Test
    public void showsTheEventWithItsFeeds() {
        Activity details = details("Food and drink", "Street food market");
        // Waits 2000 ms instead of the 1500 ms that next already waited, so the event's feeds have
        // loaded before the texts are read.
        Screens.idle(2000);
        List<String> texts = texts(details);
        // Passing the whole text list as the message prints everything on screen when the first
        // check fails; the later checks rely on this one having passed.
        assertTrue(texts.toString(), texts.contains("Street food market"));
        assertTrue(texts.contains("Castle Park Tent"));
        assertTrue(texts.contains("Quayside Bakery"));
        assertTrue(texts.contains("Wristbands on sale"));
        assertTrue(texts.contains("Forty stalls open at eleven"));
        assertTrue(texts.contains("Clear and cold"));
        assertTrue(texts.contains("Festival lantern"));
        Screens.assertReadable(details, "Food and drink");
    }

    /** An event with more than ten categories: "Show N more" opens the full list, whose rows open their events. */
    @Test
    public void showMoreOpensAllCategories() {
        Activity details = details("Late night", "Surprise guest");
        // The link is matched by its exact label, so if the data gives this event a different
        // number of categories, this text must change with it.
        click(details, "Show 8 more");
        Activity all = next(details);
        assertEquals(ShowMoreList_Activity.class, all.getClass());
        List<String> texts = texts(all);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Music", "Parades", "Late night", "Workshops")));
        // A width above zero proves the row was laid out on screen, not only added to the view
        // tree.
        assertTrue(find(all.getWindow().getDecorView(), "Parades").getWidth() > 0);
        click(all, "Parades");
        // The tap is checked only by the intent it starts; the event list itself is never opened.
        assertEquals(EventList_Activity.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
    }

    /** What's on, the categories footer tab, a category, then one of its events. */
    private static Activity details(String category, String event) {
        Activity whatsOn = whatsOn();
        // The categories tab is clicked by id rather than by text.
        whatsOn.findViewById(R.id.footer_2).performClick();
        Activity categories = next(whatsOn);
        click(categories, category);
        Activity events = next(categories);
        click(events, event);
        return next(events);
    }
}
