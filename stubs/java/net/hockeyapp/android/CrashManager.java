/*
 * Stand-in for HockeySDK's net.hockeyapp.android.CrashManager (the 2.x library project, never
 * published with this register(Context, String, String)): written from this app's calls. The
 * crash-report service is not rebuilt: register only keeps its arguments and sends nothing.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

    private static String urlString;
    private static String identifier;

    /**
     * Registers the app for crash reports to serverUrl under appIdentifier.
     */
    public static void register(Context context, String serverUrl, String appIdentifier) {
        urlString = serverUrl;
        identifier = appIdentifier;
    }
}
