/*
 * Stand-in for RSSReaderException of the android-rss library copy org.raltanix.rss (not published
 * anywhere reachable): written from this app's calls. Thrown when a feed cannot be fetched or read.
 */
package org.raltanix.rss;

public class RSSReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mStatus;

    public RSSReaderException(int status, String message) {
        super(message);
        mStatus = status;
    }

    public RSSReaderException(int status, String message, Throwable cause) {
        super(message, cause);
        mStatus = status;
    }

    /**
     * The HTTP status of the failed request, or -1 when the failure was not an HTTP answer.
     */
    public int getStatus() {
        return mStatus;
    }
}
