/*
 * Static helpers shared by the fragment base classes: page-view tracking through AnalyticsUtils,
 * and posting download progress to the hosting Azimov_Activity. The helper interface lists the
 * operations those fragments expose, and AzimovList_F implements it by forwarding here.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.util.AnalyticsUtils;

/**
 * Helper for behaviour that is the same in several Fragments. Its role is
 * to deal with common methods from Fragments.
 */
public class AzimovHelper_F {

	public interface helper{
		void analyticsTrack();
		void showActivityIndicator();
		void showActivityIndicators(int num);
		void hideActivityIndicator();
		void setSupportProgress(long progress, long contentLength);
	}

	public static void analyticsTrack(Context context, String classSimpleName) {
		AnalyticsUtils.getInstance(context).trackPageView(classSimpleName);
	}
	
	public static void setSupportProgress(final Activity activity, Handler handler ,long progress, long contentLength) {
		// Progress is scaled to a 0 to 10000 range before posting, so 512 of 1024 gives 5000.
		final int progressNormalized = (int) ( 10000  * progress / contentLength);	
		handler.post(new Runnable() {
			
			public void run() {
				// This is checked when the runnable runs, since the activity may be finishing by
				// then.
				if (activity != null && !activity.isFinishing()) {
					((Azimov_Activity) activity)
					.setSupportProgress(progressNormalized);
				}
			}
		});
	}
}
