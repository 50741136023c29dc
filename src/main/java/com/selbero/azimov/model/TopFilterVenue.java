package com.selbero.azimov.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.preference.PreferenceManager;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Logger;

/**
 * TopFilterVenue represents a top filter tab in Venue activity
 * 
 * 
 */
public final class TopFilterVenue extends DataObject {

    // an index representing the value of the first element in the tabhost.
    public static final int FIRST_ITEM = 1;

    private static final String TAG = "TopFilterVenue";

    // key for the shared preferences that will contain the last selected
    // top filter tab
    public static final String PREF_NAME = "topfiltervenue";
    public static final String KEY_SERIAL = "com.selbero.azimov.model." + TAG + ".KEY_SERIAL";

    public static final String MAP_TYPE_AREA = "area";
    public static final String MAP_TYPE_SCAVENGER_HUNT = "scavenger";

    // an intent filter that client can listen to in order to detec changes
    public static final String INTENT_ACTION_URI = "com.selbero.azimov.model." + TAG
	    + ".INTENT_URL";

    private static final String TABLE_NAME = "top_filter_venue";

    private static final RowQuery HYDRATION_QUERY = new RowQuery(
	    "SELECT name, tiles_id, map_type, central_gps_lat, central_gps_lng, central_gps_zoom_level, central_gps_zoom_min, central_gps_zoom_max FROM "
		    + TABLE_NAME + " WHERE serial = ?1") {

	@Override
	void onRow(DataObject object, Cursor cursor) throws SQLException {

	    TopFilterVenue self = (TopFilterVenue) object;

	    int index = 0;

	    self.mName = cursor.getString(index++);
	    self.mTilesId = cursor.getInt(index++);
	    self.mMapType = cursor.getString(index++);
	    self.mCentral_gps_lat = cursor.getFloat(index++);
	    self.mCentral_gps_lng = cursor.getFloat(index++);
	    self.mCentral_gps_zoom_level = cursor.getInt(index++);
	    self.mCentral_gps_zoom_min = cursor.getInt(index++);
	    self.mCentral_gps_zoom_max = cursor.getInt(index++);
	}

	@Override
	String signature(DataObject object) {
	    return new StringBuffer("hydrate( ").append(object.serial()).append(" )")
		    .toString();
	}
    };

    public TopFilterVenue(int serial) {
	super(serial, TABLE_NAME);
    }

    /**
     * Broadcasts a message to any client that a change has happened to the top
     * filters
     * 
     * @param ctx
     *            the context that will issue the broadcast
     * @param tabSerial
     *            the serial id of the top filter that has been selected by the
     *            user
     */
    public static void broadcastChange(Context ctx, int tabSerial) {

	if (ctx != null) {
	    Intent intent = new Intent();
	    intent.setAction(TopFilterVenue.INTENT_ACTION_URI);
	    intent.putExtra(TopFilterVenue.KEY_SERIAL, tabSerial);
	    ctx.sendBroadcast(intent);
	}
    }

    /**
     * Retrieves the last selected TopFilterVenue tab from the shared
     * preferences
     * 
     * @param ctx
     * @return the first element of the tabhost or the selected one by
     *         the user
     */
    public static int getTabIdFromPrefs(Context ctx) {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	
	// check if a top filter should be the first item of the tabhost
        return prefs.getInt(PREF_NAME, getFirstItem(ctx));
    }

    /**
     * Determines the first item of the tabhost: the scavenger hunt tab if
     * there is one
     * 
     * @param ctx
     * @return FIRST_ITEM or the number of the scavenger hunt tab
     */
    private static int getFirstItem(Context ctx) {

	// A serial of 0 is treated as "no scavenger hunt", so a row with serial 0 would never be
	// chosen as the first item.
	long topFilterSerial = db_int(
		"SELECT serial FROM " + TABLE_NAME + " WHERE map_type LIKE '"
			+ MAP_TYPE_SCAVENGER_HUNT + "'", 0);

	// if a scavenger hunt is found, then we should get the position of the
	// scavenger hunt in the list in order to set it now as first element
	// in the tabhost
	if (topFilterSerial != 0) {
	    // Converts the serial into its 1-based tab position; for sorted serials {2, 5, 9} and a
	    // hunt at 5, this returns 2.
	    return getTopfilterNumberBySerial((int) topFilterSerial, false);
	}
	
	// otherwise we should use default
	return FIRST_ITEM;
    }

    /**
     * Retrieves the number of a TopFilterVenue specifying its serial value 
     * 
     * @param serial		the serial value of the TopFilterVenue tab
     * @param addAll		to be set TRUE in case we add the ALL option in the list
     * @return          	the number of the tab
     */
    private static int getTopfilterNumberBySerial(int serial, boolean addAll) {
	// by default we will return the first tab, unless addAll is true, then 
	// the order from 1 which is ALL
	int n = FIRST_ITEM;
	
	SQLiteCursor cursor = null;
	try {
	    cursor = (SQLiteCursor) Database.DB
		    .query("SELECT serial FROM " + TABLE_NAME + " ORDER BY serial");

	    int x = 0;
	    if (addAll) {
		// With addAll, counting starts after the "all" slot, so for sorted serials {2, 5, 9}
		// serial 5 maps to position 3 instead of 2.
		x = FIRST_ITEM;
		while (cursor.moveToNext()) {
		    x++;
		    if (cursor.getInt(0) == serial) {
			n = x;
		    }
		}
	    }
	    else {
		while (cursor.moveToNext()) {
		    x++;
		    if (cursor.getInt(0) == serial) {
			n = x;
		    }
		}
	    }
	} 
	catch (Throwable t) {
	    Logger.e(TAG + ".getTopFilterNumberBySerial(" + serial + ", " + addAll + ")", 
		    t.toString());
	} 
	finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return n;
    }
    
    /**
     * Retrieves the serial of the selected top filter venue
     * 
     * @param ctx
     *            the current context
     * @return the serial of the selected top filter venue, or -1
     */
    public static int getTopFilterSerialFromPrefs(Context ctx) {
    	
    	int topFilterVenueSerialSelected = -1;
    	// check if top filter venue is configured	
    	if (Settings.getBoolean("CONFIG_enable_venue_tab_top_filter_venue", false)) {
    		int topFilterVenueTabId = getTabIdFromPrefs(ctx);
    		// The stored value is a 1-based tab number, not a serial, so it is mapped through the
    		// serial list sorted by serial.
    		topFilterVenueSerialSelected = getTopFilterSerialByNumber(topFilterVenueTabId, false);
    	}
    	
    	return topFilterVenueSerialSelected;
    }
    
    /**
     * Retrieves the Map Type of the selected top filter venue.
     * 
     * @param ctx
     *            the current context
     * @return the map type of the top filter
     */
    public static String getTopFilterMapTypeFromPrefs(Context ctx) {
    	
    	// When nothing is selected, this hydrates a TopFilterVenue with serial -1.
    	return (new TopFilterVenue(getTopFilterSerialFromPrefs(ctx))).getMapType();
    	
    }

    /**
     * Stores the selected tab id into the preferenced file in
     * order
     * to retrieve it later
     * 
     * @param ctx
     *            the current context
     * @param tabSerial
     *            the tab id
     */
    public static void saveTabIdToPrefs(Context ctx, int tabSerial) {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	SharedPreferences.Editor e = prefs.edit();
	// Shares the PREF_NAME key with getTabIdFromPrefs; the value stored is a tab number, not a
	// serial.
	e.putInt(PREF_NAME, tabSerial);
	e.commit();
    }

    @Override
    final void do_hydrate() {
	HYDRATION_QUERY.run(this);
    }

    /**
     * Gets the tiles id related to this filter
     */
    public int getTilesId() {
	// Every getter re-runs the hydration query, so each call costs one database read.
	do_hydrate();
	return mTilesId;
    }

    /**
     * Gets the map type related to this filter
     */
    public String getMapType() {
	do_hydrate();
	return mMapType;
    }

    /**
     * Gets the central latitude of this filter
     */
    public float getCentral_gps_lat() {
	do_hydrate();
	return mCentral_gps_lat;
    }

    /**
     * Gets the central longitude of this filter
     */
    public float getCentral_gps_lng() {
	do_hydrate();
	return mCentral_gps_lng;
    }

    /**
     * Get the center's zoom level for this filter
     */
    public int getCentral_gps_zoom_level() {
	do_hydrate();
	return mCentral_gps_zoom_level;
    }

    /**
     * Checks if this filter has Gps Values
     */
    public boolean isGpsValid() {
	do_hydrate();
	// Treats 0 as "unset", so a real coordinate of exactly 0, such as on the equator, counts as
	// invalid.
	return mCentral_gps_lat != 0 && mCentral_gps_lng != 0
		&& mCentral_gps_zoom_level != 0;
    }

    /**
     * Gets the central minimum zoom level for this filter
     */
    public int getCentral_gps_zoom_min() {
	do_hydrate();
	return mCentral_gps_zoom_min;
    }

    /**
     * Gets the central maximum zoom level for this filter
     */
    public int getCentral_gps_zoom_max() {
	do_hydrate();
	return mCentral_gps_zoom_max;
    }

    /**
     * Check if this filter has valid Gps Values for zooming
     */
    public boolean isGpsZoomValid() {
	do_hydrate();
	// A zoom bound of exactly 0 also counts as unset.
	return mCentral_gps_zoom_min != 0 && mCentral_gps_zoom_max != 0;
    }

    private int mTilesId;
    private String mMapType;
    private float mCentral_gps_lat;
    private float mCentral_gps_lng;
    private int mCentral_gps_zoom_level;
    private int mCentral_gps_zoom_min;
    private int mCentral_gps_zoom_max;

    /**
     * Returns the number of available filters
     */
    public static int topfilter_count() {
	return db_double("SELECT COUNT(*) FROM " + TABLE_NAME, 0.0).intValue();
    }

    /**
     * Returns whether there are no top filter venues.
     */
    public static boolean isEmpty() {
	return topfilter_count() == 0;
    }
    
    /**
     * Retrieves and returns an array with 
     * names of top filters sorted by serial
     * 
     * @param addAll
     * 				true if we want to add an extra element with name "All"
     */
    public static String[] getTopFilterNames(Context ctx, boolean addAll) {
    		
    		return TopFilter.getTopFilterNames(ctx, addAll, TABLE_NAME);
    }
    
    /**
     * Retrieves and returns an array with all the TopFilter Serials in the 
     * database.
     * 
     * @param addAll
     * 			   true if we want to add an extra element with value -1
     */
    public static int[] getTopFilterSerials(boolean addAll) {
    		
    		return TopFilter.getTopFilterSerials(addAll, TABLE_NAME);
    }
    
    /**
     * Retrieves the Serial of a TopFilterVenue specifying its index in the list
     *
     * @param  number		the number of the TopFilterVenue tab
     * @param  addAll		TRUE if we add the ALL option in the list
     * @return          	the serial value of the tab
     */
    public static int getTopFilterSerialByNumber(int number, boolean addAll) {
    	int id = -1;
    	int[] tfSerials = getTopFilterSerials(addAll);
    	
    	// Without addAll, tab numbers start at 1, so tab 1 maps to index 0; with addAll, index 0
    	// is the "all" entry (-1).
    	if (!addAll) {
    		// take into account that the list will be zero based
    		number = number - 1;
    	}
 
    	// A number out of range, or a failed or empty lookup, gives -1.
    	if (tfSerials != null && tfSerials.length > 0 
    		&& number > -1 && number < tfSerials.length){
    		
    		id = tfSerials[number];
    	}
    	
    	return id;
    }
}
