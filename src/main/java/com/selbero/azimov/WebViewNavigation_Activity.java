/*
 * A web view screen whose analytics page view is recorded as TabGuide.
 */
package com.selbero.azimov;

import com.selbero.azimov.util.AnalyticsUtils;

public class WebViewNavigation_Activity extends WebView_Activity {

    @Override
    protected void analyticsTrack() {
        AnalyticsUtils.getInstance(this).trackPageView("TabGuide");
    }

}
