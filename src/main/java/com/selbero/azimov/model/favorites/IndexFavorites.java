package com.selbero.azimov.model.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.Date;

/**
 * Favorite index serials stored per pid; rows are never deleted, only flagged active 1 or 0, so a
 * serial keeps one row that gets toggled.
 */
public class IndexFavorites extends ModelFavorites {

	private static final String TAG = IndexFavorites.class.getSimpleName();

	public static final String TABLE_NAME = "IndexFavorites";
	private static final String COL_ID = "_id";
	private static final String COL_SERIAL = "serial";
	private static final String COL_PID = "pid";
	private static final String COL_NAME = "name";
	private static final String COL_TIMESTAMP = "timestamp";
	private static final String COL_ACTIVE = "active";

	/**
	 * The active column defaults to 1, so a plain insert creates an already active favorite;
	 * timestamp is filled by SQLite on insert and overwritten on deactivation.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " //
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " //
			+ COL_SERIAL + " INTEGER, " //
			+ COL_PID + " TEXT, " //
			+ COL_NAME + " TEXT, " //
			+ COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
			+ COL_ACTIVE + " INTEGER DEFAULT(" + "1" + ")"
			+ " );";

	/**************** QUERIES *****************/

	/**
	 * Check if the index with the specified serial is in the favorite list and active.
	 * @param index the serial to check
	 * @return true if the index is an active favorite
	 */
	public static boolean isFavorite(Context context,int index) {

		// query DB
		Cursor c = getDb().query(TABLE_NAME, // table
				new String[] { COL_SERIAL }, // columns
				COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " = " + 1, // selection
				new String[] { Integer.toString(index), Database.getPid(context) }, // selection args
				null, // groupBy
				null, // having
				null); // order by

		// is the index starred?
		boolean isStarred = c.moveToFirst();

		// close cursor
		c.close();

		// True as soon as one row matches; duplicate rows for the same serial and pid do not
		// change the result.
		return isStarred;

	}


	/**
	 * Get the state of an index.
	 * 
	 * @param index
	 * @return the active value of the stored row, or -1 if there is none
	 */
	public static int getIndexActiveState(Context context, int index) {
		// query DB
		Cursor c = getDb().query(TABLE_NAME, // table
				new String[] { COL_ACTIVE }, // columns
				COL_SERIAL + " = ? AND " + COL_PID + " = ?", // selection
				new String[] { Integer.toString(index), Database.getPid(context) }, // selection args
				null, // groupBy
				null, // having
				null); // order by

		// Stays -1 when no row matches, which tells addIndex to insert rather than update.
		int active = -1;
		if (c != null) {
			// If several rows match, the last one read wins, since each pass overwrites active.
			while (c.moveToNext()) {
				active = c.getInt(0); // active state
			}
			c.close();
		}

		// return active state if found
		return active;
	}


	/**
	 *  Quick add using just the index serial
	 * @param serial
	 */
	public static void addIndex(Context context, int serial) {
		addIndex(context, new Index(serial));
	}


	public static void addIndex(Context context, Index index) {
		String serial = String.valueOf(index.serial());

		// The push tag is added on every call, including when the row is already active and
		// nothing is written.
		UrbanAirship.addIndexTag(context, serial);		

		int activeState = getIndexActiveState(context, index.serial());
		// -1 means no row yet, so insert; 0 means a deactivated row exists and is revived in
		// place; 1 means already active and nothing is written.
		if (activeState == -1) {

			//create values to insert
			ContentValues new_values = new ContentValues();
			new_values.put(COL_SERIAL, serial);
			new_values.put(COL_PID, Database.getPid(context));
			new_values.put(COL_NAME, index.name());

			// Only serial, pid and name are set here; active and timestamp come from the column
			// defaults.
			getDb().insert(TABLE_NAME, // table
					null, // nullColumnHack (set null as values object is > 0)
					new_values); // values to insert
		} else if (activeState == 0) {


			ContentValues new_values = new ContentValues();
			new_values.put(COL_ACTIVE, 1);

			getDb().update(TABLE_NAME, // table
					new_values, // column/value
					COL_SERIAL + " = ? AND " + COL_PID + " = ?", // where
					new String[] { String.valueOf(index.serial()), Database.getPid(context) }); // selection
		}

	}


	public static void deactivateIndex(Context context,int index) {
		deactivateIndex(context, new Index(index));
	}


	public static void deactivateIndex(Context context, Index index) {

		ContentValues new_values = new ContentValues();
		// Stored as the string "0"; the isFavorite selection compares active = 1, so this row
		// stops matching.
		new_values.put(COL_ACTIVE, "0");

		/*
		 * When deactivating favorite, save timestamp of deactivation in local;
		 */		
		Date d = new Date();
		// Records when the favorite was turned off, in UTC, replacing the creation timestamp.
		String date = DateUtil.getDatetimeAsUtcIsoString(d);
		new_values.put(COL_TIMESTAMP, date);

		getDb().update(TABLE_NAME, // table
				new_values, // column/value
				COL_SERIAL + " = ? AND " + COL_PID + " = ?", // where
				new String[] { String.valueOf(index.serial()), Database.getPid(context) }); // selection

	}

	/**
	 * Invert the favorite state of a index (just an alias to perform inversion without the index object)
	 * @param index the index serial
	 */
	public static void invertIndexFavorite(Context context, int index){
		Index i = new Index(index);
		invertIndexFavorite(context, i);
	}

	/**
	 * Invert the favorite state of a index
	 * @param index index
	 * @return true if the index was added, false if the index was removed
	 */
	public static boolean invertIndexFavorite(Context context, Index index) {

		boolean active = false;
		// Reads the active flag first, so the branch taken depends on the current stored state,
		// not on the caller.
		if (isFavorite(context, index.serial()) == true) {
			deactivateIndex(context,index);
			active = false;
		} else {
			addIndex(context,index);
			active = true;
		}
		return active;
	}



	/**
	 * Serial is aliased to _id so cursor adapters that expect an _id column can use it; rows are
	 * sorted by name.
	 */
	public static SqlCursorLoader getIndexByNameCursorLoader(Context context){

		return new SqlCursorLoader(
				context, getDb(), TABLE_NAME, 
				new String[] { COL_SERIAL + " AS " + COL_ID }, 
				COL_PID + " = ? AND " + COL_ACTIVE + " = " + 1, 
				new String[] { Database.getPid(context) }, 
				COL_NAME);
	}


	/**
	 * Same selection and ordering as the loader; the caller owns the returned cursor and must
	 * close it.
	 */
	public static Cursor getIndexesByNameCursor(Context context){
		return getDb().query(TABLE_NAME, 
				new String[] { COL_SERIAL + " AS " + COL_ID }, 
				COL_PID + " = ? AND " + COL_ACTIVE + " = " + 1, 
				new String[] { Database.getPid(context) }, 
				null, 
				null, 
				COL_NAME); 

	}


}
