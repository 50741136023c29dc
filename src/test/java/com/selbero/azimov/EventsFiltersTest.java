/*
 * Opens the filter screen from an empty What's on list and checks that its choices, once applied,
 * reach the list. Each test picks a day, selects the "Torch parade" top filter to get the "Change
 * the filters" link, and makes its choices. It then presses Apply and reads What's on again. The
 * second test runs the main looper one task at a time so that the list's background loader can
 * read the saved choices before every receiver of Apply has run.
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
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The filter screen from the empty list: top filter, time window and categories, applied to What's on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsFiltersTest extends EventsTest {

    @Test
    public void filtersByTopFilterAndTimeWindow() {
        Activity whatsOn = whatsOn();
        pickDay(whatsOn, 0);
        // Selecting this top filter on the first day is what gives the empty list with the "Change
        // the filters" link that the next click needs.
        click(whatsOn, "Torch parade");
        click(whatsOn, "Change the filters");
        Activity filters = next(whatsOn);
        assertEquals(EventsFilters_Activity.class, filters.getClass());
        List<String> texts = texts(filters);
        assertTrue(texts.toString(), texts.contains("All day"));
        assertTrue(texts.contains("Parades"));

        // Back on All, only the time window decides which events show.
        click(filters, "All");
        @SuppressWarnings("unchecked")
        com.selbero.azimov.view.RangeSeekBar<Integer> slider =
                findView(filters.getWindow().getDecorView(), com.selbero.azimov.view.RangeSeekBar.class);
        // Moves the lower thumb on the 4 to 27 scale to 18, which lands (18 - 4) / 23 ≈ 0.61 of
        // the way along the track. The upper thumb stays where it was.
        dragMin(slider, 4, 27, 18);
        assertTrue(texts(filters).toString(), texts(filters).contains("End of day"));
        // Apply must finish the filter screen; What's on then reloads, hence the idle before its
        // texts are read.
        filters.findViewById(R.id.apply_btn).performClick();
        assertTrue(filters.isFinishing());
        Screens.idle(1500);

        // From 6 pm to the end of the festival day (3:59 am).
        texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("Opening night"));
        assertTrue(texts.contains("Late light DJ set"));
        assertTrue(texts.contains("Opening after-party"));
        // These two start before the new lower bound, so they must drop out.
        assertFalse(texts.contains("Harbour swim"));
        assertFalse(texts.contains("Lantern making workshop"));
    }

    @Test
    public void aCategoryChosenShowsAtOnce() throws Exception {
        Activity whatsOn = whatsOn();
        pickDay(whatsOn, 3);
        click(whatsOn, "Torch parade");
        click(whatsOn, "Change the filters");
        Activity filters = next(whatsOn);
        click(filters, "Family");
        // Only the category is chosen here; the top filter is left at Torch parade, which is why
        // the assertions below check that the category resets it.
        filters.findViewById(R.id.apply_btn).performClick();
        // A busy phone: Apply's receivers run one at a time, the list's loader thread reads the
        // choices between them.
        for (int i = 0; i < 10; i++) {
            // runOneTask, not a full idle, leaves receivers half done between passes; the 100 ms
            // sleep gives the loader thread time to query in that gap.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(100);
        }
        Screens.idle(1500);

        // A category takes the top filter back to All: the day's Family events.
        List<String> texts = texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("The Tide Keeper"));
        assertFalse(texts.contains("Street food market"));
    }
}
