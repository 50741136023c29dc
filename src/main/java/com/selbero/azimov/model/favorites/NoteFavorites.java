package com.selbero.azimov.model.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.util.AnalyticsUtils;

/*
 * 
 * CLASS NoteFavorites
 * 
 * stores notes and ratings for items
 * 
 */

public class NoteFavorites extends ModelFavorites {

	private static final String TAG = IndexFavorites.class.getSimpleName();

	public static final String TABLE_NAME = "NoteFavorites";
	public static final String COL_ID = "_id";
	private static final String COL_SERIAL = "serial";
	private static final String COL_PID = "pid";
	private static final String COL_TYPE = "type";
	private static final String COL_TEXT = "note";
	private static final String COL_RATING = "rating";
	private static final String COL_TIMESTAMP = "timestamp";
	private static final String COL_ACTIVE = "active";

	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_SERIAL + " INTEGER, "
			+ COL_PID + " TEXT, "
			+ COL_TYPE + " TEXT, "
			+ COL_TEXT + " TEXT, "
			+ COL_RATING + " FLOAT, "
			+ COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
			+ COL_ACTIVE + " INTEGER DEFAULT(" + "1" + ")"
			+ " );";



	/**
	 * Create or update note entry
	 */
	public static long saveNote(Context context,Note note) {

		// Every path through this class closes the database after use, so getDb is expected to
		// reopen it on the next call.
		SQLiteDatabase db = getDb();

		// create insertion values object
		ContentValues values = new ContentValues();
		values.put(COL_TYPE, note.type);
		values.put(COL_SERIAL, note.serial);
		values.put(COL_PID, Database.getPid(context));
		values.put(COL_TEXT, note.text);
		values.put(COL_RATING, note.rating);
		values.put(COL_ACTIVE, 1);

		long dbresult = -1;
		// A non-negative id means the note was loaded from a stored row and is updated by _id; the
		// default -1 means insert.
		if (note.id >= 0) {

			// update existing if application id exists
			dbresult = db.update(	TABLE_NAME,  // table name
					values, // insertion values
					COL_ID + " = ?",  // selection string
					new String[] { String.valueOf(note.id) });  // selection args
		} else {
			// otherwise insert new note
			dbresult = db.insert(	TABLE_NAME,   // table name
					null,   // nullColumnHack
					values);  // insertion values
			// Analytics run only for new notes, not on update. With rating 4.0 the label becomes
			// "Create Note 4.0 Stars"; a rating of 0 adds nothing.
			String ratingStr = "";

			if(note.rating > 0)
				ratingStr = " "+note.rating+" Stars";

			//gets the name of the item (for tracking purposes);				
			String itemName = EventObj.getName(note.type, note.serial);

			// track local analytics
			AnalyticsUtils.getInstance(context).trackEvent((note.type.equals("event") == true ? "Schedule" : "Index")+" Details",
					"Create Note"+ratingStr, 
					itemName, 0);	
		}

		// close db
		db.close();

		//return response code
		return dbresult;
	}



	/**
	 * Create or update note entry
	 */
	public static void saveNote(Context context,String type, int serial, String text, float rating) {

		// Loading first supplies the stored id, if any, so saving again updates the existing note
		// instead of adding a duplicate row.
		Note activeNote = loadNote(context, type, serial);

		Note note = new Note();
		// Stays -1 when loadNote found no row, which makes saveNote insert.
		note.id = activeNote.id;
		note.type = type;
		note.serial = serial;
		note.text = text;
		note.rating = rating;

		saveNote(context,note);
	}



	/***
	 * Loads a single note for the specified item type/serial;
	 * 
	 */
	public static Note loadNote(Context context,String type, int serial) {

		Note note = new Note();
		note.type = type;
		note.serial = serial;

		// load note for serial
		SQLiteDatabase db = getDb();

		// query for content values
		Cursor c = db.query(	TABLE_NAME, // table name
				new String[] { COL_ID, COL_TEXT, COL_RATING }, // columns requested  
				COL_PID + " = ? AND " + COL_TYPE + " LIKE ? AND " + COL_SERIAL + " = ?", // where statement
				new String[] { Database.getPid(context), type, String.valueOf(serial) }, // args for WHERE
				null, null, null); // unused

		// read column values if cursor
		if (c != null) {
			// Only the first matching row is read; with no match the note keeps id -1, empty text
			// and rating 0.
			if (c.moveToFirst()) {
				note.id = c.getInt(0);
				note.text = c.getString(1);
				note.rating = c.getFloat(2);
			}
			c.close();
		}

		// close db
		db.close();

		// return note object
		return note;
	}



	/**
	 * Load a note for a known id
	 * @param id the application id of the note
	 */
	public static Note loadNote(int id){

		// load note for serial
		SQLiteDatabase db = getDb();

		// query for content values
		Cursor c = db.query(	TABLE_NAME, // table name
				new String[] { COL_TYPE, COL_SERIAL, COL_TEXT, COL_RATING }, // columns requested  
				COL_ID + " = ?1", // where statement
				new String[] { String.valueOf(id) }, // args for WHERE
				null, null, null); // unused

		// If no row has this id, the returned note keeps its defaults: id -1, type "UNKNOWN",
		// serial -1.
		Note note = new Note();

		// read column values if cursor
		if (c != null) {
			if (c.moveToFirst()) {
				note.id = id;
				note.type = c.getString(0);
				note.serial = c.getInt(1);
				note.text = c.getString(2);
				note.rating = c.getFloat(3);
			}
			c.close();
		}

		// close db
		db.close();

		// return note
		return note;

	}



	/**
	 * Remove the note for a specified item
	 * 
	 */
	public static void removeNote(Context context,String type, int serial) {

		SQLiteDatabase db = getDb();

		// delete note associated with serial type
		db.delete(TABLE_NAME, // table name
				COL_PID + " = ? AND " + COL_TYPE + " LIKE ? AND " + COL_SERIAL + " = ?", //where statement
				new String[] { Database.getPid(context), type, String.valueOf(serial) }); // arg substitution

		// Deletes every row for this pid, type and serial, not only the first.
		db.close();
	}



	/**
	 * Get the a cursor containing all notes from the current account. Only retrieves colums for an event serial (no event details). The returned cursor
	 * has columns:
	 * 
	 * COL_ID,COL_TYPE,COL_SERIAL,COL_RATING
	 * 
	 * @return	Cursor with all event serials for the current account, sorted by type,rating
	 */
	public static Cursor getNotesByRating(Context context){

		// This path does not close the database, since the returned cursor still reads from it;
		// the caller must close the cursor.
		SQLiteDatabase db = getDb();

		// Sorted by type first, then highest rating first within each type.
		Cursor c = db.query(	TABLE_NAME, // table name
				new String[] { COL_ID, COL_TYPE, COL_SERIAL, COL_RATING }, // columns requested  
				COL_PID + " = ? AND (" + COL_TYPE + " LIKE 'event' OR " + COL_TYPE + " LIKE 'event_type')", // where statement
				new String[] { Database.getPid(context) }, // args for WHERE
				null, null, // unused
				COL_TYPE + "," + COL_RATING + " DESC"); // orderby

		return c;		
	}


	/*************** INNER CLASSES ******************/
	/**
	 * Static class for passing note parameters
	 */
	public static class Note {

		// keys for get/set
		public static final String KEY_ID = "id";

		// data
		public int id = -1;
		/**
		 * Defaults mark a note that has no stored row; id -1 in particular is what saveNote tests
		 * to choose insert.
		 */
		public String type = "UNKNOWN";
		public int serial = -1;
		public String text = "";
		public float rating = 0;
	}


}
