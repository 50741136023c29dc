/*
 * Checks the top filter tabs of What's on: a tab narrows the day's list, and the choice is stored
 * in TopFilter. The test picks the first festival day, switches to Sport and then back to All,
 * reading the list and the stored selection after each tap.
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

/** The top filter tabs of What's on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsTopFilterTest extends EventsTest {

    @Test
    public void topFilterTabsFilterTheList() {
        Activity whatsOn = whatsOn();
        pickDay(whatsOn, 0);
        List<String> texts = texts(whatsOn);
        // All four tabs must be on screen before one is tapped, since click looks them up by text.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("All", "Sport", "See & do", "Torch parade")));

        click(whatsOn, "Sport");
        texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("Harbour swim"));
        assertFalse(texts.contains("Opening night"));
        // The Sport tab is stored as top filter 1.
        assertEquals(1, com.selbero.azimov.model.TopFilter.getSelected(whatsOn));

        click(whatsOn, "All");
        assertTrue(texts(whatsOn).contains("Opening night"));
        // All is stored as -1, the value the event query also takes for no top filter.
        assertEquals(-1, com.selbero.azimov.model.TopFilter.getSelected(whatsOn));
    }
}
