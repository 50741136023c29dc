/*
 * Opens an event from What's on and checks that the index details screen it leads to shows the
 * index's own name, description and category. The category checks catch a lookup that uses the
 * index's serial number against the events' categories instead of the index's.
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

/** The details of an index entry, from an event of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsIndexDetailsTest extends EventsTest {

    @Test
    public void showsTheIndexOfAnEvent() {
        Activity whatsOn = whatsOn();
        pickDay(whatsOn, 0);
        // On the first festival day this event opens the details of its index, not an event
        // screen.
        click(whatsOn, "Harbour swim");
        Activity details = next(whatsOn);
        List<String> texts = texts(details);
        assertTrue(texts.toString(), texts.contains("Harbour Sports Club"));
        assertTrue(texts.contains("Runs the harbour swim and the night run."));
        // Its category, not those of the event that has the index's serial.
        assertTrue(texts.contains("Running and swimming"));
        assertFalse(texts.contains("Family"));
    }
}
