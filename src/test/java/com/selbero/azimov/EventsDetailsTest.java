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

/** Job 14: the details of an event, with its feeds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsDetailsTest extends EventsTest {

    @Test
    public void showsTheEventWithItsFeeds() {
        Activity whatsOn = whatsOn();
        whatsOn.findViewById(R.id.footer_2).performClick();
        Activity categories = next(whatsOn);
        click(categories, "Food and drink");
        Activity events = next(categories);
        click(events, "Street food market");
        Activity details = next(events);
        Screens.idle(2000);
        List<String> texts = texts(details);
        assertTrue(texts.toString(), texts.contains("Street food market"));
        assertTrue(texts.contains("Castle Park Tent"));
        assertTrue(texts.contains("Quayside Bakery"));
        assertTrue(texts.contains("Wristbands on sale"));
        assertTrue(texts.contains("Forty stalls open at eleven"));
        assertTrue(texts.contains("Clear and cold"));
        assertTrue(texts.contains("Festival lantern"));
        Screens.assertReadable(details, "Food and drink");
    }
}
