/*
 * A single Robolectric test on a 360 by 640 dp screen with native graphics, bracketed by starting
 * and stopping the content server, prints the class and texts of the screen that Screens.home
 * returns and saves a picture of it.
 */
package com.selbero.azimov;

import java.io.File;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;

/** Run by {@link Start}: launches the app and shows what it reached. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {

    @Before
    public void startServer() throws Exception {
        // The @After method runs even when the test fails, so the server is always stopped again.
        ContentServer.start(ContentServer.PORT);
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void start() throws Exception {
        Activity screen = Screens.home();
        System.out.println("Screen: " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finishing)" : ""));
        for (String text : Screens.texts(screen)) {
            System.out.println("  " + text);
        }
        // The path is relative, so it resolves against the working directory of the run.
        File png = new File("target/start.png");
        Screens.savePng(screen, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
