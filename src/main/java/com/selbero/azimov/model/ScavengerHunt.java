/*
 * Answers scavenger hunt questions from two sources: the venue table in the database and a
 * comma-separated string of checked-in venue ids kept in the "prefs" store under one key. checkIn
 * appends an id to that string, isCheckedIn and isHuntCompleted parse it back into a list, and
 * clearCheckedIn resets it to empty. The hunt counts as complete only when every venue the
 * database returns as a hunt venue appears in the list.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;

import com.selbero.azimov.Settings;
import com.selbero.azimov.WebViewScavenger_Activity;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class ScavengerHunt {


	public static final String KEY_SCAVENGER_FORM_COMPLETED = "KEY_SCAVENGER_FORM_COMPLETED";

	public static final String TAG = "ScavengerHunt";	
	
	// memoization for topFilterSerial
	private static int sTopFilterSerial = -2;

	/**
	 * Gets the scavenger hunt nominal "top filter"
	 */
	public static int topFilterSerial(){

		// Only a value of 0 or more is treated as cached; the starting -2 falls through to the
		// query.
		if (sTopFilterSerial > -1){
			return sTopFilterSerial;
		}

		int topFilterSerial = -1;

		String qry = "select top_filter_ref from venue where is_scavenger_hunt = 1 limit 1";
		try{
		SQLiteCursor c = (SQLiteCursor) Database.DB.query(qry);
		if (c.moveToFirst()){
			topFilterSerial = c.getInt(0);
		}
		c.close();
		}catch(Throwable t){
			Logger.e("ScavengerHunt.topFilterSerial()", t.toString());
		}
		 
		// -1 comes back when no hunt venue row exists or the query throws.
		return topFilterSerial;

	}

	/**
	 * Checks if the hunt has been completed (visited all venues)
	 */
	public static boolean isHuntCompleted(Context c) {

		final String checkedInVenues = Prefs.getInstance(c).get("ScavengerHuntCheckedInVenues", "");

		if (checkedInVenues.length() > 0){

			final ArrayList<String> venueArrList = new ArrayList<String>(Arrays.asList(checkedInVenues.split(",")));

			SQLiteCursor  allVenuesVisited = Venue.scavengerHuntVenues();
			// Example: stored "3,7" against hunt venues 3, 7 and 9 gives 3 > 2, so false without
			// reading any rows; a null cursor also means false.
			if (allVenuesVisited == null || allVenuesVisited.getCount() > venueArrList.size()){
				return false;
			}else{
				boolean matchesAll = true;
				while (matchesAll && allVenuesVisited.moveToNext()){
					final String serial = allVenuesVisited.getString(0);
					if (!venueArrList.contains(serial)){
						matchesAll = false;
					}
				}
				
				return matchesAll;
			}

		}

		return false;
	}



	/**
	 * Clears hunt progress (venue checkins)
	 */
	public static void clearCheckedIn(Context c){
		Prefs.getInstance(c).put("ScavengerHuntCheckedInVenues", "");
	}


	/**
	 * checks in by a venue id
	 */
	public static void checkIn(Context c, int id) {
		final String checkedInVenues = Prefs.getInstance(c).get("ScavengerHuntCheckedInVenues", "");

		// The length check keeps an empty store from becoming a list that holds one empty string.
		final ArrayList<String> venueArrList = checkedInVenues.length() > 0 ? new ArrayList<String>(Arrays.asList(checkedInVenues.split(","))) : new ArrayList<String>();

		final String venueIdStr = String.valueOf(id);;

		// add this venue if not already there
		if (! venueArrList.contains(venueIdStr)){
			venueArrList.add(venueIdStr);
			Prefs.getInstance(c).put("ScavengerHuntCheckedInVenues", ArrayUtil.joinArrayList(venueArrList, ","));
		}
	}

	/**
	 * is checked in venue?
	 */
	public static boolean isCheckedIn(Context c, int id) {
		final String checkedInVenues = Prefs.getInstance(c).get("ScavengerHuntCheckedInVenues", "");

		// An empty store splits to a single empty string, which no venue id equals, so the result
		// is false.
		final ArrayList<String> venueArrList = new ArrayList<String>(Arrays.asList(checkedInVenues.split(",")));

		final String venueIdStr = String.valueOf(id);;

		return venueArrList.contains(venueIdStr);
	}


	
	/**
	 * Launches the web view with the "completed registration" form
	 */
	public static void launchScavengerHuntCompletedForm(Activity activity) {

		final String url = Settings.getString("INFO_scavenger_hunt_register_url");

		Intent i = new Intent(activity, WebViewScavenger_Activity.class);

		i.putExtra("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", url);

		activity.startActivity(i);
	}



}
