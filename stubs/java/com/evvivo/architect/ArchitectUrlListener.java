/*
 * Stand-in for the ARchitect SDK interface com.evvivo.architect.ArchitectUrlListener (a renamed
 * Wikitude ARchitect SDK, not published): written from this app's calls.
 */
package com.evvivo.architect;

public interface ArchitectUrlListener {

    /**
     * Called with the architectsdk:// URL that the AR world's JavaScript opened; true if handled.
     */
    public boolean urlWasInvoked(String url);
}
