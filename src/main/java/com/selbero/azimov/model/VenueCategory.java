/*
 * Reads venue categories and their venues from the local SQLite database and keeps the user's
 * category selection in shared preferences. A category object fills its name, picture URL and top
 * filter reference through HYDRATE_QUERY, which do_hydrate runs when accessors such as
 * top_filter_ref() call hydrate(). Static helpers build SqlQuery objects for category and venue
 * lists, and the same query feeds either a direct Cursor or an SqlCursorLoader, so both paths
 * return the same rows. The selection is stored as comma-joined serials under PREF_NAME;
 * setSelected writes that string and getSelected splits it.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.maps.GeoPoint;
import com.selbero.azimov.R;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;

public class VenueCategory extends DataObject {
	public static final String KEY_SERIAL = "venueCategorySerial";
	
	public static final String TABLE_NAME = "venue_category";
	private static final String TYPE = "venue_category";
	
	public static final String PREF_NAME = "com.selbero.azimov.model.VenueCategory.SELECTED";
	private static final String TAG = "VenueCategory";
	
	// map filters
	private int top_filter_ref_;

	/**
	 * onRow reads columns by position, so reordering this SELECT list means updating the indices
	 * 0, 1 and 2 below.
	 */
	static final RowQuery HYDRATE_QUERY = new RowQuery(
		"SELECT name, picture_url, top_filter_ref FROM "+TABLE_NAME+" WHERE serial = ?1")
	{
		@Override
		String signature(DataObject obj) { return new StringBuffer("hydrate( ").append(obj.serial()).append(" )").toString(); }

		@Override
		void onRow(DataObject obj, Cursor cursor) throws SQLException {
			VenueCategory venue_category = (VenueCategory) obj;
			venue_category.mName = cursor.getString(0);
			// Unlike name, picture_url goes through SqliteDB.string with null as the fallback
			// value.
			venue_category.mPicture_url = SqliteDB.string(cursor, 1, null);
			venue_category.top_filter_ref_ = cursor.getInt(2);
		}
	};

	public VenueCategory() {
		
	}
	public VenueCategory(int serial) {
		super(serial, TYPE);
	}
	
	@Override
	final void do_hydrate() {
		HYDRATE_QUERY.run(this);
	}
	
	/**
	 * Counts rows with COUNT(*), so an empty table yields true.
	 */
	public static boolean isEmpty() {
		return (venueCategoryCount() == 0);
	}
	
	public static int venueCategoryCount() {
		return Database.DB.getInt(TABLE_NAME, "COUNT(*)", 0);
	}

	public static String getName(int serial) {
		// The trailing null is the default passed to getString for this lookup by serial.
		return Database.DB.getString(TABLE_NAME, "name", "serial="+serial, null);
	}
	
	/**
	 * Hydrates first, so the field is filled from the database before it is returned.
	 */
	public final int top_filter_ref() {
		hydrate();
		return top_filter_ref_;
	}
	@Override
	public String picture_url() {
		return getString("picture_url");
	}
	public String pinPictureUrl() {
		return getString("pin_picture_url");
	}
	
	/**
	 * A topFilterSerial of -1 means no top-filter restriction.
	 */
	public static Cursor venueCategoriesCursor(Context context, boolean allFirst) {
		return venueCategoriesCursor(context, -1, allFirst);
	}
	
	public static SqlCursorLoader venueCategoriesCursorLoader(Context context, int topFilterSerial, boolean addAllOption) {
		SqlQuery query = venueCategoriesQuery(context, topFilterSerial, addAllOption);
		return new SqlCursorLoader(context, Database.DB.get_sqlite_database(), query.sql, query.selectionArgs);
	}
	
	/**
	 * Any failure while building or running the query is logged and null is returned, so callers
	 * must handle a null cursor.
	 */
	public static Cursor venueCategoriesCursor(Context context, int topFilterSerial, boolean allFirst) {
		Cursor venueCategoriesCursor = null;
		try {
			SqlQuery query = venueCategoriesQuery(context, topFilterSerial, allFirst);
			venueCategoriesCursor = Database.DB.query(query);
			
		} catch (Throwable t) {
			Logger.e("VenueCategory"+"venueCategoriesCursor(allFirst, " + topFilterSerial + ")", t.toString());
		}
		return venueCategoriesCursor;
	}
	
	public static SqlQuery venueCategoriesQuery(Context context, int topFilterSerial, boolean allFirst) {
		SqlQuery query = new SqlQuery();
		// The LEFT JOIN keeps categories with no venues; their COUNT(v.serial) is 0 because
		// unmatched rows have a NULL v.serial.
		query.sql = "SELECT vc.serial AS _id, COUNT(v.serial), vc.name, vc.picture_url, vc.sort_order FROM "+TABLE_NAME+" vc LEFT JOIN venue v ON v.venue_category_ref=vc.serial";
		
		if (topFilterSerial != -1) {
			query.sql += " WHERE vc.top_filter_ref = ?";
			// The single "?" is bound to the top filter serial as a string through selectionArgs.
			query.selectionArgs = new String[] { String.valueOf(topFilterSerial) };
		}
		
		if(allFirst)
			query.sql = "SELECT -1 as _id, (SELECT COUNT(serial) FROM venue), '"+context.getString(R.string.all)+"' as name, '' as picture_url, -1 as sort_order UNION "+query.sql;
		// GROUP BY 1 groups on _id so COUNT(v.serial) counts joined venues per category; rows
		// sort by name, then by that count.
		query.sql += " GROUP BY 1 ORDER BY 3,2 ASC";
		return query;
	}
	
	public static SQLiteCursor venues(int venueCategorySerial) {
		// Passing -1 leaves the top filter unrestricted.
		return venues(venueCategorySerial, -1);
	}

	public static SqlCursorLoader venuesCursorLoader(Context context, int venueCategorySerial, int topFilterSerial, int sortBy, Location loc) {
		SqlQuery query = venuesQuery(venueCategorySerial, topFilterSerial, sortBy, loc);
		return new SqlCursorLoader(context, Database.DB.get_sqlite_database(), query.sql, query.selectionArgs);
	}
	
	public static SqlQuery venuesQuery(int venueCategorySerial, int topFilterSerial, int orderBy, Location loc) {
		SqlQuery query = new SqlQuery();
		ArrayList<String> args = new ArrayList<String>();
		// The "1 = 1" defaults keep the WHERE clause valid when either filter is -1.
		String venue_category_ref_query = "1 = 1 ", top_filter_ref_query = " AND 1 = 1", orderTextSquaredDist = "", orderBySql = "v.name";
		// Placeholders are numbered in the order they are added, keeping args aligned: category 5
		// with filter 7 gives "v.venue_category_ref=?1 AND v.top_filter_ref = ?2" with args
		// ["5","7"], while filter 7 alone gives ?1 bound to "7".
		int argsIndex = 0;
		
		if (venueCategorySerial != -1) {
			argsIndex++;
			venue_category_ref_query = "v.venue_category_ref=?" + String.valueOf(argsIndex);
			args.add(String.valueOf(venueCategorySerial));
		}
		if (topFilterSerial != -1) {
			argsIndex++;
			top_filter_ref_query = " AND v.top_filter_ref = ?" + String.valueOf(argsIndex);
			args.add(String.valueOf(topFilterSerial));
		}
		
		// Sorting by distance needs a location; otherwise it falls back to name order. The value
		// is squared degree distance, enough for ordering, e.g. offsets 0.3 and 0.4 give 0.25.
		if (orderBy == SortBy.DISTANCE && loc != null) {
			orderTextSquaredDist = ", (((v.gps_lat-("+loc.getLatitude()+"))*(v.gps_lat - ("+loc.getLatitude()+")))" +
					" + ((v.gps_long-("+loc.getLongitude()+")) * (v.gps_long-("+loc.getLongitude()+")))) as squared_dist ";
			orderBySql = "squared_dist ASC";
		}
		
		// The second column repeats the requested category serial as a literal, -1 when
		// unfiltered. The location coordinates are written into the SQL text, not bound as
		// arguments.
		query.sql = "SELECT DISTINCT(v.serial) AS _id, '"+venueCategorySerial+"', v.name_index "+orderTextSquaredDist+
				"  FROM venue v"+
				" WHERE " + venue_category_ref_query + top_filter_ref_query + " ORDER BY "+orderBySql;
		
		// With both filters at -1, selectionArgs is left unassigned.
		if(argsIndex > 0) {
			query.selectionArgs = new String[argsIndex];
			args.toArray(query.selectionArgs);
		}
		
		return query;
	}
	
	/**
	 * Retrieve and process the associated venues
	 */
	public static SQLiteCursor venues(int venueCategorySerial, int topFilterSerial) {
		SQLiteCursor venuesCursor = null;
		
		try {
			String venue_category_ref_query = "1 = 1 ", top_filter_ref_query = " AND 1 = 1";
			
			if (venueCategorySerial != -1) {
				venue_category_ref_query = "v.venue_category_ref=" + venueCategorySerial;
			}
			
			if (topFilterSerial != -1) {
				top_filter_ref_query = " AND v.top_filter_ref = " + topFilterSerial;
			}
			
			// Same filtering as venuesQuery but with the values written into the SQL and always
			// ordered by name. Any failure is logged and null is returned.
			venuesCursor =  (SQLiteCursor) Database.DB.query("SELECT DISTINCT(v.serial) AS _id, '"+venueCategorySerial+"', v.name_index FROM venue v WHERE " + venue_category_ref_query + top_filter_ref_query + " ORDER BY v.name");
			
		} catch (Throwable t) {
			Logger.e("VenueCategory"+".venues( "+venueCategorySerial+" )", t.toString());

		}
		return venuesCursor;
	}
	
	public final int nbVenues() {
		int nb_venues = 0;
		try {
			SQLiteCursor cursor =
					(SQLiteCursor)Database.DB.query("SELECT COUNT(serial) FROM venue WHERE venue_category_ref = "+serial());

			// The COUNT query yields a single row, so the loop sets nb_venues once. On any
			// exception the error is logged and 0 is returned.
			while (cursor.moveToNext())
			{
				nb_venues = cursor.getInt(0);
			}
			cursor.close();
		}catch (Throwable t) {
			Logger.e("VenueCategory"+"nbVenues()", t.toString());
		}
		return nb_venues;
	}
	
	public GeoPoint getFirstVenueGeoLocation() {
		double latitude = 0.0, longitude = 0.0;
		try {			
			SQLiteCursor cursor = (SQLiteCursor)Database.DB.query("SELECT venue.gps_lat, venue.gps_long FROM venue WHERE venue_category_ref = "+serial());
			if(cursor != null) {
				// The loop body ends with break, so it acts as an if on the first row the query
				// returns. With no venues, or on error, 0.0, 0.0 reaches geoPointFromLatLon.
				while (cursor.moveToFirst())
				{
					latitude = cursor.getDouble(0);
					longitude = cursor.getDouble(1);
					break;
				}
				
				cursor.close();
			}
		} catch (Throwable t) {
			Logger.e("VenueCategory"+"getFirstVenueGeoLocation()", t.toString());						
		}
		return LocationUtil.geoPointFromLatLon(latitude, longitude);
	}
	
	/**
	 * Reset the preferences without removing the values in PREF_NAME
	 */
	public static void clearFiltersPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Cursor venueCategories = VenueCategory.venueCategoriesCursor(context, false);
		
		// Walks every category without the "all" row and removes keys such as
		// pref_venuefilter_12_enable. Each removal is committed on its own.
		while(venueCategories.moveToNext()) {
			int venueCategorySerial = venueCategories.getInt(0);
			String enableFilterKey = "pref_venuefilter_" + venueCategorySerial + "_enable";
			if(prefs.contains(enableFilterKey)) {
				prefs.edit().remove(enableFilterKey).commit();
			}
		}
	}
	
	/**
	 * Retrieve the selected VenueCategory objects from PREF_NAME
	 */
	public static ArrayList<Integer> getSelected(Context context) {
		ArrayList<Integer> selected = new ArrayList<Integer>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String serials_s = prefs.getString(PREF_NAME, "");
	    // An empty string means no selection. Otherwise "3,7" yields [3, 7], and a non-numeric
	    // piece makes Integer.valueOf throw NumberFormatException.
	    if(serials_s.length() > 0) {
	    	String[] values = serials_s.split(",");
	    	for(int i = 0; i < values.length; i++) { 
	    		selected.add(Integer.valueOf(values[i]));
	    	}
	    }
	    
	    return selected;
	}

	/**
	 * Clear the selected categories in the preferences
	 */
	public static void clearSelection(Context context) {
		// Stores the join of an empty list under PREF_NAME rather than removing the key.
		setSelected(context, new ArrayList<Integer>());
	}
	
	/**
	 * Update the values of PREF_NAME with the list of new serials
	 */
	public static void setSelected(Context context, ArrayList<Integer> serials) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		// Commas are the separator that getSelected splits on.
		String serials_s = ArrayUtil.joinArrayList(serials, ",");
		e.putString(PREF_NAME, serials_s);
		e.commit();
	}
}
