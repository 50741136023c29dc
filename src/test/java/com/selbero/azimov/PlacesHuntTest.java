/*
 * Exercises place features against the content server. The tests cover an event's full-screen map
 * with its KML route and venue pins, and a route file written with indents and a decimal heading.
 * They also cover the scavenger hunt's progress page and check-in rules, and torch tracking. The
 * torch test changes the age of the fix reported by the server's torch feed and checks which ages
 * still give a broadcast position. Screens are opened through helpers of the other Places tests,
 * and setUp resets the model and the feed age.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.selbero.azimov.fragments.AzimovMap_F;
import com.selbero.azimov.fragments.WebView_F;
import com.selbero.azimov.model.KmlRoute;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.ScavengerHunt;
import com.selbero.azimov.services.LocogTorchTracking;
import com.selbero.azimov.view.maps.RouteOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;
import contentserver.PlacesFeeds;

/** The map of one event or venue, the scavenger hunt and torch tracking. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PlacesHuntTest {

    @Before
    public void startServer() throws Exception {
        ContentServer.start(ContentServer.PORT);
        // Each test is a fresh start of the app: its model is set up again, as in a new process.
        Model.CONTEXT = null;
        // Sixty seconds is young enough for the fix to be broadcast, so a test that does not set
        // the age gets a position.
        PlacesFeeds.torchFixAgeSeconds = 60;
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** From an event's details, the full-screen map draws the event's KML route and the pins of its venues. */
    @Test
    public void eventMapWithKmlRoute() {
        Activity event = PlacesVenueTest.open(new Intent(PlacesVenueTest.app(), Event_Activity.class)
                .putExtra(com.selbero.azimov.model.Event.KEY_SERIAL, 8)
                .putExtra(com.selbero.azimov.model.Event.KEY_TOP_FILTER_REF, 3));
        // The test idles so the event page finishes loading its map before the full-screen control
        // is touched.
        Screens.idle(1500);
        android.view.View fullScreen = event.findViewById(R.id.map_btn_full_screen);
        long t = android.os.SystemClock.uptimeMillis();
        // The full-screen control is driven by a single ACTION_UP motion event at point (1,1),
        // with down time and event time both set to now, instead of a click.
        fullScreen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        Intent intent = PlacesVenueTest.started(event, GenericMap_Activity.class);
        // The route file was requested while the event page drew its map, before the full-screen
        // screen opened.
        assertTrue(ContentServer.requests().contains("/files/places/torch_day_1.kml"));

        Activity map = PlacesMapTest.show(PlacesVenueTest.open(intent));
        // the venue of the event and the KML placemark where the parade starts
        assertEquals(Arrays.asList("Central Library", "Start"), PlacesMapTest.pins(map));
        // Any route overlay among the map's overlays counts, and the |= keeps the flag true once
        // one is found.
        boolean route = false;
        for (Overlay overlay : PlacesMapTest.mapView(map).getOverlays()) {
            route |= overlay instanceof RouteOverlay;
        }
        // The overlay list is the failure message, so a missing route shows what was drawn
        // instead.
        assertTrue(PlacesMapTest.mapView(map).getOverlays().toString(), route);
    }

    /** A route file as map tools write it (one indented point a line, a decimal heading) still gives its route and its pin. */
    @Test
    public void kmlRouteAsMapToolsWriteIt() {
        Activity map = PlacesMapTest.openMap(13);
        String url = ContentServer.root() + "files/places/parade.kml";
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n"
                + "  <Placemark>\n    <name>Parade</name>\n    <LineString>\n      <coordinates>\n"
                + "        -2.6010,51.4528,0\n        -2.5990,51.4520,0\n        -2.5985,51.4505,0\n"
                + "      </coordinates>\n    </LineString>\n  </Placemark>\n"
                + "  <Placemark>\n    <name>Start</name>\n    <Style><IconStyle><heading>45.5</heading></IconStyle></Style>\n"
                + "    <Point><coordinates>-2.6010,51.4528,0</coordinates></Point>\n  </Placemark>\n</Document>\n</kml>\n";
        // the file as the cache keeps it once downloaded, traced as the map screens trace their routes
        com.selbero.azimov.util.FileCache.getInstance().addFileToCache(url,
                new java.io.ByteArrayInputStream(kml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        java.util.Vector<Overlay> overlays = new java.util.Vector<Overlay>();
        // The route is traced into a plain vector rather than the map's own overlays, so the
        // result holds only what this file yields.
        com.selbero.azimov.util.MapUtil.traceKmlRoute(map, new KmlRoute(url, "walkinthepark"), null, null, overlays, PlacesMapTest.mapView(map));
        // Two overlays are expected: the line string's route first, then the pin for the Start
        // placemark.
        assertEquals(overlays.toString(), 2, overlays.size());
        RouteOverlay route = (RouteOverlay) overlays.get(0);
        // The E6 integers are divided by 1E6, so 51452800 becomes 51.4528; the tolerance of 1E-5
        // allows for rounding.
        assertEquals(51.4528, route.getFirstPoint().getLatitudeE6() / 1E6, 1E-5);
        // The last point, 51.4505, is on the third coordinate line, so all three indented lines
        // were read.
        assertEquals(51.4505, route.getLastPoint().getLatitudeE6() / 1E6, 1E-5);
        assertEquals("Start", ((com.selbero.azimov.view.maps.GMapOverlay) overlays.get(1)).mItems.get(0).getTitle());
    }

    /** The hunt's progress page lists its places; once all are checked in, the completion form opens. */
    @Test
    public void scavengerHuntProgressAndCompletion() {
        Activity progress = PlacesVenueTest.open(new Intent(PlacesVenueTest.app(), ScavengerHuntProgress_Activity.class));
        List<String> rows = PlacesVenueTest.rows(progress);
        // The second row holds the hunt's description, and the last three rows are the Places
        // header and the two hunt places.
        assertTrue(rows.toString(), rows.get(1).startsWith("Find the lanterns on the trail"));
        assertEquals(Arrays.asList("Places", "Harbourside Stage", "Old Market Hall"), rows.subList(rows.size() - 3, rows.size()));
        PlacesVenueTest.clickRow(progress, "Old Market Hall");
        // Clicking a place opens its venue screen with serial 3.
        assertEquals(3, PlacesVenueTest.started(progress, Venue_Activity.class).getIntExtra("serial", 0));

        // The check-in rules: each place counts once, and the hunt is complete with all of them.
        Context context = progress;
        assertFalse(ScavengerHunt.isCheckedIn(context, 1));
        ScavengerHunt.checkIn(context, 1);
        // Checking in twice at place 1 still counts once: after place 3 is added, the hunt is
        // complete with both places.
        ScavengerHunt.checkIn(context, 1);
        assertTrue(ScavengerHunt.isCheckedIn(context, 1));
        assertFalse(ScavengerHunt.isHuntCompleted(context));
        ScavengerHunt.checkIn(context, 3);
        assertTrue(ScavengerHunt.isHuntCompleted(context));

        // A new progress page is opened so it reads the completed state.
        Activity completed = PlacesVenueTest.open(new Intent(PlacesVenueTest.app(), ScavengerHuntProgress_Activity.class));
        android.widget.ListView list = EventsTest.findView(completed.getWindow().getDecorView(), android.widget.ListView.class);
        // Row 1's view is built straight from the adapter and clicked, so it does not need to be
        // laid out on screen.
        list.getAdapter().getView(1, null, list).performClick();
        Intent form = PlacesVenueTest.started(completed, WebViewScavenger_Activity.class);
        // The form's URL is built from the content server root and passed in the web view
        // fragment's URL extra.
        assertEquals(ContentServer.root() + "files/places/hunt_register.html", form.getStringExtra(WebView_F.EXTRA_URL));
    }

    /** The torch feed is polled and its position broadcast to the map; an old fix or a disabled feed gives none. */
    @Test
    public void torchTrackingFixAndExpiry() {
        PlacesVenueTest.open(new Intent(PlacesVenueTest.app(), PlacesFilters_Activity.class));
        // 51452800 and -2601000 are the E6 form of 51.4528 and -2.6010.
        assertEquals("[51452800, -2601000]", torchFix());
        // Ages 299 and 301 fall on either side of the cut-off: 299 seconds still gives the fix and
        // 301 gives none.
        PlacesFeeds.torchFixAgeSeconds = 299;
        assertEquals("[51452800, -2601000]", torchFix());
        PlacesFeeds.torchFixAgeSeconds = 301;
        assertEquals("[]", torchFix());
        // A null age gives no fix, but the receiver still broadcasts, only without the position
        // extras.
        PlacesFeeds.torchFixAgeSeconds = null;
        assertEquals("[]", torchFix());
        assertTrue(ContentServer.requests().contains("/places/torch.json"));
    }

    /** Runs the tracking receiver as its alarm does and returns the position it broadcasts (E6), if any. */
    static String torchFix() {
        // Latitude then longitude are added, so the result reads [lat, long], or [] when the
        // broadcast carries no position.
        final List<Integer> fix = new ArrayList<Integer>();
        // A one-element array lets the anonymous receiver set a flag that this method reads,
        // because a captured local must be effectively final.
        final boolean[] received = new boolean[1];
        Context context = PlacesVenueTest.app();
        BroadcastReceiver map = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received[0] = true;
                if (intent.hasExtra(LocogTorchTracking.EXTRA_TORCH_LAT_E6)) {
                    fix.add(intent.getIntExtra(LocogTorchTracking.EXTRA_TORCH_LAT_E6, 0));
                    fix.add(intent.getIntExtra(LocogTorchTracking.EXTRA_TORCH_LONG_E6, 0));
                }
            }
        };
        context.registerReceiver(map, new IntentFilter(AzimovMap_F.TORCH_POSITION_CHANGED_INTENT));
        context.sendBroadcast(new Intent(context, LocogTorchTracking.class));
        // The loop waits up to 40 rounds of 100 ms for any broadcast, not only one that carries a
        // position.
        for (int wait = 0; wait < 40 && !received[0]; wait++) {
            Screens.idle(100);
        }
        // The receiver is unregistered before the assertion, so a failing check does not leave a
        // receiver behind for the next call.
        context.unregisterReceiver(map);
        assertTrue(received[0]);
        return fix.toString();
    }
}
