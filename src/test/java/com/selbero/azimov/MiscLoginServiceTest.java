/*
 * Checks that starting the login service once produces exactly one login broadcast, and that the
 * broadcast carries a true success flag and a fixed message. A receiver for the login action is
 * registered before the service starts, so an early answer is not missed. The service answers from
 * another thread, so the test then polls until an answer is recorded. The content server runs only
 * for the length of the test.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selbero.azimov.services.LoginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;

/** The login service answers every request with a successful login broadcast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiscLoginServiceTest {

    @Before
    public void setUp() throws Exception {
        // The server starts before each test and stops after it, so each test gets a new one on
        // the same port.
        ContentServer.start(ContentServer.PORT);
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    @Test
    public void aLoginRequestIsAnsweredWithSuccess() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> answers = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(LoginService.ACTION_LOGIN);
        // The default category is added to the filter so that an answer sent with that category
        // still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);

        // Calling create and then startCommand with flags 0 and start id 1 runs the service's
        // start path once, as a single start request would.
        Robolectric.buildService(LoginService.class, new Intent(app, LoginService.class)).create().startCommand(0, 1);
        // The service works on its own thread.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            // The loop runs at most 100 rounds of 100 ms, about ten seconds, and stops as soon as
            // one answer is recorded.
            Screens.idle(100);
        }

        // Exactly one answer is required, so a second broadcast for the single request fails the
        // test.
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).getBooleanExtra(LoginService.EXTRA_SUCCESS, false));
        assertEquals("all is fine", answers.get(0).getStringExtra(LoginService.EXTRA_MESSAGE));
    }
}
