/*
 * Opens search from What's on with the search key, types queries, and checks the result texts, the
 * readability of the rows and where a tap leads. The search helper types the text, presses the
 * search key and advances the main looper clock past the search bar's pause before reading the
 * texts. The order of the calls matters: one Done press must leave the screen open before the
 * later searches reuse the same activity.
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

/** Search from the search key: events, indexes and places. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsSearchTest extends EventsTest {

    @Test
    public void findsEventsIndexesAndPlaces() {
        Activity whatsOn = whatsOn();
        // onSearchRequested starts the search screen, which next then opens and loads.
        whatsOn.onSearchRequested();
        Activity search = next(whatsOn);
        android.widget.EditText edit = (android.widget.EditText) search.findViewById(R.id.search_edit);
        // Fewer than three letters: no search, no results.
        List<String> texts = search(search, "la");
        assertTrue(texts.toString(), texts.contains("0 RESULTS IN EVENTS"));

        edit.setText("lantern");
        // A keyboard that ignores actionSearch sends Done, with no key event: the screen stays.
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        texts = search(search, "lantern");
        assertTrue(texts.toString(), texts.contains("Lantern making workshop"));
        // The header counts the matching events; the index and place names below it come from
        // other sections.
        assertTrue(texts.contains("4 RESULTS IN EVENTS"));
        assertTrue(texts.contains("Lantern Makers"));
        assertTrue(texts.contains("Lantern Workshop"));
        Screens.assertReadable(search, "Lantern making workshop");
        Screens.assertReadable(search, "4 RESULTS IN EVENTS");

        click(search, "Lantern making workshop");
        // An event row opens Event_Activity.
        assertEquals(Event_Activity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // A one-letter word matches inside a word too ("5 k" in "5k"); a short word ranks the
        // names it starts first (DJ Lumen's own set before the sets at his tent).
        texts = search(search, "night run 5 k");
        assertTrue(texts.toString(), texts.contains("Night run 5k"));
        texts = search(search, "dj lumen");
        // The row right after the events header is the top-ranked result, so this checks ranking,
        // not just presence.
        assertEquals(texts.toString(), "DJ Lumen: light and sound", texts.get(texts.indexOf("3 RESULTS IN EVENTS") + 1));
    }

    /** Types the text and presses the search key; the search bar sends the text once typing has paused for 300 ms. */
    private static List<String> search(Activity search, String text) {
        android.widget.EditText edit = (android.widget.EditText) search.findViewById(R.id.search_edit);
        edit.setText(text);
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Moving the clock 400 ms passes the 300 ms pause, so the debounced search fires before
        // the results are awaited.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        Screens.idle(1500);
        return texts(search);
    }
}
