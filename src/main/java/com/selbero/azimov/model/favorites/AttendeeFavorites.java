/*
 * Keeps a per-pid list of favorite attendees in a SQLite table keyed by the attendee's serial.
 * Rows are never deleted here: removing a favorite sets active to 0, and adding it again flips it
 * back to 1. The attendee's JSON is saved as text on first insert and read back by
 * getAttendeeFavorites. invertAttendeeFavorite reads the current state through isAttendeeFavorite,
 * then calls either deactivateAttendee or addAttendee, which uses getAttendeeActiveState to choose
 * between inserting and reactivating.
 */
package com.selbero.azimov.model.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeFavorites extends ModelFavorites {
    private final static String TAG = AttendeeFavorites.class.getSimpleName();

    public static final String TABLE_NAME = "AttendeeFavorites";
    private static final String COL_ID = "_id";
    private static final String COL_SERIAL = "serial";
    private static final String COL_PID = "pid";
    private static final String COL_JSON_CONTENT = "json_content";
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_ACTIVE = "active";

    /**
     * Create table statement
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_SERIAL + " INTEGER, "
            + COL_PID + " TEXT, "
            + COL_JSON_CONTENT + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_ACTIVE + " INTEGER DEFAULT(1) );";

    /**
     * Helper to obtain the serial from the json object of an attendee
     *
     * @return the serial, or -1 if it cannot be read
     */
    private static int getAttendeeSerial(JSONObject attendee) {
        // -1 is the "no serial" marker: a null attendee, or JSON whose "serial" key is missing or
        // not an int, leaves it at -1, and every caller then skips the database.
        int serial = -1;
        try {
            if (attendee != null) {
                serial = attendee.getInt(COL_SERIAL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return serial;
    }

    /**
     * Helper to determine if an attendee is a favorite or not
     */
    public static boolean isAttendeeFavorite(Context context, JSONObject attendee) {
        int serial = getAttendeeSerial(attendee);
        boolean isFavorite = false;
        if (serial != -1) {
            // Only rows with active = 1 count, so a deactivated row reads as not favorite;
            // moveToFirst is true as soon as one matching row exists.
            Cursor c = getDb().query(TABLE_NAME, new String[]{COL_SERIAL},
                    COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " = 1",
                    new String[]{Integer.toString(serial), Database.getPid(context)}, null, null, null);
            isFavorite = c.moveToFirst();
            c.close();
        }

        return isFavorite;
    }

    /**
     * Helper to get an attendee's active state
     *
     * @return the active state, or -1 if the attendee has no record
     */
    public static int getAttendeeActiveState(Context context, int serial) {
        int activeState = -1;

        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_ACTIVE}, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[] {Integer.toString(serial), Database.getPid(context)},
                null, //groupby,
                null, //having
                null);

        if (cursor != null){

            // If several rows match, the value of the last row the cursor yields wins, e.g. rows
            // with active 0 then 1 return 1; no rows leaves -1.
            while (cursor.moveToNext()){
                activeState = cursor.getInt(0);
            }
            cursor.close();
        }

        return activeState;
    }

    /**
     * Add an attendee to favorites
     */
    public static void addAttendee(Context context, JSONObject attendee) {
        int serial = getAttendeeSerial(attendee);

        if (serial != -1) {
            // -1 inserts a new row, 0 reactivates the existing one, and 1 (already a favorite)
            // falls through both branches and changes nothing.
            int activeState = getAttendeeActiveState(context, serial);

            // this attendee was never added to AttendeeFavorites, add them as new record
            if (activeState == -1) {
                ContentValues cv = new ContentValues();
                cv.put(COL_SERIAL, serial);
                cv.put(COL_PID, Database.getPid(context));
                // The JSON is written only here; reactivating a row keeps the JSON from its first
                // insert, and timestamp and active take the column defaults.
                cv.put(COL_JSON_CONTENT, attendee.toString());
                getDb().insert(TABLE_NAME, null, cv);
            }
            else if (activeState == 0) {
                ContentValues cv = new ContentValues();
                // Reactivation updates every row for this serial and pid but leaves timestamp as
                // it was set on deactivation.
                cv.put(COL_ACTIVE, 1);
                // set active to 1
                getDb().update(TABLE_NAME, cv, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                        new String[]{String.valueOf(serial), Database.getPid(context)} );
            }
        }
    }

    /**
     * Deactivate an attendee
     */
    public static void deactivateAttendee(Context context, JSONObject attendee) {
        int serial = getAttendeeSerial(attendee);

        if (serial != -1) {
            ContentValues cv = new ContentValues();
            // The text "0" is stored as integer 0 because of the column's INTEGER affinity, so the
            // "active = 1" filters exclude the row; the timestamp records the deactivation time in
            // UTC.
            cv.put(COL_ACTIVE, "0");
            cv.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

            // set active to 0
            getDb().update(TABLE_NAME, cv, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                    new String[]{String.valueOf(serial), Database.getPid(context)} );
        }
    }

    /**
     * Invert the state of an attendee
     *
     * @return true if the attendee is now a favorite
     */
    public static boolean invertAttendeeFavorite(Context context, JSONObject attendee) {
        boolean isFavorite = false;
        // Returns true whenever the add branch runs, false after a deactivation.
        if (isAttendeeFavorite(context, attendee)) {
            deactivateAttendee(context, attendee);
        }
        else {
            addAttendee(context, attendee);
            isFavorite = true;
        }
        return isFavorite;
    }

    /**
     * Obtain all attendees that are favorites for the given pid
     */
    public static ArrayList<JSONObject> getAttendeeFavorites(Context context){
        String jsonContent = null;
        ArrayList<JSONObject> favAttendees = new ArrayList<JSONObject>();
        // Only active rows for the current pid are read; no order is given, so the list order is
        // whatever SQLite returns.
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_JSON_CONTENT},
                COL_PID + " = ? AND " + COL_ACTIVE + " = 1",
                new String[]{Database.getPid(context)}, null, null, null);

        boolean hasItems = c.moveToFirst();
        if (hasItems) {
            // A JSONException on any row ends the loop: attendees parsed before it stay in the
            // list, later rows are not read.
            try {
                do {
                    jsonContent = c.getString(c.getColumnIndexOrThrow(COL_JSON_CONTENT));

                    // cast to json and save
                    favAttendees.add(new JSONObject(jsonContent));

                } while (c.moveToNext());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        return favAttendees;
    }

}
