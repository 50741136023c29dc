/*
 * Drives the Buzz hub in Robolectric against a local content server. Each test starts the server
 * and resets the process. It then walks from the day's events list through the footer to the hub,
 * clicks its rows and checks the intents they start. open and next chain screens by running the
 * main looper until the current activity has queued a start, then starting that intent and pausing
 * the old screen, so every step waits on the server's answers. The static helpers hub,
 * clickOption, next and pause are shared with BuzzPushTest.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

import com.selbero.azimov.fragments.WebView_F;

import contentserver.ContentServer;

/** The Buzz hub, reached by its footer tab, and the screens its options open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuzzHubTest {

    /**
     * The server is started before Screens.freshProcess and stopped after each test, so every test
     * runs against its own server run.
     */
    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        Screens.freshProcess();
    }

    @After
    public void tearDown() {
        // JUnit runs this even after a failed assertion, so the port is free again for the next
        // test's ContentServer.start.
        ContentServer.stop();
    }

    /**
     * Opens a screen as Android does when the app's model is not loaded yet: the screen loads the
     * content database itself and then restarts with the same intent.
     */
    static Activity open(Intent intent) {
        Screens.device();
        // a phone has an id of its own
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Screens.start returns the first instance, which loads the database. next then waits for
        // it to start the same intent again and returns that second instance, so callers get the
        // screen with its content loaded.
        return next(Screens.start(intent));
    }

    /**
     * Runs the looper, letting background work answer, until the activity starts another; starts that
     * one and sends this one to the background.
     */
    static Activity next(Activity activity) {
        // nextIntent waits at most 15 s. If nothing was started by then it returns null, and this
        // assertion fails naming the screen that stalled.
        Intent started = nextIntent(activity);
        assertNotNull("no screen started by " + activity, started);
        Activity nextActivity = Screens.start(started);
        // The old screen is paused only after its successor is started. Callers may keep the old
        // reference and resume it later, as BuzzPushTest.resume does with the hub.
        pause(activity);
        return nextActivity;
    }

    static Intent nextIntent(final Activity activity) {
        // A one-element array lets the lambda store the intent it found, because a lambda can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
        // condition both tests for a start and records it in one call.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The Buzz hub as a user reaches it: What's on, then the footer's Buzz tab. */
    static Activity hub() {
        // open already covers the load-and-restart round, so whatsOn is the screen with its
        // content, ready for the footer click.
        Activity whatsOn = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                Events_ListToday_Activity.class));
        // The click only queues the hub's start; next picks it up, starts the hub and pauses
        // whatsOn.
        whatsOn.findViewById(R.id.footer_4).performClick();
        return next(whatsOn);
    }

    /** The screen goes to the background, as when another one is opened over it. */
    static void pause(Activity activity) {
        // Only onPause is called, not onStop, so the activity is left paused rather than stopped.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    /** Runs the main looper, letting background work answer, until the condition holds (at most 15 s). */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, 15000 ms ahead. Each pass idles 50 ms, so a condition
        // that never holds costs about 300 passes. The condition is tested before each idle, so
        // one that already holds costs nothing. On timeout the method just returns, and callers
        // must check the result themselves.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Screens.idle(50);
        }
    }

    /** Clicks the hub row with this label and returns the intent it starts (a chooser's target unwrapped). */
    static Intent clickOption(Activity hub, String label) {
        // Screens.shown finds the TextView with this exact text under the decor view. The click
        // below goes to its parent, the row, not to the label.
        TextView labelView = Screens.shown(hub.getWindow().getDecorView(), label);
        assertNotNull(label, labelView);
        ((View) labelView.getParent()).performClick();
        // The start is read at once, without waitFor or a looper run. If the row started nothing,
        // the result is null and className would then throw.
        Intent started = shadowOf(hub).getNextStartedActivity();
        // Link rows are wrapped in a chooser. The real target sits in EXTRA_INTENT, so unwrapping
        // it lets tests check the link by its data string, as with Website.
        if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = started.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return started;
    }

    static String className(Intent intent) {
        // Throws NullPointerException for an intent with no component, such as the unwrapped
        // browser intents; those are checked with getDataString instead.
        return intent.getComponent().getClassName();
    }

    @Test
    public void hubOffersEachOptionAndOpensIt() {
        Activity hub = hub();
        // The footer's Buzz tab must land on LiveXp_Activity; the other assertions rely on that
        // screen's rows.
        assertTrue(hub instanceof LiveXp_Activity);
        // Screens.texts gathers every shown text of the screen. A missing label fails below with
        // the whole list in the message, which shows what was offered instead.
        List<String> texts = Screens.texts(hub);
        for (String label : new String[] {"News", "View gallery", "Post a photo", "Local gallery", "YouTube",
                "Messages", "Website", "More information", "Useful links", "Facebook page", "Twitter page",
                "About this app"}) {
            assertTrue(label + " in " + texts, texts.contains(label));
        }

        // Each clickOption takes exactly one intent from the hub's queue, and the hub is never
        // paused here. So the rows can be clicked one after another on the same screen.
        Intent news = clickOption(hub, "News");
        assertEquals(RssFeed_Activity.class.getName(), className(news));
        // The title reaches the RSS screen as an extra under this literal key string, not under a
        // Java constant.
        assertEquals("News", news.getStringExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE"));
        assertEquals(GalleryPreview_Activity.class.getName(), className(clickOption(hub, "View gallery")));
        assertEquals(GalleryUpload_Activity.class.getName(), className(clickOption(hub, "Post a photo")));
        assertEquals(LocalGallery_Activity.class.getName(), className(clickOption(hub, "Local gallery")));
        assertEquals(PushMessageList_Activity.class.getName(), className(clickOption(hub, "Messages")));
        assertEquals(About_Activity.class.getName(), className(clickOption(hub, "About this app")));
        Intent youtube = clickOption(hub, "YouTube");
        assertEquals(YoutubeVideoList_Activity.class.getName(), className(youtube));
        // The feed address is read from the intent under the literal key
        // "com.selbero.azimov.model.Constants.KEY_URL", the same key the video player is checked
        // with below.
        assertEquals("http://gdata.youtube.com/feeds/mobile/videos?q=harbourlights&v=2&alt=jsonc",
                youtube.getStringExtra("com.selbero.azimov.model.Constants.KEY_URL"));
        // web sites open in the browser, Facebook and Twitter in the app's web screen
        assertEquals("http://harbourlights.example.org/", clickOption(hub, "Website").getDataString());
        assertEquals("http://harbourlights.example.org/info", clickOption(hub, "More information").getDataString());
        assertEquals("http://harbourlights.example.org/links", clickOption(hub, "Useful links").getDataString());
        Intent facebook = clickOption(hub, "Facebook page");
        assertEquals(WebView_Activity.class.getName(), className(facebook));
        assertEquals("http://www.facebook.com/harbourlights.example", facebook.getStringExtra(WebView_F.EXTRA_URL));
        Intent twitter = clickOption(hub, "Twitter page");
        assertEquals(WebView_Activity.class.getName(), className(twitter));
        assertEquals("http://mobile.twitter.com/harbourlights_example", twitter.getStringExtra(WebView_F.EXTRA_URL));
        // the banner above the options
        ((View) hub.findViewById(R.id.live_header).getParent()).performClick();
        Intent banner = shadowOf(hub).getNextStartedActivity();
        assertEquals("http://harbourlights.example.org/social", banner.getStringExtra(WebView_F.EXTRA_URL));
    }

    @Test
    public void linkOptionsShowOnlyWithTheirSetting() {
        // The delete is published before hub() loads content, so both settings are already missing
        // when the rows are built. Website and News disappear, while More information and View
        // gallery, which do not depend on these two names, stay.
        ContentServer.publishFullUpdate("DELETE FROM settings WHERE name IN ('info_website_url', 'info_news_rss_url')");
        List<String> texts = Screens.texts(hub());
        assertFalse(texts.contains("Website"));
        assertFalse(texts.contains("News"));
        assertTrue(texts.contains("More information"));
        assertTrue(texts.contains("View gallery"));
    }

    /** The phone is shaken: three strong movements in quick succession. */
    static void shake() {
        // getDefaultSensor only finds the accelerometer if a test registered it first, as
        // allTheBellsAndShakeVideosPlay does before calling this.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 3; i++) {
            // Each event is 25 along x, 0 along y and 9.8 along z. The timestamps are 0, 1 and 2,
            // so the three movements come almost at once.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {25f, 0f, 9.8f}).setTimestamp(i).build());
        }
    }

    @Test
    public void allTheBellsAndShakeVideosPlay() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before hub() so the screens opened afterwards find an accelerometer
        // to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity hub = hub();
        // The video URI is built from the raw resource id, so it matches whatever id the build
        // assigns.
        String bells = "android.resource://com.brateto.joinin/" + R.raw.all_the_bells_sd; // a 320x470 screen

        // the banner plays the bells video in a loop
        hub.findViewById(R.id.banner_all_the_bells).performClick();
        Intent banner = shadowOf(hub).getNextStartedActivity();
        assertEquals(bells, banner.getStringExtra("com.selbero.azimov.model.Constants.KEY_URL"));
        // The player is built with a controller rather than Screens.start, so the test can drive
        // it through pause, stop and destroy itself at the end.
        ActivityController<VideoPlayer_Activity> playing = Robolectric.buildActivity(VideoPlayer_Activity.class, banner).setup();
        Activity player = playing.get();
        VideoView video = (VideoView) player.findViewById(R.id.surface_view);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals(bells, shadowVideo.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        // A finished playback must not close the player: with the banner's video it plays again,
        // so isFinishing stays false.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertFalse(player.isFinishing());
        // a touch closes the player
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(player.isFinishing());
        // Destroying the player leaves the hub as the screen that receives the next shake.
        playing.pause().stop().destroy();

        // shaking the phone on the hub plays the bells too, on other screens a mascot video that ends by itself
        shake();
        // The hub's start is read before the gallery opens, so the two shakes' intents are checked
        // on separate screens and do not mix.
        Intent shaken = shadowOf(hub).getNextStartedActivity();
        assertEquals(bells, shaken.getStringExtra("com.selbero.azimov.model.Constants.KEY_URL"));
        Activity gallery = Screens.start(new Intent(hub, LocalGallery_Activity.class));
        // The hub is paused after the gallery starts, so only the gallery reacts to the second
        // shake.
        pause(hub);
        shake();
        Intent mascot = shadowOf(gallery).getNextStartedActivity();
        String url = mascot.getStringExtra("com.selbero.azimov.model.Constants.KEY_URL");
        // Either mascot video is accepted because the shown code does not fix which one a shake
        // picks.
        assertTrue(url, url.equals("android.resource://com.brateto.joinin/" + R.raw.shake_video_sd_javelin)
                || url.equals("android.resource://com.brateto.joinin/" + R.raw.shake_video_sd_wrestling));
        Activity mascotPlayer = Screens.start(mascot);
        // Unlike the bells video, completion here finishes the player.
        shadowOf((VideoView) mascotPlayer.findViewById(R.id.surface_view)).getOnCompletionListener().onCompletion(null);
        assertTrue(mascotPlayer.isFinishing());
    }

    @Test
    public void localGalleryShowsTheBundledPictures() {
        Activity hub = hub();
        Activity local = Screens.start(clickOption(hub, "Local gallery"));
        Gallery gallery = (Gallery) local.findViewById(R.id.gallery);
        // Exactly three bundled pictures. getItem returns the asset path, not a decoded image.
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals("gallery/harbour_1.png", gallery.getAdapter().getItem(0));
        ImageView first = (ImageView) gallery.getAdapter().getView(0, null, gallery);
        // The adapter decodes the first picture into the ImageView; its drawable must report an
        // intrinsic width of 120.
        assertEquals(120, first.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void webScreensLoadTheirPage() throws Exception {
        Activity hub = hub();
        // Facebook opens in the app's web screen, with the footer
        Activity web = Screens.start(clickOption(hub, "Facebook page"));
        WebView page = (WebView) web.findViewById(R.id.webview);
        // getLastLoadedUrl returns the last URL passed to the WebView's loadUrl, so this proves
        // the extra reached the page.
        assertEquals("http://www.facebook.com/harbourlights.example", shadowOf(page).getLastLoadedUrl());
        assertNotNull(web.findViewById(R.id.footer_1));
        // without a page the guide screen shows the festival's web site
        Activity guide = Screens.start(new Intent(hub, WebViewNavigation_Activity.class));
        String info = shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(hub.getString(R.string.web_info_url), info);
        // A real HTTP request: the address in web_info_url must answer 200 while the test runs.
        assertEquals(200, ((HttpURLConnection) new URL(info).openConnection()).getResponseCode());

        // the social tabs load Twitter and Facebook from the settings
        Activity tabs = Screens.start(new Intent(hub, Live_Tabs_Activity.class));
        WebView tabPage = (WebView) tabs.findViewById(R.id.webview);
        // Tab labels come from string resources, so the lookup follows the resource text rather
        // than a literal here.
        Screens.shown(tabs.getWindow().getDecorView(), hub.getString(R.string.Facebook)).performClick();
        assertEquals("http://www.facebook.com/harbourlights.example", shadowOf(tabPage).getLastLoadedUrl());
        Screens.shown(tabs.getWindow().getDecorView(), hub.getString(R.string.Twitter)).performClick();
        assertEquals("http://mobile.twitter.com/harbourlights_example", shadowOf(tabPage).getLastLoadedUrl());

        // the social list shows its six fixed rows
        Activity list = Screens.start(new Intent(hub, Live_List_Activity.class));
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The social list has six rows however the content is set up; two of them are checked by
        // label.
        assertEquals(6, rows.getAdapter().getCount());
        List<String> texts = Screens.texts(list);
        assertTrue(texts.toString(), texts.contains("Photo Gallery") && texts.contains("Festival on Facebook"));
    }
}
