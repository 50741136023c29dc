package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.AzimovMapExtended_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.GenericMap_F;

/**
 * A class to handle display of multiple maps in the application. 
 */
public class GenericMap_Activity extends Azimov_Activity
										implements AzimovMapExtended_F.DaySelectorVisibilityListener {
	
	public static final String TAG = "EventType_ListABC_Activity";

	/**
	 * The map venue's serial.
	 */
	public static final String KEY_MAP_VENUE_SERIAL = "mapVenueSerial";
	
	
	/**
	 * The map overlay venue's serial.
	 */
	public static final String KEY_MAP_OVERLAY_VENUE_SERIAL = "mapOverlayVenueSerial";
	
	

	/**
	 * Tracks if it's a 'torch route'. 
	 */
	public static final String KEY_IS_TORCH = "isTorch";
	
	
	/**
	 * Tracks if it's a sports venue. 
	 */
	public static final String KEY_IS_SPORT = "isSport";
	
	
	/**
	 * The torch route KML url(s).
	 */
	public static final String KEY_MAP_TORCH_ROUTES = "kmlUrl";

	/**
	 * Serial of an event to focus on the map.
	 */
	public static final String KEY_MAP_EVENT_SERIAL = "mapEventSerial";

	/**
	 * A map item to focus on which is NOT an event.
	 */
	public static final String KEY_MAP_ITEM_LABEL = "mapItemLabel";
	public static final String KEY_MAP_ITEM_LAT = "mapItemLat";
	public static final String KEY_MAP_ITEM_LONG = "mapItemLong";
	public static final String KEY_MAP_ITEM_ICON = "mapItemIcon";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the base class reports that initialisation is still required, no layout or
		// fragments are set up here.
		if (requiresInit) return;

		// setup ABS
		this.setupActionBarSherlockWithProgress();

		// setup layout
		setContentView(R.layout.fragments_activity);

		// attach fragments
		if (savedInstanceState == null) {
			// setup fragment transactions
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			// attach the header bar
			if (!useActionBarSherlock) {
				ft.add(R.id.layout_actionbar, new ActionBar_F());
			}

			// attach content fragment
			GenericMap_F mMapFragment = new GenericMap_F();
			// The fragment receives the launching intent's extras as-is, so the KEY_MAP_* and
			// KEY_IS_* values set by launch() reach it unchanged.
			mMapFragment.setArguments(getIntent().getExtras());
			ft.add(R.id.layout, mMapFragment);

			// attach footer fragment
			if (!useActionBarSherlock) {
				FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
				mFooterTabbarFragment.setArguments(getIntent().getExtras());
				ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
			}
			// one commit for all the fragments of the transaction
			ft.commit();
		}
	}


	/**
	 * Always false, so the extended map fragment never shows its day selector in this activity.
	 */
	@Override
	public boolean isDaySelectorVisible() {
		return false;
	}
	
	
	
	/**
	 * Handles launching of generic map. 
	 * @param context
	 */
	public static void launch( 
								Context context, 
								long venueSerial, 
								boolean isTorch, 
								boolean isSport
								 ){		
		// Only the venue serial and the two flags are set; the overlay, torch route, event and map
		// item keys stay absent unless a caller adds them.
		Intent i = new Intent(context, GenericMap_Activity.class);
		i.putExtra(KEY_MAP_VENUE_SERIAL, venueSerial);
		i.putExtra(KEY_IS_TORCH, isTorch);	
		i.putExtra(KEY_IS_SPORT, isSport);
		
		context.startActivity(i);
	}
}
