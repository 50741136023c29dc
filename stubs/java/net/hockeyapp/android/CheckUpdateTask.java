/*
 * Stand-in for HockeySDK's net.hockeyapp.android.CheckUpdateTask (the 2.x library project):
 * written from this app's calls, which only use it as a field type. The update service is not
 * rebuilt.
 */
package net.hockeyapp.android;

/**
 * Empty in this stub, unlike HockeySDK's, which is an AsyncTask that checks for updates.
 */
public class CheckUpdateTask {
}
