/*
 * Robolectric tests that open the news list, the video search list and an event's video list from
 * the hub. They check the rows, the requests made, and the screen or intent that each click
 * starts. Every test starts ContentServer and calls Screens.freshProcess first, then stops the
 * server afterwards. The two video tests also route plain HTTP through that server by setting
 * proxy system properties, which tearDown clears so later tests connect directly.
 */
package com.selbero.azimov;

import static com.selbero.azimov.BuzzHubTest.clickOption;
import static com.selbero.azimov.BuzzHubTest.hub;
import static com.selbero.azimov.BuzzHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.selbero.azimov.fragments.WebView_F;
import com.selbero.azimov.model.Event;

import contentserver.ContentServer;

/** News, the YouTube list and an event's video list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuzzFeedsTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        Screens.freshProcess();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
        // These JVM-wide properties outlive the test, so leaving them set would send later tests'
        // HTTP through the proxy settings.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Outside hosts (YouTube, the video service) answer through the stand-in, as through a proxy. */
    static void internetThroughStandIn() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Points the JVM's HTTP proxy at the local server, so requests to other hosts reach it
        // with their absolute URLs.
        System.setProperty("http.proxyPort", String.valueOf(ContentServer.PORT));
    }

    static ListView listOf(final Activity activity) {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Returns only once the adapter exists and has at least one row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The list's row holding the view with this id. */
    static View rowWith(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter with no recycled view, so the returned row is
            // a new view, not one on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(id) != null) {
                return row;
            }
        }
        throw new AssertionError("no row with " + id);
    }

    /** The row's view as the list shows it, clicked. */
    static void clickRow(ListView list, int position) {
        // As in rowWith, the click goes to a freshly built row, so it reaches whatever click
        // handling the adapter sets on a new row.
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void newsListsTheFeedAndOpensAnItem() {
        Activity news = Screens.start(clickOption(hub(), "News"));
        ListView list = listOf(news);
        // The served feed has three items.
        assertEquals(3, list.getAdapter().getCount());
        List<String> texts = Screens.texts(news);
        assertTrue(texts.toString(), texts.contains("Lantern finale moves to the quay"));
        // the description is HTML, shown as text
        assertTrue(texts.toString(), texts.contains("The lantern parade ends on Narrow Quay this year."));

        clickRow(list, 0);
        Intent page = shadowOf(news).getNextStartedActivity();
        // The first item opens the web view screen with its link and a forced screen title.
        assertEquals(WebView_Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://harbourlights.example.org/news/lantern-finale", page.getStringExtra(WebView_F.EXTRA_URL));
        assertEquals("News", page.getStringExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE"));
    }

    @Test
    public void newsItemFieldsDecideRowAndPage() {
        Activity news = Screens.start(clickOption(hub(), "News"));
        ListView list = listOf(news);
        // an item without a link opens its pageUrl; without a description it shows no second line
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Choir auditions", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.subtitle).getVisibility());
        row.performClick();
        assertEquals("http://harbourlights.example.org/news/choir-auditions",
                shadowOf(news).getNextStartedActivity().getStringExtra(WebView_F.EXTRA_URL));
    }

    @Test
    public void newsFeedThatFailsShowsAnEmptyList() {
        // Points the news feed setting at a file the server does not have, so the feed request
        // fails.
        ContentServer.publishFullUpdate("UPDATE settings SET value = '" + ContentServer.root()
                + "files/buzz/missing.rss' WHERE name = 'info_news_rss_url'");
        Activity news = Screens.start(clickOption(hub(), "News"));
        final ListView list = (ListView) news.findViewById(android.R.id.list);
        waitFor(() -> list.isShown());
        assertTrue(list.isShown());
        // Either no adapter or an empty one counts as an empty list. The request log shows that
        // the failing URL was really requested.
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
        assertTrue(ContentServer.requests().contains("/files/buzz/missing.rss"));
    }

    @Test
    public void youtubeListsTheSearchAndOpensAVideo() {
        internetThroughStandIn();
        Activity videos = Screens.start(clickOption(hub(), "YouTube"));
        ListView list = listOf(videos);
        assertEquals(2, list.getAdapter().getCount());
        // Through the proxy, the search is logged under its full absolute URL, not just a path.
        assertTrue(ContentServer.requests().toString(), ContentServer.requests().contains("http://gdata.youtube.com/feeds/mobile/videos?q=harbourlights&v=2&alt=jsonc"));
        assertTrue(Screens.texts(videos).toString(), Screens.texts(videos).contains("Harbour Lights 2026 trailer"));
        clickRow(list, 1);
        // Row 1 starts a chooser whose wrapped intent views that video's watch page.
        Intent chooser = shadowOf(videos).getNextStartedActivity();
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://www.youtube.com/watch?v=hlv2", play.getDataString());
    }

    @Test
    public void eventVideosListAndPlayThroughTheMediaService() {
        internetThroughStandIn();
        // Opens an event's details directly, with serial 1 as the event extra.
        Intent details = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Event_Activity.class);
        details.putExtra(Event.KEY_SERIAL, 1);
        Activity event = BuzzHubTest.open(details);
        // The videos button sits inside one of the detail rows, so the row is found first and the
        // button is taken from it.
        View videosButton = rowWith((ListView) event.findViewById(android.R.id.list), R.id.videos).findViewById(R.id.videos);
        videosButton.performClick();
        final Activity videos = BuzzHubTest.next(event);
        // The failure message includes the details screen's texts, to show where the click led.
        assertTrue(videos + " " + Screens.texts(event), videos instanceof TwoFourVideoList_Activity);
        ListView list = listOf(videos);
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Lantern parade", ((TextView) second.findViewById(R.id.title)).getText().toString());
        // an empty description leaves the second line out
        assertEquals(View.GONE, second.findViewById(R.id.subtitle).getVisibility());

        clickRow(list, 0);
        Intent chooser = BuzzHubTest.nextIntent(videos);
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://video.harbourlights.example.org/hl-101.mp4", play.getDataString());
        assertEquals("video/*", play.getType());
        // At least one request reached the server during the test.
        assertFalse(ContentServer.requests().isEmpty());
    }
}
