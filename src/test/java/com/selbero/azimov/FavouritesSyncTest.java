/*
 * Robolectric tests of favourites sync against a local ContentServer whose FavouritesApi holds one
 * account and its favourites. Logging in from the favourites screen sends the local favourites and
 * takes the server's. Wrong or empty credentials leave favourites as they are. The FavoriteSync
 * provider syncs using a stored confirmation code. Sync ends off the main thread, so the tests
 * poll: awaitToast idles until a toast appears or 10 s pass, and the provider test idles until
 * event 16 arrives. logIn clears earlier toasts before pressing OK, so the wait sees only the new
 * one.
 */
package com.selbero.azimov;

import static com.selbero.azimov.FavouritesTest.app;
import static com.selbero.azimov.FavouritesTest.dialog;
import static com.selbero.azimov.FavouritesTest.find;
import static com.selbero.azimov.FavouritesTest.open;
import static com.selbero.azimov.FavouritesTest.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.selbero.azimov.model.Attendees;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.services.FavoriteSync;
import com.selbero.azimov.services.GetAttendeesService;
import com.selbero.azimov.services.Sync;

import contentserver.ContentServer;
import contentserver.FavouritesApi;

/** Favourites sync from the favourites bar, and through the pluggable provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesSyncTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        ready();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    @Test
    public void syncSendsTheLocalFavouritesAndTakesTheServers() {
        // 13 is only local at first; after sync the server list holds E1016 and then E1013, and 16
        // is a local favourite too.
        EventFavorites.addEvent(app(), 13);
        Activity favourites = open(new Intent(app(), Favorites_Activity.class));
        find(favourites, R.id.login_btn).performClick();
        logIn(FavouritesApi.EMAIL, FavouritesApi.PASSWORD);
        awaitToast();

        assertEquals("Sync complete", ShadowToast.getTextOfLatestToast());
        // The set call shows the local favourites were sent.
        assertTrue(ContentServer.requests().contains("/members/favorites_set.php"));
        assertEquals(Arrays.asList("E1016", "E1013"), FavouritesApi.favourites());
        assertTrue(EventFavorites.isFavorite(app(), 16));
        // The synced event shows on the open screen without reopening it.
        assertTrue(Screens.texts(favourites).contains("DJ Lumen: light and sound"));
        assertTrue(Screens.texts(favourites).containsAll(Arrays.asList("Storytelling for children", "Sync now", "Log out")));

        // Logging out swaps the Log out button back to Log in.
        find(favourites, R.id.logout_btn).performClick();
        assertFalse(Sync.isLoggedIn(app()));
        assertTrue(Screens.texts(favourites).contains("Log in"));
        assertFalse(Screens.texts(favourites).contains("Log out"));
    }

    @Test
    public void syncErrorsAndTheFirstGet() {
        Activity favourites = open(new Intent(app(), Favorites_Activity.class));
        // no name or password: the dialog says so and nothing is sent
        find(favourites, R.id.login_btn).performClick();
        // Empty credentials are refused before any request, so no favorites_ path reaches the
        // server.
        logIn("", "");
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(ContentServer.requests().toString().contains("favorites_"));

        // no favourites here yet: the get call brings the account's
        find(favourites, R.id.login_btn).performClick();
        logIn(FavouritesApi.EMAIL, FavouritesApi.PASSWORD);
        awaitToast();
        assertEquals("Sync complete", ShadowToast.getTextOfLatestToast());
        // With no local favourites, the get call is the one made.
        assertTrue(ContentServer.requests().contains("/members/favorites_get.php"));
        assertTrue(EventFavorites.isFavorite(app(), 16));

        // a wrong password: the server's code -2 gives its message, the favourites stay
        EventFavorites.addEvent(app(), 13);
        find(favourites, R.id.logout_btn).performClick();
        find(favourites, R.id.login_btn).performClick();
        logIn(FavouritesApi.EMAIL, "candle");
        awaitToast();
        // The toast is entry 2 of R.array.sync_errors, the message for the server's -2.
        assertEquals(app().getResources().getStringArray(R.array.sync_errors)[2], ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("E1016"), FavouritesApi.favourites());
        assertTrue(EventFavorites.isFavorite(app(), 13));
        assertTrue(EventFavorites.isFavorite(app(), 16));
    }

    @Test
    public void providerSyncsWithTheConfirmationCode() {
        EventFavorites.addEvent(app(), 13);
        // The provider is initialised before its other calls are used.
        FavoriteSync.initialize(app());
        // what the login dialog keeps: name, password and the confirmation code
        Prefs prefs = Prefs.getInstance(app());
        prefs.put(Sync.PREF_SYNC_USERNAME, FavouritesApi.EMAIL);
        prefs.put(Sync.PREF_SYNC_PASSWORD, FavouritesApi.PASSWORD);
        // Name and password alone don't count as logged in; storing the token does.
        assertFalse(FavoriteSync.isLoggedIn(app()));
        prefs.put(Sync.PREF_SYNC_TOKEN, FavouritesApi.CODE);
        assertTrue(FavoriteSync.isLoggedIn(app()));
        assertEquals(FavouritesApi.CODE, FavoriteSync.getToken(app()));

        // sync returns before it finishes, so the loop idles for up to 10 s until 16 arrives.
        FavoriteSync.sync(app());
        long end = System.currentTimeMillis() + 10000;
        while (!EventFavorites.isFavorite(app(), 16) && System.currentTimeMillis() < end) {
            Screens.idle(100);
        }
        assertEquals(Arrays.asList("E1016", "E1013"), FavouritesApi.favourites());
        assertTrue(EventFavorites.isFavorite(app(), 13));
        assertTrue(EventFavorites.isFavorite(app(), 16));

        // the attendee list asks with the provider's token
        Attendees.requestAttendees(app());
        // requestAttendees starts GetAttendeesService, and the test reads the token extra from the
        // intent it recorded.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(FavouritesApi.CODE, service.getStringExtra(GetAttendeesService.EXTRA_TOKEN));

        FavoriteSync.logout(app());
        assertFalse(FavoriteSync.isLoggedIn(app()));
    }

    private static void logIn(String username, String password) {
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.sync_username)).setText(username);
        ((EditText) login.findViewById(R.id.sync_password)).setText(password);
        // Cleared so awaitToast waits for this attempt's toast, not one left from before.
        ShadowToast.reset();
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
    }

    private static void awaitToast() {
        long end = System.currentTimeMillis() + 10000;
        // It gives up after 10 s without failing, and the assertions that follow then report the
        // missing toast.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Screens.idle(100);
        }
    }
}
