package com.selbero.azimov.model.favorites;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.services.AlarmReceiver;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Notifications;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.Date;

/**
 * Favorite events per pid, plus the reminder alarms kept for them. As with attendees, unfavoriting
 * sets active to 0 instead of deleting.
 */
public class EventFavorites extends ModelFavorites {
    private final static String TAG = EventFavorites.class.getSimpleName();

    public static final String TABLE_NAME = "EventFavorites";
    public static final String COL_ID = "_id";
    public static final String COL_SERIAL = "serial";
    public static final String COL_PID = "pid";
    public static final String COL_TIME_START = "time_start";
    public static final String COL_REMINDER = "reminder";
    public static final String COL_TITLE = "title";
    public static final String COL_SUBTITLE = "subtitle";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_ACTIVE = "active";

    /**
     * Create table statement
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_SERIAL + " INTEGER, " +
            COL_PID + " TEXT, " +
            COL_TIME_START + " TEXT, " +
            COL_REMINDER + " INTEGER DEFAULT(0), " +
            COL_TITLE + " TEXT, " +
            COL_SUBTITLE + " TEXT, " +
            COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            COL_ACTIVE + " INTEGER DEFAULT(1) " +
            ");";

    /**
     * The event serial is aliased to _id, the column cursor adapters expect.
     */
    public static final Projection PROJECTION_EVENTS = new Projection("event.serial _id",
            "event.time_start",
            "event.time_stop",
            "event.time_display",
            "event.picture_url",
            "event.name",
            "event.subtitle",
            "venue.name");

    /**
     * Get the original serial of the event
     */
    public static String[] getEventsOriginalSerial(Context context) {
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ?",
                new String[]{Database.getPid(context)}, null, null, null);

        // Includes inactive rows; the array length equals the row count, and each slot is filled
        // at the cursor position.
        String[] events = new String[c.getCount()];
        while (c.moveToNext()) {
            int serial = c.getInt(0);
            events[c.getPosition()] = Event.getOriginalSerial_from_serial(serial);
        }
        c.close();

        return events;
    }

    /**
     * Get the events serial from the EventFavorites table
     */
    public static String[] getEventsSerial(Context context) {
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ?",
                new String[]{Database.getPid(context)}, null, null, null);

        // Same as above but returns the stored serials as strings, inactive rows included.
        String[] events = new String[c.getCount()];
        while (c.moveToNext()) {
            events[c.getPosition()] = c.getString(0);
        }
        c.close();

        return events;
    }

    /**
     * Get active favorite events comma separated
     */
    public static String getActiveEventsSerialCSV(Context context){
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ? AND "
                        + COL_ACTIVE + " = 1",
                new String[]{Database.getPid(context)}, // attendee id
                null, //groupby,
                null, //having
                null); //order by

        // Example: active serials 12 and 40 give "12,40"; no active rows give "".
        String ret = "";
        while(c.moveToNext()){

            if (ret.length() != 0){
                ret += ",";
            }
            ret +=  c.getString(0);
        }

        c.close();

        return ret;
    }


    /**
     * Get all favorite events for the current user (no order)
     *
     * @return Event[]
     */
    public static Event[] getEvents(Context context) {
        // Returns inactive favorites too, since only pid is filtered.
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ?",
                new String[] {Database.getPid(context)}, null, null, null);

        Event[] favorites = new Event[c.getCount()];
        int position_fav = 0;
        while (c.moveToNext()) {
            favorites[position_fav] = new Event(c.getInt(0));
            position_fav++;
        }
        c.close();

        return favorites;
    }

    /**
     * Check if the given event serial is in the favorite events
     */
    public static boolean isFavorite(Context context, int event_serial) {
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_SERIAL},
                COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " = 1",
                new String[]{Integer.toString(event_serial), Database.getPid(context)},
                null, //groupby,
                null, //having
                null); //order by
        boolean isFavorite = c.moveToFirst();
        c.close();
        return isFavorite;
    }

    /**
     * Helper to get an event's active state
     *
     * @return the active state, or -1 if the event has no record
     */
    public static int getEventActiveState(Context context, int serial){

        int activeState = -1;

        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_ACTIVE}, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[] {Integer.toString(serial), Database.getPid(context)},
                null, //groupby,
                null, //having
                null); //order by

        if (cursor != null){

            // With duplicate rows the last one read decides the state.
            while (cursor.moveToNext()){
                activeState = cursor.getInt(0);
            }
            cursor.close();
        }

        return activeState;
    }

    /**
     * Helper  to get the timestamp of an event on favorites
     */
    public static Cursor getEventTimestampActive(Context context, int serial){
        // The caller owns the returned cursor and must close it.
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_TIMESTAMP, COL_ACTIVE}, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[] {Integer.toString(serial), Database.getPid(context)},
                null, //groupby,
                null, //having
                null); //order by

        return cursor;
    }

    /**
     * Add event to favorites by serial
     */
    public static void addEvent(Context context, int serial) {
        Event e = new Event(serial);
        addEvent(context, e);
    }

    /**
     * Add the event to favorites
     */
    public static void addEvent(Context context, Event event) {
        String serial = String.valueOf(event.serial());

        // store pin through appropriate service
        UrbanAirship.addEventTag(context, serial);

        // if event exists --> reactivate it, otherwise add it
        int activeState = getEventActiveState(context, event.serial());

        // this event was never added to eventFavorites, add them as new record
        if (activeState == -1) {
            ContentValues cv = new ContentValues();
            cv.put(COL_SERIAL, serial);
            cv.put(COL_PID, Database.getPid(context));
            // The start time is stored in ISO form, so sorting by time_start as text gives
            // chronological order.
            cv.put(COL_TIME_START, DateUtil.datetime_to_iso(event.timeStart()));

            getDb().insert(TABLE_NAME, null, cv);
        }
        else if (activeState == 0) {
            ContentValues cv = new ContentValues();
            cv.put(COL_ACTIVE, 1);
            // Unlike the attendee case, reactivation also refreshes the timestamp.
            cv.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

            // set active to 1
            getDb().update(TABLE_NAME, cv, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                    new String[]{String.valueOf(event.serial()), Database.getPid(context)} );
        }
    }

    /**
     * Add a list of events to the user's favorites
     *
     * @param events serials of the events
     */
    public static void addEvents(Context context, int[] events) {

        for (int eventSerial : events) {
            // Serials with no matching event are skipped without notice.
            if (Event.exists(eventSerial)) {
                Event event = new Event(eventSerial);
                addEvent(context, event);
            }
        }
    }

    /**
     * Deactivate an event from favorites
     */
    public static void deactivateEvent(Context context, int serial) {
        Event event = new Event(serial);
        deactivateEvent(context, event);
    }

    /**
     * Helper to deactivate an Event from Favorites
     */
    public static void deactivateEvent(Context context, Event event) {
        // The alarm is cancelled before the row goes inactive, because cancelling needs the title
        // and subtitle still stored on the row.
        removeReminder(context, event);

        ContentValues cv = new ContentValues();
        cv.put(COL_ACTIVE, "0");
        cv.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

        // set active to 0
        getDb().update(TABLE_NAME, cv, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(event.serial()), Database.getPid(context)} );
    }

    /**
     * Invert the state of favorite for the given events
     */
    public static void invertEventFavorite(Context context, int serial) {
        Event event = new Event(serial);
        invertEventFavorite(context, event);
    }

    /**
     * Invert the state of favorite for the given event
     *
     * @return true if the event is now a favorite
     */
    public static boolean invertEventFavorite(Context context, Event event) {
        boolean isFavorite = false;
        if (isFavorite(context, event.serial())) {
            deactivateEvent(context, event);
        }
        else {
            addEvent(context, event);
            isFavorite = true;
        }
        return isFavorite;
    }

    /**
     * Remove all events from EventFavorites
     */
    public static void removeEvents(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Reminders are cancelled only when the preference holds a REMINDER entry; without it,
        // only the rows are deleted.
        if (pref.contains("REMINDER")) {
            Event[] events = EventFavorites.getEvents(context);
            for (Event event : events) {
                removeReminder(context, event);
            }
        }

        // This is a real delete for the pid, unlike the deactivate methods.
        getDb().delete(TABLE_NAME, COL_PID + " = ?", new String[]{Database.getPid(context)});
    }

    /**
     * Get the cursor loader
     */
    public static SqlCursorLoader getEventsByDateCursorLoader(Context context) {
        String fav_serials =  getActiveEventsSerialCSV(context);
        // The serial list is built into the SQL text. With no active favorites it yields "IN ()".
        SqlCursorLoader ret = new SqlCursorLoader(context, Database.DB.get_sqlite_database(),
                "event JOIN venue ON event.venue=venue.serial",
                PROJECTION_EVENTS.columnsSqlArray(), "event.serial IN (" + fav_serials + ")", null,
                "event.time_start");

        return ret;
    }

    /**
     * Get the active favorite events ordered by start time
     */
    public static Cursor getEventsByDateCursor(Context context) {

        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_SERIAL + " AS _id", COL_TIME_START},
                COL_PID + " = ? AND " + COL_ACTIVE + " = 1",
                new String[]{Database.getPid(context)}, null, null, COL_TIME_START);

        return c;
    }

    /**
     * Count the favorite events of the current user
     */
    public static int getEventsCount(Context context) {
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ?",
                new String[]{Database.getPid(context)}, null, null, null);
        // Counts inactive rows as well.
        int count = c.getCount();
        c.close();

        return count;
    }

    /**
     * Set favorites from the serial of the original events
     *
     * @return false if any original serial could not be resolved
     */
    public static boolean favoritesFromOriginalSerial(Context context, String[] favorites) {
        boolean returnValue = true;
        for (String original_serial : favorites) {
            try {
                int serial = Event.getSerial_from_originalSerial(original_serial);
                Event event = new Event(serial);
                // Only a NumberFormatException is caught; other failures while resolving or saving
                // propagate to the caller.
                event.setFavorite(context);

            } catch (NumberFormatException e) {
                returnValue = false;
                Logger.e(TAG, "cannot find original serial: " + original_serial);
            }
        }

        return returnValue;
    }

    /**
     * Helper to update or reset an event to revert adding a reminder
     */
    protected static void updateEvent(Context context, Event event, int reminderTime) {
        ContentValues cv = new ContentValues();
        // A reminderTime of 0 clears the title and subtitle, which are the values removeReminder
        // uses to rebuild the PendingIntent.
        cv.put(COL_REMINDER, String.valueOf(reminderTime));
        cv.put(COL_TITLE, reminderTime == 0 ? "" : event.name());

        String timeStartFormatted = reminderTime == 0 || event.timeStart() == null ? ""
                : DateUtil.getCustomDatetimeFormat(context,
                DateUtil.getFestivalTimeZone()).format(event.timeStart());

        cv.put(COL_SUBTITLE, reminderTime == 0 ? "" : timeStartFormatted);

        getDb().update(TABLE_NAME, cv, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(event.serial()), Database.getPid(context)} );
    }

    /**
     * Add a reminder for the given event and a given amount of time (in minutes)
     *
     * @return true if a reminder was scheduled
     */
    public static boolean setReminder(Context context, Event event, int reminderTime) {

        boolean returnValue = false;
        if (event != null) {
            // prepare intent to be cancelled
            removeReminder(context, event);

            // Nothing is scheduled for a non-positive time, a missing start time, or an event that
            // has already started.
            if (reminderTime > 0 && event.timeStart() != null && event.timeStart().after(new Date())) {

                // calculate event action and from start
                long reminderTimeMillis = 1000 * 60 * reminderTime;
                long alarm_reminder = event.timeStart().getTime() - reminderTimeMillis;

                // The title and subtitle are stored before scheduling so a later cancel can
                // rebuild a matching PendingIntent.
                updateEvent(context, event, reminderTime);

                addReminder(context, event, alarm_reminder);
                // AlarmSetter and removeEvents look for this to know reminders were set
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("REMINDER", true).commit();
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Add a reminder on fresh start
     *
     * @return true if a reminder was scheduled
     */
    public static boolean addReminderOnFreshStart(Context context,Event event, int reminderTime){
        boolean returnValue = false;
        // Unlike setReminder, this changes no row and cancels nothing; it only schedules the
        // alarm.
        if (event != null && reminderTime > 0 && event.timeStart() != null
                && event.timeStart().after(new Date())) {

            // calculate event action and from start
            long reminderTimeMillis = 1000 * 60 * reminderTime;
            long alarm_reminder = event.timeStart().getTime() - reminderTimeMillis;

            addReminder(context, event, alarm_reminder);
            returnValue = true;

        }
        return returnValue;
    }

    /**
     * Add a reminder for the given event, using its name and formatted start time
     */
    private static void addReminder(Context context, Event event, long alarm_reminder) {
        String timeStartFormatted = DateUtil.getCustomDatetimeFormat(context,
                DateUtil.getFestivalTimeZone()).format(event.timeStart());

        addReminder(context, event.serial(), event.name(), timeStartFormatted, alarm_reminder);
    }

    /**
     * Generic add of a reminder by title and subtitle with an ending time
     */
    private static void addReminder(Context context, int serial, String title, String subtitle, long alarm_reminder) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = Notifications
                .preparePendingIntent(context, serial, title, subtitle, AlarmReceiver.class);
        // RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, alarm_reminder, pendingIntent);
    }

    /**
     * Remove a reminder of an event
     */
    public static void removeReminder(Context context, Event event) {
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_TITLE, COL_SUBTITLE},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(event.serial()), Database.getPid(context)}, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                // The stored title and subtitle are passed so the PendingIntent matches the one
                // used when the alarm was scheduled.
                removeReminder(context, event.serial(), c.getString(0), c.getString(1));
                // Resetting with 0 clears reminder, title and subtitle on the row.
                updateEvent(context, event, 0);
            }

            c.close();
        }
    }

    /**
     * Returns the reminder time stored for the event
     */
    public static int getReminder(Context context, int serial) {
        // Returns 0 when the event has no row for this pid.
        int originalReminder = 0;
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_REMINDER},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(serial), Database.getPid(context)}, null, null, null, "1");

        if (c != null) {
            if (c.moveToNext()) {
                originalReminder = c.getInt(0);
            }

            c.close();
        }

        return originalReminder;
    }

    /**
     * Remove a reminder of an event using its id
     */
    private static void removeReminder(Context context, int serial, String eventName, String startingTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = Notifications
                .preparePendingIntent(context, serial, eventName, startingTime, AlarmReceiver.class);
        // The cancel only matches if preparePendingIntent builds an equal intent from the same
        // serial, title and subtitle.
        am.cancel(pendingIntent);
    }

    /**
     * Schedules again all reminders stored for active favorite events
     */
    public static void addRemindersOnFreshStart(Context context) {
        // Not filtered by pid, so reminders for every pid stored on the device are rescheduled.
        Cursor c = getDb().query(TABLE_NAME, new String[]{COL_SERIAL, COL_REMINDER},
                COL_REMINDER + "!=0 AND " + COL_ACTIVE + "=1", null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int event_serial = c.getInt(0);

                Event event = new Event(event_serial);

                if (event!= null && Event.exists(event_serial)) {
                    // setReminder skips events whose start has already passed and also rewrites
                    // the row's title and subtitle.
                    setReminder(context, event, c.getInt(1));
                }
            }
            c.close();
        }

        // The shared database is closed after rescheduling.
        getDb().close();
    }
}
