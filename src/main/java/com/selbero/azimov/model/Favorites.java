package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.services.Sync;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class Favorites.
 */
public final class Favorites {
	/** The Constant TAG. */
	private static final String TAG = "Favorites";
	/** The Constant DATABASE_NAME. */
	private static final String DATABASE_NAME = "favorites.db";
	/** The Constant DATABASE_VERSION. */
	private static final int DATABASE_VERSION = 3;
	/** The instance. */
	private static Favorites instance;
	/** The db_helper_. */
	private static DatabaseHelper db_helper_;
	public static final String PREF_SYNCTOWEB_FIRSTTIME = "SYNCTOWEB_firsttime";
	public static final String PREF_REMINDER = "REMINDER";
    
    /**
     * Gets the single instance of Favorites.
     *
     * @return single instance of Favorites
     */
    public static Favorites getInstance(){
        // Lazy creation with no locking, so this is only sound when it is called from a single
        // thread.
        if (instance == null) {
            instance = new Favorites();
        }
        return instance;
    }
    
    /**
     * Open.
     *
     * @param context
     *            the context
     */
    public void open(Context context) {
        // Any helper already open is closed before it is replaced, so calling open again with
        // another context leaves no second helper holding the database. The helper is static and
        // shared by every caller.
        close();
        db_helper_ = new DatabaseHelper(context);
    }
    
    /**
     * Closes the database helper, if one is open.
     */
    private void close() {
    	if(db_helper_!=null){
            db_helper_.close();
    	}
    }
    
    /**
 * Getdb.
 *
 * @return the readable database
 */
public static SQLiteDatabase getdb(){
        // This throws a NullPointerException until open has been called at least once.
        return db_helper_.getReadableDatabase();
    }
    
    /**
     * Flicker favorite.
     *
     * @param activity
     *            the activity
     */
    public static void flickerFavorite(final Activity activity) {
		if (activity == null) {
			return;
		}
		// Flashing can be switched off per build through a boolean resource, and when it is off
		// the footer icon is left untouched.
		if (activity.getResources().getBoolean(R.bool.favorite_icon_flicker)) {
			final Button fav = (Button) activity.findViewById(FooterTabbar_F.footerFavorite);
			// The footer may have no favorites button in this layout, in which case nothing
			// happens.
			if (fav != null) {
				// A new Timer, with its own thread, is made on every call and is never cancelled,
				// so calls in quick succession each schedule their own restore.
				Timer t = new Timer();
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						// Must change in UI thread
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fav.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(
										R.drawable.footer_favorites), null, null);
							}
						});
					}
				}, 500);
				// The "new" icon is set right away and the timer puts the normal icon back about
				// 500 ms later, giving one short flash. Drawables may only be changed on the UI
				// thread, which is why the timer task posts its change through runOnUiThread.
				fav.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(
						R.drawable.footer_favorites_new), null, null);
			}
		}
	}
    
    /**
     * Ask for sync.
     *
     * @param context
     *            the context
     */
    public static void askForSync(Context context){
            //Favorites Sync services is ENABLED?
            if(Settings.getBoolean("CONFIG_enable_favorite_syncing", false)){
				// Show the sync dialog only the first time
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Model.CONTEXT);
				// A missing key reads as true, so the dialog shows on the first call after a fresh
				// install. It never shows again once the flag is written as false.
				boolean shouldAsk = pref.getBoolean(Favorites.PREF_SYNCTOWEB_FIRSTTIME, true);
				if(shouldAsk){
					Sync.displaySync(context);
					SharedPreferences.Editor editor = pref.edit();
					// The flag is cleared right after the dialog is shown, whatever the user
					// picks, so a dismissed dialog is not offered again.
					editor.putBoolean(Favorites.PREF_SYNCTOWEB_FIRSTTIME, false);					
					// commit writes to storage synchronously on the calling thread before
					// returning.
					editor.commit();
				}
            }
    }

	/**
	 * Favorites helper, to find resource.
	 *
	 * @param bool
	 *            favorite status
	 * @return the drawable resource
	 */
	public static int getDrawableResource(boolean bool) {
		// true gives the "on" button image, false gives the plain one.
		return bool ? R.drawable.btn_favorite_on : R.drawable.btn_favorite;
	}	
    
    /**
     * The Class DatabaseHelper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Constructor for DatabaseHelper.
         *
         * @param context
         *            the context
         */
        DatabaseHelper(Context context) {
            // Only version changes call onUpgrade. A schema change that keeps the same number will
            // never reach devices that already have the database.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
     
        
        /**
         * onCreate. Called by the framework, when database is created
         *
         * @param db
         *            the db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            /** EVENT FAVORITES **/
            db.execSQL("CREATE TABLE EventFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "serial INTEGER, pid TEXT, "
                    + "time_start TEXT, reminder INTEGER DEFAULT(0), "
                    + "title TEXT, subtitle TEXT, "
                    + "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "active INTEGER DEFAULT(1) );");
            /** INDEX FAVORITES */
            db.execSQL("CREATE TABLE IndexFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "serial INTEGER, pid TEXT, name TEXT, "
                    + "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "active INTEGER DEFAULT(1) );");
            /** VENUE FAVORITES */
            db.execSQL("CREATE TABLE VenueFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "serial INTEGER, pid TEXT, name TEXT, "
                    + "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "active INTEGER DEFAULT(1) );");
            /** NOTE FAVORITES */
            db.execSQL("CREATE TABLE NoteFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "serial INTEGER, pid TEXT, "
                    + "type TEXT, "
                    + "note TEXT, "
                    + "rating FLOAT, "
                    + "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "active INTEGER DEFAULT(1) );");        
            /** ATTENDEE FAVORITES */
            db.execSQL("CREATE TABLE AttendeeFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "serial INTEGER, pid TEXT, "
                    + "json_content TEXT, "
                    + "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "active INTEGER DEFAULT(1) );"); 
            
            /** FEEDBACK ANSWERS */
            db.execSQL("CREATE TABLE FeedbackAnswers ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "pid TEXT, event_Serial INTEGER, set_id INTEGER, question_serial INTEGER, ANSWER TEXT);"); 
        }
        
        /**
         * Drop the tables if the database version is updated.
         *
         * @param db
         *            the db
         * @param oldVersion
         *            the old version
         * @param newVersion
         *            the new version
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Every version change, up or down the numbers, drops all six tables and rebuilds them
            // empty, so raising DATABASE_VERSION wipes every stored favorite, note, rating and
            // feedback answer. Any new table added in onCreate must also be dropped here, or the
            // rebuild fails because the table already exists.
            db.execSQL("DROP TABLE IF EXISTS EventFavorites");
            db.execSQL("DROP TABLE IF EXISTS IndexFavorites");
            db.execSQL("DROP TABLE IF EXISTS VenueFavorites");
            db.execSQL("DROP TABLE IF EXISTS AttendeeFavorites");
            db.execSQL("DROP TABLE IF EXISTS FeedbackAnswers");
            db.execSQL("DROP TABLE IF EXISTS NoteFavorites");
            // let onCreate to Re-create the tables
            onCreate(db);
        }
    }
}
