/*
 * Runs the StartScreen test class through JUnitCore from a plain main method, prints the stack
 * trace of every failure, and exits with status 0 if all tests passed or 1 otherwise.
 */
package com.selbero.azimov;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): runs {@link StartScreen}: the content server stand-in, then the
 * launcher Loader under Robolectric, followed to the first screen, whose texts are printed and saved as target/start.png.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
