package com.selbero.azimov.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.selbero.azimov.R;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqliteDB;

import java.util.Date;

/**
 * TopFilter represents a top filter record in the app database
 * 
 */
public class TopFilter extends DataObject {

	private static final String TAG = "TopFilter";

	// key for the shared preferences that will contain the last selected
	// top filter
	public static final String PREF_NAME = "com.selbero.azimov.model."
			+ TAG + ".PREF_NAME";
	// magic id for the "all" filter
	public static final int ALL_serial = -1;

	// an intent filter that client can listen to in order to detec changes
	public static final String INTENT_ACTION_URI = "com.selbero.azimov.model."
			+ TAG + ".INTENT_URL";

	// this extra will contain the serial value of the newly selected top filter
	public static final String KEY_SERIAL = "com.selbero.azimov.model."
			+ TAG + ".KEY_SERIAL";
	
	// this extra will contain the simple class name of the component that has broadcasted the intent.
	// we can use that in order to skip that activity from listening for the changes.
	public static final String SENDER_CLASSNAME = "com.selbero.azimov.model."
			+ TAG + ".SENDER_CLASSNAME";


	private static final String TABLE_NAME = "top_filter";
	
	public static final String MAX_serial = "100";

	/**
	 * Broadcasts a message to any client that a change has happened to the top
	 * filters
	 * 
	 * @param ctx
	 *            the context that will issue the broadcast
	 * @param tfSerial
	 *            the serial id of the top filter that has been selected by the
	 *            user
	 * 
	 * @deprecated 		use alternative method below that specifies the Activity that has broadcasted the intent. 
	 */
	@Deprecated
	public static void broadcastChange(Context ctx, int tfSerial) {
		// Passes the literal text "SENDER_CLASSNAME" as the sender, so receivers that skip their
		// own broadcasts by class name never match on this path.
		broadcastChange(ctx, tfSerial, "SENDER_CLASSNAME");
	}

	
	/**
	 * Broadcasts a message to any client that a change has happened to the top
	 * filters
	 * 
	 * @param ctx
	 *            the context that will issue the broadcast
	 * @param tfSerial
	 *            the serial id of the top filter that has been selected by the
	 *            user
	 *            
	 * @param senderSimpleClassName		the simple classname of the component that has broadcasted the intent		         
	 */
	public static void broadcastChange(Context ctx, int tfSerial, String senderSimpleClassName) {
		
		// With a null context nothing is sent and the call returns silently.
		if (ctx != null) {
			
			Intent intent = new Intent();
			intent.setAction(TopFilter.INTENT_ACTION_URI);
			// Receivers read this with KEY_SERIAL; ALL_serial (-1) is a valid value meaning the
			// "all" filter.
			intent.putExtra(KEY_SERIAL, tfSerial);
			// leaving origin Activity name to this method allows us to skip 
			// the sender activity from listening for the change
			intent.putExtra(SENDER_CLASSNAME, senderSimpleClassName);
			ctx.sendBroadcast(intent);
		}
	}
	
	// local caches
	Bitmap thumb_, full_, row_left_, row_left_large_, row_bg_, row_bg_large_;

	/**
	 * Column order here must match the icol sequence in onRow: name, picture, picture_thumb,
	 * picture_url, picture_thumb_url.
	 */
	protected static DataObject.RowQuery HYDRATION_QUERY = new DataObject.RowQuery(
			"SELECT name, picture, picture_thumb, picture_url, picture_thumb_url FROM "
					+ TABLE_NAME + " WHERE serial = ?1") {

		@Override
		void onRow(DataObject object, android.database.Cursor cursor)
				throws SQLException {

			TopFilter self = (TopFilter) object;
			int icol = 0;

			self.mName = SqliteDB.utf8(cursor, icol++);
			// The "picture" blob fills the full-size bitmap and "picture_thumb" fills the
			// thumbnail; swapping these two reads would swap the images.
			self.full_ = DataObject.bitmapFromBlob(cursor.getBlob(icol++));
			self.thumb_ = DataObject
					.bitmapFromBlob(cursor.getBlob(icol++));
			// Missing URLs come back as null, not an empty string.
			self.mPicture_url = SqliteDB.string(cursor, icol++, null);
			self.mPicture_big_url = SqliteDB.string(cursor, icol++, null);

		}

		@Override
		String signature(DataObject object) {
			return new StringBuffer("hydrate( ").append(object.serial())
					.append(" )").toString();
		}
	};

	@Override
	void do_hydrate() {
		HYDRATION_QUERY.run(this);
	}

	public TopFilter(int serial) {
		super(serial, TABLE_NAME);
	}

	/**
	 * Gets the select top filter serial value
	 * 
	 * @param ctx
	 * @return the serial, or -1 if not yet set
	 */
	public static int getSelected(Context ctx) {
		// Returns -1 (the same value as ALL_serial) when nothing has been stored yet.
		return getSerialFromPrefs(ctx);
	}

	/**
	 * Marks this top filter as selected
	 * 
	 * @param ctx
	 */
	public  static void select(Context ctx, int topFilterSerial) {
		saveSerialToPrefs(ctx, topFilterSerial);
	}

	public final Bitmap thumb() {
		return thumb_;
	}

	public final Bitmap full() {
		return full_;
	}

	public final Bitmap row_bg() {
		return row_bg_;
	}

	public final Bitmap row_bg_large() {
		return row_bg_large_;
	}

	public final Bitmap row_left() {
		return row_left_;
	}

	public final Bitmap row_left_large() {
		return row_left_large_;
	}

	/**
	 * Returns the first day of the this top filter
	 */
	public final Date first_day() {
		// The serial is concatenated into the SQL; the result is truncated to midnight, so an
		// event at 14:30 yields that day at 00:00.
		return DateUtil.midnight(Database.DB.get_datetime("SELECT MIN(time_start) FROM "
				+ "event" + " WHERE top_filter_ref = " + serial()));
	}

	/**
	 * Returns the last day of the this top filter
	 */
	public final Date last_day() {
		return DateUtil.midnight(Database.DB.get_datetime("SELECT MAX(time_start) FROM "
				+ "event" + " WHERE top_filter_ref = " + serial()));
	}

	/**
	 * Static
	 */

	/**
	 * Retrieves the last selected top filter from the shared preferences
	 * 
	 * @param ctx
	 * @return and integer serial value or -1 if no top filter has been selected
	 */
	public static int getSerialFromPrefs(Context ctx) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return prefs.getInt(PREF_NAME, ALL_serial);
	}

	/**
	 * Stores the id of the top filter into the preferenced file in order to
	 * retrieve it later
	 * 
	 * @param ctx
	 *            the current context
	 * @param tfSerial
	 *            the top filter serial id
	 */
	public static void saveSerialToPrefs(Context ctx, int tfSerial) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(PREF_NAME, tfSerial);
		// commit() writes synchronously, so a getSelected call right after sees the new value.
		e.commit();

	}

	/**
	 * If true, means that we must draw row colors differently
	 * 
	 * @param ctx
	 */
	public static boolean isColoredLines(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.topfilter_colored_lines);
	}

	/**
	 * Returns whether there are no top filters.
	 */
	public static boolean isEmpty() {
		return topfilter_count() == 0;
	}

	public static int topfilter_count() {
		// The count is read as a double and truncated; 0.0 is the fallback when the query yields
		// nothing.
		return db_double("SELECT COUNT(*) FROM " + TABLE_NAME, 0.0).intValue();
	}

	/**
	 * Returns a cursor to all the available top filters.
	 */
	public static Cursor all() {
		Cursor cur = null;
		// Any failure, including a missing table, is swallowed, so callers must handle a null
		// cursor.
		try {
			cur = Database.DB.query("SELECT serial as _id, name, picture, picture_thumb, picture_url, picture_thumb_url FROM "
					+ TABLE_NAME);
		} catch (Throwable thr) {
			// empty table
		}
		return cur;
	}

	/**
	 * Retrieves the name of the Filter specifying its serial id
	 * 
	 * @param ctx
	 * @param serial
	 */
	public static String getTopFilterNameBySerial(Context ctx, int serial) {
		// ALL_serial maps to the localized "all" label without touching the database; unknown
		// serials give null.
		return serial == ALL_serial ? ctx.getString(R.string.all) : db_ascii("SELECT name FROM "
				+ TABLE_NAME + " WHERE serial = " + serial, null);
	}

	/**
	 * Retrieves the serial of the Filter specifying its name
	 * 
	 * @param ctx
	 * @param name
	 */
	public static int getTopFilterSerialByName(Context ctx, String name) {
		// quotes in the name are doubled so they stay inside the SQL literal
		return (ctx.getString(R.string.all).equals(name)) ? ALL_serial
				: db_int("SELECT serial FROM " + TABLE_NAME
						+ " WHERE name LIKE '" + String.valueOf(name).replace("'", "''") + "'", -1);
	}

	/**
	 * Retrieves and returns an array with
	 * 
	 * @param addAll
	 * 			   true if we want to add an extra element with value -1
	 */
	public static int[] getTopFilterSerials(boolean addAll) {
		
	    return getTopFilterSerials(addAll, TABLE_NAME);
	}
	
	/**
	 * Retrieves and returns an array with all the TopFilter Serials in the 
	 * database.
	 * 
	 * @param addAll
	 * 			   true if we want to add an extra element with value -1
	 */
	public static int[] getTopFilterSerials(boolean addAll, String tableName) {
		int[] topFilterSerial = null;

		SQLiteCursor cursor = null;
		try {
			// The ORDER BY serial here fixes the array positions, and callers index into the array
			// by tab number.
			cursor = (SQLiteCursor) Database.DB.query("SELECT name, serial FROM " + tableName + " ORDER BY serial");

			// With addAll, slot 0 holds ALL_serial and every row shifts up one; for rows with
			// serials 3 and 7 the result is {-1, 3, 7}.
			if (addAll) {
				topFilterSerial = new int[cursor.getCount() + 1];
				topFilterSerial[0] = ALL_serial;
				while (cursor.moveToNext()) {
					topFilterSerial[cursor.getPosition() + 1] = cursor.getInt(1);
				}
			}
			else {
				topFilterSerial = new int[cursor.getCount()];
				while (cursor.moveToNext()) {
					topFilterSerial[cursor.getPosition()] = cursor.getInt(1);
				}
			}
		} 
		catch (Throwable thr) {
			Logger.e("TopFilter.getTopFilterSerials(" + addAll + ")", thr
					.toString());
			// Any failure returns null rather than a partial array, so callers must check for
			// null.
			topFilterSerial = null;
		} 
		finally {
			if (cursor != null)
				cursor.close();
		}
		return topFilterSerial;
	}
	
	/**
	 * Retrieves and returns an array with 
	 * names of top filters sorted by serial
	 * 
	 * @param addAll
	 * 				true if we want to add an extra element with name "All"
	 */
	public static String[] getTopFilterNames(Context ctx, boolean addAll) {
		
		return getTopFilterNames(ctx, addAll, TABLE_NAME);
	}
	
	/**
	 * Retrieves and returns an array with 
	 * names of top filters sorted by serial
	 * 
	 * @param addAll
	 * 				true if we want to add an extra element with name "All"
	 */
	public static String[] getTopFilterNames(Context ctx, boolean addAll, String tableName) {
		String[] topFilterNames = null;

		SQLiteCursor cursor = null;
		try {
			// Same ordering as getTopFilterSerials, so names[i] and serials[i] describe the same
			// filter when both use the same addAll flag.
			cursor = (SQLiteCursor) Database.DB.query("SELECT name, serial FROM " + tableName + " ORDER BY serial");

			if (addAll) {
				topFilterNames = new String[cursor.getCount() + 1];
				// The extra "all" entry comes from resources, so it is localized and does not come
				// from the table.
				topFilterNames[0] = ctx.getString(R.string.all);
				while (cursor.moveToNext()) {
					topFilterNames[cursor.getPosition() + 1] = cursor.getString(0);
				}
			}
			else {
				topFilterNames = new String[cursor.getCount()];
				while (cursor.moveToNext()) {
					topFilterNames[cursor.getPosition()] = cursor.getString(0);
				}
			}
		} 
		catch (Throwable thr) {
			Logger.e("TopFilter.getTopFilterNames(context, " + addAll + ")", thr
					.toString());
			topFilterNames = null;
		} 
		finally {
			if (cursor != null)
				cursor.close();
		}
		return topFilterNames;
	}
	
	public static int getColor(int serial) {
		
	    // Only serials 1 to 5 have their own color; every other serial, including -1, gets
	    // transparent.
	    int color = R.color.transparent;
	    switch (serial) {
		case 1:
		    color = R.color.topfilter_1;
		    break;

		case 2:
		    color = R.color.topfilter_2;
		    break;
		case 3:
		    color = R.color.topfilter_3;
		    break;
		case 4:
		    color = R.color.topfilter_4;
		    break;
		case 5:
		    color = R.color.topfilter_5;
		    break;

		default:
		    break;
	    }
	    return color;
	}
}
