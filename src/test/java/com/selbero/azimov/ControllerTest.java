/*
 * Checks that Robolectric creates the manifest's Controller as the application, exposed through
 * Controller.getInstance, and that Settings answers before any content database exists.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's Application class starts and wires Settings to the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    @Test
    public void applicationStartsWithSettings() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Controller);
        assertSame(RuntimeEnvironment.getApplication(), Controller.getInstance());
        // No content database yet: Settings falls back to the resources, then to the default.
        assertEquals("harbourlights2026", Settings.getString("pid"));
        assertEquals("fallback", Settings.getString("no_such_key", "fallback"));
        // database_check_delay is found in the resources with 3600, so the default 1 is not used.
        assertEquals(Integer.valueOf(3600), Settings.getInt("database_check_delay", 1));
    }
}
