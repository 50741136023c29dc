package com.selbero.azimov.model;

import android.content.Context;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Method;

public class Reflect {

	static private Method mMotionEvent_getPointerCount = null;
	static private Method mContext_getExternalCacheDir = null;
	static {
		// Both lookups run once, when the class loads. A field stays null if its method is not
		// found.
		initCompatibility();
	};

	private static void initCompatibility() {
		try {
			mMotionEvent_getPointerCount = MotionEvent.class.getMethod("getPointerCount");
			/* success, this is a newer device */

		} catch (NoSuchMethodException nsme) {
			/* failure, must be older device */
		}

		try {
			mContext_getExternalCacheDir = Context.class.getMethod("getExternalCacheDir");
			/* success, this is a newer device */
		} catch (NoSuchMethodException nsme) {
			/* failure, must be older device */
		}

	}

	public static int getPointerCount(MotionEvent e) {
		int count = 1;
		try {
			// If the lookup failed the field is null and invoke throws. That exception is caught,
			// so the result is 1.
			count = (Integer) mMotionEvent_getPointerCount.invoke(e);
		} catch (Exception e1) {
			/* method unavailable or call failed: keep the single pointer default */
		}
		return count;
	}

	public static String getExternalCacheDir(Context context) {
		String path = null;
		try {
			// Any exception here leads to the built-path fallback, which ends with a separator.
			path = (String) mContext_getExternalCacheDir.invoke(context);
		} catch (Exception e) {
			/* fall back to the app's external data directory */
			path = Environment.getExternalStorageDirectory().toString() + File.separator + "Android"
					+ File.separator + "data" + File.separator + context.getPackageName() + File.separator;
		}
		return path;
	}

}
