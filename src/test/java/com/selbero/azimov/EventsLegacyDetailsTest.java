/*
 * Opens the legacy index screen with a serial in its extras, then swaps two legacy fragments into
 * hosts that give them the arguments and the R.id.layout container they need. The show helper
 * replaces that container and waits, so each fragment's texts can be read from its host activity.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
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

/** The legacy detail screens: the index screen that the old venue schedule starts, and the two fragments nothing starts any more, in hosts that give them what they need. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsLegacyDetailsTest extends EventsTest {

    @Test
    public void legacyDetailScreens() {
        Bundle extras = new Bundle();
        // These screens read the plain "serial" key. The same bundle is reused below as the
        // arguments of the time-and-place fragment.
        extras.putInt("serial", 2);
        Activity index = open(EventType_Activity.class, extras);
        assertTrue(texts(index).toString(), texts(index).contains("Paper Moon Theatre"));

        Fragment timeAndPlace = new com.selbero.azimov.fragments.EventType_ListTimeAndPlace_F();
        timeAndPlace.setArguments(extras);
        // The fragment replaces the index screen's content, so the texts read next come from it.
        show(index, timeAndPlace);
        List<String> texts = texts(index);
        assertTrue(texts.toString(), texts.contains("Old Market Hall"));

        // What's on serves as the host because it is a FragmentActivity with an R.id.layout
        // container and a loaded model.
        Activity whatsOn = whatsOn();
        Fragment details = new com.selbero.azimov.fragments.EventDetails_F();
        Bundle event = new Bundle();
        event.putInt(com.selbero.azimov.model.Event.KEY_SERIAL, 9);
        details.setArguments(event);
        show(whatsOn, details);
        texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("The Tide Keeper"));
    }

    private static void show(Activity host, Fragment fragment) {
        ((FragmentActivity) host).getSupportFragmentManager().beginTransaction().replace(R.id.layout, fragment).commit();
        Screens.idle(1500);
    }
}
