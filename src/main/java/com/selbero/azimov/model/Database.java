/*
 * Manages the app's single SQLite event database: choosing which database (pid) to use, checking
 * the file on disk, downloading it in full, applying incremental SQL updates and swapping in a
 * newer copy. init picks a pid and stores it through saveCurrentDbName. loadCurrentDb then either
 * opens the existing file or calls downloadDb, and most paths end by calling Model.initComplete.
 * All state is static and shared: DB_PATH, the open DB handle and the prefs file named by
 * DB_PREFS. A downloaded file moves through staged names, from temp to new to DB_PATH, and is
 * checked with isDbValid before each move.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFileDownloadingListener;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqliteDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.TimerTask;

/**
 * Purely static holder; every method reads and writes the same fields, so call order between init,
 * loadCurrentDb and the download paths decides which file DB and DB_PATH refer to.
 */
public class Database {
    /**
     * Action of the broadcast that downloadDbSilent sends after it has tried to swap in and reopen
     * a new database; it is sent in both the success and fail branches.
     */
    public static final String INTENT_ACTION_URI = "com.selbero.azimov.model.Database.INTENT_ACTION_URI";
    public static final String TAG = "Database";
    public static final String DB_PREFS = "dbPrefs";
    public static final String DB_PREFS_KEY_CURRENT_DB_NAME = "currentDbName";
    public static final String DB_PREFS_KEY_CURRENT_DB_LOCALE = "currentDbLocale";
    /**
     * Holds the time in milliseconds of the last update check; checkForUpdateSilent compares it
     * with R.integer.database_check_delay to throttle checks.
     */
    public static final String DB_PREFS_KEY_LASTCHECKUPDATE = "lastCheckUpdate";
    public static String DB_LOCALE;
    public static String DB_NAME;
    public static String DB_FOLDER;
    /**
     * Location of the live database file, built by loadCurrentDb from DB_FOLDER plus DB_NAME; the
     * temp and new staging files are derived from it, so it must be set before any download or
     * switch.
     */
    public static File DB_PATH;
    /**
     * Shared open handle; openDB closes it and replaces it with a fresh instance, and incremental
     * updates and setup queries run against whichever instance is current.
     */
    public static SqliteDB DB = new SqliteDB();
    /**
     * Static result flag passed to Model.initComplete from several callbacks; openDB sets it false
     * when opening throws. Several callbacks and databaseDownloaded take a parameter named success
     * that shadows this field inside them.
     */
    public static boolean success = true;
    /**
     * Static so the download listener and finish callback in downloadDb reach the dialog created
     * on the UI thread; queryForAvailableDbs declares a local of the same name instead.
     */
    public static ProgressDialog progressDialogDownload;
    public static ProgressDialog progressDialogIncremental;
    public static Model.OnDatabaseListener onDatabaseListener;

    /**
     * Startup entry point: restores the stored name and locale, settles on a pid, stores it, and
     * hands over to loadCurrentDb, which leads to Model.initComplete on every path.
     */
    public static void init(Activity activity) {
        // Restore preferences
        SharedPreferences settings = activity.getSharedPreferences(DB_PREFS, 0);
        // DB_NAME is restored here only when the stored name equals the app's own pid resource;
        // loadCurrentDb reads the stored name again in any case.
        if (activity.getString(R.string.pid).equals(
                settings.getString(DB_PREFS_KEY_CURRENT_DB_NAME, null))) {
            // Read in the dbName
            DB_NAME = settings.getString(DB_PREFS_KEY_CURRENT_DB_NAME, null);
        }

        // Read in the dbLocale
        DB_LOCALE = settings.getString(DB_PREFS_KEY_CURRENT_DB_LOCALE, "");

        // Read in the Multi-event PID or fetch the default one (ensuring the
        // current pid is set in shared prefs)
        String pid = null;

        // The pid is chosen by priority: the XomoAPI debug pid wins, then the multi-event choice
        // kept in Prefs (only when the multi-db picker resource is on), then the "pid" setting.
        // saveCurrentDbName uses Model.CONTEXT, so that must be set before init runs.
        if (null != XomoAPI.DEBUG_PID) {
            pid = XomoAPI.DEBUG_PID;
        }

        if (null == pid && activity.getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
            // Only get the PID from prefs if we have the correct resource set
            pid = Prefs.getInstance(activity).get("multievent_pid", null);
        }

        if (null == pid) {
            pid = Settings.getString("pid");
        }

        // Save the current PID
        saveCurrentDbName(pid);

        // Now move onto loading the current db
        loadCurrentDb(activity);
    }

    /**
     * @param context       The context
     * @return The current database name
     */
    public static String getDatabaseName(final Context context) {
        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences(DB_PREFS, 0);
        // Returns the stored name only when it matches the app's own pid resource; any other
        // stored value, or none at all, yields null.
        if (!context.getString(R.string.pid).equals(
                settings.getString(DB_PREFS_KEY_CURRENT_DB_NAME, null))) {
            return null;
        } else {
            return settings.getString(DB_PREFS_KEY_CURRENT_DB_NAME, null);
        }
    }

    /**
     * Deletes the currently set database
     *
     * @param context       The context
     * @return true if the database at the path was successfully deleted, false
     * otherwise
     */
    public static boolean deleteCurrentDatabase(final Context context) {
        // File.delete reports false instead of throwing when nothing was removed, so the caller
        // learns of failure only through the result.
        return new File(getDatabasePath(context)).delete();
    }

    /**
     * @param context       The context
     * @return The pid associated to this application
     */
    public static String getPid(final Context context) {
        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences(DB_PREFS, 0);
        // Unlike getDatabaseName, returns whatever name is stored, falling back to the pid
        // resource only when the key is missing.
        return settings.getString(DB_PREFS_KEY_CURRENT_DB_NAME, context.getString(R.string.pid));
    }

    public static String getDatabasePath(final Context context) {
        // Plain string concatenation, so the folder from Model.getDbFolder has to end with a
        // separator.
        return Model.getDbFolder(context) + getDatabaseName(context);
    }

    /**
     * Staging file for a full download; databaseDownloaded and downloadDbSilent check this file
     * before promoting it, and downloadDb deletes it before starting so a stale file is never
     * mistaken for a fresh one.
     */
    public static File getTempDbPath() {
        return new File(DB_PATH + ".temp");
    }

    /**
     * Second staging file: downloadDbSilent renames a valid temp file here, and SwitchDatabase
     * moves it over DB_PATH when it finds it on load or right after the silent download.
     */
    public static File getNewDbPath() {
        return new File(DB_PATH + ".new");
    }

    public static void setDatabaseListener(final Model.OnDatabaseListener onDatabaseListener) {
        Database.onDatabaseListener = onDatabaseListener;
    }

    /**
     * Performs a web-service request to get the list of available databases for
     * the current multi-event PID
     *
     * @param activity The Activity context the dialogs are shown in
     */
    public static void queryForAvailableDbs(final Activity activity) {

        // Show a progress dialog
        final ProgressDialog progressDialogDownload = new ProgressDialog(activity);
        // Spinner dialog local to this request; cancelling it with back only calls
        // onDbUpdateCanceled.
        progressDialogDownload.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogDownload.setTitle(R.string.checking_for_updates);
        // If they hit back, consider it canceled
        progressDialogDownload.setMessage(Model.CONTEXT.getString(R.string.press_back_to_cancel));
        progressDialogDownload.setCancelable(true);
        DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                Model.onInitializeListener.onDbUpdateCanceled();
            }
        };
        progressDialogDownload.setOnCancelListener(canceler);
        progressDialogDownload.show();

        // Make the request
        HttpQueue.addLoadTask(new HttpRequest() {
            @Override
            public String uri() {
                return XomoAPI.db_list_uri(Model.CONTEXT, Model.PID);
            }

            @Override
            protected void onRead(HttpURLConnection conn) throws IOException {
                // Reads the whole body line by line and joins the lines without separators, so a
                // list spread over several lines still parses as one comma-separated string.
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader buff = new BufferedReader(in);
                String line;
                StringBuilder text = new StringBuilder();
                do {
                    line = buff.readLine();
                    if (null != line) {
                        text.append(line);
                    }
                } while (null != line);

                final String full_str = text.toString();
                final String[] items;

                // The body is a flat comma list of pid,label pairs. Example: "e1,Event One" splits
                // into 2 items and selects e1 without asking, while "e1,One,e2,Two" gives 4 items
                // and shows a picker.
                if (full_str != null && full_str.length() > 0) {
                    items = full_str.split(",");
                } else {
                    items = null;
                }

                if (items != null && items.length > 0) {
                    // If we only have 2 items, it means there's only one
                    // choice db, no need to prompt
                    if (items.length == 2) {
                        // Posted to the UI thread because the dialog is dismissed here and
                        // loadCurrentDb may show dialogs of its own.
                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                progressDialogDownload.dismiss();
                                saveCurrentDbName(items[0]);
                                loadCurrentDb(activity);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                progressDialogDownload.dismiss();
                                presentDatabaseOptions(activity, items);
                            }
                        });
                    }
                } else {
                    // No usable database list was returned
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            progressDialogDownload.dismiss();
                        }
                    });
                    // An empty body leaves items null and ends init as a failure.
                    Model.initComplete(false, "", false);
                }

            }

            @Override
            protected void onFinish(boolean success) {
                if (!success) {
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            progressDialogDownload.dismiss();
                        }
                    });
                    if (null != Model.onInitializeListener) {
                        Model.onInitializeListener.onComplete(success, "");
                    }
                }
            }
        });
    }

    /**
     * Presents the available db options to which the user can select from in
     * multi-event mode
     *
     * @param activity The calling Activity context
     * @param options  The database options in the form pid,pidLabel
     *                 (pidLabel will be presented to the user in a list)
     */
    public static void presentDatabaseOptions(final Activity activity, final String[] options) {
        activity.runOnUiThread(new Runnable() {

            public void run() {
                // Show a list of the available dbs for this pid, let the user
                // choose
                String[] labels = new String[options.length / 2];
                int counter = 0;
                for (int i = 1; i < options.length; i += 2) {
                    labels[counter] = options[i];
                    counter++;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.multiple_db_download_prompt);
                builder.setItems(labels, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // i*2 maps the tapped row back to the pid just before its label, so row 1
                        // in the example above picks options[2], the pid b.
                        saveCurrentDbName(options[i * 2]);
                        loadCurrentDb(activity);
                    }
                });
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });
    }

    /**
     * Saves the current db name of our current pid to prefs
     *
     * @param dbName The database name to store
     */
    public static void saveCurrentDbName(final String dbName) {
        // Save the db name of our current pid
        SharedPreferences prefs = Model.CONTEXT.getSharedPreferences(DB_PREFS, 0);
        // commit writes synchronously, so loadCurrentDb, which reads the same key right after,
        // sees the new value; Model.PID is kept in step for the request URIs.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(DB_PREFS_KEY_CURRENT_DB_NAME, dbName);
        prefsEditor.commit();
        Model.PID = dbName;
    }

    /**
     * Loads the database specified by the DB name key from prefs
     */
    public static void loadCurrentDb(final Activity activity) {
        // Restore preferences
        SharedPreferences settings = Model.CONTEXT.getSharedPreferences(DB_PREFS, 0);
        // Read back from prefs rather than passed in, so every caller must first store the choice
        // with saveCurrentDbName.
        DB_NAME = settings.getString(DB_PREFS_KEY_CURRENT_DB_NAME, "");
        // The name comes from prefs and from server lists and is joined onto DB_FOLDER, so
        // anything that is not one plain file name ends init as a failure before any file is
        // touched.
        if (!isPlainFileName(DB_NAME)) {
            Logger.e(TAG, "Invalid database name: " + DB_NAME);
            Model.initComplete(false, Model.msg, false);
            return;
        }
        // DB_FOLDER must already be set and end with a separator for this concatenation to give a
        // path inside it.
        DB_PATH = new File(DB_FOLDER + DB_NAME);
        // Check that a db exists in the folder, otherwise it will be
        // downloaded
        boolean have_valid_db = DB_PATH.exists();

        // A missing file leads to the folder being recreated and to a full download below.
        if (!have_valid_db) {
            Log.i(TAG, "No database found at " + DB_PATH);
            // Recreate the database folder
            new File(DB_FOLDER).delete();
            new File(DB_FOLDER).mkdirs();
        } else {
            // Existence is not enough: a truncated or foreign file fails the info-table query in
            // isDbValid and is downloaded again.
            Log.i(TAG, "Database exists: " + DB_PATH);
            // The db exists, make sure it's valid
            have_valid_db = isDbValid(DB_PATH);
            Log.i(TAG, have_valid_db ? "Existing database is valid." : "Existing database is invalid.");
        }

        // The database is required here, so databaseNeeded true makes the offline and low-space
        // cases in downloadDb end init as failures.
        if (!have_valid_db) {
            Log.i(TAG, "Downloading database at startup...");
            // Saves shared preference key for last db update check
            final SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putLong(DB_PREFS_KEY_LASTCHECKUPDATE, System.currentTimeMillis());
            prefsEditor.commit();
            // Download the database
            downloadDb(activity, true /* databaseNeeded */);
        } else {
            // Switch in new DB before attempting to load existing
            new SwitchDatabase(activity) {
                @Override
                void success() {
                    // A pending new file was promoted to DB_PATH; it is opened and init finishes
                    // at once, without an update check. This runs on the Model.TIMER thread.
                    Database.openDB();
                    Model.initComplete(true, Model.msg, true);
                }

                @Override
                void fail() {
                    // No pending file, an invalid one, a finishing activity or a failed rename:
                    // the existing file is opened and checkForUpdate decides how init ends.
                    Database.openDB();
                    Database.checkForUpdate(activity);
                }
            };
        }
    }

    /**
     * @param name The database file name
     * @return true if the name denotes a single file inside the database folder
     */
    private static boolean isPlainFileName(final String name) {
        // Accepts a name only if File.getName returns it unchanged, it has no slash or backslash,
        // and it is not . or .. itself. Example: "../x" fails because getName gives "x", a name
        // holding a backslash fails the second test, and null fails at once.
        return null != name && name.equals(new File(name).getName())
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Open the database identified by DB_PATH, closing any previously open
     * database and loading its info and settings.
     *
     * @return true if the database open was successful, false otherwise
     */
    public static boolean openDB() {
        Log.i(TAG, "Opening database");
        // Local result returned to the caller; the static Database.success is written only on
        // failure.
        boolean success = false;
        try {
            // close the previous DB
            close();

            // Open the new DB
            DB = new SqliteDB();
            // Order matters: the previous handle is closed first, then INFO is hydrated and
            // settings are bound from the newly opened file, so both describe the same database.
            DB.open(DB_PATH);
            Model.INFO = new Info();
            Model.INFO.hydrate();

            // Setup settings
            initSettings();

            success = true;
        } catch (Throwable t) {
            Logger.e("Database.initialize()", t.toString());
            Database.success = false;
            Model.msg = t.getMessage();
        }
        return success;
    }

    /**
     * Close the model
     */
    public static void close() {
        // Relink any query references
        DataObject.Query.relink();

        // Close the database
        if (null != DB) {
            // Query references are relinked before the handle closes; a close failure is only
            // logged and INFO is still cleared, so Model.INFO stays null until openDB runs again.
            try {
                DB.close();
            } catch (Exception ex) {
                Logger.e("Database.openDB()", ex.toString());
            }
        }

        // Reset the info
        Model.INFO = null;
    }

    /**
     * Run queries set up in the resources for database setup tasks (indexing,
     * etc).
     */
    public static void runDbSetupQueries() {
        // Each resource string runs as raw SQL on the current DB, in array order; an empty array
        // runs nothing.
        String[] extraQueries = Model.CONTEXT.getResources().getStringArray(
                R.array.db_extra_queries);
        if (extraQueries.length > 0) {
            for (String query : extraQueries) {
                DB.execSQL(query);
            }
        }
    }

    /**
     * Prompts user with dialog asking if they want to download the full
     * database when not on Wi-Fi; otherwise the download proceeds
     * automatically
     *
     * @param activity The context in which the prompt/dialog should be shown
     * @param dbSize   The size of the download, or -1 if unknown
     */
    public static void fullDBDownloadAvailable(final Activity activity, final int dbSize) {
        // Wi-Fi or a local version below 258 skips the prompt; only the version test makes the
        // download required, so downloadDb then fails init if it cannot proceed.
        if (NetworkUtil.isWifiNetwork(activity) || Model.INFO.dbVersion() < 258) {
            downloadDb(activity, Model.INFO.dbVersion() < 258);
        } else {
            activity.runOnUiThread(new Runnable() {

                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.schedule_update_available);
                    // Example off Wi-Fi: the prompt is shown, the user does nothing, and after
                    // 5000 ms the timer dismisses it and init completes on the current database.
                    final AlertDialog loginPrompt = builder.create();
                    // Skip the prompt automatically after a timeout
                    final TimerTask tt = new TimerTask() {

                        @Override
                        public void run() {
                            if (loginPrompt.isShowing()) {
                                loginPrompt.dismiss();
                            }
                            Model.initComplete(success, Model.msg, false);
                        }
                    };
                    loginPrompt.setButton(AlertDialog.BUTTON_POSITIVE, Model.CONTEXT.getString(R.string.download),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancelling the timer stops it from calling initComplete a
                                    // second time when it would fire later.
                                    tt.cancel();
                                    // downloadDbSilent runs in the background, so init completes
                                    // at once on the current database and the new file is swapped
                                    // in when it arrives.
                                    downloadDbSilent(activity);
                                    Model.initComplete(success, Model.msg, false);
                                }
                            });

                    loginPrompt.setButton(AlertDialog.BUTTON_NEGATIVE, Model.CONTEXT.getString(R.string.skip),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    tt.cancel();
                                    AnalyticsUtils.getInstance(activity).trackEvent("Schedule Update",
                                            "Schedule_Update_prompt", "downloadNo",
                                            0);
                                    Model.initComplete(success, Model.msg, false);
                                }
                            });
                    // If the activity is finishing the prompt is not shown, but the timer is still
                    // scheduled and completes init after 5 seconds.
                    if (!activity.isFinishing()) {
                        loginPrompt.show();
                    }
                    Model.TIMER.schedule(tt, 5000);
                }
            });
        }
    }

    /**
     * Determine if the user has a full database update available and if so,
     * offer the full download
     *
     */
    public static void checkFullDbUpdate(final Activity activity) {
        // Two chained requests: the server version first, then the download size only when the
        // server is newer; a failed size request still leads to the offer, with -1.
        HttpQueue.addUpdateTask(new XomoAPI.dbVersion(Model.CONTEXT, Model.PID, Model.CID) {

            @Override
            public void onFinish(boolean success) {
                if (success) {
                    boolean have_update = false;
                    try {
                        // Get the version
                        String result = result();
                        Log.i(TAG, "Database version from server: " + result);
                        // Example: server "305" against local 300 sets have_update; "300" or
                        // unparsable text leaves it false, and init completes successfully on the
                        // open database.
                        int server_version = Integer.parseInt(result);
                        // See if it is new
                        int our_version = Model.INFO.dbVersion();
                        Log.i(TAG, "Local version: " + Integer.toString(our_version));
                        if (our_version < server_version) {
                            have_update = true;
                        } else {
                            have_update = false;
                        }
                    } catch (Throwable ex) {
                        Logger.e("Database.checkFullDbUpdate()", ex.toString());
                    }
                    if (have_update) {
                        // Get the size of the download
                        HttpQueue.addUpdateTask(new XomoAPI.dbSize(Model.CONTEXT, Model.PID, Model.CID) {

                            @Override
                            public void onFinish(boolean success) {
                                if (success) {
                                    try {
                                        String result = result();
                                        Log.i(TAG, "Download size: " + result);
                                        int update_size = Integer.parseInt(result);
                                        // Prompt the user
                                        fullDBDownloadAvailable(activity, update_size);
                                    } catch (Throwable t) {
                                        Model.initComplete(success, Model.msg, false);
                                        Logger.e("Database.checkFullDbUpdate()", t.toString());
                                    }
                                } else {
                                    fullDBDownloadAvailable(activity, -1);
                                }

                            }

                        });
                    } else {
                        Model.initComplete(true, Model.msg, false);
                    }
                } else {
                    // A failed version request still completes init successfully because the local
                    // database remains open.
                    Model.initComplete(true, Model.msg, false);
                }
            }

        });
    }

    /**
     * Test if a given db file is valid
     *
     * @param dbFile The database file
     * @return true if it's valid, false otherwise
     */
    public static boolean isDbValid(File dbFile) {
        // A file counts as valid only if it opens and has an info table with a serial column; any
        // Throwable, such as a missing table, marks it invalid.
        boolean isValid = true;
        SqliteDB tmpDB = new SqliteDB();
        try {
            tmpDB.open(dbFile);
            tmpDB.query("SELECT serial FROM info");
            tmpDB.close();
        } catch (Throwable t) {
            Logger.e("DatabaseisDbValid( " + dbFile + " )", t.toString());
            isValid = false;
        }
        return isValid;
    }

    /**
     * @return true if there is enough storage space to store the database
     * files, false otherwise
     */
    private static boolean isEnoughFreeSpaceAvailable() {

        boolean enoughFreeSpaceAvailable = false;

        File path = null;
        long freeSpaceNeeded;

        // With external storage mounted the check wants more than 100 MiB there, otherwise more
        // than 60 MiB on the data partition. Example: 4096-byte blocks with 30,000 free give
        // 122,880,000 bytes, above the 104,857,600 needed.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            freeSpaceNeeded = 100 * 1024 * 1024;
            try {
                // If the external directory cannot be resolved, path stays null and the check
                // reports not enough space.
                path = Environment.getExternalStorageDirectory();
            } catch (IllegalArgumentException ex) {
                // External storage directory unavailable, skip the check
            }
        } else {
            freeSpaceNeeded = (60 * 1024 * 1024);
            path = Environment.getDataDirectory();
        }

        if (null != path) {
            StatFs stat = new StatFs(path.getPath());
            stat.restat(path.getAbsolutePath());

            final long blockSize = stat.getBlockSize();
            final long availableBlocks = stat.getAvailableBlocks();
            final long sdAvail = availableBlocks * blockSize;
            // Strict comparison: having exactly the needed amount is not enough.
            if (sdAvail > freeSpaceNeeded) {
                enoughFreeSpaceAvailable = true;
            }
        }

        return enoughFreeSpaceAvailable;

    }

    /**
     * Download a new database for this application, validate it and set it up.
     *
     * @param activity DB download needs to know which activity to show the
     *                downloading modal to
     */
    public static void downloadDb(final Activity activity, final boolean databaseNeeded) {

        // Record the time of this check
        flagNewDbChecked(activity);

        // Remove any pre-existing download
        getTempDbPath().delete();

        // By now the check time is recorded, so the silent checker waits its full delay, and the
        // stale temp file is gone. Without a live activity there is nowhere to show progress, so
        // init fails.
        if (null != activity && !activity.isFinishing()) {

            if (!NetworkUtil.isInternetConnected(activity)) {

                String messageCouldNotDownloadDb;

                // Offline, low space gets its own message only when a database is required;
                // otherwise the plain connection message is used, and the result counts as a
                // failure only when the database is needed.
                if (databaseNeeded && !isEnoughFreeSpaceAvailable()) {
                    messageCouldNotDownloadDb = Model.CONTEXT
                            .getString(R.string.could_not_download_database_internet_free_space);
                    Model.initComplete(false, messageCouldNotDownloadDb, false);
                } else {
                    messageCouldNotDownloadDb = Model.CONTEXT.getString(R.string.could_not_download_database_internet);
                    // if the database is not needed, don't consider this as a failure.
                    Model.initComplete(databaseNeeded ? false : true, messageCouldNotDownloadDb, false);
                }

            } else if (databaseNeeded && !isEnoughFreeSpaceAvailable()) {
                String messageCouldNotDownloadDb = Model.CONTEXT.getString(R.string.could_not_download_database_free_space);
                // if the database is not needed, don't consider this as a failure.
                Model.initComplete(databaseNeeded ? false : true, messageCouldNotDownloadDb, false);

            } else {
                activity.runOnUiThread(new Runnable() {

                    public void run() {

                        // Pop up while the db is being downloaded
                        progressDialogDownload = new ProgressDialog(activity);
                        progressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialogDownload.setTitle(R.string.downloading_new_database);
                        // Cancel is offered only when the resource allows it; it sets the shared
                        // DataUtil interrupt flag and then either reports onDbUpdateCanceled for a
                        // required database or completes init on the existing one.
                        if (activity.getResources().getBoolean(R.bool.file_download_interruptible)) {
                            progressDialogDownload.setCancelable(true);
                            DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    DataUtil.streamToStreamInterrupted = true;

                                    AnalyticsUtils.getInstance(activity).trackEvent(
                                            "Schedule Update",
                                            "Schedule_Update_prompt",
                                            "downloadNo", 0);
                                    if (databaseNeeded) {
                                        Model.onInitializeListener.onDbUpdateCanceled();
                                    } else {
                                        Model.initComplete(success, Model.msg, false);
                                    }
                                }
                            };
                            progressDialogDownload.setOnCancelListener(canceler);
                        }
                        if (!activity.isFinishing()) {
                            progressDialogDownload.show();
                        }

                        OnFileDownloadingListener fileDownloadingListener = new OnFileDownloadingListener() {

                            @Override
                            public void onFileDownloading(final long contentDownloaded,
                                                          final long contentLength) {
                                // Percent is computed in long before the int cast so large byte
                                // counts don't overflow. Example: 5,242,880 of 20,971,520 bytes
                                // gives 25.
                                progressDialogDownload.setProgress((int) ((contentDownloaded * 100) / contentLength));
                            }
                        };

                        HttpQueue.addLoadTask(new XomoAPI.dbContent(Model.CONTEXT, Model.PID, Model.CID, true,
                                fileDownloadingListener) {

                            @Override
                            public void onFinish(final boolean success) {
                                // The finish callback hops to the UI thread, so the dialog
                                // dismissal and the swap and reopen in databaseDownloaded run
                                // there.
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Get rid of the progress dialog
                                        if (progressDialogDownload.isShowing()) {
                                            progressDialogDownload.dismiss();
                                        }
                                        databaseDownloaded(success, activity);

                                    }
                                });
                            }
                        });
                    }
                });
            }

        } else {
            Model.initComplete(false, Model.msg, false);
        }
    }

    /**
     * Called once the XomoAPI.dbContent() download ends; replaces the
     * database with the downloaded one if it is valid and reopens it
     */
    private static void databaseDownloaded(boolean success, Activity activity) {

        // Stays null on the normal path; set only when the download failed or the reopen fails.
        String msg = null;
        // If the download was a success...
        if (success) {
            Log.i(TAG, "Database downloaded, invoking reload");
            AnalyticsUtils.getInstance(activity).trackEvent("Schedule Update",
                    "Db Download", "downloadYes", 0);
            // the db was downloaded...
            try {
                // Close any open DBs and connections
                Log.i(TAG, "Closing existing database connection");
                // The live handle is closed before the file under it is replaced.
                Database.close();

                // Validate the db
                if (isDbValid(getTempDbPath())) {
                    Log.i(TAG, "Downloaded database was valid");
                    // Replace the old db path with the new one
                    if (DB_PATH.exists()) {
                        // The old file is deleted before renameTo because File.renameTo is not
                        // guaranteed to replace an existing target.
                        DB_PATH.delete();
                    }
                    // Finally, overwrite the existing database with the newly
                    // downloaded temp file
                    getTempDbPath().renameTo(DB_PATH);
                    // Finished replacing old db
                    Log.i(TAG, "Finished replacement of database file");
                } else {
                    // An invalid download leaves DB_PATH untouched, so the reopen below uses the
                    // previous file.
                    Log.i(TAG, "Downloaded database was invalid");
                }
            } catch (Throwable ex) {
                Logger.e("DatabasedownloadDb()", ex.toString());
            }
        } else {
            msg = Model.CONTEXT.getString(R.string.could_not_download_database);
        }

        // Always (re)open
        Log.i(TAG, "Reopening database");
        // The reported result reflects only the reopen. Example: a failed download with a
        // still-valid old file gives initComplete(true, could_not_download_database, true), while
        // a failed reopen replaces msg and reports false.
        if (!openDB()) {
            // The open failed
            msg = "Error opening the database";
            Logger.e("Database.downloadDb()", msg);
            success = false;
        } else {
            Log.i(TAG, "Database open succeeded");
            success = true;
        }

        Model.initComplete(success, msg, true);

    }

    public static void checkForUpdate(final Activity activity) {
        if (!NetworkUtil.isInternetConnected(activity)) {
            String messageCouldNotDownloadDb = Model.CONTEXT.getString(R.string.could_not_download_database_internet);
            // Offline, the check fails init only when the local version is below 258.
            Model.initComplete(Model.INFO.dbVersion() >= 258, messageCouldNotDownloadDb, false);
        } else {
            Log.i(TAG, "Checking for updates...");
            flagNewDbChecked(activity);
            Model.showToastOnUiThread(activity, activity.getString(R.string.checking_for_updates),
                    Toast.LENGTH_SHORT);

            // With no changelist URI from XomoAPI the incremental path is skipped and the
            // full-version comparison is used instead.
            if (XomoAPI.dbChangelistUri(Model.CONTEXT, Model.PID, Model.CID, Model.INFO.dbVersion()).equals("")) {
                checkFullDbUpdate(activity);
            } else {
                // get the changelist and see if there is an update
                HttpQueue.addUpdateTask(new XomoAPI.dbChangelist(Model.CONTEXT, Model.PID, Model.CID,
                        Model.INFO.dbVersion()) {

                    @Override
                    public void onFinish(boolean success) {

                        if (success) {
                            try {
                                String result = result();
                                // The changelist answer is one of two literal commands; any other
                                // text is taken as the SQL batch itself and passed whole to
                                // updateDbIncremental.
                                if (result.equals("DO NOTHING")) {
                                    Log.i(TAG, "No schedule update");
                                    // Nothing to do
                                    Model.initComplete(true, Model.msg, false);
                                } else if (result.equals("FULL DOWNLOAD")) {
                                    Log.i(TAG, "Schedule update requires full database download");
                                    // Time for a full database update
                                    fullDBDownloadAvailable(activity, -1);
                                } else {
                                    Log.i(TAG, "Incremental schedule update...");
                                    // Do an incremental update
                                    updateDbIncremental(activity, result);
                                }
                            } catch (Throwable ex) {
                                Logger.e("Database.checkForUpdate()", ex.toString());
                                // Parse or update errors still complete init successfully, since
                                // the current database stays open.
                                Model.initComplete(true, Model.msg, false);
                            }
                        } else {
                            Log.i(TAG, Model.CONTEXT.getString(R.string.internet_connection_error));
                            Model.initComplete(true, Model.msg, false);
                        }

                    }
                });
            }
        }
    }

    /**
     * This timestamp gates checkForUpdateSilent; commit writes it before any network work starts.
     */
    private static void flagNewDbChecked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DB_PREFS, 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(DB_PREFS_KEY_LASTCHECKUPDATE, System.currentTimeMillis());
        prefsEditor.commit();
    }

    /**
     * Attempts to update the local database if it hasn't been checked in the
     * specified delay (in milliseconds)
     *
     * @param activity The activity context
     */
    public static void checkForUpdateSilent(final Activity activity) {

        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences(DB_PREFS, 0);
            // Get the database check delay, only need the raw number
            int checkDelay = activity.getResources().getInteger(R.integer.database_check_delay);
            // Example: a last check at 1,000,000 ms and a delay of 3,600,000 run a check only once
            // the clock passes 4,600,000. With no stored time the default 0 makes the first call
            // check.
            if (System.currentTimeMillis() > (prefs.getLong(DB_PREFS_KEY_LASTCHECKUPDATE, 0) + checkDelay)) {
                // Get the database version from the server and compare it to
                // our database version
                Log.i(TAG, "Checking for update (Silent)...");
                // Flagged before the connectivity test, so an offline attempt also uses up the
                // delay window.
                flagNewDbChecked(activity);
                if (NetworkUtil.isInternetConnected(activity)) {
                    HttpQueue.addUpdateTask(new XomoAPI.dbVersion(Model.CONTEXT, Model.PID, Model.CID) {

                        @Override
                        public void onFinish(boolean success) {
                            if (success) {
                                boolean haveUpdate = false;
                                try {
                                    // Get the version
                                    String result = result();
                                    Log.i(TAG, "Database version from server: " + result);
                                    int serverVersion = Integer.parseInt(result);
                                    // See if it is new
                                    int ourVersion = Model.INFO.dbVersion();
                                    Log.i(TAG, "Local version: " + Integer.toString(ourVersion));
                                    if (ourVersion < serverVersion) {
                                        haveUpdate = true;
                                    } else {
                                        haveUpdate = false;
                                    }

                                } catch (Throwable ex) {
                                    Logger.e("Database.checkFullDbUpdate()", ex.toString());
                                }
                                // A newer server version starts a background download with no
                                // prompt; every other outcome only logs.
                                if (haveUpdate) {
                                    downloadDbSilent(activity);
                                } else {
                                    Log.i(TAG, "No update available");
                                }
                            } else {
                                Log.i(TAG, "Unable to get database version");
                            }
                        }

                    });
                } else {
                    Log.i(TAG, activity.getString(R.string.internet_connection_error));
                }
            }
        }
    }

    /**
     * Performs an incremental update on the existing database
     *
     * @param activity    UI activity context for the progress dialog
     * @param incremental The queries to be executed (each ;;;;; -
     *                    delimited)
     */

    public static void updateDbIncremental(final Activity activity, final String incremental) {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialogIncremental = ProgressDialog.show(activity,
                            "", Model.CONTEXT.getString(R.string.updating_database), true, false);
                }
            });

            // Example: "A;;;;;B" yields the statements A and B.
            String[] queries = incremental.split(";;;;;");
            boolean updateSuccess = false;
            // All statements run in one transaction: the first failing statement skips
            // setTransactionSuccessful, so endTransaction rolls back every earlier statement too.
            DB.beginTransaction();
            try {
                try {
                    for (String query : queries) {
                        DB.execSQL(query);
                    }
                    DB.setTransactionSuccessful();
                    updateSuccess = true;
                } catch (Exception e) {
                    Logger.e(TAG, "Error while executing incremental database update");
                }
            } finally {
                try {
                    // endTransaction sits in finally so the transaction is always closed, and the
                    // dismissal is posted after the show, so the UI queue keeps them in order.
                    DB.endTransaction();
                } catch (IllegalStateException e) {
                    // The DB may have been closed
                    // before the transaction finished
                    Logger.e(TAG, "Error while executing incremental database update");
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogIncremental.dismiss();
                        progressDialogIncremental = null;
                    }
                });
            }

            if (updateSuccess) {
                // A fresh Info replaces the old one once the batch has committed.
                Model.INFO = new Info();
                Model.initComplete(Database.success, Model.msg, false);
            } else {
                // The update failed, offer a full download as a rollback option
                fullDBDownloadAvailable(activity, -1);
            }
        }
    }


    public static void downloadDbSilent(final Activity activity) {
        Log.i(TAG, "(Silent) Downloading full database");
        // The null progress listener means no dialog; a valid download is renamed to the new path
        // and switched in right away.
        HttpQueue.addLoadTask(new XomoAPI.dbContent(Model.CONTEXT, Model.PID, Model.CID, true, null) {
            @Override
            public void onFinish(boolean success) {
                if (success) {
                    AnalyticsUtils.getInstance(activity).trackEvent("Schedule Update",
                            "Db Download", "downloadYes", 0);
                    // DB exists, validate it, then put it in the new db location
                    File tmpDbPath = getTempDbPath();
                    // Try to switch out the new db
                    if (isDbValid(tmpDbPath)) {
                        // If the rename fails nothing is staged and the current database stays in
                        // use.
                        if (tmpDbPath.renameTo(getNewDbPath())) {
                            Log.i(TAG, "New database downloaded is ready (3)");
                            // Both branches reopen and broadcast, so receivers refresh whether or
                            // not the swap succeeded.
                            new SwitchDatabase(activity) {

                                @Override
                                void success() {
                                    Database.openDB();
                                    activity.sendBroadcast(new Intent(INTENT_ACTION_URI));
                                }

                                @Override
                                void fail() {
                                    Database.openDB();
                                    activity.sendBroadcast(new Intent(INTENT_ACTION_URI));
                                }
                            };
                        } else {
                            Logger.e(TAG, "New database downloaded is not ready (3)");
                        }
                    } else {
                        Logger.e(TAG, "New database downloaded is invalid (2)");
                    }
                } else {
                    // download failed
                    Logger.e(TAG, "New database downloaded failed (1)");
                    // The error code and message come from the failed request and are only logged.
                    int code = getErrorCode();
                    String msg = Model.CONTEXT.getString(R.string.could_not_download_database) + ": " + code + " - "
                            + getErrorMessage();
                    Logger.e(TAG, msg);
                }
            }
        });
    }

    /**
     * Must follow DB.open: Settings gets its table and field names from settings strings and binds
     * them to the open sqlite database.
     */
    private static void initSettings() {
        // Prepare settings
        Settings.setDeprecatedDb(DB.get_sqlite_database());
        Settings.setSettingsDbTable(DB.get_sqlite_database(), Settings.getString("settings_db_table"),
                Settings.getString("settings_db_field_key"), Settings.getString("settings_db_field_value"),
                Settings.getString("settings_db_field_default"));
        Settings.setResourceDbTable(DB.get_sqlite_database(), Settings.getString("resource_db_table"),
                Settings.getString("resource_db_field_key"), Settings.getString("resource_db_field_value"),
                Settings.getString("resource_db_field_default"));
    }

    /**
     * Constructing an instance performs the switch, and the anonymous subclass supplies success
     * and fail. fail may run synchronously inside the constructor, while success only runs on the
     * Model.TIMER thread after a successful rename.
     */
    private static abstract class SwitchDatabase {
        SwitchDatabase(final Activity activity) {
            final File newDbPath = Database.getNewDbPath();
            if (newDbPath.exists()) {
                if (isDbValid(newDbPath)) {
                    Log.i(TAG, "Previous downloaded database was valid");
                    // A finishing activity cannot show the dialog, so the pending file is left in
                    // place and fail is called.
                    if (activity.isFinishing()) {
                        fail();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                final ProgressDialog initDialog = ProgressDialog
                                        .show(activity, "",
                                                activity.getString(R.string.initialise_new_database),
                                                true, false);
                                TimerTask tt = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // On the timer thread the live handle is closed and the
                                        // old file removed before the rename, so the rename target
                                        // is free.
                                        Database.close();
                                        DB_PATH.delete();
                                        if (newDbPath.renameTo(DB_PATH)) {
                                            // set it as the default and reset the model
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (initDialog.isShowing()) {
                                                        initDialog.dismiss();
                                                    }
                                                }
                                            });
                                            success();
                                        } else {
                                            Logger.e("Database.replaceDB",
                                                    "Error while replacing DB");
                                            // A failed rename still calls fail, which reopens
                                            // whatever file is at DB_PATH.
                                            fail();
                                        }
                                    }
                                };
                                Model.TIMER.schedule(tt, 500);
                            }
                        });
                    }
                } else {
                    // An invalid pending file is left in place and fail is called.
                    Logger.e(TAG, "Previous downloaded database was invalid");
                    fail();
                }
            } else {
                fail();
            }
        }

        abstract void success();

        abstract void fail();
    }
}
