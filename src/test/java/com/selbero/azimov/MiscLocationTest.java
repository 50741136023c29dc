/*
 * Checks that screens show distances and filter events using the location the phone reports, and
 * that the app's location manager takes only the fixes from its own request. Robolectric's shadow
 * LocationManager delivers simulated GPS fixes. Before and after each test, the manager's static
 * instance field is cleared by reflection so each test builds it anew. Screens are reached through
 * helpers in MiscWhatsOnTest and EventsTest, and distances are read from the list rows currently
 * laid out.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.location.receiver.LocationChangedReceiver;
import com.selbero.azimov.model.Proximity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;

/** Location tracking for the distances and the proximity filter (set on the filter screen). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiscLocationTest {

    /**
     * The system service whose shadow simulates fixes, fetched after the reset in setUp.
     */
    private LocationManager mLocationManager;

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        MiscWhatsOnTest.freshProcess();
        noLocationManager();
        mLocationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        ContentServer.stop();
        noLocationManager();
    }

    /** As in a fresh process: the app has no location manager yet (Robolectric keeps app statics). */
    private static void noLocationManager() throws Exception {
        // Reflection reaches the field by name; passing null as the target works because the field
        // is static.
        Field instance = AzimovLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A GPS fix with 10 m accuracy, stamped with the current time.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Event name -> distance shown, for the rows of the list. */
    private static Map<String, String> distances(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        Map<String, String> rows = new LinkedHashMap<String, String>();
        // Only rows laid out as child views are read, so rows scrolled out of sight are missing
        // from the map.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                TextView distance = (TextView) list.getChildAt(i).findViewById(R.id.event_distance);
                // Assumes every row with a name view also has an event_distance view.
                rows.put(name.getText().toString(), distance.getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void whatsOnShowsHowFarAwayEachEventIs() {
        // The phone knows where it is: by the Harbourside Stage.
        shadowOf(mLocationManager).simulateLocation(fix(51.4505, -2.5985));

        // The fix is simulated before the screen opens, so distances are available when the rows
        // are built.
        Activity activity = MiscWhatsOnTest.whatsOn(12);

        Map<String, String> rows = distances(activity);
        // Distances show in miles to one decimal, so an event at the phone's own position reads
        // 0.0 mi.
        assertEquals("0.4 mi", rows.get("Harbour swim"));
        assertEquals("0.8 mi", rows.get("Lantern making workshop"));
        assertEquals("0.0 mi", rows.get("Opening night"));
    }

    @Test
    public void theProximityFilterKeepsTheEventsWithinTheDistance() {
        // South-west of the harbour, with the filter set to one mile: the Lantern Workshop is 1.7 miles
        // away, the Harbour Sports Ground 0.5.
        shadowOf(mLocationManager).simulateLocation(fix(51.4440, -2.6150));
        // The one-mile proximity filter is selected before the list is built.
        Proximity.select(RuntimeEnvironment.getApplication(), 1);

        Activity activity = MiscWhatsOnTest.whatsOn(12);

        Map<String, String> rows = distances(activity);
        // Harbour swim comes first among the kept rows, and the workshop 1.7 miles away is left
        // out.
        assertEquals(rows.toString(), "Harbour swim", rows.keySet().iterator().next());
        assertFalse(rows.toString(), rows.containsKey("Lantern making workshop"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void aDistanceChosenOnTheFilterScreenShowsAtOnce() {
        // A full update turns on the distance option of the filter screen through the settings
        // table.
        ContentServer.publishFullUpdate("INSERT INTO settings (name, value) VALUES ('CONFIG_filter_screen_filter_distance', '1')");
        shadowOf(mLocationManager).simulateLocation(fix(51.4440, -2.6150));
        Activity whatsOn = EventsTest.whatsOn();
        EventsTest.pickDay(whatsOn, 0);
        EventsTest.click(whatsOn, "Torch parade");
        EventsTest.click(whatsOn, "Change the filters");
        Activity filters = EventsTest.next(whatsOn);
        // After choosing 1 mile and applying, the idle lets What's on refresh, and it lists only
        // nearby events without being reopened.
        EventsTest.click(filters, "1 mile");
        filters.findViewById(R.id.apply_btn).performClick();
        Screens.idle(1500);

        List<String> texts = Screens.texts(whatsOn);
        assertTrue(texts.toString(), texts.contains("Harbour swim"));
        assertFalse(texts.contains("Lantern making workshop"));
    }

    @Test
    public void theManagerTakesFixesOfItsOwnRequestOnly() {
        // getInstance builds a new manager, since setUp cleared the static instance.
        AzimovLocationManager manager = AzimovLocationManager.getInstance(RuntimeEnvironment.getApplication());
        Screens.idle(1000); // its look-up of the last known fix runs on a background thread
        final List<Location> heard = new ArrayList<Location>();
        AzimovLocationManager.OnLocationChangedListener listener = new AzimovLocationManager.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                heard.add(location);
            }
        };
        // Adding the first listener starts the manager's own location request.
        manager.addOnLocationChangedListener(listener);

        shadowOf(mLocationManager).simulateLocation(fix(51.4505, -2.5985));
        Screens.idle(200);
        // The simulated fix reaches the listener and becomes the manager's last location.
        assertEquals(51.4505, heard.get(heard.size() - 1).getLatitude(), 1e-9);
        assertEquals(51.4505, manager.getLastLocation().getLatitude(), 1e-9);
        int count = heard.size();

        // A passive fix passed on by LocationChangedReceiver carries no token of the manager's request.
        Intent passive = new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix(51.4470, -2.6050));
        // The receiver is called directly with a fix under KEY_LOCATION_CHANGED; the last location
        // keeps the first fix, so this one was dropped.
        new LocationChangedReceiver().onReceive(RuntimeEnvironment.getApplication(), passive);
        Screens.idle(200);
        assertEquals(51.4505, manager.getLastLocation().getLatitude(), 1e-9);

        // Without listeners the manager stops asking for fixes.
        manager.removeOnLocationChangedListener(listener);
        shadowOf(mLocationManager).simulateLocation(fix(51.4560, -2.5880));
        Screens.idle(200);
        // After removal no new fix is heard, and no pending-intent update request remains
        // registered.
        assertEquals(count, heard.size());
        assertTrue(shadowOf(mLocationManager).getLocationUpdatePendingIntents().isEmpty());
    }
}
