/*
 * Robolectric tests drive the event, Buzz and Foursquare screens against a local ContentServer
 * that is started before each test and stopped after it, and they check both what the app shows
 * and what it sends. standAt plants a GPS last-known fix and clears AzimovLocationManager's cached
 * instance, so the next getInstance builds a manager that reads that fix. Each test calls it
 * before opening any screen. The helpers open, find, click, waitUntil and intent come from
 * SocialShareTest. setUp resets static state, Model.CONTEXT and the Foursquare token, so every
 * test begins without a model or a session.
 */
package com.selbero.azimov;

import static com.selbero.azimov.SocialShareTest.click;
import static com.selbero.azimov.SocialShareTest.find;
import static com.selbero.azimov.SocialShareTest.intent;
import static com.selbero.azimov.SocialShareTest.open;
import static com.selbero.azimov.SocialShareTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.social.Foursquare;

import contentserver.ContentServer;
import contentserver.Social;

/** Facebook Places (friends here, check-in) and Foursquare (sign-in, check-in, nearby). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialPlacesTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        // Cleared for each test so model state from an earlier test cannot leak in; the first
        // screen opened builds the model again.
        Model.CONTEXT = null;
        Foursquare.setAccessToken(null, null); // a fresh process: no Foursquare session yet
        Screens.device();
    }

    @After
    public void tearDown() {
        // Runs even after a failing test, so the next setUp can start the server on the same port.
        ContentServer.stop();
    }

    /** The phone's last GPS fix is here, as the app's location manager finds it when it starts. */
    static void standAt(double lat, double lon) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The shadow of the system LocationManager returns this fix from getLastKnownLocation for
        // the GPS provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Reflection on a private static field: if the field is renamed, getDeclaredField throws
        // NoSuchFieldException and every test that calls standAt fails.
        Field instance = AzimovLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh process: no manager of an earlier test
        // getInstance builds a fresh manager with the application context. The wait idles the main
        // looper for up to ten seconds until the manager reports a fix, so screens opened
        // afterwards see this position.
        waitUntil(() -> AzimovLocationManager.getInstance(app).getLastLocation() != null);
    }

    /** Facebook check-in at an event's venue, and Buzz, view friends here: Facebook sign-in can't be had here (stand-in). */
    @Test
    public void facebookCheckInAndFriendsHere() throws Exception {
        // This must come before open, so the location manager is rebuilt with this fix before the
        // event screen asks for it.
        standAt(51.4570, -2.5820); // at the Old Market Hall, for The Tide Keeper
        Activity event = open(intent(Event_Activity.class).putExtra(Event.KEY_SERIAL, 9));
        View checkIn = find(event, "Social check in");
        // The button is enabled, but with no Facebook session the check-in ends in the failure
        // toast. waitUntil polls for that exact text.
        assertTrue(checkIn.isEnabled());
        checkIn.performClick();
        waitUntil(() -> "The check in failed, please try again later.".equals(ShadowToast.getTextOfLatestToast()));

        Activity buzz = open(intent(LiveXp_Activity.class));
        click(buzz, "View friends here");
        // getNextStartedActivity takes the intent that the click queued. It carries the Facebook
        // place id that the Buzz screen resolved for the current position.
        Intent friendsIntent = shadowOf(buzz).getNextStartedActivity();
        assertEquals("110000000000001", friendsIntent.getStringExtra(FbPlacesFriendsList_Activity.KEY_FACEBOOK_PLACE_ID));

        // Screens.start runs the intent as an activity, and idle(300) lets the friends screen
        // finish loading before its texts are read.
        Activity friends = Screens.start(friendsIntent);
        Screens.idle(300);
        List<String> texts = Screens.texts(friends);
        assertTrue(texts.toString(), texts.contains("Friends here"));
        assertTrue(texts.toString(), texts.contains("at Harbour Lights Festival 2026"));
        // A count of 1 means the list holds no friend rows at all.
        assertEquals(1, ((ListView) friends.findViewById(R.id.listview)).getCount()); // the header only
    }

    /** Check-in with Foursquare at an event's venue: user count, sign-in, check-in, cancel; then the places nearby. */
    @Test
    public void foursquareSignInCheckInAndNearby() throws Exception {
        standAt(51.4506, -2.5984); // at the Harbourside Stage, for the opening night
        Activity details = open(intent(Event_Activity.class).putExtra(Event.KEY_SERIAL, 1));
        // Waits for the venue's check-in count to appear. The next assertion shows that the count
        // came from the venues request for that venue id.
        waitUntil(() -> SocialShareTest.shown(details, "42") != null); // people checked in here
        assertTrue(SocialShareTest.requested("/social/foursquare/v2/venues/fsq2-harbourside?"));

        // setUp left no token, so check in sends the user to Foursquare_Activity with needsAuth
        // instead of checking in straight away.
        click(details, "Social check in");
        Intent signIn = shadowOf(details).getNextStartedActivity();
        assertEquals(Foursquare_Activity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("needsAuth", false));

        Activity foursquare = Screens.start(signIn);
        WebView web = (WebView) foursquare.findViewById(R.id.webview);
        // The sign-in screen loads the OAuth authorize page with the app's client id. The check-in
        // form stays hidden until a token arrives.
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://foursquare.com/oauth2/authenticate?"));
        assertTrue(page, page.contains("client_id=HLFOURSQUARECLIENTID"));
        assertEquals(View.GONE, foursquare.findViewById(R.id.checkinLayout).getVisibility());

        // Foursquare's sign-in page redirects with the token
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://harbourlights.example.org/foursquare/callback#access_token=fsq-user-token");
        // The call to the WebView client's shouldOverrideUrlLoading above, with access_token in
        // the URL fragment, simulates the end of sign-in. The screen stays open and shows the
        // check-in form for this venue.
        assertFalse(foursquare.isFinishing());
        assertEquals(View.VISIBLE, foursquare.findViewById(R.id.checkinLayout).getVisibility());
        assertEquals("Harbourside Stage", ((TextView) foursquare.findViewById(R.id.placeName)).getText().toString());

        ((EditText) foursquare.findViewById(R.id.checkInMessage)).setText("Front row!");
        // The check-in post carries the shout typed above and the token taken from the redirect.
        foursquare.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> "Checked in".equals(((TextView) foursquare.findViewById(R.id.message)).getText().toString()));
        // Social.posts() records what the server received, and its last entry is this check-in. ll
        // is the standAt position with six decimals, so 51.4506 becomes 51.450600.
        String post = Social.posts().get(Social.posts().size() - 1);
        assertTrue(post, post.startsWith("/foursquare/v2/checkins/add "));
        assertTrue(post, post.contains("venueId=fsq2-harbourside") && post.contains("shout=Front row!")
                && post.contains("oauth_token=fsq-user-token") && post.contains("ll=51.450600,-2.598400"));

        // cancelled: the screen closes
        foursquare.findViewById(R.id.cancelButton).performClick();
        // isFinishing is already true right after the click, so cancel finishes the activity.
        assertTrue(foursquare.isFinishing());

        // nearby places, with the saved session
        Foursquare.setAccessToken(null, null); // a later start of the app reads the token from its preferences
        // The requests checked below still carry fsq-user-token, which shows that sign-in
        // persisted the token and the nearby screen read it back.
        Activity nearby = Screens.start(intent(FsPlacesNearby_Activity.class));
        // Waits until a place name shows before reading every text on the screen.
        waitUntil(() -> SocialShareTest.shown(nearby, "Watershed") != null);
        List<String> here = Screens.texts(nearby);
        // A missing name gives indexOf -1, which breaks the chain of comparisons, so every listed
        // place must be present.
        assertTrue(here.toString(), here.indexOf("Harbourside Stage") >= 0
                && here.indexOf("Harbourside Stage") < here.indexOf("Arnolfini")
                && here.indexOf("Arnolfini") < here.indexOf("Old Market Hall")); // nearest first
        Screens.assertReadable(nearby, "Watershed");
        // The venue search request is sent with the saved token.
        assertTrue(SocialShareTest.requested("/social/foursquare/v2/venues/search?"));
        assertTrue(SocialShareTest.requested("oauth_token=fsq-user-token"));

        // elsewhere, other places come first
        standAt(51.4570, -2.5820); // at the Old Market Hall
        // standAt rebuilt the manager, so this new nearby screen ranks places from the new
        // position, and Old Market Hall moves ahead of Harbourside Stage.
        Activity there = Screens.start(intent(FsPlacesNearby_Activity.class));
        waitUntil(() -> SocialShareTest.shown(there, "Watershed") != null);
        List<String> texts = Screens.texts(there);
        assertTrue(texts.toString(), texts.indexOf("Old Market Hall") >= 0
                && texts.indexOf("Old Market Hall") < texts.indexOf("Harbourside Stage"));
    }
}
