/*
 * Robolectric tests of the favourites screens: starring an event, an index entry and a venue;
 * favourites kept per edition; and a note edited with its rating. The file also holds the static
 * helpers that the other favourites and attendee tests import. ready() starts the app fresh from
 * Loader and waits for it to move on, and open() starts a screen and lets it settle. find() and
 * findText() walk the view tree for a shown view by id or by exact text. click() then climbs to
 * the nearest clickable ancestor before clicking. A local ContentServer runs for each test.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.model.favorites.NoteFavorites;

import contentserver.ContentServer;

/** My favourites with their tabs, the star, notes with their rating. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    @Test
    public void starredEventIndexAndVenueShowInMyFavourites() {
        // Each test calls ready() itself, after the server is up.
        ready();
        // Event_Activity opens an event through Event.KEY_SERIAL, and below it opens an index
        // entry through Index.KEY_SERIAL.
        Activity event = open(new Intent(app(), Event_Activity.class).putExtra(Event.KEY_SERIAL, 13));
        find(event, R.id.favorite).performClick();
        // the first favourite asks once whether to sync to the web
        assertTrue(Screens.texts(event).contains("Sync to web"));
        // The prompt is dismissed, so the next star must not bring up a dialog of its own.
        dialog().dismiss();

        Activity index = open(new Intent(app(), Event_Activity.class).putExtra(Index.KEY_SERIAL, 4));
        find(index, R.id.favorite).performClick();
        // The latest dialog is still the dismissed sync prompt, so not showing means the second
        // star asked nothing.
        assertFalse(dialog().isShowing());

        Activity venues = open(new Intent(app(), Places_ListABC_Activity.class));
        View venueStar = find(venues, R.id.favorite);
        // The first shown star belongs to some venue; its name comes from the title in the same
        // row, so the Venues tab can be checked for it.
        String venue = ((TextView) ((View) venueStar.getParent()).findViewById(R.id.title)).getText().toString();
        venueStar.performClick();

        Activity favourites = open(new Intent(app(), Favorites_Activity.class));
        assertTrue(Screens.texts(favourites).contains("Storytelling for children"));
        click(favourites, "Venues");
        assertTrue(Screens.texts(favourites).contains(venue));
        click(favourites, "Index");
        assertTrue(Screens.texts(favourites).contains("Harbour Sports Club"));

        // the star in the schedule row takes the event out again
        click(favourites, "Schedule");
        View star = find(favourites, R.id.favorite);
        assertTrue(star.isSelected());
        // The star is selected while the event is a favourite, and one click clears both the star
        // and the stored favourite.
        star.performClick();
        assertFalse(star.isSelected());
        assertFalse(EventFavorites.isFavorite(app(), 13));
    }

    @Test
    public void favouritesAreKeptPerProduct() {
        ready();
        EventFavorites.addEvent(app(), 13);
        assertTrue(EventFavorites.isFavorite(app(), 13));
        assertEquals(1, EventFavorites.getEventsCount(app()));

        // Another database name in dbPrefs makes favourites read from another edition, which has
        // none.
        usePid("harbourlightsfamily2026");
        assertFalse(EventFavorites.isFavorite(app(), 13));
        assertEquals(0, EventFavorites.getEventsCount(app()));

        usePid("locog_olymp"); // the default edition, picked on the splash
        assertTrue(EventFavorites.isFavorite(app(), 13));
    }

    @Test
    public void noteIsEditedWithItsRating() {
        ready();
        // Saved directly as type "event", serial 13, with a rating of 3.
        NoteFavorites.saveNote(app(), "event", 13, "Bring a lantern", 3f);

        Activity favourites = open(new Intent(app(), Favorites_Activity.class));
        click(favourites, "Notes");
        assertTrue(Screens.texts(favourites).contains("Storytelling for children"));
        // The header itself may not be clickable, so its nearest clickable ancestor takes the
        // click.
        clickable(find(favourites, R.id.notes_header)).performClick();
        Intent next = shadowOf(favourites).getNextStartedActivity();

        // Built with a controller so that pause() can be called, which saves the edits.
        org.robolectric.android.controller.ActivityController<Note_Activity> note =
                org.robolectric.Robolectric.buildActivity(Note_Activity.class, next).setup();
        Screens.idle(300);
        Activity screen = note.get();
        assertTrue(Screens.texts(screen).contains("Storytelling for children"));
        TextView text = (TextView) screen.findViewById(R.id.notesEditText);
        RatingBar rating = (RatingBar) screen.findViewById(R.id.notesRatingBar);
        assertEquals("Bring a lantern", text.getText().toString());
        assertEquals(3f, rating.getRating(), 0f);

        text.setText("Bring a lantern and a scarf");
        rating.setRating(5f);
        note.pause();
        NoteFavorites.Note saved = NoteFavorites.loadNote(app(), "event", 13);
        assertEquals("Bring a lantern and a scarf", saved.text);
        assertEquals(5f, saved.rating, 0f);
    }

    // ---- helpers

    static android.app.Application app() {
        // This is the Robolectric application that every test shares.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app as its launcher does (terms already agreed) up to its first screen. The
     * process-wide prefs holder is dropped first, as a new process would start without it.
     */
    static void ready() {
        // The field is static, so set(null, null) needs no instance; a missing field fails the
        // test as an IllegalStateException.
        try {
            java.lang.reflect.Field prefs = com.selbero.azimov.model.Prefs.class.getDeclaredField("sPrefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Screens.device();
        // commit() writes synchronously, so the flag is stored before Loader starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("PREF_TERMSOFUSE_ACCEPTED", true).commit();
        Activity loader = Screens.firstStart(Screens.start(new Intent(Intent.ACTION_MAIN).setClass(app(), Loader.class)));
        // It polls for up to 20 s in 100 ms idles until Loader has started its next activity, and
        // returns without failing on timeout; each check pops the recorded intent.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && shadowOf(loader).getNextStartedActivity() == null) {
            Screens.idle(100);
        }
    }

    static Activity open(Intent intent) {
        Activity activity = Screens.start(intent);
        // 700 ms of idle lets posted work and loading finish before the caller inspects the
        // screen.
        Screens.idle(700);
        return activity;
    }

    static void usePid(String pid) {
        // Sets the database name the app reads as current; "locog_olymp" switches back to the
        // default edition.
        app().getSharedPreferences("dbPrefs", Context.MODE_PRIVATE).edit()
                .putString(Database.DB_PREFS_KEY_CURRENT_DB_NAME, pid).commit();
    }

    static AlertDialog dialog() {
        // This is the latest dialog shown anywhere, so it can be an older one if the last action
        // opened none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static View find(Activity activity, int id) {
        View view = find(activity.getWindow().getDecorView(), id);
        // The failure names the id's resource entry, which makes a missing view easy to spot.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    static View find(View view, int id) {
        // Only shown views match, so a hidden view with the same id is passed over; the search is
        // depth-first and returns the first match in child order.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the shown text (or the clickable view holding it) and lets the screen settle. */
    static void click(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no text " + text, view);
        clickable(view).performClick();
        Screens.idle(700);
    }

    static View clickable(View view) {
        // Climbs until it finds a clickable view or its parent is no longer a View, and returns
        // that topmost view if nothing on the way is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    static View findText(View view, String text) {
        // The whole text must match exactly, and only shown TextViews count.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
