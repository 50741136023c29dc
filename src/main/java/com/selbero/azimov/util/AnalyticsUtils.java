/*
 * Keeps one lazily built instance behind synchronized static methods and turns each hit into a
 * single log line prefixed with the package name.
 */
package com.selbero.azimov.util;

import android.content.Context;

/**
 * Tracks page views and events. No analytics service is linked in, so every hit is written to
 * the log through {@link Logger}.
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    private static AnalyticsUtils sInstance;

    private final Context mContext;

    private AnalyticsUtils(Context context) {
        // Holds the application context, not the caller's, so the singleton does not keep an
        // Activity alive.
        mContext = context.getApplicationContext();
    }

    public static synchronized AnalyticsUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsUtils(context);
        }
        return sInstance;
    }

    public static synchronized void clearAnalyticsInstance() {
        // After clearing, the next getInstance builds a new instance from whatever context it is
        // given.
        sInstance = null;
    }

    public void trackPageView(String page) {
        Logger.i(TAG, mContext.getPackageName() + " page view: /" + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        // Example: ("ui","click","menu",1) logs "<package> event: ui / click / menu / 1". A null
        // label prints as "null".
        Logger.i(TAG, mContext.getPackageName() + " event: " + category + " / " + action + " / "
                + label + " / " + value);
    }
}
