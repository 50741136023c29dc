/*
 * Keeps the app's own SQLite store of custom map pins, image ratings and received push messages
 * through an SQLiteOpenHelper. open must be called before any other method, and calling it again
 * closes the previous helper first. Most methods get a database from the helper, run one query or
 * write and close the database again. The two cursor methods return their cursor still open for
 * the caller to read. Push message state is stored as the PushMessageState ordinal.
 */
package com.selbero.azimov.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PersistentStorage {
	private static final String TAG = "PersistentStorage";

	private static final String DATABASE_NAME = "persistentstorage.db";
	/**
	 * Raising this runs onUpgrade on existing installs; new installs get the full tables from
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 4;

	private static final String TABLE_USERLOCATIONS = "UserLocations";
	private static final String USERLOCATIONS_FIELD_ID = "_id";
	private static final String USERLOCATIONS_FIELD_LABEL = "label";
	private static final String USERLOCATIONS_FIELD_LAT = "latitude";
	private static final String USERLOCATIONS_FIELD_LONG = "longitude";
	private static final String USERLOCATIONS_FIELD_ICON = "icon";
	private static final String USERLOCATIONS_CREATE_TABLE = "CREATE TABLE "
			+ TABLE_USERLOCATIONS + " (" + USERLOCATIONS_FIELD_ID
			+ " INTEGER PRIMARY KEY," + USERLOCATIONS_FIELD_LABEL + " TEXT,"
			+ USERLOCATIONS_FIELD_LAT + " INTEGER,"
			+ USERLOCATIONS_FIELD_LONG + " INTEGER,"
			+ USERLOCATIONS_FIELD_ICON + " TEXT" + ");";

	private static final String TABLE_IMAGERATINGS = "ImageRatings";
	private static final String IMAGERATINGS_FIELD_ID = "_id";
	private static final String IMAGERATINGS_FIELD_IMAGEID = "imageId";
	private static final String IMAGERATINGS_FIELD_RATING = "rating";
	private static final String IMAGERATINGS_CREATE_TABLE = "CREATE TABLE "
			+ TABLE_IMAGERATINGS + " (" + IMAGERATINGS_FIELD_ID
			+ " INTEGER PRIMARY KEY," + IMAGERATINGS_FIELD_IMAGEID + " TEXT,"
			+ IMAGERATINGS_FIELD_RATING + " INTEGER" + ");";

	private static final String TABLE_PUSHMESSAGES = "PushMessages";
	public static final String PUSHMESSAGES_FIELD_ID = "_id";
	public static final String PUSHMESSAGES_FIELD_MESSAGEID = "messageId";
	public static final String PUSHMESSAGES_FIELD_MESSAGE = "message";
	public static final String PUSHMESSAGES_FIELD_DATE = "date_received";
	public static final String PUSHMESSAGES_FIELD_STATE = "state";
	public static final String PUSHMESSAGES_FIELD_KEY = "key";
	public static final String PUSHMESSAGES_FIELD_VALUE = "value";
	/**
	 * The key and value columns hold one optional extra per message; getMessageExtraUrl reads the
	 * value whose key is "url".
	 */
	private static final String PUSHMESSAGES_CREATE_TABLE = "CREATE TABLE "
			+ TABLE_PUSHMESSAGES + " (" + PUSHMESSAGES_FIELD_ID
			+ " INTEGER PRIMARY KEY," + PUSHMESSAGES_FIELD_MESSAGEID
			+ " INTEGER," + PUSHMESSAGES_FIELD_MESSAGE + " TEXT,"
			+ PUSHMESSAGES_FIELD_DATE + " TEXT," + PUSHMESSAGES_FIELD_STATE
			+ " INTEGER, " + PUSHMESSAGES_FIELD_KEY + " TEXT,"
			+ PUSHMESSAGES_FIELD_VALUE + " TEXT);";

	/**
	 * Opens the database lazily, on the first getReadableDatabase or getWritableDatabase call,
	 * creating or upgrading it then.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(USERLOCATIONS_CREATE_TABLE);
			db.execSQL(IMAGERATINGS_CREATE_TABLE);
			db.execSQL(PUSHMESSAGES_CREATE_TABLE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);

			// Steps are cumulative, so a version 1 database gets ImageRatings and then
			// PushMessages in one pass.
			if (oldVersion < 2) {
				db.execSQL(IMAGERATINGS_CREATE_TABLE);
			}
			
			if (oldVersion < 3) {
				db.execSQL(PUSHMESSAGES_CREATE_TABLE);
			}
			
			// Applies to version 3 databases only, since version 2 and below already
			// got key and value above and adding them again would fail.
			if (oldVersion == 3) {
				db.execSQL("ALTER TABLE " + TABLE_PUSHMESSAGES + " ADD COLUMN " + PUSHMESSAGES_FIELD_KEY + " TEXT");
				db.execSQL("ALTER TABLE " + TABLE_PUSHMESSAGES + " ADD COLUMN " + PUSHMESSAGES_FIELD_VALUE + " TEXT");
			}
		}
	}

	private DatabaseHelper mDbHelper;

	public void open(Context context) {
		// Closing first releases a helper left from an earlier open.
		close();
		mDbHelper = new DatabaseHelper(context);
	}

	public void close() {
		if (mDbHelper != null)
			mDbHelper.close();
	}

	public Cursor userLocationsCursor() {
		Log.d(TAG, "quering for custom pins");
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		return db.query(TABLE_USERLOCATIONS, new String[] {
				USERLOCATIONS_FIELD_ID, USERLOCATIONS_FIELD_LABEL,
				USERLOCATIONS_FIELD_LAT, USERLOCATIONS_FIELD_LONG,
				USERLOCATIONS_FIELD_ICON }, null, null, null, null, null);
	}
	
	/**
	 * The receive time is written in UTC with pattern yyyy-MM-dd HH:mm:ss and US digits, so stored
	 * times compare as text whatever the device locale or zone.
	 */
	public long addPushMessage(int messageId, String messageText, PushMessageState state, String key, String value) {
		DateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateStr = iso.format(new Date());
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		ContentValues insertValues = new ContentValues();
		insertValues.put(PUSHMESSAGES_FIELD_MESSAGEID, messageId);
		insertValues.put(PUSHMESSAGES_FIELD_MESSAGE, messageText);
		insertValues.put(PUSHMESSAGES_FIELD_DATE, dateStr);
		insertValues.put(PUSHMESSAGES_FIELD_STATE, state.ordinal());
		// Key and value are stored only together; if either is null or empty, both columns stay
		// null.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			insertValues.put(PUSHMESSAGES_FIELD_KEY, key);
			insertValues.put(PUSHMESSAGES_FIELD_VALUE, value);
		}
		
		// insert returns -1 when the row cannot be written.
		long insertId = db.insert(TABLE_PUSHMESSAGES, null, insertValues);
		db.close();
		return insertId;
	}
	
	public int setPushMessageState(int notifId, PushMessageState state) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(PUSHMESSAGES_FIELD_STATE, state.ordinal());
		// Matches on messageId rather than _id, so every row with that message id changes; returns
		// the number of rows updated, 0 when none match.
		int result = db.update(TABLE_PUSHMESSAGES, values, PUSHMESSAGES_FIELD_MESSAGEID + " = " + String.valueOf(notifId), null);
		db.close();
		return result;
	}
	
	public int pushMessageCount(boolean includeRead) {
		int result = 0;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// Counts only rows in the UNREAD state, stored as ordinal 0.
		Cursor c = db.rawQuery("SELECT COUNT(" + PUSHMESSAGES_FIELD_ID + ") FROM " + TABLE_PUSHMESSAGES + " WHERE " + PUSHMESSAGES_FIELD_STATE + " = " + PushMessageState.UNREAD.ordinal(), null);
		// COUNT always yields one row, so a table with no unread messages gives 0 here.
		if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
			result = c.getInt(0);
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return result;
	}

	public Cursor pushMessagesCursor(boolean showRead) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// Newest insert comes first by descending _id; the database stays open for the returned
		// cursor.
		return db.query(TABLE_PUSHMESSAGES, new String[] {
				PUSHMESSAGES_FIELD_ID, PUSHMESSAGES_FIELD_MESSAGEID,
				PUSHMESSAGES_FIELD_MESSAGE, PUSHMESSAGES_FIELD_STATE, PUSHMESSAGES_FIELD_DATE }, null, null, null, null, PUSHMESSAGES_FIELD_ID + " desc");
	}
	
	public String getMessageExtraUrl(int id) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// Looks for a row with key "url" and the given messageId; returns null if there is none,
		// or the first row's value if there are several.
		Cursor c = db.query(TABLE_PUSHMESSAGES, new String[] { PUSHMESSAGES_FIELD_VALUE }, PUSHMESSAGES_FIELD_KEY + "=? AND " + PUSHMESSAGES_FIELD_MESSAGEID + "=?", new String[] {"url",  String.valueOf(id) }, null, null, null );
		String url = null;
		if (c != null) {
			if(c.moveToFirst()) {
				url = c.getString(0);
			}
			c.close();
		}
		return url;
	}

	public long addUserLocation(String label, String lat, String lon,
			String icon) {
		Log.d(TAG, "inserting custom pin into db");

		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		ContentValues insertValues = new ContentValues();
		insertValues.put(USERLOCATIONS_FIELD_LABEL, label);
		// Latitude and longitude arrive as strings but go into INTEGER columns, where SQLite's
		// type affinity stores numeric text as integers.
		insertValues.put(USERLOCATIONS_FIELD_LAT, lat);
		insertValues.put(USERLOCATIONS_FIELD_LONG, lon);
		insertValues.put(USERLOCATIONS_FIELD_ICON, icon);

		long insertId = db.insert(TABLE_USERLOCATIONS, null, insertValues);
		db.close();
		return insertId;
	}

	/**
	 * Deletes every pin row but keeps the table.
	 */
	public void removeAllUserLocations() {
		Log.d(TAG, "removing all custom pins from db");

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.delete(TABLE_USERLOCATIONS, null, null);
		db.close();
	}

	public void removeUserLocation(long rowId) {
		Log.d(TAG, "removing a custom pin");

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Deletes by row _id; an id with no row deletes nothing.
		db.delete(TABLE_USERLOCATIONS, USERLOCATIONS_FIELD_ID + "=" + rowId,
				null);
		db.close();
	}

	/**
	 * Returns 0 when the image has no rating row.
	 */
	public int ratingForImage(String imageId) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// At most one row is read; with duplicates for an image, the newest one is returned.
		Cursor c = db.query(TABLE_IMAGERATINGS,
				new String[] { IMAGERATINGS_FIELD_RATING },
				IMAGERATINGS_FIELD_IMAGEID + " = ?", new String[] { imageId },
				null, null, IMAGERATINGS_FIELD_ID + " DESC", "1");

		int res = 0;
		if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
			res = c.getInt(0);
		}
		if (c != null) {
			c.close();
		}

		db.close();

		return res;
	}

	/**
	 * Always inserts a new row instead of updating, so the newest row is the current rating as
	 * read by ratingForImage.
	 */
	public void setRatingForImage(String imageId, int rating) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		ContentValues insertValues = new ContentValues();
		insertValues.put(IMAGERATINGS_FIELD_IMAGEID, imageId);
		insertValues.put(IMAGERATINGS_FIELD_RATING, rating);

		db.insert(TABLE_IMAGERATINGS, null, insertValues);
		db.close();
	}

	/**
	 * Stored by ordinal, so reordering or inserting constants changes what existing rows mean.
	 */
	public static enum PushMessageState {
		UNREAD, READ
	}

}
