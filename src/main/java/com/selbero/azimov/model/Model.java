/*
 * Keeps process-wide static state for the app and drives its startup. initDirectories must run
 * first: it stores the application context, reads ids and picks the storage folders, and
 * requireInit reports true until it has. initialize then uses that context to set up location,
 * artwork, favorites and the HTTP queue before handing off to Database.init. initComplete finishes
 * the remaining setup and reports to the listener stored by initialize. The toast helpers place
 * messages a density-scaled distance above the bottom of the screen.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.Places_GMap_F;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.LocationService;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.view.DaySelector;

import java.io.File;
import java.util.Timer;

public class Model {

    private static final String TAG = "Model";

    public static String APP_FOLDER;
    public static String CACHE_FOLDER;
    public static String msg = null;

    public static Context CONTEXT;

    public static String CID;
    public static String PACKAGE;

    public static String PID;
    public static Info INFO;

    /**
     * Created with the class; it is opened against the application context in initialize.
     */
    public static final Favorites FAVORITES = new Favorites();
    public static OnModelInitializeListener onInitializeListener;
    public static final Timer TIMER = new Timer();

    public static boolean DEBUG_MODE = false;

    public static interface OnModelInitializeListener {
        void onComplete(boolean success, String cmd);

        void onDbUpdateCanceled();
    }

    public static interface OnDatabaseListener {
        void onDatabaseDownloadComplete();
    }

    public static boolean requireInit() {
        return null == CONTEXT;
    }

    /**
     * Initialize application folders, on external storage when it is available
     */
    public static void initDirectories(Context context) {
        CONTEXT = context.getApplicationContext();
        CID = context.getString(R.string.cid);
        PACKAGE = context.getPackageName();

        // Internal fallback folder under /data/data/ and the package name, ending in a separator
        // so subfolder names can be appended directly.
        String APP_FOLDER_INTERNAL = File.separator + "data" + File.separator + "data" + File.separator + PACKAGE + File.separator;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AnalyticsUtils.getInstance(context).trackEvent("Model", "External Storage", "Available", 0);
            // When external storage is mounted, the internal database file named after the pid
            // string is deleted, and the database folder is then set under the external
            // APP_FOLDER.
            File DB_PATH_INTERNAL = new File(APP_FOLDER_INTERNAL + "databases" + File.separator + context.getString(R.string.pid) + ".sqlite");
            DB_PATH_INTERNAL.delete();

            APP_FOLDER = Reflect.getExternalCacheDir(context);
        } else {
            // device doesn't have external storage
            AnalyticsUtils.getInstance(context).trackEvent("Model", "External Storage", "Not Available", 0);
            APP_FOLDER = APP_FOLDER_INTERNAL;
        }
        // The database and cache folders both hang off whichever APP_FOLDER was chosen, so later
        // paths follow the storage choice.
        Database.DB_FOLDER = APP_FOLDER + "databases" + File.separator;
        CACHE_FOLDER = APP_FOLDER + "cache" + File.separator;
    }

    /**
     * Works the folder out from the current storage state on each call, without reading
     * APP_FOLDER.
     */
    public static String getAppFolder(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator;
        return File.separator + "data" + File.separator + "data" + File.separator + context.getPackageName() + File.separator;
    }

    public static String getDbFolder(Context context) {
        return getAppFolder(context) + "databases" + File.separator;
    }

    /**
     * Most steps use CONTEXT rather than the activity, so initDirectories must have run first; the
     * activity is passed only to Database.init.
     */
    public static void initialize(final Activity context, final Model.OnModelInitializeListener initListener) {
        onInitializeListener = initListener;
        LocationUtil.LOCATION_SERVICE = new LocationService(CONTEXT);
        Log.i(TAG, "step Location done");
        Art.init(CONTEXT);
        Log.i(TAG, "step Art done");
        FAVORITES.open(CONTEXT);
        Log.i(TAG, "step Favorites done");
        Places_GMap_F.mTorchTodayShown = false;
        HttpQueue.Instance.clearQueue();
        Database.init(context);
        Log.i(TAG, "step Database done");
    }

    public static void initComplete(boolean complete, String exc_msg, boolean isNewDb) {
        // All setup steps share one try block, so the first exception skips the rest but is only
        // logged, and the listener below is still notified.
        if (complete) {
            try {
                PrefsCache.getInstance(Model.CONTEXT).clearPrefsCache();
                DateUtil.refreshDefaultTimeZoneCache();
                DateUtil.getDefaultTimeZoneRawOffset();// Warm up default time
                // zone offset cache
                DateUtil.getFestivalTimeZoneRawOffset();// Warm up festival time
                // zone offset cache
                Ad.PROVIDER.init();
                Database.runDbSetupQueries();
                resetTopFiltersAndDaySelector(Model.CONTEXT);

                // Add reminders once after a fresh boot
                if (Prefs.getInstance(CONTEXT).get("AlarmSetter.FLAG_FRESH_BOOT", false)) {
                    Prefs.getInstance(CONTEXT).put("AlarmSetter.FLAG_FRESH_BOOT", false);
                    EventFavorites.addRemindersOnFreshStart(CONTEXT);
                }

                // Map overlay setup runs on its own thread so initComplete does not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MapOverlaysUtils.initMapOverlays(CONTEXT);
                    }
                }).start();
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
        // onInitializeListener must have been set by initialize before this runs.
        onInitializeListener.onComplete(complete, exc_msg);
    }

    private static void resetTopFiltersAndDaySelector(Context context) {
        DaySelector.clearSelectedDay(context);
    }

    public static float getDensity() {
        return CONTEXT.getResources().getDisplayMetrics().density;
    }

    public static void showToastOnUiThread(final Activity actvt, final String message, final int time) {
        actvt.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showToast(actvt, message, time);
            }
        });
    }

    public static void showToast(Activity actvt, String message, int time) {
        // 40 is scaled by screen density, so on a density 2.0 screen the toast sits 80 pixels
        // above the bottom edge.
        float yOffset = 40f;
        Toast t;
        try {
            t = Toast.makeText(actvt, message, time);
            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, (int) (yOffset * Model.getDensity()));
            t.show();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }
}
