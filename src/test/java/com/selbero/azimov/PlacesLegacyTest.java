/*
 * Tests the older screens: the OpenStreetMap places screen with its legacy filters, the venue
 * fragments, the location-based hunt check-in and the venue page's check-in rows. The host method
 * places each venue fragment in the venue activity's layout, passes it the serial and idles until
 * it has loaded. setUp resets the model and, by reflection, the location manager's static
 * instance, so a fix from one test does not carry into the next.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.view.DaySelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;

/** Legacy screens: the OpenStreetMap places screen and its preference filters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PlacesLegacyTest {

    @Before
    public void startServer() throws Exception {
        ContentServer.start(ContentServer.PORT);
        // Each test is a fresh start of the app: its model is set up again, as in a new process.
        Model.CONTEXT = null;
        resetLocation();
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The titles of the places on the OpenStreetMap screen, sorted. */
    static List<String> places(Activity activity) {
        List<String> names = new ArrayList<String>();
        // Titles are gathered from every itemized overlay on the map and then sorted, so the
        // result does not depend on overlay or item order.
        MapView map = EventsTest.findView(activity.getWindow().getDecorView(), MapView.class);
        for (Overlay overlay : map.getOverlayManager()) {
            if (overlay instanceof ItemizedOverlay) {
                ItemizedOverlay<?> places = (ItemizedOverlay<?>) overlay;
                for (int i = 0; i < places.size(); i++) {
                    names.add(places.getItem(i).getTitle());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /** The OpenStreetMap places and the legacy filters: the places of the chosen day; Filters lists the categories to switch. */
    @Test
    public void osmPlacesOfTheDayAndLegacyFilters() {
        Intent intent = new Intent(PlacesVenueTest.app(), Places_OSMap_Activity.class);
        // The first opening sets the model up; the day is then selected and the screen opened
        // again to show that day's places.
        PlacesVenueTest.open(intent);
        // Calendar months count from zero, so 11 is December; the noon time is reduced to that
        // day's midnight.
        DaySelector.setSelectedDay(PlacesVenueTest.app(), DateUtil.midnight(new GregorianCalendar(2026, 11, 13, 12, 0).getTime()));
        Activity osm = PlacesVenueTest.open(intent);
        assertEquals(Arrays.asList("Castle Park Tent", "Central Library", "Old Market Hall", "Riverside Gallery"), places(osm));

        PlacesMapTest.clickable(osm.getWindow().getDecorView(), "Filters").performClick();
        Activity filters = Screens.start(PlacesVenueTest.started(osm, Places_Filters_Activity.class));
        // The first five texts are the screen title followed by the four categories in the order
        // the screen lists them.
        assertEquals(Arrays.asList("Map filters", "Galleries and halls", "Info points", "Sports grounds", "Stages"),
                Screens.texts(filters).subList(0, 5));
        PlacesVenueTest.clickRow(filters, "Stages");
        // Tapping Stages sets pref_venuefilter_1_enable to true; the default of false makes a
        // missing key fail the assertion.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(filters).getBoolean("pref_venuefilter_1_enable", false));
    }

    static void host(Activity activity, android.support.v4.app.Fragment fragment, int serial) {
        android.os.Bundle args = new android.os.Bundle();
        // The fragment reads the venue's serial from its arguments, so the arguments are set
        // before the transaction.
        args.putInt("serial", serial);
        fragment.setArguments(args);
        ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout, fragment).commit();
        // The test idles so the commit runs and the fragment loads its venue before layout.
        Screens.idle(1500);
        PlacesVenueTest.layout(activity);
    }

    /** The legacy venue fragments, hosted where the venue screen shows its details; the Events tab lists the venue's events. */
    @Test
    public void legacyVenueFragments() {
        Activity venue = PlacesVenueTest.open(new Intent(PlacesVenueTest.app(), Venue_Activity.class).putExtra("serial", 1));
        // The activity is opened for serial 1, and its layout is then filled with the fragment for
        // the same venue.
        host(venue, new com.selbero.azimov.fragments.Venue_F(), 1);
        List<String> texts = Screens.texts(venue);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Harbourside Stage", "Details", "Events", "Call",
                "The main stage of the festival, on the quay by the water.")));
        venue.findViewById(R.id.tab_events).performClick();
        Screens.idle(1500);
        assertTrue(Screens.texts(venue).containsAll(Arrays.asList("Closing concert", "Band and choir together")));
        // Hosting a second fragment with serial 3 replaces the first in the same layout, so the
        // check now reads the other venue's details.
        host(venue, new com.selbero.azimov.fragments.Venue_Details_F(), 3);
        assertTrue(Screens.texts(venue).contains("A Victorian market hall used for theatre and workshops."));
    }

    /** The check-in at a hunt venue waits for a location fix; with a live fix near the venue it is counted as visited. */
    @Test
    public void scavengerCheckInAtVenue() {
        Intent intent = new Intent(PlacesVenueTest.app(), Venue_Activity.class).putExtra("serial", 1);
        Activity venue = PlacesVenueTest.open(intent);
        host(venue, new com.selbero.azimov.fragments.Venue2_F(), 1);
        assertTrue(Screens.texts(venue).containsAll(Arrays.asList("Lantern trail", "Waiting for a GPS location…")));

        // a fix by the stage arrives while the screen waits
        android.location.LocationManager locations = (android.location.LocationManager) venue.getSystemService(android.content.Context.LOCATION_SERVICE);
        // A simulated location near the stage, at latitude 51.4506 and longitude -2.5984, is
        // pushed through the system location manager.
        org.robolectric.Shadows.shadowOf(locations).simulateLocation(PlacesVenueTest.location(51.4506, -2.5984));
        Screens.idle(500);
        View checkIn = PlacesMapTest.clickable(venue.getWindow().getDecorView(), "Check in here for the lantern trail");
        assertFalse(Screens.texts(venue).contains("Waiting for a GPS location…")); // the fix replaces the waiting row
        // The click records the check-in for hunt place 1, and the row then shows the checked-in
        // text.
        checkIn.performClick();
        assertTrue(com.selbero.azimov.model.ScavengerHunt.isCheckedIn(venue, 1));
        assertTrue(Screens.texts(venue).contains("Checked in on the lantern trail"));
    }

    /** Facebook Places on the legacy venue page: a venue with a Facebook place offers the Facebook check-in and the friends there. */
    @Test
    public void facebookPlaceRowsOnVenuePage() {
        Activity venue = PlacesVenueTest.open(new Intent(PlacesVenueTest.app(), Venue_Activity.class).putExtra("serial", 3));
        host(venue, new com.selbero.azimov.fragments.Venue2_F(), 3);
        List<String> texts = Screens.texts(venue);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Old Market Hall", "Check in", "with Facebook Places", "View friends here")));
    }

    /**
     * Clears the static instance field of the location manager class by reflection, so the next
     * use builds a new one. A missing field throws IllegalStateException, which stops the test
     * setup.
     */
    static void resetLocation() {
        try {
            java.lang.reflect.Field location = com.selbero.azimov.location.AzimovLocationManager.class.getDeclaredField("instance");
            location.setAccessible(true);
            location.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
