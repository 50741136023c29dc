/*
 * Starts the index and top-filter list screens directly with EventsTest.open, as the resource
 * class arrays do, and follows a tap from each. Most checks stop at the intent a tap starts and
 * read the serial it carries. The top-filter test also opens the details screen and checks the
 * fragment it hosts.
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

/** The index and top-filter lists that the class arrays start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsIndexListsTest extends EventsTest {

    /** All indexes A to Z; a tap opens the index details. */
    @Test
    public void indexesAToZ() {
        // With null extras, open starts the screen with no extras at all.
        Activity list = open(EventType_ListABC_Activity.class, null);
        List<String> texts = texts(list);
        assertTrue(texts.toString(), texts.contains("DJ Lumen"));
        Screens.assertReadable(list, "DJ Lumen");
        click(list, "Street Choir");
        Intent details = shadowOf(list).getNextStartedActivity();
        // The serial is read with 0 as the default, so an intent that carries no serial fails here
        // with 0.
        assertEquals(6, details.getIntExtra(com.selbero.azimov.model.Index.KEY_SERIAL, 0));
    }

    /** Event categories with their index counts, then the indexes of one. */
    @Test
    public void indexesByEventCategory() {
        Activity list = open(EventType_ListCat_Activity.class, null);
        // The row's label includes the index count in brackets, and the click must match it
        // exactly.
        click(list, "Music (3)");
        Activity indexes = next(list);
        List<String> texts = texts(indexes);
        assertTrue(texts.toString(), texts.contains("The Night Owls"));
        // This index belongs to another category, so its absence shows that the list was filtered.
        assertFalse(texts.contains("Paper Moon Theatre"));
    }

    /** Index categories, the indexes of one, then its details. */
    @Test
    public void indexCategories() {
        Activity list = open(EventTypeCategoryList_Activity.class, null);
        click(list, "Sport clubs");
        Activity indexes = next(list);
        List<String> texts = texts(indexes);
        assertTrue(texts.toString(), texts.contains("Harbour Sports Club"));
        assertFalse(texts.contains("DJ Lumen"));
        click(indexes, "Harbour Sports Club");
        Intent details = shadowOf(indexes).getNextStartedActivity();
        assertEquals(Event_Activity.class.getName(), details.getComponent().getClassName());
        // This is the same serial that the A to Z list sends, so both lists open their details
        // through Index.KEY_SERIAL.
        assertEquals(4, details.getIntExtra(com.selbero.azimov.model.Index.KEY_SERIAL, 0));
    }

    /** The top filters, then the details screen of one with the configured fragment. */
    @Test
    public void topFilters() {
        Activity list = open(TopFilterList_Activity.class, null);
        assertTrue(texts(list).toString(), texts(list).containsAll(java.util.Arrays.asList("Sport", "See & do", "Torch parade")));
        click(list, "Sport");
        Activity details = next(list);
        assertEquals(TopFilterDetails_Activity.class, details.getClass());
        // The top-filter serial travels as a long, unlike the int index serial read elsewhere, so
        // getIntExtra would not find it.
        assertEquals(1L, details.getIntent().getLongExtra(TopFilterDetails_Activity.KEY_SERIAL, 0));
        // The fragment must sit in the R.id.layout container.
        assertTrue(((android.support.v4.app.FragmentActivity) details).getSupportFragmentManager()
                .findFragmentById(R.id.layout) instanceof com.selbero.azimov.fragments.TopFilterDetails_F);
        List<String> texts = texts(details);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Harbour Sports Club", "Sports grounds")));
        // Indexes and category rows of other top filters must not appear on the Sport details.
        assertFalse(texts.contains("DJ Lumen") || texts.contains("Stages"));
        click(details, "Harbour Sports Club");
        assertEquals(4, shadowOf(details).getNextStartedActivity().getIntExtra(com.selbero.azimov.model.Index.KEY_SERIAL, 0));
        click(details, "Sports grounds");
        // A category row opens the A to Z index list, not a details screen.
        assertEquals(EventType_ListABC_Activity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }
}
