/*
 * Maps one row of the venue table to an object and gathers the venue-related SQL for lists, map
 * pins, events, sponsors and favorites. Street, coordinates, parent and floorplan fields are
 * filled by HYDRATION_QUERY, and their accessors call hydrate() before reading them. The other
 * attributes are read one column at a time through getString, getInt, db_double and db_int. The
 * static query builders join clause strings, using "1" for an empty condition and -1 or null for
 * "no filter". Most cursor-returning methods catch any Throwable, log it under the method's tag
 * and return null, so callers must check for null.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.favorites.VenueFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Venue extends DataObject {
	/**
	 * Declared as a double so it can be the db_double default; venueCategoryRef turns it into -1
	 * when the venue has no row or category.
	 */
	public static final double NO_VENUE_CATEGORY = -1;
	public static final String KEY_FILTERBY_TOPFILTER = "com.selbero.azimov.model.Venue.KEY_FILTERBY_TOPFILTER";
	/**
	 * Column name that placesQuery compares against when a top filter is given.
	 */
	public static final String KEY_TOP_FILTER_REF = "top_filter_ref";
	
	public static final String KEY_NAME = "com.selbero.azimov.model.Venue.KEY_NAME";
	public static final String KEY_LAT = "com.selbero.azimov.model.Venue.KEY_LAT";
	public static final String KEY_LONG = "com.selbero.azimov.model.Venue.KEY_LONG";

	// Database table name
	public static final String TABLE_NAME = "venue";

	private static final String TAG = "Venue";

	// DataObject obtained subclass type
	public static final String TYPE = "venue";

	/**
	 * A null or empty name becomes the localized VenueTBA text, so the result is never empty.
	 */
	public static String getName(Context c, String name) {
		if (TextUtils.isEmpty(name)) {
			return c.getString(R.string.VenueTBA);
		}
		return name;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Builds a temporary Venue for the serial and passes its name through the empty-name fallback
	 * above.
	 */
	public static String getName(Context c, int venueSerial) {
		return getName(c, (new Venue(venueSerial)).name());
	}

	// Fields extracted from database
	String address_street_;

	/**
	 * Boxed so a missing coordinate can be held as null; location() and point() then return null.
	 */
	Double gps_lat_;
	Double gps_long_;
	int parent_ref_;
	int is_floorplan_;

	/**
	 * Get the venue category ref
	 */
	public int venueCategoryRef() {
		// The default is returned when the query finds nothing, so a missing venue gives -1.0,
		// which intValue turns into -1.
		Double venueCateg = db_double("SELECT venue_category_ref FROM venue WHERE serial = " + this.serial(),
				NO_VENUE_CATEGORY);
		return venueCateg.intValue();
	}

	/**
	 * Get the top level ref
	 */
	public int topFilterVenueRef() {
		// Checks which column exists before querying it, preferring top_filter_venue_ref and
		// falling back to top_filter_ref. It returns -1 when neither exists or the row is missing;
		// isScavengerHunt treats -1 as "no top filter".
		if (SqliteDB.fieldExists(Database.DB,  "venue", "top_filter_venue_ref")) {
			Double ref = db_double("SELECT top_filter_venue_ref FROM venue WHERE serial = " + this.serial(),
					-1.0);
			return ref.intValue();
		} else if (SqliteDB.fieldExists(Database.DB,  "venue", "top_filter_ref")) {
			Double ref = db_double("SELECT top_filter_ref FROM venue WHERE serial = " + this.serial(),
					-1.0);
			return ref.intValue();
		}
		return -1;
	}

	/**
	 * Return the string identifying the venue on Facebook places
	 */
	public String facebook_places_ref() {
		return getString("facebook_places_id", null);
	}
	
	public String foursquarePlaceId() {
		return getString("foursquare_id", null);
	}
	
	/** 
	 * Return the street and number
	 */
	public String address_street() {
		// A null street becomes "", so address() and addressLine() can call equals on it without a
		// null check.
		hydrate();
		return (address_street_ == null ? "" : address_street_);
	}

	/**
	 * Return the parent_ref value
	 */
	public int parent_ref() {
		hydrate();
		return parent_ref_;
	}

	/**
	 * Return whether this a floorplan
	 */
	public int is_floorplan() {
		hydrate();
		return is_floorplan_;
	}

	/**
	 * Return the Double value
	 */
	public Double gpsLat() {
		hydrate();
		return gps_lat_;
	}

	/**
	 * Return the Double value
	 */
	public Double gpsLong() {
		hydrate();
		return gps_long_;
	}

	/**
	 * Get the distance to this venue
	 * 
	 * @return String - the distance
	 */
	public String distance(Context context) {
		return LocationUtil.distance(context, location());
	}

	/**
	 * Return this venue's location
	 */
	public Location location() {
		hydrate();
		// Returns null unless both coordinates were loaded; zero coordinates are still accepted
		// here.
		return location(gps_lat_, gps_long_);
	}

	public static Location location(Double lat, Double lon) {
		// Location has an empty provider
		Location location = null;
		if (null != lat && null != lon) {
			location = new Location("");
			location.setLatitude(lat);
			location.setLongitude(lon);
		}
		return location;
	}

	/**
	 * Return this venue's GeoPoint
	 */
	public GeoPoint point() {
		hydrate();
		return point(gps_lat_, gps_long_);
	}

	public static GeoPoint point(Double lat, Double lon) {
		GeoPoint point = null;
		// Unlike location(), a latitude or longitude of exactly 0 also yields null. For example,
		// lat 45.5 with lon 0 gives no GeoPoint.
		if (null != lat && null != lon && lat != 0 && lon != 0) {
			point = LocationUtil.geoPointFromLatLon(lat, lon);
		}
		return point;
	}	
	
	public boolean isDirectionsAvailable() {
		return isDirectionsAvailable(gpsLat(), gpsLong(), address());
	}
	
	public static boolean isDirectionsAvailable(Double lat, Double lon, String addressStr) {
		// True only when the config flag is on (it defaults to true) and point() yields a
		// GeoPoint. A venue with lat 45.5 and lon 0 therefore reports no directions.
		return Settings.getBoolean("CONFIG_enable_schedule_distance", true) && point(lat, lon) != null;
	}
	
	public String addressCity() {
		return getString("address_city", "");
	}
	
	public String addressProvince() {
		return getString("address_province", "");
	}
	
	public String addressCountry() {
		return getString("address_country", "");
	}
	
	public String addressZip() {
		return getString("address_zip", "");
	}
	
	/**
	 * Builds up to three lines: street, then "city, province", then "country, zip", skipping empty
	 * parts. For example, street "", city "Paris", province "", country "France" and zip "75001"
	 * give "Paris\nFrance, 75001".
	 */
	public final String address() {
		String l1 = address_street();
		String l2CityProvince = addressCity();
		String l3Region = addressProvince();
		String l4Country = addressCountry();
		String l5Zip = addressZip();

		StringBuilder sb = new StringBuilder(l1);
		// The newline is only added when a street precedes the line, so the text never starts with
		// a blank line.
		if (!l2CityProvince.equals("") || !l3Region.equals("")) {
			if (!l1.equals("")) {
				sb.append("\n");
			}

			if (!l2CityProvince.equals("") && !l3Region.equals("")) {
				sb.append(l2CityProvince).append(", ").append(l3Region);
			} else {
				sb.append(l2CityProvince).append(l3Region);
			}
		}
		if (!l4Country.equals("") || !l5Zip.equals("")) {
			// Tests the whole builder rather than the street, so a newline follows either an
			// earlier street or an earlier city line.
			if (!sb.toString().equals("")) {
				sb.append("\n");
			}

			if (!l4Country.equals("") && !l5Zip.equals("")) {
				sb.append(l4Country).append(", ").append(l5Zip);
			} else {
				sb.append(l4Country).append(l5Zip);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds one comma-separated line from the selected parts only. With showStreet and l4country
	 * true, street "1 Main St" and country "Canada" give "1 Main St, Canada".
	 */
	public final String addressLine(boolean showStreet, boolean l2cityprovince,
			boolean l3region, boolean l4country, boolean l5zip) {
		String l1 = address_street();
		String l2CityProvince = addressCity();
		String l3Region = addressProvince();
		String l4Country = addressCountry();
		String l5Zip = addressZip();

		String line = "";
		line = append_String(line, showStreet, l1);
		line = append_String(line, l2cityprovince, l2CityProvince);
		line = append_String(line, l3region, l3Region);
		line = append_String(line, l4country, l4Country);
		line = append_String(line, l5zip, l5Zip);

		return line;
	}

	/**
	 * Adds appendThis only when append is set and the part is non-empty, and puts a comma only
	 * after existing text. appendThis must not be null, since equals is called on it.
	 */
	public static String append_String(String string, boolean append,
			String appendThis) {
		if (append && !appendThis.equals("")) {
			if (!string.equals("")) {
				string += ", ";
			}
			string += appendThis;
		}

		return string;
	}

	/**
	 * Return the description
	 */
	public String description() {
		return getString("description", "");
	}

	/**
	 * Return the Phone for this venue
	 */
	public String phone() {
		return getString("phone", "");
	}
	
	/**
	 * Return the ref to a top filter for this venue
	 * 
	 * @return int, the ref to the top level category
	 */
	public int topFilterRef() {
		// Defaults to -2, which differs from the -1 that placesQuery and place_events treat as
		// "any filter".
		return getInt("top_filter_ref", -2);
	}

	/**
	 * Return the URL to the picture marker (multipurpose pin)
	 * 
	 * @return String
	 */
	public String pinPictureUrl() {
		return getString("pin_picture_url");
	}

	/**
	 * Return the title
	 */
	public String title() {
		return getString("title", "");
	}

	/**
	 * Return the subtitle
	 */
	public String subtitle() {
		return getString("subtitle", "");
	}
	
	@Override
	public boolean isFavorite(Context c) {
		return VenueFavorites.isFavorite(c, this.mSerial);
	}

	@Override
	public void setFavorite(Context c) {
		VenueFavorites.addVenue(c, this);
	}

	@Override
	public void removeFavorite(Context c) {
		VenueFavorites.deactivateVenue(c, this.mSerial);
	}

	@Override
	public boolean invertFavorite(Context c) {
		return VenueFavorites.invertVenueFavorite(c, this);
	}

	public static Cursor favoritesCursor(Context context) {
		return VenueFavorites.getVenuesByNameCursor(context);
	}
	
	public static SqlCursorLoader favoritesCursorLoader(Context context) {
		return VenueFavorites.getVenuesByNameCursorLoader(context);
	}
	
	/**
	 * Return a cursor that selects venues
	 * 
	 * @return Cursor, that selects Venues
	 */
	public static SQLiteCursor venues() {
		SQLiteCursor v = null;
		try {
			// The serial is aliased to _id, the column name Android's CursorAdapter expects.
			v = (SQLiteCursor) Database.DB.query("SELECT serial AS _id FROM " + TABLE_NAME + " ORDER BY name", null);
		} catch (Throwable t) {
			Logger.e(TAG + ".venues()", t.toString());
		}
		return v;
	}

	/**
	 * Return the number of venues
	 * 
	 * @return int - number of venues
	 */
	public static int nb_venues() {
		int nb_venues = 0;
		try {
			// COUNT always yields one row, so the first row holds the total; on any failure the
			// method logs and returns 0.
			SQLiteCursor nb = (SQLiteCursor) Database.DB.query("SELECT COUNT(serial) FROM " + TABLE_NAME);
			if (null != nb && nb.moveToFirst()) {
				nb_venues = nb.getInt(0);
			}
			nb.close();
		} catch (Throwable t) {
			Logger.e(TAG + ".nb_venues()", t.toString());
		}
		return nb_venues;
	}

	/**
	 * Return number of events for ID-specified venue
	 * 
	 * @return int - number of events
	 */
	public final int nb_events() {
		int nb_events = 0;
		try {
			// The join on v.serial counts the events whose venue column equals this serial. The
			// loop keeps the value of the single COUNT row.
			SQLiteCursor nbCursor = (SQLiteCursor) Database.DB
					.query("SELECT COUNT(e.serial) FROM event"
							+ " e JOIN " + Venue.TABLE_NAME + " v ON e.venue=v.serial WHERE v.serial=" + serial());

			while (nbCursor.moveToNext()) {
				nb_events = nbCursor.getInt(0);
			}

			nbCursor.close();
		} catch (Throwable t) {
			Logger.e(TAG + ".nb_events()", t.toString());
		}
		return nb_events;
	}

	public String nextEvent() {
		String nextEvent = null;
		try {
			// Picks events starting now or later, earliest first. The comparison is against a
			// quoted SqliteDB.datetime string, so the stored time_start must use the same text
			// format to sort correctly.
			SQLiteCursor nbCursor = (SQLiteCursor) Database.DB.query("SELECT "
					+ "time_start, time_stop, name" + " FROM "
					+ "event" + " WHERE " + "venue" + "="
					+ serial() + " AND " + "time_start" + " >= '"
					+ SqliteDB.datetime(new Date()) + "'" + " ORDER BY "
					+ "time_start");

			if (nbCursor.moveToFirst()) {
				try {
					// A bad format pattern throws IllegalArgumentException, which is caught
					// inside, so the cursor is still closed and null is returned.
					SimpleDateFormat nextStart = new SimpleDateFormat(Model.CONTEXT
							.getString(R.string.map_box_line_2_time_start_format));
					SimpleDateFormat nextStop = new SimpleDateFormat(Model.CONTEXT
							.getString(R.string.map_box_line_2_time_stop_format));

					String nextEventTimeStart = nextStart.format(DateUtil
							.datetime_from_iso(nbCursor.getString(0)));
					String nextEventTimeStop = nextStop.format(DateUtil
							.datetime_from_iso(nbCursor.getString(1)));

					// Produces the localized count text for all of this venue's events, followed
					// by "start-stop name" of the next one.
					nextEvent = Model.CONTEXT.getString(
							R.string.x_events_next, nb_events())
							+ nextEventTimeStart + "-" + nextEventTimeStop
							+ " " + nbCursor.getString(2);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			nbCursor.close();
		} catch (Throwable t) {
			Logger.e(TAG + ".nextEvent()", t.toString());
		}
		return nextEvent;
	}

	public Event firstEvent() {
		Event firstEvent = null;
		try {
			// Earliest event by time_start, with no date limit, so a past event can be returned.
			SQLiteCursor nbCursor = (SQLiteCursor) Database.DB.query("SELECT "
					+ "serial" + " " + " FROM " + "event"
					+ " WHERE " + "venue" + "=" + serial()
					+ " ORDER BY " + "time_start");

			if (nbCursor.moveToFirst()) {
				try {
					firstEvent = new Event(nbCursor.getInt(0));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			nbCursor.close();
		} catch (Throwable t) {
			Logger.e(TAG + ".firstEvent()", t.toString());
		}
		return firstEvent;
	}

	
	/**
	 * Return the parameters for the places() parameterized clause: the start
	 * datetime and the datetime one day later, in the standard SQLite form
	 * 
	 * @return String[] containing the 2 parameters
	 */
	public static String[] list_venues_params(Date date_filter_assoc) {
		// The window is [date, date + 86400000 ms), that is 24 × 60 × 60 × 1000 ms. A date at
		// 00:00 on a day gives that day's 00:00 and the next day's 00:00.
		return new String[] {
				SqliteDB.datetime(date_filter_assoc),
				SqliteDB.datetime(new Date(date_filter_assoc.getTime() + 86400000L)) };
	}

	/**
	 * Generate the DB query for places pins on the map, for any top filter
	 */
	public static SqlQuery placesQuery(Context context, final Date dateWindowStart, int zoomlevel) {
		// Uses -1 for the top filter and null for the bounding box, so only the date, zoom level
		// and selected categories restrict the pins.
		return placesQuery(context, dateWindowStart, -1, zoomlevel, null);
	}

	/**
	 * Generate the DB query for places pins on the map; optionally filter by a
	 * given top-filter; optionally filter by a given bounding box {@link RectF}
	 */
	public static SqlQuery placesQuery(Context context, Date dateWindowStart, int topVenueRef, int zoomlevel,
			RectF boundingBox) {
		// Each optional filter adds its clause only when its argument is set: a null date skips
		// the event join, and -1 skips the zoom or top-filter clause. The selected venue
		// categories are always applied.
		SqlQuery res = new SqlQuery();

		res.sql = "SELECT DISTINCT(v.serial) AS venue FROM " + TABLE_NAME + " v";
		
		// "1" is an always-true WHERE, so each later clause can begin with AND even when no top
		// filter is given.
		String orClause = "1";
		
		if (dateWindowStart != null) {
			// A venue with several events gets several joined rows; DISTINCT on the serial
			// collapses them to one pin.
			res.sql += " JOIN event e ON e.venue=v.serial";
		}
		
		if (zoomlevel != -1) {
			res.sql += " JOIN venue_category vc ON v.venue_category_ref=vc.serial";
		}
		if (topVenueRef != -1) {
			orClause = " v." + KEY_TOP_FILTER_REF + "="+ topVenueRef;
		}
		res.sql += " WHERE " + orClause;
		res.sql += venueCategoryFilters(context);

		if (dateWindowStart != null) {
			// ?1 and ?2 are bound to the one-day window from list_venues_params, and selectionArgs
			// is only set on this path.
			res.sql += " AND e.time_start >= ?1" + " AND e.time_start < ?2";
			res.selectionArgs = list_venues_params(dateWindowStart);
		}

		if (zoomlevel != -1) {
			// Keeps categories whose inclusive zoom range holds the level. With min 10 and max 15,
			// zoom 12 matches and zoom 16 does not.
			res.sql += " AND " + "vc.pin_zoomlevel_min" + "<=" + zoomlevel + " AND vc."
					+ "pin_zoomlevel_max" + ">=" + zoomlevel  ;
		}
		
		if (boundingBox != null) {
			// left and right are compared with longitudes and bottom and top with latitudes, so
			// top must hold the northern (larger) latitude.
			res.sql += " AND v.gps_long >= " + boundingBox.left 
			+ " AND v.gps_long <= " + boundingBox.right 
			+ " AND v.gps_lat >= " + boundingBox.bottom
			+ " AND v.gps_lat <= " + boundingBox.top;
		}
		
		return res;
	}

	/**
	 * Return a cursor that selects all venues - matched against start and stop
	 * date of UI - matched to top filter (escape with any = -1)
	 */
	public static Cursor places(Context context, final Date dateWindowStart, final int topFilterSerialFilter) {
		Cursor c = null;

		// Query db for the current select and parameters strings
		SqlQuery sq = placesQuery(context, dateWindowStart, topFilterSerialFilter, -1, null);

		// Called with zoom -1 and no bounding box, so neither the category join nor the box clause
		// is added.
		try {
			c = Database.DB.query(sq.sql, sq.selectionArgs);
		} catch (Throwable t) {
			Logger.e(TAG + ".places(Date, " + topFilterSerialFilter + ")", t.toString());
		}

		return c;
	}
	
	public static SqlCursorLoader placesCursorLoader(Context context, 
			final Date dateWindowStart, final int topFilterSerialFilter, int zoomlevel,
			RectF boundingBox) {
		SqlQuery sq = placesQuery(context, dateWindowStart, topFilterSerialFilter, zoomlevel, boundingBox);
		
		// The loader gets the raw SQL and arguments and runs them itself, so errors here are not
		// caught as in places().
		return new SqlCursorLoader(context, Database.DB.get_sqlite_database(), sq.sql, sq.selectionArgs);
	}

	public SQLiteCursor sponsors() {
		SQLiteCursor sponsors = null;
		try {
			// DISTINCT removes duplicates when a sponsor has several links to this venue; the
			// serial is bound to ?1.
			String query ="select distinct(sponsor.serial) from sponsor "
				+" join sponsor_venue_links link on sponsor.serial = link.sponsor "
				+" where link.venue=?1";
			sponsors = (SQLiteCursor) Database.DB.query(query, new String[]{String.valueOf(serial())});
		} catch(Throwable t) {
			Logger.e(TAG + ".sponsors()", t.toString());
		}
		return sponsors;
	}
	
	/**
	 * For a selection of [3, 7] this returns " AND (  v.venue_category_ref=3  OR
	 * v.venue_category_ref=7  ) ". An empty selection returns "", so no category restriction is
	 * added.
	 */
	private static String venueCategoryFilters(Context context) {
		String filters = "";
		
		// append all the selected filters
		ArrayList<Integer> categories = VenueCategory.getSelected(context);

		for (Integer serial : categories) {

			if (! filters.equals("")) {
				filters += " OR ";
			}

			filters += " v.venue_category_ref=" + serial.intValue() + " ";
		}

		if (! filters.equals("")) {
			filters = " AND ( " + filters +" ) ";
		}

		return filters;
	}

	
	/**
	 * Lists one venue's events within the one-day window starting at display_date. A categories
	 * value such as "2,5" is placed unquoted in an IN list. A venueCategory_serial of -1 skips the
	 * top-filter clause.
	 */
	public static SQLiteCursor place_events(Date display_date, int venueCategory_serial, long venue_serial, String categories) {
		SQLiteCursor cursor = null;

		try {
			String venueCategoryClause = "1";

			if (venueCategory_serial != -1) {
				venueCategoryClause = " e.top_filter_ref=" + venueCategory_serial;
			}

			String joinCategoryStr = "";

			if (!TextUtils.isEmpty(categories)) {
				joinCategoryStr = " JOIN event_event_category_links ON "
					+ "e.serial = event_event_category_links.event";
			}

			// The replace call rewrites the join into " JOIN event e ON e.venue=v.serial".
			String query = "SELECT v.name, e.time_start, e.name, e.time_display, e.serial FROM venue v" 
				+ " JOIN e ON e.venue=v.serial".replace(" JOIN e", " JOIN event e")
				+ joinCategoryStr
				+ " WHERE e.venue=" + venue_serial 
				+ " AND e.time_start >= ?1"
				+ " AND e.time_start < ?2" 
				+ " AND " + venueCategoryClause
				+ (!TextUtils.isEmpty(categories) ? " AND " 
						+ "event_event_category_links.event_category"
						+ " in (" + categories + ")" : "")
				+ " ORDER BY e.time_start";

			cursor = (SQLiteCursor) Database.DB.query(query, list_venues_params(display_date));
		} catch (Throwable t) {
			Logger.e(TAG + ".place_events(Date, " + venueCategory_serial + ", " + venue_serial + ")", t.toString());
		}
		return cursor;
	}

	public static SQLiteCursor scavengerHuntVenues() {
		SQLiteCursor c = null;

		// Selects venues whose top_filter_venue_ref matches a scavenger-type top filter; ORDER BY
		// 2 sorts by name.
		String query = "SELECT serial as _id, name "
			+ " FROM venue "
			+ " WHERE venue.top_filter_venue_ref = " 
			+   "   (SELECT distinct serial FROM top_filter_venue WHERE map_type like 'scavenger') " 
			+ "ORDER BY 2";

		try {
			c = (SQLiteCursor) Database.DB.query(query);
		} catch (Throwable t) {
			Logger.e(TAG + ".scavengerHuntVenues()", t.toString());
		}

		return c;
	}

	public final SQLiteCursor subvenues() {
		SQLiteCursor c = null;

		// Direct children only; this venue's serial is bound to ?1.
		String query = "select serial from venue where parent_ref = ?1 ORDER BY name";

		try {
			c = (SQLiteCursor) Database.DB.query(query, new String[]{String.valueOf(serial())});
		} catch (Throwable t) {
			Logger.e(TAG + ".subvenues()", t.toString());
		}

		return c;
	}
	
	public final SQLiteCursor events(Date start, Date stop) {
		// query() binds this serial to ?1 in the SQL that eventsQuery returns.
		return query(eventsQuery(start, stop));
	}

	// The venue's events as events() finds them, with the columns that EventAdapter reads
	public final SQLiteCursor eventsWithDetails() {
		// Reuses the events() SQL as a subquery to select the event serials, then fetches the full
		// projection. The LEFT JOIN keeps events that have no matching venue row.
		return query("SELECT " + Event.PROJECTION_EVENTS.columnsSql()
			+ " FROM event LEFT JOIN venue ON event.venue = venue.serial"
			+ " WHERE event.serial IN (SELECT _id FROM (" + eventsQuery(null, null) + "))"
			+ " ORDER BY event.time_start");
	}

	/**
	 * Chooses the event set from the venue's place in the hierarchy. With parent_ref 0 or less it
	 * matches event.venue_main_ref. For a floorplan it takes events at venues whose parent is this
	 * venue. Otherwise it takes events held at this venue itself.
	 */
	private String eventsQuery(Date start, Date stop) {
		String dateCriteria = "";
		// With both dates, an event matches if it starts or ends inside [start, stop]. With start
		// only, it matches if it starts after start or is running at start. With no start, no date
		// condition is added.
		if (start != null) {
			if (stop != null) {
			dateCriteria = "(event.time_start BETWEEN '" + SqliteDB.datetime(start) + "' AND '" + SqliteDB.datetime(stop) 
				+ "' or event.time_stop BETWEEN '" + SqliteDB.datetime(start) + "' AND '" + SqliteDB.datetime(stop)  + "')";
			} else {
				dateCriteria = "(event.time_start > '" + SqliteDB.datetime(start) + "' or '" + SqliteDB.datetime(start) + "' between event.time_start and event.time_stop)"; 
			}
		}
		
		String query = null;
		if (parent_ref() <= 0) {
			query = "SELECT serial as _id, "
				+ " time_start "
				+ " FROM event "
				+ " WHERE event.venue_main_ref = ?1 "
				+ (dateCriteria.length() > 0 ? " AND " : "") + dateCriteria
				+ " ORDER BY 2";
		} else if (is_floorplan() >= 1) {
			query = "SELECT event.serial as _id, event.time_start FROM event "
				+ "JOIN venue as v "
				+ "WHERE event.venue = v.serial AND v.parent_ref = ?1 "
				+ (dateCriteria.length() > 0 ? " AND " : "") + dateCriteria
				+ " ORDER BY 2";
		} else {
			query = "SELECT serial as _id, "
				+ " time_start "
				+ " FROM event "
				+ " WHERE event.venue = ?1 "
				+ (dateCriteria.length() > 0 ? " AND " : "") + dateCriteria
				+ " ORDER BY 2";
		}
		return query;
	}

	/**
	 * Binds this venue's serial as the only argument, so every SQL string passed in must use ?1 as
	 * its one parameter. Errors are logged under the ".events()" tag.
	 */
	private SQLiteCursor query(String query) {
		SQLiteCursor c = null;
		try {
			c = (SQLiteCursor) Database.DB.query(query, new String[]{Integer.toString(serial())});
		} catch (Throwable t) {
			Logger.e(TAG + ".events()", t.toString());
		}

		return c;
	}

	public final boolean isScavengerHunt() {
		boolean scavengerHunt = false;

		int topFilterVenueRef = topFilterVenueRef();

		// Both -1 results from topFilterVenueRef skip the lookup and report false.
		if (topFilterVenueRef != -1) {
			// check whether the venue's top filter is a scavenger hunt map
			String query = "SELECT serial FROM top_filter_venue "
				+ "WHERE serial = ?1 "
				+ "AND map_type LIKE 'scavenger'";


			try {
				SQLiteCursor filter = (SQLiteCursor) Database.DB.query(query, new String[]{Integer.toString(topFilterVenueRef)});
				if (null != filter) {
					// Any matching row means the venue's top filter has map_type scavenger.
					if (filter.getCount() > 0) {
						scavengerHunt = true;
					}
					filter.close();
				}
			} catch (Throwable t) {
				Logger.e(TAG + ".isScavengerHunt()", t.toString());
			}
		}

		return scavengerHunt;
	}

	// Return cursor to related content
	final public SQLiteCursor events() {
		// No date criteria, so every event chosen by eventsQuery's venue rules is returned.
		return events(null, null);
	}

	/**
	 * All venue serials as _id, with no ordering; errors are logged under the ".venues()" tag.
	 */
	public static SQLiteCursor map() {
		SQLiteCursor c = null;
		try {
			c = (SQLiteCursor) Database.DB.query("SELECT serial AS _id "
					+ "FROM " + TABLE_NAME, null);
		} catch (Throwable t) {
			Logger.e(TAG + ".venues()", t.toString());
		}
		return c;
	}

	/**
	 * Single quotes are doubled, but the value is still a LIKE pattern, so % and _ act as
	 * wildcards. A null argument becomes the text "null". Since 0 is the not-found default, null
	 * is returned for no match or a venue with serial 0.
	 */
	public static Integer getSerialFromDeepLinkSerial(String deepLinkSerial) {
		// quotes are doubled so the value stays inside the SQL string literal
		String escapedSerial = String.valueOf(deepLinkSerial).replace("'", "''");
		int venueSerial = db_int("SELECT serial FROM venue WHERE deep_link_serial LIKE '" + escapedSerial + "'", 0);
		return venueSerial == 0 ? null : venueSerial;
	}
	
	public final String original_serial() {
		return getString("original_serial", null);
	}
	
	/* CONSTRUCT */
	public Venue(int serial) {
		// The address, coordinate, parent and floorplan fields are set by HYDRATION_QUERY's onRow,
		// not by this constructor.
		super(serial, TABLE_NAME);
	}

	/* HYDRATION */
	private final static RowQuery HYDRATION_QUERY = new RowQuery(
		"SELECT name"
			+ ", address_street"
			+ ", gps_lat"
			+ ", gps_long"
			+ ", picture_url"
			+ ", picture_big_url"
			+ ", parent_ref"
			+ ", is_floorplan"
			+ " FROM " + TABLE_NAME + " WHERE serial = ?1" )
	{
		// Label for one hydration run; for serial 42 it gives "hydrate( 42 )".
		String signature(DataObject d) {
			return new StringBuffer("hydrate( ").append(d.serial()).append(" )").toString();
		}

		// Column indexes follow the SELECT order, from 0 for name to 7 for is_floorplan, so adding
		// a column means updating both the SELECT and these reads.
		void onRow(DataObject d, Cursor c) throws SQLException {
			final Venue v = (Venue)d;
		
			v.mName = SqliteDB.utf8(c, 0);
			v.address_street_ = SqliteDB.utf8(c, 1);
			v.gps_lat_ = SqliteDB.doubleObj(c, 2);
			v.gps_long_ = SqliteDB.doubleObj(c, 3);
			v.mPicture_url = SqliteDB.string(c, 4, null);
			v.mPicture_big_url = SqliteDB.string(c, 5, null);
			v.parent_ref_ = c.getInt(6);
			v.is_floorplan_ = c.getInt(7);
		}
	};

	/**
	 * Runs the single-row hydration query for this venue's serial, bound to ?1.
	 */
	final void do_hydrate() {
		HYDRATION_QUERY.run(this);
	}
}
