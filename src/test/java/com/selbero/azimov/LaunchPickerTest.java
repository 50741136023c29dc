/*
 * Robolectric test of the splash edition picker on a fresh process. It waits for the choices to
 * appear, picks the Paralympic edition, and checks that the pick is drawn differently, stored and
 * requested from the local ContentServer. It then uses Change event in the menu to clear the pick
 * and return to Loader. drawn() renders a view to a bitmap so looks can be compared pixel by
 * pixel. waitFor, requested and followTo come from LaunchStartTest.
 */
package com.selbero.azimov;

import static com.selbero.azimov.LaunchStartTest.followTo;
import static com.selbero.azimov.LaunchStartTest.requested;
import static com.selbero.azimov.LaunchStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.selbero.azimov.model.Prefs;

import contentserver.ContentServer;

/** The edition picker on the splash, and "Change event". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchPickerTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        Screens.freshProcess();
        Screens.device();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    static Bitmap drawn(View view) {
        // The view must already be laid out, because createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void splashPickerChoosesEdition() {
        final Activity loader = Screens.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Loader.class.getName()));
        final View choices = loader.findViewById(R.id.splash_db_selector_layout);
        // the logo shows for 1.5 s, then fades out (0.5 s) and the choices fade in
        waitFor(() -> {
            // Each poll moves the main looper's clock 100 ms, so the 2 s of logo and fades pass in
            // simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return choices.isShown();
        });
        assertTrue(choices.isShown());
        // No content has been requested yet, because nothing is fetched before an edition is
        // chosen.
        assertFalse(requested("method=db_content"));

        // a chosen edition looks chosen
        View paralympic = loader.findViewById(R.id.splash_paralympic_btn);
        // A drawing taken before the click is compared with one taken after; differing pixels show
        // the chosen state.
        Bitmap unchosen = drawn(paralympic);
        paralympic.performClick();
        assertFalse(unchosen.sameAs(drawn(paralympic)));
        loader.findViewById(R.id.splash_continue_btn).performClick();
        // The pick is stored under multievent_pid, and the request below carries it as pid.
        assertEquals("locog_olymp_paral", Prefs.getInstance(loader).get("multievent_pid", null));
        // Waits until the Agree button exists before checking the request.
        waitFor(() -> loader.findViewById(R.id.button_agree) != null);
        assertTrue(requested("method=db_content&cid=harbourlights&pid=locog_olymp_paral"));

        // "Change event" in the menu of any screen forgets the choice and starts the launcher again
        loader.findViewById(R.id.button_agree).performClick();
        Events_ListToday_Activity whatsOn = followTo(loader, Events_ListToday_Activity.class);
        shadowOf(whatsOn).clickMenuItem(997); // Change event
        // The stored pick is removed, not just changed.
        assertFalse(Prefs.getInstance(whatsOn).contains("multievent_pid"));
        assertEquals(Loader.class.getName(), shadowOf(whatsOn).getNextStartedActivity().getComponent().getClassName());
    }
}
