/*
 * Walks from the day's events list to the category list, into one category's events and then to
 * one event, using whatsOn, next, click and texts from EventsTest. The tall w360dp-h1600dp
 * configuration sets the screen size for each screen whose texts are read.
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

/** Event categories from the footer, then the events of one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsCategoriesTest extends EventsTest {

    @Test
    public void listsCategoriesAndTheirEvents() {
        Activity whatsOn = whatsOn();
        // footer_2 is the categories tab; next waits for its start and pauses the events list.
        whatsOn.findViewById(R.id.footer_2).performClick();
        Activity categories = next(whatsOn);
        assertEquals(EventCategoryList_Activity.class, categories.getClass());
        List<String> texts = texts(categories);
        assertTrue(texts.toString(), texts.contains("Music"));
        assertTrue(texts.contains("Running and swimming"));

        click(categories, "Running and swimming");
        Activity events = next(categories);
        texts = texts(events);
        assertTrue(texts.toString(), texts.contains("Harbour swim"));
        assertTrue(texts.contains("Night run 5k"));
        // Opening night is in the festival but not in this category, so its absence shows the list
        // is filtered.
        assertFalse(texts.contains("Opening night"));

        click(events, "Night run 5k");
        // Tapping an event starts Event_Activity straight away; the intent is read without
        // waiting.
        assertEquals(Event_Activity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
    }
}
