/*
 * Drives the places map the way a user does, against a local content server started before each
 * test and stopped after it. openMap starts the map activity twice: the first start downloads the
 * content and follows the app's restart, and the second reads the day stored through DaySelector.
 * show then draws the window once so the map loads its pins. Pins are read back from the
 * GMapOverlay items on the MapView, and taps are sent as touch events at projected pixels.
 * Venue.places is also queried directly to check the rule behind the pins.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.map.GoogleTilesOverlay;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.view.DaySelector;
import com.selbero.azimov.view.maps.GMapOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;

/** The places map (Places_GMap_Activity with Places_GMap_F). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PlacesMapTest {

    /**
     * The content server must be listening before any activity starts, since the first start
     * downloads the content from it.
     */
    @Before
    public void startServer() throws Exception {
        ContentServer.start(ContentServer.PORT);
        // Each test is a fresh start of the app: its model is set up again, as in a new process.
        com.selbero.azimov.model.Model.CONTEXT = null;
    }

    @After
    public void stopServer() {
        // Paired with the start above, since every test starts the server on the same fixed port.
        ContentServer.stop();
    }

    /** Opens the Places tab as the footer does; the first start downloads the content, then the day is picked. */
    static Activity openMap(int dayOfDecember) {
        Screens.device();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Places_GMap_Activity.class);
        intent.putExtra(FooterTabbar_F.KEY_POSITION, R.id.footer_3);
        // The first start finds no content yet, so another screen gets launched; follow keeps
        // starting whatever is launched next, allowing up to 3 s after each start.
        Screens.follow(Screens.start(intent), 3000);
        // Month 11 is December in GregorianCalendar's zero-based months; the calendar is set at
        // noon and then cut back by DateUtil.midnight, so the stored value is the start of the
        // chosen day.
        DaySelector.setSelectedDay(RuntimeEnvironment.getApplication(),
                DateUtil.midnight(new GregorianCalendar(2026, 11, dayOfDecember, 12, 0).getTime()));
        // A second start with the same intent makes a new map screen after the day was stored;
        // this time only 1 s is allowed for any further screen.
        return show(Screens.follow(Screens.start(intent), 1000));
    }

    /** Draws the window as the phone's screen does; the map refreshes its pins on its first drawing. */
    static Activity show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out still
        // gets a 1x1 canvas and the draw goes through.
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        // Lets the pin loading started by the draw post its results to the main looper.
        Screens.idle(300);
        return activity;
    }

    static MapView mapView(Activity activity) {
        // Returns the first MapView found in the window's view tree.
        return EventsTest.findView(activity.getWindow().getDecorView(), MapView.class);
    }

    /** The names on the venue pins, sorted, once the map has shown some (the pins load in the background). */
    static List<String> pins(Activity activity) {
        // Polls for up to 8 s in 200 ms idle steps; if no pins appear by then, an empty list comes
        // back and the caller's assertEquals reports it.
        long end = System.currentTimeMillis() + 8000;
        List<String> names = pinsNow(activity);
        while (names.isEmpty() && System.currentTimeMillis() < end) {
            Screens.idle(200);
            names = pinsNow(activity);
        }
        return names;
    }

    static List<String> pinsNow(Activity activity) {
        List<String> names = new ArrayList<String>();
        // Only GMapOverlay instances hold venue pins, so tile overlays and the others in the list
        // are skipped; titles from several venue overlays are merged into one list.
        for (Overlay overlay : mapView(activity).getOverlays()) {
            if (overlay instanceof GMapOverlay) {
                for (OverlayItem item : ((GMapOverlay) overlay).mItems) {
                    names.add(item.getTitle());
                }
            }
        }
        // Sorting makes the result independent of overlay and item order, so tests compare against
        // an alphabetical list.
        Collections.sort(names);
        return names;
    }

    /** The view showing the given text, or the clickable row or button that holds it. */
    static View clickable(View root, String text) {
        android.widget.TextView tv = findText(root, text);
        View v = tv;
        // Climbs from the matching text to its nearest clickable ancestor. If none is clickable,
        // the decor view itself comes back; if the text is absent, the result is null.
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    static android.widget.TextView findText(View view, String text) {
        // Matches the whole text exactly, not a prefix, and ignores visibility, so hidden views
        // are found too.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return (android.widget.TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order, so the first matching view wins when a text
            // appears more than once.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger tap on the map at the given point, just above it where the pin is drawn. */
    static void tap(MapView map, com.google.android.maps.GeoPoint point) {
        // toPixels gives the point's position in the MapView's own coordinates, which is what
        // dispatchTouchEvent on the map expects; passing null lets it allocate the Point.
        android.graphics.Point p = map.getProjection().toPixels(point, null);
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up share one down time and one position, 50 ms apart, so the overlay sees a
        // short tap and not a drag.
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
        // Gives the overlay time to open its balloon before the caller looks for it.
        Screens.idle(300);
    }

    /** Pins of the chosen day; Maps lists the venue overlays; a tap on a pin, then on its balloon, opens the venue. */
    @Test
    public void tapOnPinOpensVenue() {
        Activity map = openMap(12);
        // Four venues have events on the chosen day, and the list holds their pins' titles,
        // sorted.
        assertEquals(Arrays.asList("Castle Park Tent", "Harbour Sports Ground", "Harbourside Stage", "Lantern Workshop"), pins(map));

        // The Maps action opens a dialog listing the map overlays that can be shown.
        clickable(map.getWindow().getDecorView(), "Maps").performClick();
        Screens.idle(500);
        Dialog maps = ShadowDialog.getLatestDialog();
        clickable(maps.getWindow().getDecorView(), "Festival site").performClick();
        Screens.idle(2000);
        // Choosing an overlay downloads its tile archive from the content server, and the server's
        // request log proves the download happened.
        assertTrue(ContentServer.requests().contains("/files/tiles/festival_site.zip"));
        MapView mapView = mapView(map);
        // The tiles overlay sits first in the overlay list, so it is drawn below the venue pins.
        assertTrue(mapView.getOverlays().get(0) instanceof GoogleTilesOverlay);
        // With the festival site overlay shown, only Harbourside Stage keeps a pin.
        assertEquals(Arrays.asList("Harbourside Stage"), pins(map));

        // Venue serial 1 is Harbourside Stage, as the serial asserted on the started intent below
        // confirms; its point is projected to pixels and tapped.
        tap(mapView, new Venue(1).point());
        View balloon = findText(mapView, "Harbourside Stage");
        assertTrue(balloon.isShown());
        // The balloon is found by its title inside the MapView, and its clickable ancestor is
        // clicked as a finger on the balloon would.
        clickable(mapView, "Harbourside Stage").performClick();
        Intent venue = shadowOf(map).getNextStartedActivity();
        assertEquals(Venue_Activity.class.getName(), venue.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is missing, so an intent without the serial
        // fails here.
        assertEquals(1, venue.getIntExtra("serial", 0));
    }

    /** A finger tap on the screen at the middle of the given view: whatever is drawn on top there gets it. */
    static void tapOn(Activity activity, View view) {
        // getLocationInWindow gives the view's top-left corner in window pixels, so adding half
        // its size gives its centre in the coordinates the decor view's touch events use.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View screen = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        // The event goes to the decor view, not to the view itself, so whatever is drawn on top at
        // that point receives it, as on a real screen.
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle(500);
    }

    /**
     * The map and its bar on a 360x640dp phone (720x1280 px: Maps v1 draws in device pixels): the tab opens on the
     * UK view with the festival's pins above the bottom bar, and a finger reaches Maps, both zoom buttons and Filter.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneOpensOnUkWithPinsAndReachableBar() {
        Activity map = openMap(12);
        MapView mapView = mapView(map);
        assertEquals(Arrays.asList("Castle Park Tent", "Harbour Sports Ground", "Harbourside Stage", "Lantern Workshop"), pins(map));
        View bar = map.findViewById(R.id.abs__split_action_bar);
        int[] mapAt = new int[2];
        int[] barAt = new int[2];
        mapView.getLocationInWindow(mapAt);
        bar.getLocationInWindow(barAt);
        // The pin's y in the window is the map's top plus its projected y inside the map; it must
        // lie below the map's top and above the split action bar's top, so the bar does not cover
        // it.
        int pinY = mapAt[1] + mapView.getProjection().toPixels(new Venue(1).point(), null).y;
        assertTrue(pinY > mapAt[1] && pinY < barAt[1]);
        assertTrue(findText(bar, "Maps").isShown() && findText(bar, "Filter").isShown());

        tapOn(map, findText(bar, "Maps"));
        // Screens.texts includes the latest showing dialog, so the Maps dialog's entries count.
        assertTrue(Screens.texts(map).contains("Festival site"));
        // Dismissing the dialog clears the screen so the later taps reach the map's own buttons.
        ShadowDialog.getLatestDialog().dismiss();
        // Zooming out and then in must return to the starting level, with each tap changing it by
        // exactly one.
        int zoom = mapView.getZoomLevel();
        tapOn(map, map.findViewById(R.id.btn_zoom_down));
        assertEquals(zoom - 1, mapView.getZoomLevel());
        tapOn(map, map.findViewById(R.id.btn_zoom_up));
        assertEquals(zoom, mapView.getZoomLevel());
        tapOn(map, findText(bar, "Filter"));
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // is checked once.
        assertEquals(PlacesFilters_Activity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    /** The filter screen keeps the chosen categories on the map and hides the pins of the others. */
    @Test
    public void filterHidesPinsOfDroppedCategories() {
        Activity map = openMap(12);
        clickable(map.getWindow().getDecorView(), "Filter").performClick();
        // The filter screen is started by hand from the intent the map queued, because the shadow
        // only records started activities.
        Activity filters = Screens.start(shadowOf(map).getNextStartedActivity());
        assertTrue(Screens.texts(filters).containsAll(Arrays.asList("All", "Sport", "See & do", "Stages", "Galleries and halls")));
        // Tapping Stages changes the kept categories, and Apply must close the filter screen.
        clickable(filters.getWindow().getDecorView(), "Stages").performClick();
        filters.findViewById(R.id.apply_btn).performClick();
        assertTrue(filters.isFinishing());
        // The map is not restarted; the wait lets it reload its pins after the filter screen
        // finishes.
        Screens.idle(1500);
        assertEquals(Arrays.asList("Castle Park Tent", "Harbourside Stage"), pins(map));
    }

    /** A shared-pin link (pin/<lat>_<long>_<name>, handed on by the Loader) puts that pin on the map. */
    @Test
    public void sharedPinLinkShowsPin() {
        Screens.device();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Places_GMap_Activity.class)
                .putExtra(Loader.LAUNCH_PARAMS, "51.4512_-2.596_Meet%20at%20the%20ferry");
        Activity map = show(Screens.follow(Screens.start(intent), 3000));
        List<String> pins = new ArrayList<String>();
        for (Overlay overlay : mapView(map).getOverlays()) {
            if (overlay instanceof com.selbero.azimov.view.maps.MyPinsOverlay) {
                com.selbero.azimov.view.maps.MyPinsOverlay mine = (com.selbero.azimov.view.maps.MyPinsOverlay) overlay;
                for (int i = 0; i < mine.size(); i++) {
                    // GeoPoint prints its coordinates in microdegrees, so 51.4512 appears as
                    // 51451200 and -2.596 as -2596000.
                    pins.add(mine.getItem(i).getTitle() + " " + mine.getItem(i).getPoint());
                }
            }
        }
        assertEquals(Arrays.asList("Meet at the ferry 51451200,-2596000"), pins);
    }

    /** The rule behind the pins: venues with events on the chosen day, of the top filter and of the kept categories. */
    @Test
    public void placesQueryByDayTopFilterAndCategories() {
        Activity map = openMap(12);
        // Serials come back here, not names. Day 12 gives [1, 2, 6, 7], top filter 1 narrows that
        // to [7], and day 17 has no venues at all.
        assertEquals("[1, 2, 6, 7]", places(map, 12, -1));
        assertEquals("[2, 3, 4, 5]", places(map, 13, -1));
        assertEquals("[7]", places(map, 12, 1));
        assertEquals("[]", places(map, 17, -1));
        // The category choice is stored for the activity and read by the query: keeping categories
        // 2 and 4 drops venue 2 from day 13's [2, 3, 4, 5]. With no day, the kept categories alone
        // give [3, 4, 5, 6].
        com.selbero.azimov.model.VenueCategory.setSelected(map, new ArrayList<Integer>(Arrays.asList(2, 4)));
        assertEquals("[3, 4, 5]", places(map, 13, -1));
        assertEquals("[3, 4, 5, 6]", places(map, -1, -1));
    }

    /** Serials of the venues the places query gives for a day of December (-1: any day) and a top filter. */
    static String places(Activity activity, int dayOfDecember, int topFilter) {
        // A negative day passes a null date, which stands for any day.
        java.util.Date day = dayOfDecember < 0 ? null
                : DateUtil.midnight(new GregorianCalendar(2026, 11, dayOfDecember, 12, 0).getTime());
        // Column 0 of the cursor is read as the venue serial.
        android.database.Cursor cursor = Venue.places(activity, day, topFilter);
        List<Integer> serials = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            serials.add(cursor.getInt(0));
        }
        cursor.close();
        // Sorted so the string compares the same whatever order the query returns rows in.
        Collections.sort(serials);
        return serials.toString();
    }
}
