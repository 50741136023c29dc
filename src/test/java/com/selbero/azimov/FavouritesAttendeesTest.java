/*
 * Robolectric tests that drive the attendee screens against a local ContentServer started before
 * each test and stopped after it. They log in through the login dialog, list attendees, open one,
 * check the message request it builds, and check that a note and rating are saved on pause. They
 * also check that the profile screen opens and that the Log in row survives an activity recreate.
 * Navigation uses the FavouritesTest helpers, which find views by text and read the next started
 * activity from Robolectric's shadows. logIn runs the attendee IntentService by hand, because
 * Robolectric only records started services.
 */
package com.selbero.azimov;

import static com.selbero.azimov.FavouritesTest.app;
import static com.selbero.azimov.FavouritesTest.click;
import static com.selbero.azimov.FavouritesTest.dialog;
import static com.selbero.azimov.FavouritesTest.find;
import static com.selbero.azimov.FavouritesTest.open;
import static com.selbero.azimov.FavouritesTest.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.selbero.azimov.fragments.WebView_F;
import com.selbero.azimov.model.favorites.NoteFavorites;
import com.selbero.azimov.services.GetAttendeesService;
import com.selbero.azimov.services.Sync;

import contentserver.ContentServer;
import contentserver.FavouritesApi;

/** Attendees (log in and list, details, message, note and rating) and my profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesAttendeesTest {

    @Before
    public void setUp() throws Exception {
        // The server is started before ready() so it is up for the whole launch.
        ContentServer.start(ContentServer.PORT);
        ready();
    }

    @After
    public void tearDown() {
        // Stopping frees the port for the next test's start.
        ContentServer.stop();
    }

    @Test
    public void attendeesLogInListDetailsMessageAndNote() {
        Activity categories = open(new Intent(app(), EventTypeCategoryList_Activity.class));
        click(categories, "View attendees");
        // open() builds the recorded intent into the activity and idles 700 ms so the list can
        // load.
        Activity list = open(shadowOf(categories).getNextStartedActivity());
        assertTrue(Screens.texts(list).containsAll(Arrays.asList("Log in", "View/Edit my profile")));

        // a wrong password: the server answers 3, the app says so and stays logged out
        click(list, "Log in");
        logIn("ann@example.org", "candle");
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        // The failed attempt must leave no login behind, or the next attempt would start logged
        // in.
        assertFalse(Sync.isLoggedIn(app()));

        click(list, "Log in");
        logIn(FavouritesApi.EMAIL, FavouritesApi.PASSWORD);
        List<String> texts = Screens.texts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Log out", "Ann Baker", "Tom Reed", "Maya Cole")));

        click(list, "Ann Baker");
        // Built with a controller rather than open() so the test can pause and resume it later,
        // which is what stores the note.
        ActivityController<AttendeeDetails_Activity> details =
                Robolectric.buildActivity(AttendeeDetails_Activity.class, shadowOf(list).getNextStartedActivity()).setup();
        Screens.idle(500);
        Activity ann = details.get();
        // The details show the name as "last, first" while the list showed "Ann Baker".
        assertTrue(Screens.texts(ann).containsAll(Arrays.asList("Baker, Ann", "Director, Harbour Lights", "Send message")));

        click(ann, "Send message");
        Intent message = shadowOf(ann).getNextStartedActivity();
        assertEquals(WebView_Activity.class.getName(), message.getComponent().getClassName());
        assertEquals(ContentServer.root() + "members/send_message.php", message.getStringExtra(WebView_F.EXTRA_URL));
        // The address is form-encoded, so @ becomes %40; subject and content are sent empty.
        assertEquals("email=ann%40example.org&subject=&content=", message.getStringExtra(WebView_F.EXTRA_POSTDATA));

        // leaving with an empty note keeps nothing; a note and a rating are kept
        ListView rows = (ListView) ann.findViewById(android.R.id.list);
        // Selecting the last row scrolls the note and rating into view; find() only returns shown
        // views.
        rows.setSelection(rows.getCount() - 1);
        Screens.idle(300);
        // A pause with the note still empty must store nothing: loadNote then gives a note whose
        // id is -1.
        details.pause().resume();
        assertEquals(-1, NoteFavorites.loadNote(app(), "attendee", 1).id);
        ((EditText) find(ann, R.id.notesEditText)).setText("Ask about the lantern workshop");
        ((RatingBar) find(ann, R.id.ratingBar)).setRating(4f);
        // Pausing is what saves the note; it is read back under type "attendee" and id 1.
        details.pause();
        NoteFavorites.Note note = NoteFavorites.loadNote(app(), "attendee", 1);
        assertEquals("Ask about the lantern workshop", note.text);
        assertEquals(4f, note.rating, 0f);
    }

    @Test
    public void myProfile() {
        Activity list = open(new Intent(app(), AttendeeList_Activity.class));
        click(list, "View/Edit my profile");
        Activity profile = open(shadowOf(list).getNextStartedActivity());
        assertEquals(MyDetails_Activity.class, profile.getClass());
        assertTrue(Screens.texts(profile).containsAll(Arrays.asList("LinkedIn", "Bio", "Actions")));
    }

    @Test
    public void loginButtonStaysAfterRotation() {
        // A controller is kept so the same activity can be recreated, as on rotation.
        ActivityController<AttendeeList_Activity> list =
                Robolectric.buildActivity(AttendeeList_Activity.class, new Intent(app(), AttendeeList_Activity.class)).setup();
        Screens.idle(700);
        // recreate() destroys and rebuilds the activity, and the idles on either side let it load.
        list.recreate();
        Screens.idle(700);
        List<String> texts = Screens.texts(list.get());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Log in", "View/Edit my profile")));
    }

    /** Fills the login dialog, and runs the attendee service that its OK starts, as Android would. */
    private static void logIn(String username, String password) {
        // The latest dialog is the one the Log in click just opened.
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.sync_username)).setText(username);
        ((EditText) login.findViewById(R.id.sync_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
        // OK may start other services first; they are skipped in order until the attendee
        // service's intent is reached, so that service must be among them.
        Intent service = shadowOf(app()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(GetAttendeesService.class.getName())) {
            service = shadowOf(app()).getNextStartedService();
        }
        // The service is built and its handleIntent run on this thread, as the IntentService
        // worker would run it.
        Robolectric.buildIntentService(GetAttendeesService.class, service).create().handleIntent();
        Screens.idle(500);
    }
}
