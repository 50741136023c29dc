/*
 * Robolectric tests cover sharing from the About and event screens, and the file also holds the
 * screen helpers that the other social tests import statically. open starts a screen and follows
 * the restart the app makes while its model initialises. shown lays the decor view out 480 by 6000
 * pixels, so rows of long lists exist before Screens.shown searches by text, and find and click
 * build on it. chooseItem and items read the latest list dialog, while requested and lastPost
 * inspect what the ContentServer received. setUp points twitter4j's configuration at that server,
 * so the app's Twitter calls reach it.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;

import contentserver.ContentServer;
import contentserver.Social;

/** Sharing by e-mail, SMS and Twitter, and tweeting a photo (twitter4j against the stand-in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialShareTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        Model.CONTEXT = null;
        Screens.device();
        // twitter4j's own configuration: its API addresses, pointed at the stand-in
        String twitter = ContentServer.root() + "social/twitter/";
        // twitter4j reads these system properties when it builds its configuration, so they must
        // be set before a Twitter screen starts. For example, authenticate becomes root plus
        // social/twitter/oauth/authenticate, as the login test asserts.
        System.setProperty("twitter4j.restBaseURL", twitter + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "oauth/access_token");
        System.setProperty("twitter4j.oauth.authorizationURL", twitter + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", twitter + "oauth/authenticate");
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    /** Starts a screen; with no model yet, Azimov_Activity initialises it and restarts the screen. */
    static Activity open(Intent intent) {
        // Loops for up to 20 seconds while the screen reports requiresInit. Every 100 ms of idling
        // may queue a restart, and that restart replaces the current activity, so the caller gets
        // the restarted screen. The cast needs every opened screen to be an Azimov_Activity. On
        // timeout, the still-initialising activity is returned without failing.
        Activity activity = Screens.start(intent);
        long end = System.currentTimeMillis() + 20000;
        while (((Azimov_Activity) activity).requiresInit && System.currentTimeMillis() < end) {
            Screens.idle(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Screens.start(next);
            }
        }
        Screens.idle(300);
        return activity;
    }

    static Intent intent(Class<? extends Activity> screen) {
        // Builds an explicit intent for a screen of the test application.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** The first shown view with the given text, after laying the screen out tall enough for long lists. */
    static View find(Activity activity, String text) {
        // On failure the message lists the texts on screen, so a missing label shows what was
        // there instead.
        View view = shown(activity, text);
        assertNotNull("no view " + text + " in " + Screens.texts(activity), view);
        return view;
    }

    static View shown(Activity activity, String text) {
        // Every call measures and lays out again at exactly 480 by 6000, so views below a real
        // screen's fold count as shown, and views added since the last call are placed too.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 6000);
        return Screens.shown(root, text);
    }

    /** Clicks the view with the given text, or the clickable row holding it. */
    static void click(Activity activity, String text) {
        View view = find(activity, text);
        // Walks up from the text view to the nearest clickable ancestor and stops at the root,
        // whose parent is not a View. If nothing is clickable, the topmost view is clicked anyway.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Clicks the item with the given text in the list dialog on screen. */
    static void chooseItem(String text) {
        // Items are matched by the adapter item's toString. The first equal item is clicked
        // through the dialog's shadow, and an absent item fails the test.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static boolean requested(String part) {
        // A substring match over every request the server logged since it started, so a request
        // made earlier in the same test also counts.
        for (String r : ContentServer.requests()) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    static List<String> items() {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The texts are collected in adapter order. A missing dialog makes getListView throw
        // instead of returning an empty list.
        String[] texts = new String[items.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = items.getAdapter().getItem(i).toString();
        }
        return Arrays.asList(texts);
    }

    static String lastPost() {
        List<String> posts = Social.posts();
        // Returns an empty string when nothing was posted, so a startsWith check fails with a
        // message instead of throwing.
        return posts.isEmpty() ? "" : posts.get(posts.size() - 1);
    }

    /** About, tell a friend: the share menu opens e-mail and SMS, and Twitter, where the user logs in and tweets. */
    @Test
    public void tellAFriendByEmailSmsAndTwitter() {
        Activity about = open(intent(About_Activity.class));
        click(about, "Tell a friend");
        // The share menu lists its four choices in exactly this order.
        assertEquals(Arrays.asList("Facebook", "Twitter", "E-mail", "SMS"), items());

        chooseItem("E-mail");
        // E-mail goes through the system chooser, and the send intent travels in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Harbour Lights Festival", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am using the Harbour Lights Festival guide.", mail.getStringExtra(Intent.EXTRA_TEXT));

        click(about, "Tell a friend");
        chooseItem("SMS");
        Intent sms = shadowOf(about).getNextStartedActivity();
        // SMS is addressed by MIME type, with the text in sms_body.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Harbour Lights Festival", sms.getStringExtra("sms_body"));

        click(about, "Tell a friend");
        chooseItem("Twitter");
        Intent tweetIntent = shadowOf(about).getNextStartedActivity();
        assertEquals(Twitter_Activity.class.getName(), tweetIntent.getComponent().getClassName());

        Activity twitter = Screens.start(tweetIntent);
        assertEquals("Harbour Lights Festival", ((EditText) twitter.findViewById(R.id.twitter_text)).getText().toString());
        // The counter shows characters left: 117 plus the 23 characters of the text make 140.
        assertEquals("117", ((TextView) twitter.findViewById(R.id.twitter_counter)).getText().toString());
        assertFalse(twitter.findViewById(R.id.twitter_tweet).isEnabled());

        // Log in: the sign-in page of the request token opens; the user leaves it (cancels) once,
        // then signs in, and Twitter's page after the sign-in finishes.
        WebView web = (WebView) twitter.findViewById(R.id.webview);
        // Login fetches the request token from the server and then shows that token's authenticate
        // page in the WebView.
        twitter.findViewById(R.id.twitter_login).performClick();
        waitUntil(() -> web.getVisibility() == View.VISIBLE);
        assertEquals(ContentServer.root() + "social/twitter/oauth/authenticate?oauth_token=request-token",
                shadowOf(web).getLastLoadedUrl());
        // Cancelling the dialog that holds the page backs out of sign-in: the WebView hides, and
        // the button still reads Log in.
        ShadowDialog.getLatestDialog().cancel();
        Screens.idle(200);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("Log in", ((TextView) twitter.findViewById(R.id.twitter_login)).getText().toString());

        twitter.findViewById(R.id.twitter_login).performClick();
        waitUntil(() -> web.getVisibility() == View.VISIBLE);
        // Reporting the finished sign-in page makes the screen fetch the access token. It stores
        // the token in default preferences, and the button turns to Log out.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://api.twitter.com/oauth/authenticate");
        waitUntil(() -> "Log out".equals(((TextView) twitter.findViewById(R.id.twitter_login)).getText().toString()));
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("1-access-token", PreferenceManager.getDefaultSharedPreferences(twitter)
                .getString("Twitter_AccessToken", null));

        twitter.findViewById(R.id.twitter_tweet).performClick();
        waitUntil(() -> "Tweet sent".equals(ShadowToast.getTextOfLatestToast()));
        // The status text arrives form-encoded as the first field of the post.
        assertTrue(lastPost(), lastPost().startsWith("/twitter/1.1/statuses/update.json status=Harbour Lights Festival&"));
    }

    /** Event details, share your own photo: the camera's picture goes to Twitter with the event's hashtags. */
    @Test
    public void tweetPhotoFromEventDetails() throws Exception {
        Activity details = open(intent(Event_Activity.class).putExtra(Event.KEY_SERIAL, 1));
        click(details, "Share your own photo");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Camera
        Screens.idle(100);
        // The positive choice starts the camera's capture intent.
        Intent camera = shadowOf(details).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());

        // The test writes the picture where the screen expects the camera to have saved it: a 64
        // by 48 JPEG at quality 90 in external storage.
        File photo = new File(Environment.getExternalStorageDirectory(), "londonPhotoTwitter.jpg");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // An OK result with no data makes the screen take the file by its path and start the
        // Twitter screen with it.
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null);
        Intent tweetIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(photo.getPath(), tweetIntent.getStringExtra(Twitter_Activity.EXTRA_INTENT_IMAGE_PATH));

        // signed in on an earlier visit
        PreferenceManager.getDefaultSharedPreferences(details).edit()
                .putString("Twitter_AccessToken", "1-access-token")
                .putString("Twitter_AccessTokenSecret", "access-secret").commit();
        // With tokens already stored, the screen starts logged in and prefills the event's
        // hashtags.
        Activity twitter = Screens.start(tweetIntent);
        assertEquals("#harbourlights #openingnight", ((EditText) twitter.findViewById(R.id.twitter_text)).getText().toString());
        assertEquals(View.VISIBLE, twitter.findViewById(R.id.twitter_image_preview).getVisibility());

        twitter.findViewById(R.id.twitter_tweet).performClick();
        waitUntil(() -> "Tweet sent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lastPost(), lastPost().startsWith("/twitter/1.1/statuses/update_with_media.json status=#harbourlights #openingnight&"));
        // The media part is logged as a byte count, and the pattern needs its first digit to be 1
        // to 9, so the count is never zero.
        assertTrue(lastPost(), lastPost().matches(".*media\\[\\]=[1-9][0-9]* bytes.*"));

        // a tweet with no text: Twitter refuses it (403), which the app reads as its update limit
        ((EditText) twitter.findViewById(R.id.twitter_text)).setText("  ");
        twitter.findViewById(R.id.twitter_tweet).performClick();
        waitUntil(() -> "Could not send the tweet: Twitter limit reached".equals(ShadowToast.getTextOfLatestToast()));
        // The two spaces arrive as an empty status field.
        assertTrue(lastPost(), lastPost().startsWith("/twitter/1.1/statuses/update_with_media.json status=&"));
        // After the failure the tweet button is enabled again, so the user can retry.
        waitUntil(() -> twitter.findViewById(R.id.twitter_tweet).isEnabled());
    }

    static void waitUntil(java.util.function.BooleanSupplier condition) {
        // Polls in 100 ms steps of main-looper idling for up to ten seconds, then tests once more,
        // so a condition met at the deadline still passes. A failure reports the latest toast and
        // the server's posts.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Screens.idle(100);
        }
        assertTrue("condition not met; toast " + ShadowToast.getTextOfLatestToast() + " posts " + Social.posts(), condition.getAsBoolean());
    }
}
