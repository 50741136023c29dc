package com.selbero.azimov.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextUtils;

import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Event extends EventObj {

	private final static String TAG = "Event";

	public final static String TABLE_NAME = "event";
	public final static String TYPE = "event";
	public final static String FIELD_NAME = "name";

	// Constants
	public static final String KEY_SERIAL = "com.selbero.azimov.model.Event.KEY_SERIAL";

	public final static String KEY_TOP_FILTER_REF = "top_filter_ref";
	
	// Query used for hydrating event objects
	private static RowQuery HYDRATE_QUERY = new RowQuery(
			"SELECT " +
				"e.name, e.subtitle, e.time_start, e.time_stop, e.event_type, e.venue, " +
				"COALESCE( CASE e.picture_url WHEN '' THEN null ELSE e.picture_url END, et.picture_url )," +
				"e.top_filter_ref, e.tba, e.show_whatson, e.time_display " +
			"FROM " +
				"event AS e " +
			"LEFT JOIN event_type AS et ON e.event_type = et.serial " +
				"WHERE e.serial = ?1") {

		@Override
		String signature(final DataObject object) {
			return "hydrate( " + object.serial() + " )";
		}

		@Override
		void onRow(final DataObject object, final Cursor cursor)
				throws SQLException {
			// Cast the object to an Event
			final Event event = (Event) object;

			// Hydrate the object
			int col = 0;
			event.mName = SqliteDB.utf8(cursor, col++);
			// in some rare occurrences the name is empty string instead of null
			if (event.mName != null && event.mName.equals("")) {
				event.mName = null;
			}
			event.subtitle = SqliteDB.utf8(cursor, col++);
			event.timeStart = SqliteDB.datetime(cursor, col++);
			event.timeStop = SqliteDB.datetime(cursor, col++);
			event.event_type_serial_ = cursor.getInt(col++);
			event.venue_serial_ = cursor.getInt(col++);

			// set custom or event type pictures
			event.mPicture_url = SqliteDB.string(cursor, col++, null);
			event.top_filter_ref = cursor.getInt(col++);
			event.tba = cursor.getInt(col++) == 1;
			event.show_whatson = cursor.getInt(col++) == 1;
			event.mTimeDisplay = SqliteDB.string(cursor, col++, null);

			// Reset the change flag
			reset();
		}
	};

	// List of column names for use in the event list queries
	public final static Projection PROJECTION_EVENTS = new Projection(
			TABLE_NAME + ".serial _id",
			TABLE_NAME + ".name",
			TABLE_NAME + ".time_start",
			TABLE_NAME + ".time_stop",
			TABLE_NAME + ".tba",
			TABLE_NAME + ".show_whatson",
			TABLE_NAME + ".picture_url",
			TABLE_NAME + ".subtitle",
            TABLE_NAME + ".time_display",
			"venue.address_street",
			"venue.gps_lat",
			"venue.gps_long",
			"venue.name");
	// event dates and type
	Date timeStart;
	Date timeStop;
	int top_filter_ref;
	String subtitle;
	String mTimeDisplay;
	private boolean tba;
	private boolean show_whatson;

	// Event type and venue
	int event_type_serial_;
	int venue_serial_;

	// Constructors
	public Event(final int serial) {
		super(serial, TABLE_NAME);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType() {
		return TYPE;
	}
	
	/**
	 * Utility method for launching the details activity of an event.
	 */
	public static void launchDetailsActivity(final Context context,
			final long serial, final int top_filter_ref) {
		final Intent intent = new Intent(context, Event_Activity.class);
		// The serial is narrowed to int, so values above Integer.MAX_VALUE wrap.
		intent.putExtra(KEY_SERIAL, (int) serial);
		intent.putExtra(KEY_TOP_FILTER_REF, top_filter_ref);
		context.startActivity(intent);
	}

	@Override
	public String getTwitterMessage() {
		return ShareUtil.buildStringFromSettingsKv(
				"SEMANTICS_detail_event_twitter_msg_body",
				name(),
				original_serial(),
				hashtag());
	}

	@Override
	public String getEmailSubject() {
		return ShareUtil.buildStringFromSettingsKv(
				"SEMANTICS_detail_event_email_msg_subject",
				name(),
				original_serial(),
				hashtag());
	}

	@Override
	public String getEmailMessage() {
		return ShareUtil.buildStringFromSettingsKv(
				"SEMANTICS_detail_event_email_msg_body",
				name(),
				original_serial(),
				hashtag());
	}

	@Override
	public String getSmsMessage() {
		return ShareUtil.buildStringFromSettingsKv(
				"SEMANTICS_detail_event_sms_msg_body",
				name(),
				original_serial(),
				hashtag());
	}

	@Override
	public String getFacebookCaption() {
		return ShareUtil.buildStringFromSettingsKv(
				"SEMANTICS_detail_event_facebook_msg_caption",
				name(),
				original_serial(),
				hashtag());
	}

	@Override
	public String getFacebookDescription() {
		return ShareUtil.buildStringFromSettingsKv(
				"SEMANTICS_detail_event_facebook_msg_description",
				name(),
				original_serial(),
				hashtag());
	}


	public static int subeventCountForEvent(int event_serial) {
		// -1 signals that the count could not be read, as opposed to 0 subevents.
		int num=-1;
		try {
			final String sql = "SELECT count(serial) FROM event WHERE event_ref = ?";
			final SQLiteCursor cursor = (SQLiteCursor) Database.DB.query(sql, new String[] {String.valueOf(event_serial) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					num = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (final Throwable e) {
			Logger.e("Event.subevents()", e.toString());
		}
		return num;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void do_hydrate() {
		// Execute the query to hydrate this event
		HYDRATE_QUERY.run(this);
	}

	public static boolean exists(final int serial) {
		boolean exists = false;

		try {
			final SQLiteCursor cursor = (SQLiteCursor) Database.DB
					.query("SELECT COUNT(serial) FROM " + TABLE_NAME + " WHERE serial=" + serial);

			// On an error the cursor is not closed, and exists stays false.
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) > 0) {
					exists = true;
				} else {
					exists = false;
				}
			}
			cursor.close();
		} catch (final Throwable t) {
			Logger.e("Event.exists(" + serial + ")", t.toString());
		}

		return exists;
	}

	public int top_filter_ref() {
		hydrate();
		return top_filter_ref;
	}

	public int subeventCount(){
		return subeventCountForEvent(serial());
	}
	public SQLiteCursor subevents() {
		SQLiteCursor cursor = null;

		try {
			final String sql = "SELECT serial, name, event_type, venue, time_start, time_stop, time_display FROM event WHERE event_ref = ?";
			// The caller owns the returned cursor and must close it; null is returned on a query
			// error.
			cursor = (SQLiteCursor) Database.DB.query(sql, new String[] {String.valueOf(serial()) });
		} catch (final Throwable e) {
			Logger.e("Event.subevents()", e.toString());
		}
		return cursor;
	}

	public boolean hasOneEventType() {
	    // The direct event_type column is read, since event_type_serial() also caches a linked
	    // type; without a direct type, the link count must be exactly 1.
	    return (Database.DB.getInt(TABLE_NAME, "event_type", "serial = ?", new String[] { String.valueOf(serial()) }, null, null, null, 0) != 0) || (db_double("SELECT COUNT(event_type) FROM event_event_type_links WHERE event=" + serial(), 0D) == 1);
	}

	/**
	 * Returns a cursor to an event's sponsors. Values are
	 * <ul>
	 * <li>_id: serial</li>
	 * <li>2: title</li>
	 * <li>3: logo url</li>
	 * <li>4: visit url</li>
	 * </ul>
	 * @return Cursor positioned before the first entry, or null
	 */
	public SQLiteCursor sponsors() {
		SQLiteCursor cursor = null;

        try {
            final String sql =
            		"SELECT DISTINCT link.sponsor as _id, sponsor.title, sponsor.logo_url, sponsor.visit_url "
                    + " FROM sponsor_event_links as link JOIN sponsor ON link.sponsor = sponsor.serial "
                    + " WHERE link.event = ?1";
            // DISTINCT removes duplicate sponsor links for the same event.
            cursor = (SQLiteCursor) Database.DB.query(sql,
                    new String[] { String.valueOf(serial()) });
        } catch (final Throwable e) {
            Logger.e("Event.sponsors()", e.toString());
        }
        return cursor;
    }

	@Override
	public String name() {
		hydrate();

		String x = mName;
		if (x == null) {
			// fall back to the event type name
			Index event_type = new Index(event_type_serial());
			// A newly created Index is never null, so the no_name string branch is not reached
			// here.
			if (event_type != null){
				x = event_type.name();
			}else 
				x = Model.CONTEXT.getString(R.string.no_name);
		}
		
		return x;
	}

	public String hashtag() {
		return getString("hashtag", "");
	}

	public Date timeStart() {
		hydrate();
		return timeStart;
	}

	public String getTimeFormatted(Context ctx) {
		return getTimeFormatted(ctx, timeStart(),timeStop(), null);
	}

    public String getDayTimeFormatted(Context ctx) {
        return getDayTimeFormatted(ctx, timeStart(),timeStop(), null);
    }

	/**
	 * Return this event's date and time in a localized format.
	 *
	 * @return date-time string in a localized format
	 */
	public String getDateTimeFormatted(Context ctx) {
		return getDateTimeFormatted(ctx, timeStart(), timeStop(), null);
	}

	public static String getDateTimeFormatted(Context ctx, Date time_start, Date time_end, String time_display) {
		return getDateTimeFormatted(ctx,time_start,time_end,false,true, time_display);
	}

	/**
	 * Return given ISO date times in a localized date-time format.
	 *
	 * @return date-time string in a localized format
	 */
	public static String getDateTimeFormatted(Context ctx, String time_start, String time_end, boolean cal_tba, boolean cal_whatson, String time_display) {
		return getDateTimeFormatted(ctx,time_start == null ? null : DateUtil.datetime_from_iso(time_start), time_end == null ? null : DateUtil.datetime_from_iso(time_end), cal_tba, cal_whatson, time_display);
	}

    /**
     * Return given date times in a localized day-time format.
     *
     * @return day-time string in a localized format
     */
    public static String getDayTimeFormatted(Context ctx, Date time_start, Date time_end, String time_display) {
        return getDayTimeFormatted(ctx, time_start, time_end, false, true, time_display);
    }

    /**
     * Return given date times in a localized day-time format.
     *
     * @return day-time string in a localized format
     */
    public static String getDayTimeFormatted(Context ctx, Date time_start, Date time_end, boolean cal_tba, boolean cal_whatson, String time_display) {
        DateFormat df = DateUtil.getCustomDaytimeFormat(ctx, DateUtil.getFestivalTimeZone());
        DateFormat tf = DateUtil.getCustomTimeFormat(ctx, DateUtil.getFestivalTimeZone());

        return formatDate(ctx,time_start,time_end,df,tf,cal_tba,cal_whatson, time_display);
    }


    /**
     * Return given ISO date times in a localized day-time format.
     *
     * @return day-time string in a localized format
     */
    public static String getDayTimeFormatted(Context ctx, String time_start, String time_end, boolean cal_tba, boolean cal_whatson, String time_display) {
        return getDayTimeFormatted(ctx,time_start == null ? null : DateUtil.datetime_from_iso(time_start), time_end == null ? null : DateUtil.datetime_from_iso(time_end), cal_tba, cal_whatson, time_display);
    }

	/**
	 * Returned the time format.
	 *
	 * 	4:15pm-5:30pm
	 *
	 * @return time string in a localized format
	 */
	public static String getTimeFormatted(Context ctx, Date time_start, Date time_stop, String time_display) {
		return getTimeFormatted(ctx, time_start, time_stop, false, true, time_display);
	}

	/**
	 * Returned the time format.
	 *
	 * If	cal_tba is false:
	 *
	 * 	4:15pm-5:30pm
	 *
	 * else if cal_whatson is true
	 *
	 * 	Time TBA
	 *
	 * else
	 *
	 * 	Date and Time TBA
	 *
	 * @return time string in a localized format
	 */
	public static String getTimeFormatted(Context ctx, Date time_start, Date time_stop, boolean cal_tba, boolean cal_whatson, String time_display) {
		DateFormat tf = DateUtil.getCustomTimeFormat(ctx, DateUtil.getFestivalTimeZone());

		return formatDate(ctx, time_start, time_stop, tf, tf, cal_tba, cal_whatson, time_display);
	}

	public static String getTimeFormatted(Context ctx, String time_start, String time_stop, boolean cal_tba, boolean cal_whatson, String time_display) {
		return getTimeFormatted(ctx, time_start == null ? null : DateUtil.datetime_from_iso(time_start), time_stop == null ? null : DateUtil.datetime_from_iso(time_stop), cal_tba, cal_whatson, time_display);
	}

	/**
	 * Return given date times in a localized date-time format.
	 *
	 * @return date-time string in a localized format
	 */
	public static String getDateTimeFormatted(Context ctx, Date time_start, Date time_end, boolean cal_tba, boolean cal_whatson, String time_display) {
		DateFormat df = DateUtil.getCustomDatetimeFormat(ctx, DateUtil.getFestivalTimeZone());
		DateFormat tf = DateUtil.getCustomTimeFormat(ctx, DateUtil.getFestivalTimeZone());

		return formatDate(ctx,time_start,time_end,df,tf,cal_tba,cal_whatson, time_display);
	}

	/**
	 * Formats a start and stop time. A non-empty time_display is returned as is.
	 *
	 * If cal_tba and cal_whatson are true: the day (unless df is the time format) followed by "Time TBA".
	 * If only cal_tba is true: "Date and Time TBA".
	 * Otherwise the start time formatted with df, the stop time formatted with tf if enabled,
	 * and the device time if enabled and the device time zone differs.
	 *
	 * @return formatted string
	 */
	public static String formatDate(Context ctx, Date time_start, Date time_end, DateFormat df, DateFormat tf,
                                    boolean cal_tba, boolean cal_whatson, String time_display) {
        // A non-empty time_display always overrides every computed string, including TBA and the
        // no-time text.
        if(TextUtils.isEmpty(time_display)) {
            String dateTime = "";
            if (time_start != null) {
                if (cal_tba) {
                    if (cal_whatson) {
                        // TBA, assuming day part + event on that day
                        if (!df.equals(DateUtil.getCustomTimeFormat(ctx, DateUtil.getFestivalTimeZone()))) {
                            // day part, only if the start format is not the plain time format
                            dateTime = DateUtil.getCustomDateFormat(ctx, DateUtil.getFestivalTimeZone()).format(time_start) + " - ";
                        }
                        dateTime += ctx.getString(R.string.TimeTBA);
                    } else {
                        // TBA no day part, not even day of this event
                        dateTime = ctx.getString(R.string.DateAndTimeTBA);
                    }
                } else {

                    // TBA is 0

                    // get the start stop time bool
                    Boolean start_stop_bool = Settings.getBoolean("CONFIG_start_stop_time_display", false);
                    // When the stop-time setting is off, the stop is dropped before both the
                    // festival and the device time parts.
                    if (!start_stop_bool) {
                        //trim the stop
                        time_end = null;
                    }

                    // start time
                    dateTime = df.format(time_start);

                    // stop time
                    if (time_end != null) {
                        dateTime += "-" + tf.format(time_end);
                    }

                    // get the device time bool
                    Boolean device_bool = Settings.getBoolean("CONFIG_show_device_time", true);

                    // device time (display if bool is on and device time differs)
                    if (device_bool && DateUtil.getDefaultTimeZoneRawOffset() != DateUtil.getFestivalTimeZoneRawOffset()) {
                        // use the device time zone
                        TimeZone tz = DateUtil.getDefaultTimeZone();
                        // add the device time and zone to the datetime
                        String dateTime_device_time = DateUtil.getCustomTimeFormat(ctx, tz).format(time_start);
                        TimeZone festivalTz = DateUtil.getFestivalTimeZone();
                        // Adds a day prefix only when the start falls on another calendar day in
                        // the device zone.
                        dateTime += " (" + DateUtil.getDay2IfDifferentBetweenTimezones(time_start,festivalTz,tz);
                        dateTime += dateTime_device_time;
                        if (time_end != null) {
                            dateTime += "-" + DateUtil.getCustomTimeFormat(ctx, tz).format(time_end);
                        }
                        dateTime += " " + DateUtil.getDeviceTimeZoneShort() + ")";
                    }

                    // get the hide zero minute bool
                    Boolean hide_zeros_bool = Settings.getBoolean("CONFIG_hide_zero_minutes", false);
                    Boolean force24h_bool = Settings.getBoolean("CONFIG_force_time_24_hours", false);

                    // use 24 hour format if setting toggled on OR device setting uses 24 hour format
                    boolean use24HourFormat = force24h_bool || android.text.format.DateFormat.is24HourFormat(ctx);

                    // hide zeros if we are not using 24 hour format and the bool is true
                    if (!use24HourFormat && hide_zeros_bool) {
                        // Removes ":00" anywhere in the string, including the device time part, so
                        // "4:00pm-5:30pm" becomes "4pm-5:30pm". This is applied only with a
                        // 12-hour clock.
                        dateTime = dateTime.replaceAll(":00", "");
                    }
                }
            } else {
                // date start is null
                dateTime = ctx.getString(R.string.no_time);
            }
            return dateTime;
        } else {
            return time_display;
        }
	}

	public String timeStartFormattedDayTimeFestival(Context ctx) {
		return timeStartFormattedDayTimeFestival(ctx, timeStart());
	}

	public static String timeStartFormattedDayTimeFestival(Context ctx, Date timeStart) {
		return (timeStart != null) ? DateUtil.getCustomDaytimeFormat(ctx, DateUtil.getFestivalTimeZone()).format(timeStart) : ctx.getString(R.string.no_time);
	}

	/**
	 * Get event stop time
	 *
	 * @return Event stop time as a Date instance
	 */
	public Date timeStop() {
		hydrate();
		return timeStop;
	}

	/**
	 * Determine if this event is happening right now
	 *
	 * @return true if the current time is greater than the start time AND is less than the stop time
	 */
	public boolean isOn()
	{
		hydrate();
		return (isOn(timeStart, timeStop));
	}

	/**
	 * Check if a set of dates and times is currently happening
	 *
	 * @return true if happening, false if otherwise
	 */
	public static boolean isOn(final String start, final String stop)
	{
		return isOn(
				(start == null) ? null : DateUtil.datetime_from_iso(start),
				(stop == null)  ? null : DateUtil.datetime_from_iso(stop)
		);
	}

	/**
	 * Check if a set of dates and times is currently happening
	 *
	 * @return true if happening, false if otherwise
	 */
	public static boolean isOn(final Date start, final Date stop)
	{
		// A missing start or stop always means not on.
		if (start != null && stop != null)
			return isOn(start.getTime(), stop.getTime());

		return false;
	}

	/**
	 * Check if a set of dates and times is currently happening
	 *
	 * @return true if happening, false if otherwise
	 */
	public static boolean isOn(final long start, final long stop)
	{
		// Get the system date/time
		final long now = System.currentTimeMillis();

		// Both times must be after this reference timestamp
		final long now_reference = 1336502962778L;

		// Determine if date is happening
		return start > now_reference &&
		       stop > now_reference &&
		       start <= now &&
			   now <= stop;
	}

	public int event_type_serial() {
		hydrate();

		// 0 from the hydrate query means no direct event_type, so the links table is consulted and
		// its first row cached in the field. If no link exists, 0 is kept and the lookup repeats
		// on each call.
		if (event_type_serial_ == 0)
		{
			event_type_serial_ = db_int("SELECT event_type FROM event_event_type_links WHERE event=" + serial(), 0);
		}
		
		return event_type_serial_;
	}

	public int venue_serial() {
		hydrate();
		return venue_serial_;
	}

	public String subtitle() {
		hydrate();
		return subtitle;
	}

	/**
	 * Get venue name
	 *
	 * @return The venue name that this event is taking place in
	 */
	public String getVenueName(Context ctx) 
	{
		Venue venue = new Venue(venue_serial());
		
		// Venue.getName receives the raw name, so it decides what to show when the name is
		// missing.
		return Venue.getName(ctx, venue.name());
	}
	/**
	 * Returns a custom website link
	 */
	@Override
	public String website_link() {
		return this.getString("website_link");
	}
	/**
	 * Returns a custom YouTube link
	 */
	@Override
	public String youtube_link() {
		return this.getString("youtube_link");
	}
	/**
	 * Returns a custom Twitter link
	 */
	@Override
	public String twitter_link() {
		return this.getString("twitter_link");
	}

	@Override
	public String description() {

		// An empty event description falls back to the event type's description, and returns ""
		// when there is none.
		return db_utf8("SELECT " +
				"COALESCE( CASE e.description WHEN '' THEN null ELSE e.description END, et.description ) " +
				"FROM event AS e " +
				"LEFT JOIN event_type AS et ON e.event_type = et.serial WHERE e.serial = " + serial(), "");

	}

	public String price() {
		return db_utf8("SELECT price FROM event WHERE serial = "
				+ serial(), null);
	}

	public String price_in_phone_currency() {
		// price is read as a double; a null price passes null to Util.currency.
		return Util.currency(db_double("SELECT price FROM event WHERE serial = "
				+ serial(), null));
	}

	public String tickets_url() {
		return db_utf8("SELECT tickets_url FROM event WHERE serial = "
				+ serial(), null);
	}

	public boolean has_price() {
		// A missing or null price counts as having no price.
		return db_double("SELECT price FROM event WHERE serial = "
				+ serial(), null) != null;
	}

	public String map_uri() {
		return "http://xomo.local/map/tilemapresource.xml";
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Favorites
	// ////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Determines whether this event is in the favorites list
	 *
	 * @param context The application context
	 * @return True if this event is in the favorites list, false otherwise
	 */
	@Override
	public boolean isFavorite(final Context context) {
		return EventFavorites.isFavorite(context, mSerial);
	}

	/**
	 * Adds the event to the favorites list
	 *
	 * @param context The application context
	 */
	@Override
	public void setFavorite(final Context context) {
		EventFavorites.addEvent(context, this);
	}

	/**
	 * Removes the event from the favorites list
	 *
	 * @param context The application context
	 */
	@Override
	public void removeFavorite(final Context context) {
		EventFavorites.deactivateEvent(context, this);
	}

	/**
	 * Toggles the state of being a favorite
	 *
	 * @param context The application context
	 * @return Boolean indicating the state of being a favorite
	 */
	@Override
	public boolean invertFavorite(final Context context) {

		// Use implementation in EventFavorites
		return EventFavorites.invertEventFavorite(context, this);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Cursors
	// ////////////////////////////////////////////////////////////////////////////////////////
	
	public static Cursor favoritesCursor(final Context context) {
		return EventFavorites.getEventsByDateCursor(context);
	}

	public static SqlCursorLoader favoritesCursorLoader(final Context context)
	{
		// Pass up to the EventFavorites class
		return EventFavorites.getEventsByDateCursorLoader(context);
	}
	public static Long currentDay(Context context){
		final Date current_day = DateUtil.midnight(new Date());
		final Long day1 = firstDayLong(context);
		final Long day2 = lastDayLong(context);
		// Clamps today into [firstDay, lastDay], so a launch before the event shows day one and a
		// launch after it shows the last day.
		final long current_day_long = (day1 > current_day.getTime()) ? day1 : (day2 < current_day.getTime()) ? day2 : current_day.getTime();
		
		return current_day_long;
	}

	public static Long firstDayLong(Context ctx) {
		// The first call stores the computed day in PrefsCache, and later calls never recompute
		// it, even if events or resources change.
		if (PrefsCache.getInstance(ctx).contains("firstDay")){
			return PrefsCache.getInstance(ctx).get("firstDay", 0L);
		}
		else {
			long first_day = firstDay().getTime();
			PrefsCache.getInstance(ctx).put("firstDay", first_day);
			return first_day; 
		}
	}

	public static Date firstDay() {
		Date first_day;
		int first_from_resource[] = Model.CONTEXT.getResources().getIntArray(R.array.first_day);

		// A first_day resource year of 0 means "derive from data"; with no events, or with a set
		// resource, the resource date is used. GregorianCalendar months are 0-based, so the
		// resource month must be 0–11.
		if (first_from_resource[0] == 0 && Event.numEvents() > 0) {

			// The MIN(time_start) string is cached separately, so it is kept across calls even
			// when "firstDay" is absent.
			String firstMinStr = PrefsCache.getInstance(Model.CONTEXT).get("firstDateStr", null);
			if (firstMinStr == null)
			{
				firstMinStr = Database.DB.getString("SELECT MIN(time_start) FROM " + TABLE_NAME);
				if (firstMinStr != null) {
					PrefsCache.getInstance(Model.CONTEXT).put("firstDateStr", firstMinStr);
				}
			}

			// With no MIN value (an empty table or all nulls), today's midnight is used instead.
			first_day = DateUtil.midnight(firstMinStr == null ? new Date() : DateUtil.datetime_from_iso(firstMinStr));
		} else {
			first_day = DateUtil.midnight((new GregorianCalendar(first_from_resource[0],first_from_resource[1],first_from_resource[2]).getTime()));
		}

		return first_day;
	}

	public static Long lastDayLong(Context ctx) {
		if (PrefsCache.getInstance(ctx).contains("lastDay")){
			return PrefsCache.getInstance(ctx).get("lastDay", 0L);
		}
		else {
			long last_day = lastDay().getTime();
			PrefsCache.getInstance(ctx).put("lastDay", last_day);
			return last_day;
		}
	}

	public static Date lastDay() {
		Date last_day;
		int last_from_resource[] = Model.CONTEXT.getResources().getIntArray(R.array.last_day);

		// Mirrors firstDay: a year of 0 in last_day means take MAX(time_start), otherwise use the
		// resource date with a 0-based month.
		if (last_from_resource[0] == 0 && Event.numEvents() > 0) {

			String lastMaxStr = PrefsCache.getInstance(Model.CONTEXT).get("lastDateStr", null);
			if (lastMaxStr == null)
			{
				lastMaxStr = Database.DB.getString("SELECT MAX(time_start) FROM " + TABLE_NAME);
				if (lastMaxStr != null) {
					PrefsCache.getInstance(Model.CONTEXT).put("lastDateStr", lastMaxStr);
				}
			}

			last_day = DateUtil.midnight(lastMaxStr == null ? new Date() : DateUtil.datetime_from_iso(lastMaxStr));
		} else {
			last_day = DateUtil.midnight((new GregorianCalendar(last_from_resource[0],last_from_resource[1],last_from_resource[2]).getTime()));
		}
		return last_day;
	}

	public static int countDays(Date startDate, Date endDate) {
        Calendar endC = Calendar.getInstance();
        endC.setTime(endDate);
        long endL = endDate.getTime() + endC.get(Calendar.ZONE_OFFSET) + endC.get(Calendar.DST_OFFSET);//calculate the GMT time, because there's new time for DST and timeZone.

        Calendar startC = Calendar.getInstance();
        startC.setTime(startDate);
        long start = startDate.getTime() + startC.get(Calendar.ZONE_OFFSET) + startC.get(Calendar.DST_OFFSET);//calculate the GMT time, because there's new time for DST and timeZone.

        // Both instants are shifted by their own zone and DST offset before subtracting, so a DST
        // change between them does not lose a day. Example: start and end on the same local
        // midnight give 0/86400000 + 1 = 1 day, and consecutive midnights give 2.
        final int nb_days =  (int) ((endL - start)/(86400000)) + 1; //24 x 60 x 60 x 1000 = 86400000 (nb in 24 hours)

        return nb_days;
    }
	
	public static String[] getEventDaysNames()
	{
		// This uses the device locale and time zone, not the festival time zone used by the other
		// formatters.
		DateFormat simpleDateformat = new SimpleDateFormat("EEEE");//get just the day.
		
		final int nb_days   = countDays(firstDay(), lastDay());

		//An array to store the events days.
		final String[] event_days = new String[nb_days];
		Date day = firstDay();
		for (int n = 0; n<nb_days; n++) {
			String dayName = simpleDateformat.format(day);
			event_days[n] = dayName;
			// Adding exactly 24 hours can land on 23:00 or 01:00 across a DST change, but
			// formatting only the weekday name keeps the day right in the common case.
			day = new Date(day.getTime() + 86400000);
		}
		
		return event_days;
	}
	
	public static long dayFromFirstEvent(int nbDay)
	{
		// nbDay is 1-based, so day 1 returns firstDay itself and day 3 returns firstDay plus 2 ×
		// 86400000 ms. Adding fixed 24-hour steps drifts by an hour across a DST change.
		return firstDay().getTime() + 86400000L * (nbDay - 1);
	}
	
	public static int daysCounter(Date ref, Date ref_now )
	{
		Calendar endC = Calendar.getInstance();
	    endC.setTime(ref_now);
	    long endL = ref_now.getTime() + endC.get(Calendar.ZONE_OFFSET) + endC.get(Calendar.DST_OFFSET);//calculate the GMT time, because there's new time for DST and timeZone.

	    Calendar startC = Calendar.getInstance();
	    startC.setTime(ref);
	    long start = ref.getTime() + startC.get(Calendar.ZONE_OFFSET) + startC.get(Calendar.DST_OFFSET);//calculate the GMT time, because there's new time for DST and timeZone.

	    // Same counting as countDays: the first day counts as day 1, so ref equal to ref_now gives
	    // 1, not 0.
	    final int day =  (int) ((endL - start)/(86400000)) + 1;//24 x 60 x 60 x 1000 = 86400000 (nb in 24 hours)
	    
	    return day;
	}
	
	public static int nbCurrentDayFromBeginFestival(Context ctx)
	{
		final Long current_day_long = currentDay(ctx);
		final Date first_day        = firstDay();
		final Date cur_day          = new Date(current_day_long); 

		return daysCounter(first_day, cur_day);
	}

	@Override
	public Bitmap picture(final String placeholderUrl, final int priority, FileCache.Listener listener)
	{
		hydrate();

		Bitmap bitmap = null;

		if (mPicture_url == null)
		{
			// use event type picture
			Index event_type = new Index(event_type_serial());
			// Same as in name(): a new Index is never null, so the event type picture is always
			// tried when there is no event picture.
			if (event_type != null){
				bitmap = event_type.picture(listener);
			}
		}
		else
		{
			// standard event logic (pic or placeholder)
			bitmap = super.picture(placeholderUrl, priority, listener);
		}

		return bitmap;
	}
	
	@Override
	public String picture_big_url()
	{
		// An empty event picture_big_url falls back to the event type's URL.
		return db_ascii("SELECT " +
						"COALESCE( CASE e.picture_big_url WHEN '' THEN null ELSE e.picture_big_url END, et.picture_big_url ) " + 
						"FROM event AS e " +
						"LEFT JOIN event_type AS et ON e.event_type = et.serial WHERE e.serial = " + serial(), null);
	}


	public static String[] listEventsParams(Date day, Date day_end) 
	{
        // without an end, the range covers one day
        day_end = (day_end == null) ? new Date(day.getTime() + (24*60l*60l*1000l)) : day_end;

        return new String[] {
				DateUtil.getDatetimeAsUtcIsoString(day),
				DateUtil.getDatetimeAsUtcIsoString(day_end) };
	}

	public static Cursor eventsByDateAndFilter(Date day, int top_filter_serial, String ec_serials) {
	    return eventsByDateAndFilter(day, null, top_filter_serial, ec_serials);
	}

	public static SqlCursorLoader eventsCursorLoader(final Context context, final Date day, final Date day_end, int top_filter_serial, String ec_serials, Location loc, double dist, String sort, boolean show_whatson)
	{
		final SqlQuery sq = eventsQuery(day, day_end, top_filter_serial, ec_serials, loc, dist, sort, show_whatson);
		return new SqlCursorLoader(context, Database.DB.get_sqlite_database(), sq.sql, sq.selectionArgs);
	}

	public static SqlQuery eventsQuery(Date day, Date day_end, int top_filter_serial, String ec_serials, Location loc, double dist, String sort, boolean show_whatson)
	{
		final SqlQuery sq = new SqlQuery();

		RectF bbox = null;
		if (loc != null)
		{
			bbox = LocationUtil.boundingBoxForLocation(loc, dist);
		}

		// A top filter of -1 means no filter; "1" keeps the WHERE clause valid.
		final String where_filter = (top_filter_serial == -1) ? "1" : TABLE_NAME + "." + KEY_TOP_FILTER_REF + "=" + top_filter_serial;
		final String join_ec = TextUtils.isEmpty(ec_serials) ? "" : " JOIN event_event_category_links ON event.serial = event_event_category_links.event";
		// ec_serials is inserted into the IN list as raw SQL text, so it must already be a
		// comma-separated list of numbers.
		final String where_ec = TextUtils.isEmpty(ec_serials) ? "" : " AND event_event_category_links.event_category in (" + ec_serials + ")";
		// The venue join is always inner, so events without a matching venue never appear in these
		// lists.
		final String join_loc = " JOIN venue ON event.venue = venue.serial";
		// The bounding box corners are ordered with min/max, so the query works whatever
		// orientation boundingBoxForLocation returns. With no location, no distance filter is
		// applied.
		final String where_loc = loc == null ? "" : " AND venue.gps_long >= " +
				(bbox.left < bbox.right ? bbox.left : bbox.right) + " AND venue.gps_long <= " +
				(bbox.left < bbox.right ? bbox.right : bbox.left) + " AND venue.gps_lat >= " +
				(bbox.top < bbox.bottom ? bbox.top : bbox.bottom) + " AND venue.gps_lat <= " +
				(bbox.top < bbox.bottom ? bbox.bottom : bbox.top);
		final String what_filter = show_whatson ? " AND " + TABLE_NAME + ".show_whatson=1" : "";


		// The column order of PROJECTION_EVENTS defines the cursor layout that the list screens
		// read.
		sq.sql = "SELECT " + PROJECTION_EVENTS.columnsSql()
                + " FROM " + TABLE_NAME + join_ec + join_loc
                + " WHERE 1" + what_filter;

        // ?1 and ?2 are bound only when day is set; selectionArgs stays unset otherwise, so the
        // SQL must not reference them then.
        if (day != null) sq.sql += " AND " + TABLE_NAME+".time_start >= ?1 AND " + TABLE_NAME+".time_start < ?2";

        sq.sql = (sq.sql + " AND "
					+ where_filter + where_ec + where_loc);

		if (!TextUtils.isEmpty(sort)) {
			// sort is appended verbatim as an ORDER BY clause.
			sq.sql += " ORDER BY " + sort;
		}
        if (day != null) sq.selectionArgs = listEventsParams(day, day_end);

		return sq;
	}

	/**
	 * Returns a cursor to the events matching the given filters
	 * 
	 * @return Cursor, or null on error
	 */
	public static Cursor eventsCursor(Date day, Date day_end, int top_filter_serial, String ec_serials, Location loc, double dist, boolean show_whatson) {
		final SqlQuery sq = eventsQuery(day, day_end, top_filter_serial, ec_serials, loc, dist, null, show_whatson);
		Cursor cursor = null;
		try {
			cursor = Database.DB.query(sq.sql, sq.selectionArgs);
		} catch (final Throwable t) {
			Logger.e("Event.eventsCursor( " + day + ", " + top_filter_serial + " )", t);
		}
		return cursor;
	}


	public static Cursor eventsByDateAndFilter(Date day, Date day_end, int top_filter_serial,
											   String ec_serials) 
	{
		return eventsCursor(day, day_end, top_filter_serial, ec_serials, null, -1, false);
	}

	public static Cursor eventsByDateAndFilter(Date day, int top_filter_serial)
	{
		return eventsByDateAndFilter(day, top_filter_serial, null);
	}
	
	/**
	 * Return a cursor to list an events categories. Columns included are: Values
	 * are
	 * <ul>
	 * <li>_id: serial of the event category</li>
	 * </ul>
	 * 
	 * @return Cursor positioned before the first entry, or null
	 * 
	 */
	@Override
	public SQLiteCursor categories() {
		SQLiteCursor cursor = null;

		try {
			final String sql = "SELECT DISTINCT event_category as _id FROM event_event_category_links where event = ?1";
			cursor = (SQLiteCursor) Database.DB.query(sql, new String[] { String.valueOf(serial()) });

		} catch (final Throwable e) {
			Logger.e("Event.categories()", e.toString());
		}

		return cursor;
	}

	/**
	 * Return a cursor to all an events categories. Columns included are: Values
	 * are
	 * <ul>
	 * <li>_id: serial of the event category</li>
	 * <li>num_events: number of events in this category</li>
	 * </ul>
	 * 
	 * @return Cursor positioned before the first entry, or null
	 * 
	 */
	public static SQLiteCursor allCategories() {
		SQLiteCursor cursor = null;

		try {
			final String sql = 
				"SELECT cat.serial as _id, count(links.event) as num_events"
				+ " FROM event_category as cat"
				+ " LEFT JOIN event_event_category_links as links ON cat.serial = links.event_category"
				+ " GROUP BY cat.serial"
				// sort by sort order, then alphabetically by name (ascending)
				+ " ORDER BY cat.sort_order ASC, cat.name ASC";
	
			cursor = (SQLiteCursor) Database.DB.query(sql);

		} catch (final Throwable e) {
			Logger.e("Event.allCategories()", e.toString());
		}

		return cursor;
	}
	
	/**
	 * For each top filter, the day of month of its first and last event start
	 * 
	 * @return top_filter_ref, lowest day number, highest day number
	 */
	public static SQLiteCursor dates_events_top_filter() {
		SQLiteCursor cursor = null;

		try
		{
			// Only the day of month is returned, so ranges that cross a month boundary cannot be
			// compared numerically.
			cursor = (SQLiteCursor) Database.DB.query("SELECT " + KEY_TOP_FILTER_REF + ", strftime('%d',MIN(time_start)), "
					+ "strftime('%d',MAX(time_start)) FROM " + TABLE_NAME + " GROUP BY 1");
		}
		catch (final Throwable e)
		{
			Logger.e("Event.dates_events_top_filter()", e.toString());
		}
		
		return cursor;
	}
	
	public static String[] search_format(String str)
	{
		// The term is wrapped for a substring LIKE; % or _ typed by the user act as wildcards.
		String query = "%" + str + "%";
		return new String[] { query };
	}
	
	public static SQLiteCursor search_event(String str) {
		SQLiteCursor cursor = null;
		
		try {

            cursor = (SQLiteCursor) Database.DB.query("SELECT e.serial AS _id"
                + " FROM " + TABLE_NAME + " AS e"
                + " LEFT JOIN venue AS v ON e.venue = v.serial"
				+ " WHERE e.search LIKE ?1"
				+ " ORDER BY e.time_start",
				search_format(str));

		} catch (final Throwable t) {
			Logger.e("Event.search( " + str + " )", t.toString());
		}
		return cursor;
	}

	public static SQLiteCursor search_multi(String str) {
		SQLiteCursor cursor = null;

		try {

            // union the event and venue searches, with venues first (ascending)
            cursor = (SQLiteCursor) Database.DB.query("SELECT e.serial AS _id, 3, 'event', e.time_start"
                    + " FROM " + TABLE_NAME + " AS e"
                    + " LEFT JOIN venue AS v ON e.venue = v.serial"
                    + " WHERE e.search LIKE ?1"
                    + " UNION "
                    + "SELECT serial AS _id, 1, 'place', name"
                    + " FROM venue"
                    + " WHERE name LIKE ?1"
                    + " ORDER BY 2,4",
                    search_format(str));

		} catch (final Throwable t) {
			Logger.e("Event.search( " + str + " )", t.toString());
		}
		return cursor;
	}
	

	/**
	 * Return a cursor to an event's types. Columns included are: Values
	 * are
	 * <ul>
	 * <li>_id: serial of the event type</li>
	 * </ul>
	 * 
	 * @return Cursor positioned before the first entry, or null
	 * 
	 */
	public SQLiteCursor event_types() {
		SQLiteCursor cursor = null;

		try {
			final String sql = "SELECT DISTINCT event_type as _id FROM event_event_type_links where event = ?1";
			
			cursor = (SQLiteCursor) Database.DB.query(sql, new String[] { String.valueOf(serial()) });

		} catch (final Throwable t) {
			Logger.e("Event.event_types( " + serial() + " )", t.toString());
		}
		return cursor;
	}
	/**
	 * Get the event serial from its deep link serial 
	 */
	public static Integer getSerialFromDeepLinkSerial(String deepLinkSerial) 
	{
		// escape quotes to keep the value inside the SQL literal
		int serial = db_int("SELECT serial FROM " + TABLE_NAME + " WHERE deep_link_serial LIKE '" + String.valueOf(deepLinkSerial).replace("'", "''") + "'", 0);
		
		return (serial != 0) ? Integer.valueOf(serial) : null;
	}

	/**
	 * Get the event serial from its original serial
	 */
	public static int getSerial_from_originalSerial(String original_serial)
	{
		// escape quotes to keep the value inside the SQL literal
		return db_int("SELECT serial FROM " + TABLE_NAME + " WHERE original_serial = '" + String.valueOf(original_serial).replace("'", "''") + "'", 0);
	}

	public static String getOriginalSerial_from_serial(final int event_serial)
	{
		// The serial is concatenated inside quotes, so the column is compared as text; SQLite's
		// column affinity decides whether that still matches an integer serial.
		return db_ascii("SELECT original_serial FROM " + TABLE_NAME + " WHERE serial = '" + event_serial + "'", null);
	}

	public String original_serial() {
		return getString("original_serial");
	}

	/**
	 * Return a Networking or activity master event 
	 */
	public int masterEventRef() 
	{
		// -1 is returned when there is no event row or the value cannot be read.
		return db_int("SELECT event_ref from " + TABLE_NAME + " WHERE serial = " + serial() , -1);
	}
	
	/**
	 * Return the group of event if event are link to the same master process 
	 */
	public int groupEvent() 
	{
		return db_int("SELECT group_event from " + TABLE_NAME + " WHERE serial = " + serial() , -1);
	}
	/**
	 * Return a cusor to a group event
	 * @return Cursor positioned before the first entry, or null
	 */
	public SQLiteCursor eventsByGroupEvent()
	{
		SQLiteCursor cursor = null;
		
		try {
			final String sql = "SELECT DISTINCT serial as _id FROM " + TABLE_NAME + " where group_event = ?1";
			
			// When group_event is -1 (no row found), this matches events whose group is -1.
			cursor = (SQLiteCursor) Database.DB.query(sql, new String[] { String.valueOf(groupEvent()) });

		} catch (final Throwable t) {
			Logger.e("Event.events( " + serial() + " )", t.toString());
		}
		
		return cursor;
	}

	public static int numEvents() {
		int num = 0;
		PrefsCache prefs_cache = PrefsCache.getInstance(Model.CONTEXT);
	    // The count is cached on first success and is not invalidated here when events change.
	    if (prefs_cache.contains("numEvents")) {
		    num = prefs_cache.get("numEvents", 0);
	    } else {
			try {
	            final String sql = "SELECT count(serial) FROM " + TABLE_NAME;
	            final SQLiteCursor c = (SQLiteCursor) Database.DB.query(sql);
	            if (c != null){
	            	if (c.getCount() > 0) {
	            	    if (c.moveToFirst())
	            	      num = c.getInt(0);
	            	}
	            	c.close();
	            }
	        } catch (final Throwable e) {
	            Logger.e("Event.numEvents()", e);
	        } finally {
				// Only a positive count is cached, so an empty or failed query is retried on the
				// next call rather than being stored as 0.
				if (num > 0){
					PrefsCache.getInstance(Model.CONTEXT).put("numEvents", num);
				}
			}
	    }

        return num;
    }

    public String kmlUrl() {
        return db_utf8("SELECT detail_kml_url FROM event WHERE serial = " + serial(), null);
    }

    public boolean isParalympic() {
        // A theme value of "purple" marks the event as paralympic; any other value or null gives
        // false.
        return "purple".equals(db_utf8("SELECT detail_color_theme FROM event WHERE serial = " + serial(), null));
    }
}
