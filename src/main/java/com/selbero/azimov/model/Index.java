/*
 * Models one event_type row and the queries built around it. Name, picture URL and top filter
 * reference are loaded lazily by HYDRATE_QUERY through hydrate(), while other columns are read one
 * at a time through the inherited getString and getInt. Event lookups first match event.event_type
 * and fall back to event_event_type_links when nothing matches. Favorites are handed off to
 * IndexFavorites and EventFavorites. Static helpers return cursors over event types filtered by
 * category and top filter, and start Event_Activity with serial extras. The cursor methods log a
 * failure and return null, and leave closing the cursor to the caller.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;

import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.model.favorites.IndexFavorites;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqliteDB;

import java.util.Date;

public class Index extends EventObj {

    /**
     * event_type is both the table that hydrate reads and the type string passed to the
     * superclass; TYPE is the same value, returned by getType().
     */
    public static final String TABLE_NAME = "event_type";
    public static final String TYPE = TABLE_NAME;

    private static final String TAG = "Index";
    /**
     * Intent extra key that carries an event_type serial. Event_Activity receives either this key
     * or a plain "serial" extra, depending on which launch helper built the intent.
     */
    public static final String KEY_SERIAL = "com.selbero.azimov.model.Index.KEY_SERIAL";
    /**
     * The row's serial is bound as ?1. onRow reads columns by position, so the SELECT list order
     * (name, picture_url, top_filter_ref) and the indices 0, 1 and 2 must change together.
     */
    static final RowQuery HYDRATE_QUERY = new RowQuery(
            "SELECT et.name, et.picture_url, et.top_filter_ref FROM event_type AS et "
                    + "WHERE et.serial = ?1") {

        @Override
        String signature(DataObject d) {
            // Label for one run of the query, for example "hydrate( 42 )" for serial 42.
            return new StringBuffer("hydrate( ").append(d.serial()).append(" )").toString();
        }

        @Override
        void onRow(DataObject d, Cursor cursor) throws SQLException {
            Index ind = (Index) d;
            ind.mName = cursor.getString(0);
            // Unlike the name column, picture_url is read through SqliteDB.string with an explicit
            // null fallback.
            ind.mPicture_url = SqliteDB.string(cursor, 1, null);
            // mTopFilterRef is set only here, which is why top_filter_ref() calls hydrate() before
            // it returns the field.
            ind.mTopFilterRef = cursor.getInt(2);
        }
    };

    public static final String FIELD_NAME = "name";
    public static final String FIELD_FIRSTNAME = "name_first";
    public static final String FIELD_LASTNAME = "name_last";
    public static final String FIELD_ORDER = "sort_order";

    private int mTopFilterRef;

    public Index(int serial) {
        super(serial, TABLE_NAME);
    }

    public String getType() {
        return TYPE;
    }

    /**
     * Launch the details displays for an index serial but accepts an event serial number, will
     * detect if the event has an event_type serial > 0. If so we use that, if not we use the event
     * serial.
     *
     * @param activity
     * @param serial
     */
    public static void launchDetailsActivityFromEventSerial(Activity activity, long serial,
            int postition) {
        // Builds an Event only to read its event_type_serial. If that is positive, the activity
        // gets it under KEY_SERIAL; otherwise the event's own serial goes under "serial". Example:
        // event 17 with type 5 sends KEY_SERIAL=5, while event 17 with type 0 sends serial=17. The
        // long serial is narrowed to int both for the Event and for the extra.
        Intent i = new Intent(activity, Event_Activity.class);
        Event e = new Event((int) serial);
        int index_serial = e.event_type_serial();
        if (index_serial > 0) {
            i.putExtra(Index.KEY_SERIAL, index_serial);
        } else {
            i.putExtra("serial", (int) serial);
        }
        // The position travels under the "top_filter_ref" extra, the same key the three-argument
        // type-serial launcher uses.
        i.putExtra("top_filter_ref", postition);
        activity.startActivity(i);
    }

    /**
     * Launch the details display, state management will use the serial number to retrieve the event
     * type from the database.
     *
     * @param context
     * @param serial
     */
    public static void launchDetailsActivityFromEventTypeSerial(Context context, long serial) {
        Intent intent = new Intent(context, Event_Activity.class);
        intent.putExtra(Index.KEY_SERIAL, (int) serial);
        context.startActivity(intent);
    }

    /**
     * Same as the two-argument version, plus the position under "top_filter_ref".
     */
    public static void launchDetailsActivityFromEventTypeSerial(Context context, long serial,
            int postition) {
        Intent intent = new Intent(context, Event_Activity.class);
        intent.putExtra(Index.KEY_SERIAL, (int) serial);
        intent.putExtra("top_filter_ref", postition);
        context.startActivity(intent);
    }

    public String getTwitterMessage() {
    	// The share getters differ only in the settings key. Each one fills its key from the same
    	// three values: name, original_serial and hashtag. The hashtag is never null because
    	// hashtag() defaults to "".
    	return ShareUtil.buildStringFromSettingsKv("SEMANTICS_detail_index_twitter_msg_body", this.name(), this.original_serial(), this.hashtag());
    }

    public String getEmailSubject() {
    	return ShareUtil.buildStringFromSettingsKv("SEMANTICS_detail_index_email_msg_subject", this.name(), this.original_serial(), this.hashtag());
    }

    public String getEmailMessage() {
    	return ShareUtil.buildStringFromSettingsKv("SEMANTICS_detail_index_email_msg_body", this.name(), this.original_serial(), this.hashtag());
    }

    public String getSmsMessage() {
    	return ShareUtil.buildStringFromSettingsKv("SEMANTICS_detail_index_sms_msg_body", this.name(), this.original_serial(), this.hashtag());
    }

    public String getFacebookDescription() {
        return ShareUtil.buildStringFromSettingsKv("SEMANTICS_detail_index_facebook_msg_description", this.name(), this.original_serial(), this.hashtag());
    }

    @Override
    protected void do_hydrate() {
        // Fills mName, mPicture_url and mTopFilterRef from HYDRATE_QUERY, keyed by this object's
        // serial.
        HYDRATE_QUERY.run(this);
    }

    //----------------------------------------------------------------------------------------------
    // Object data                   
    //----------------------------------------------------------------------------------------------

    public String original_serial() {
        return getString("original_serial");
    }

    public String subtitle() {
        return getString("subtitle");
    }


    /**
     * Returns the child event_type serials linked through event_type_event_type_links, one per row
     * in column event_type_child. The caller owns the cursor and must close it; null comes back if
     * the query throws, because the error is only logged.
     */
    public SQLiteCursor products() {
        SQLiteCursor products = null;
        try {
            String SELECT_INDEX_PRODUCTS = "SELECT event_type_child FROM event_type_event_type_links WHERE event_type_parent = ?1";
            products = (SQLiteCursor) Database.DB.query(SELECT_INDEX_PRODUCTS,
                    new String[]{String.valueOf(serial())});
        } catch (Throwable ex) {
            Logger.e("Index.products()", ex.toString());
        }

        return products;
    }

    /**
     * Get the number of child events for an event type.
     *
     * @return int.
     */
    public int eventCount() {
        String query = "SELECT COUNT(*) FROM event WHERE event_type=" + serial();
        // The count comes back through db_double and is truncated with intValue(); the default
        // passed is null.
        return db_double(query, null).intValue();
    }

    public int nextOrFirstEvent() {
        // -1 is returned when no event is linked or the query fails.
        int serial = -1;
        try {
            // future is 1 for events that start after now, which is when time_diff is negative.
            // Sorting by future DESC, then time_diff DESC, picks the soonest upcoming event; if
            // none is upcoming, it picks the largest positive time_diff, the earliest past event.
            // Example with now at 1000 s: starts at 1100 and 1500 give diffs -100 and -500, so
            // 1100 wins. With only 900 and 500, the diffs 100 and 500 make 500 win.
            String SELECT_INDEX_NEXT_EVENT =
                    "SELECT DISTINCT link.event AS _id, "
                            + "(STRFTIME('%s','now') - STRFTIME('%s', event.time_start)) AS time_diff, "
                            + " ((STRFTIME('%s','now') - STRFTIME('%s', event.time_start)) < 0) AS future "
                            + " FROM event_event_type_links AS link "
                            + " JOIN event ON link.event = event.serial "
                            + "WHERE link.event_type = ?1 "
                            + " ORDER BY future DESC, time_diff DESC LIMIT 1";

            SQLiteCursor c = (SQLiteCursor) Database.DB.query(SELECT_INDEX_NEXT_EVENT,
                    new String[]{String.valueOf(serial())});

            if (c != null) {
                // LIMIT 1 allows at most one row; any other count leaves serial at -1.
                if (c.getCount() == 1) {
                    if (c.moveToFirst()) {
                        serial = c.getInt(0);
                    }
                }
                c.close();
            }

        } catch (Throwable ex) {
            Logger.e("Index.nextOrFirstEvent()", ex.toString());
        }
        return serial;
    }

    /**
     * Get the first event for an event type.
     *
     * @return int;
     */
    public int firstEventSerial() {
        String query = "SELECT serial FROM event WHERE event_type=" + serial();
        // -1 is the default when no event has this type; the double result is truncated to int.
        return db_double(query, -1.).intValue();
    }

    /**
     * Get the earliest start datetime for events with this event type.
     */
    public String eventTimeStartFirst() {
        // ORDER BY 1 sorts on the first selected column, so the smallest time_start comes first;
        // null is returned when the type has no events.
        String query = "SELECT time_start FROM event WHERE event_type=" + serial()
                + " ORDER BY 1 ASC";
        return db_utf8(query, null);
    }

    /**
     * Get the earliest stop datetime for events with this event type.
     */
    public String eventTimeStopFirst() {
        String query = "SELECT time_stop FROM event WHERE event_type=" + serial()
                + " ORDER BY 1 ASC";
        return db_utf8(query, null);
    }

    /**
     * Check whether the earliest event for this event type is flagged with "tba".
     */
    public boolean event_timestart_tba() {
        // Sorting by time_start means the flag comes from the earliest event; false is returned
        // when the type has no events.
        String query = "SELECT tba FROM event WHERE event_type=" + serial()
                + " ORDER BY time_start ASC";
        return db_boolean(query, false);
    }

    /**
     * Get the time_display of the earliest event for this event type.
     */
    public String event_timedisplay() {
        // Uses the same time_start ordering as event_timestart_tba, so both describe the same
        // earliest event; null is returned when there is none.
        String query = "SELECT time_display FROM event WHERE event_type=" + serial()
                + " ORDER BY time_start ASC";
        return db_utf8(query, null);
    }

    @Deprecated
    public String event_original_serial() {
        return getString("original_serial");
    }

    /**
     * Return the local serial given the deep link serial.
     *
     * @return the local serial.
     */
    public static Integer getSerialFromDeepLinkSerial(String deepLinkSerial) {
        // escape quotes so the value cannot break out of the SQL literal
        String escapedSerial = deepLinkSerial == null ? null : deepLinkSerial.replace("'", "''");
        // db_int gives 0 when nothing matches, and 0 is turned into a null Integer, so callers
        // test for null rather than a sentinel. The value sits inside a quoted LIKE literal rather
        // than being bound as a parameter.
        int serial = DataObject.db_int(
                "SELECT serial FROM event_type WHERE deep_link_serial LIKE '" + escapedSerial
                        + "'", 0);
        return serial != 0 ? serial : null;
    }

    @Override
    public SQLiteCursor categories() {
        SQLiteCursor cats = null;
        try {
            // DISTINCT drops repeated category links. The _id alias gives the cursor the column
            // name that Android's CursorAdapter requires.
            String query = "SELECT DISTINCT event_type_category as _id FROM event_categories_types_links where event_type = ?1";

            cats = (SQLiteCursor) Database.DB.query(query, new String[]{
                    String.valueOf(serial())
            });
        } catch (Throwable ex) {
            Logger.e("Index.categories()", ex.toString());
        }

        return cats;
    }

    public int top_filter_ref() {
        // hydrate() must run first because mTopFilterRef is filled only by HYDRATE_QUERY.
        hydrate();
        return mTopFilterRef;
    }

    public String description() {
        String d = getString("description");
        // A null or empty description is returned unchanged, without reading resources.
        if (d != null && d.length() > 0) {
            // The array holds pairs of (search, replacement)
            String[] replace = Model.CONTEXT.getResources().getStringArray(
                    R.array.text_replace_special_chars);
            // Each pass uses two entries: replace[i] is searched for and replace[++i] is its
            // replacement, then the loop's i++ moves to the next pair. Example: with four entries,
            // pass one uses 0 and 1 and pass two uses 2 and 3.
            for (int i = 0; i < replace.length; i++) {
                d = d.replace(replace[i], replace[++i]);
            }
        }
        return d;
    }

    public String hashtag() {
        return getString("hashtag", "");
    }

    public int venueRef() {
        return getInt("venue_ref", -1);
    }

    /**
     * Get the venue for an index. If the venue_ref has not been set and the event_type has only one
     * venue, then use that.
     */
    public int venue() {
        // -1 means no explicit venue_ref is set.
        int venue = getInt("venue_ref", -1);

        if (venue == -1) {
            // Counts the distinct venues among this type's events, and adopts that venue only when
            // exactly one exists. Events at venues 3 and 3 give a count of 1, so venue becomes 3;
            // venues 3 and 4 leave it at -1.
            int numVenues = Database.DB.getInt("event",
                    "count(distinct venue)", "event_type" + "= ?1",
                    new String[]{String.valueOf(mSerial)}, "event_type", null, null, 0);

            if (numVenues == 1) {
                venue = Database.DB.getInt("event", "venue", "event_type"
                        + " = ?", new String[]{String.valueOf(mSerial)}, null, null, null, -1);
            }
        }

        return venue;

    }

    //----------------------------------------------------------------------------------------------
    // Favorite events
    //----------------------------------------------------------------------------------------------
    public boolean isEventFavorite(Context ctx) {
        boolean isEventFavorite = false;

        // A favorite index counts as an event favorite straight away, without reading its events.
        if (!isFavorite(ctx)) {
            Cursor cursor_events = events();
            // Stops at the first event found in EventFavorites; the cursor is closed after the
            // scan.
            while (cursor_events.moveToNext()) {
                if (EventFavorites.isFavorite(ctx, cursor_events.getInt(0))) {
                    isEventFavorite = true;
                    break;
                }
            }
            cursor_events.close();
        } else {
            return true;
        }

        return isEventFavorite;
    }

    public void addAllEventsFavorite(Context ctx) {
        // Each event of this type, whether direct or linked as events() decides, is added to
        // EventFavorites.
        Cursor cursor_events = events();
        while (cursor_events.moveToNext()) {
            EventFavorites.addEvent(ctx, cursor_events.getInt(0));
        }
        cursor_events.close();
    }

    public void removeAllEventsFavorites(Context ctx) {
        // Walks the same events() cursor, deactivating this index in IndexFavorites and each event
        // in EventFavorites.
        Cursor cursor_events = events();
        while (cursor_events.moveToNext()) {
            IndexFavorites.deactivateIndex(ctx, this);
            EventFavorites.deactivateEvent(ctx, cursor_events.getInt(0));
        }
        cursor_events.close();
    }

    //----------------------------------------------------------------------------------------------
    // Favorites                   
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean isFavorite(Context ctx) {
        // Index favorites are keyed by the event_type serial in IndexFavorites, kept apart from
        // EventFavorites.
        return IndexFavorites.isFavorite(ctx, mSerial);
    }

    @Override
    public void setFavorite(Context ctx) {
        IndexFavorites.addIndex(ctx, this);
    }

    @Override
    public void removeFavorite(Context ctx) {
        IndexFavorites.deactivateIndex(ctx, this); // TODO should check if it worked or not
    }

    @Override
    public boolean invertFavorite(Context ctx) {
        return IndexFavorites.invertIndexFavorite(ctx, this);
    }

    public static Cursor favoritesCursor(Context ctx) {
        return IndexFavorites.getIndexesByNameCursor(ctx);
    }

    public static SqlCursorLoader favoritesCursorLoader(Context ctx) {
        return IndexFavorites.getIndexByNameCursorLoader(ctx);
    }

    //----------------------------------------------------------------------------------------------
    // Caffe sugar  
    //----------------------------------------------------------------------------------------------

    public String getSubtitle() {
        return getString("subtitle");
    }

    public String picture_big_url() {
        return getString("picture_big_url");
    }

    public String email_link() {
        return getString("email");
    }

    public String website_link() {
        // The column argument is the SQL expression LOWER(website_link), asking for the link in
        // lower case.
        return getString("LOWER(website_link)");
    }

    public String youtube_link() {
        return getString("youtube_link");
    }

    public String twitter_link() {
        // This logic translates twitter handles to a URL on the mobile site
        String twitter_link = getString("twitter_link");
        // A handle becomes a full URL by prefixing a fixed mobile-site base; a missing or empty
        // handle yields null rather than the bare base.
        return twitter_link != null && twitter_link.length() > 0 ? "http://mobile.twitter.com/"
                + twitter_link : null;
    }

    public String phone() {
        // phone and music_link default to "", while the other link getters can return null.
        return getString("phone", "");
    }

    public String music_link() {
        return getString("music_link", "");
    }

    public String itunes_link() {
        return getString("itunes_link");
    }

    //----------------------------------------------------------------------------------------------
    // Static utility  
    //----------------------------------------------------------------------------------------------

    /**
     * Loads all the EventTypes for a list of EventTypeCategories
     *
     * @param ecs   Comma separated serial numbers of the EventTypeCategories to query
     * @param limit Maximum number of rows, or 0 for no limit
     * @return A cursor that returns event type - you cant use foreign rels
     */
    public static SQLiteCursor event_types(String ecs, int limit) {
        // ecs is spliced into the IN list as raw text, so it must already be a comma-separated
        // list of numeric serials. A limit of 0 or below adds no LIMIT clause. Example: ecs "3,7"
        // with limit 10 gives "IN ( 3,7 ) ... LIMIT 10".
        SQLiteCursor c = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT ec.event_type AS _id, ec.event_category FROM event_categories_types_link ec JOIN event_type e ON e.serial=ec.event_type ")
                    .append("WHERE ec.event_category in ( ")
                    .append(ecs)
                    .append(" ) ")
                    .append(" ORDER BY e.name_index, e.name")
                    .append(limit > 0 ? " LIMIT " + limit : "");

            c = (SQLiteCursor) Database.DB.query(sb.toString());

        } catch (Throwable t) {
            Logger.e("Index.event_types(event_category_serials)", t.toString());
        }
        return c;
    }

    public static SQLiteCursor event_types(String eventCategorySerials) {
        return Index.event_types(eventCategorySerials, 0);
    }

    public static SQLiteCursor event_types(int event_Category_serial, int topfilter_serial) {
        SQLiteCursor cursor = null;
        try {
            String query;
            // "1" is an always-true predicate, so the WHERE clause stays valid when
            // topfilter_serial is -1, meaning no filter.
            String top_filter_query = "1";
            if (topfilter_serial != -1) {
                top_filter_query = "top_filter_ref" + "=" + topfilter_serial;
            }
            // Category -1 lists every event type without the link table; any other category joins
            // through the category link. Example: category 4 with top filter 2 gives
            // "ec.event_category = 4 AND top_filter_ref=2".
            if (event_Category_serial == -1) {
                query = "SELECT serial AS _id FROM event_type WHERE " + top_filter_query
                        + " ORDER BY name_index, name";

                cursor = (SQLiteCursor) Database.DB.query(query, null);
            } else {
                query =
                        "SELECT ec.event_type AS _id, ec.event_category FROM event_categories_types_link ec JOIN event_type e ON e.serial=ec.event_type WHERE ec.event_category = "
                                + event_Category_serial + " AND " + top_filter_query
                                + " ORDER BY e.name_index, e.name";

                cursor = (SQLiteCursor) Database.DB.query(query);

            }
        } catch (Throwable t) {
            Logger.e("Index.event_types(event_Category_serial, topfilter_serial)", t.toString());
        }
        return cursor;
    }

    /**
     * For a certain index/event_type, get the number of events within a certain time range
     *
     * @param startDatetime
     * @param stopDatetime
     */
    public final int numEvents(Date startDatetime, Date stopDatetime) {
        // Stays 0 if both queries fail or find nothing.
        int numEvents = 0;
        try {
            // basic condition

            String condition = "";
            // With both dates, an event matches when its start or its stop falls inside the range.
            // With only a start date, it matches if it starts later or is running at that moment.
            // A null start adds no time condition, even when a stop date is given.
            if (startDatetime != null) {
                if (stopDatetime != null) {
                    condition =
                            "(event.time_start between '"
                                    + SqliteDB.datetime(startDatetime)
                                    + "' and '"
                                    + SqliteDB.datetime(stopDatetime)
                                    + "' or event.time_stop between '"
                                    + SqliteDB.datetime(startDatetime)
                                    + "' and '"
                                    + SqliteDB.datetime(stopDatetime) + "')";
                } else {
                    condition =
                            "(event.time_start > '"
                                    + SqliteDB.datetime(startDatetime)
                                    + "' or '"
                                    + SqliteDB.datetime(startDatetime)
                                    + "' between event.time_start and event.time_stop)";
                }
            }

            // first query the event table
            String SELECT_INDEX_NUMBER_EVENTS =
                    "SELECT COUNT(serial) "
                            + " FROM event "
                            + " WHERE event_type = ?1 "
                            + (condition.length() > 0 ? " AND " : "")
                            + condition
                            + " ORDER BY " + "time_start";
            SQLiteCursor eventsTableCursor =
                    (SQLiteCursor) Database.DB.query(SELECT_INDEX_NUMBER_EVENTS,
                            new String[]{Integer.toString(serial())});

            if (eventsTableCursor != null) {
                if (eventsTableCursor.getCount() == 1) {
                    if (eventsTableCursor.moveToFirst()) {
                        numEvents = eventsTableCursor.getInt(0);
                    }
                }
                eventsTableCursor.close();
            }
            // if no events found check event_event_type_links
            if (numEvents <= 0) {
                // then query the event link table
                StringBuilder query = new StringBuilder();
                query.append(
                        "SELECT COUNT(distinct links.event) FROM event_event_type_links as links")
                        .append(" JOIN event ON links.event = event.serial ")
                        .append(" WHERE links.event_type = ?1")
                        .append(condition.length() > 0 ? " AND " : "")
                        .append(condition)
                        .append(" ORDER BY event.time_start");

                String linksQuery = query.toString();
                SQLiteCursor c =
                        (SQLiteCursor) Database.DB.query(linksQuery,
                                new String[]{Integer.toString(serial())});

                if (c != null) {
                    if (c.getCount() == 1) {
                        if (c.moveToFirst()) {
                            numEvents = c.getInt(0);
                        }
                    }
                    c.close();
                }
            }

        } catch (Throwable ex) {
            Logger.e("Index.events()", ex.toString());
        }
        return numEvents;
    }

    /**
     * Returns rows of _id and time_start sorted by time_start, from event.event_type when any row
     * matches and otherwise from the link table; null on error. The caller closes the cursor.
     */
    public final SQLiteCursor events(Date startDatetime, Date stopDatetime) {
        SQLiteCursor c = null;
        try {
            // basic condition

            String condition = "";
            if (startDatetime != null) {
                if (stopDatetime != null) {
                    condition =
                            "(event.time_start BETWEEN '"
                                    + SqliteDB.datetime(startDatetime)
                                    + "' AND '"
                                    + SqliteDB.datetime(stopDatetime)
                                    + "' OR event.time_stop BETWEEN '"
                                    + SqliteDB.datetime(startDatetime)
                                    + "' AND '"
                                    + SqliteDB.datetime(stopDatetime) + "')";
                } else {
                    condition =
                            "(event.time_start > '"
                                    + SqliteDB.datetime(startDatetime)
                                    + "' OR '"
                                    + SqliteDB.datetime(startDatetime)
                                    + "' BETWEEN event.time_start AND event.time_stop)";
                }
            }

            // first query the event table
            String SELECT_INDEX_EVENTS =
                    "SELECT serial AS _id, " + "time_start" + " FROM event "
                            + " WHERE " + "event_type" + " = ?1 "
                            + (condition.length() > 0 ? " AND " : "") + condition
                            + " ORDER BY " + "time_start";
            c =
                    (SQLiteCursor) Database.DB.query(SELECT_INDEX_EVENTS,
                            new String[]{Integer.toString(serial())});

            // if no events found check event_event_type_links
            if (c == null || c.getCount() <= 0) {
                // then query the event link table
                StringBuilder query = new StringBuilder();
                query.append(
                        "SELECT links.event AS _id, event."
                                + "time_start"
                                + " FROM event_event_type_links AS links")
                        .append(" JOIN event ON links.event = event.serial ")
                        .append(" WHERE links.event_type = ?1")
                        .append(condition.length() > 0 ? " AND " : "")
                        .append(condition)
                        .append(" ORDER BY event.time_start");

                String linksQuery = query.toString();
                c =
                        (SQLiteCursor) Database.DB.query(linksQuery,
                                new String[]{Integer.toString(serial())});
            }
        } catch (Throwable ex) {
            Logger.e("Index.events()", ex.toString());
            // Makes any exception produce null rather than a cursor from the first query.
            c = null;
        }

        return c;
    }

    public final SQLiteCursor events() {
        // Null dates mean no time condition, so every event of this type is returned.
        return events(null, null);
    }

    /**
     * Loads all the Index_s for an Category
     *
     * @param eventTypeCategorySerial The serial number of the Category to query
     * @param topFilter               The top filter serial, or -1 for none
     * @param sortCriteria            The event_type columns to order by
     * @return A cursor that returns event type - you cant use foreign rels
     */
    public static SQLiteCursor eventTypes(int eventTypeCategorySerial, int topFilter,
            String... sortCriteria) {
        SQLiteCursor c = null;
        try {

            String order = ArrayUtil.buildString(" ORDER BY", " et.", ",", "", sortCriteria);

            StringBuilder query = new StringBuilder();

            // When topFilter is -1 the clause becomes "?2=?2", which is always true but still
            // refers to ?2. That way the same two-element argument array binds correctly in both
            // cases.
            String top_filter = topFilter != -1 ? " AND et." + "top_filter_ref"
                    + " = ?2" : " and ?2=?2 ";

            // With category -1, neither the top filter nor any bound arguments are used, and every
            // event type comes back in the requested order.
            if (eventTypeCategorySerial == -1) {
                query.append("SELECT et.serial AS _id FROM event_type et ");
                query.append(order);
                c = (SQLiteCursor) Database.DB.query(query.toString());
            } else {
                query.append("SELECT DISTINCT link.event_type AS _id ")
                        .append(" FROM event_categories_types_links link ")
                        .append(" JOIN event_type et ON et.serial=link.event_type ")
                        .append(" WHERE link.event_type_category = ?1 ").append(top_filter)
                        .append(order);

                c = (SQLiteCursor) Database.DB.query(
                        query.toString(),
                        new String[]{String.valueOf(eventTypeCategorySerial),
                                String.valueOf(topFilter)});
            }
        } catch (Throwable t) {
            Logger.e("Index.eventTypes()", t.toString());
        }
        return c;
    }

    public static SQLiteCursor eventTypes(int type_category, String... sort_criteria) {
        // -1 turns off the top filter.
        return eventTypes(type_category, -1, sort_criteria);
    }

    public static SQLiteCursor allCategories() {
        SQLiteCursor c = null;
        try {
            // LEFT JOIN keeps categories that have no linked event types. count over
            // links.event_type skips the NULLs, so those categories report num_events 0. Rows are
            // grouped per category and sorted by sort_order, then name.
            String query =
                    "SELECT cat.serial as _id, count(links.event_type) as num_events, cat.name, cat.picture_url FROM event_type_category as cat LEFT JOIN event_categories_types_links as links ON cat.serial = links.event_type_category "
                            + "GROUP BY cat.serial " + "ORDER BY cat."
                            + "sort_order"
                            + " ASC, cat."
                            + "name"
                            + " ASC";

            c = (SQLiteCursor) Database.DB.query(query);
        } catch (Throwable t) {
            Logger.e("Index.categories()", t.toString());
        }
        return c;
    }

    public static int numEventTypes() {
        // Stays 0 on error or when no row is returned.
        int numNames = 0;
        try {

            StringBuilder SELECT_INDEX_CATEGORIES_COUNT =
                    new StringBuilder().append("SELECT count(serial) FROM event_type");

            SQLiteCursor c = (SQLiteCursor) Database.DB.query(
                    SELECT_INDEX_CATEGORIES_COUNT.toString());

            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        numNames = c.getInt(0);
                    }
                }
                c.close();
            }

        } catch (Throwable ex) {
            Logger.e("Index.numEventTypes()", ex.toString());
        }
        return numNames;
    }

}
