/*
 * Shows venues as pins on a tiled street map, with an action bar, an optional top filter, a day
 * selector and a footer tab bar around it. The activity forwards every top-filter or day change to
 * the map fragment's show(), which queries venues for the selected day and filter and rebuilds the
 * pin overlay. Tapping a pin once focuses it and loads an event summary into its bubble, and
 * tapping the same pin again opens the venue screen. The action bar's locate button toggles
 * location tracking in the map fragment, and that state is carried across pause and resume.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.DaySelector_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.view.DaySelector;

import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Implements both filter-change callbacks, and both lead to the same map reload.
 */
public class Places_OSMap_Activity extends Azimov_Activity implements TopFilter_F.OnTopFilterChangedListener, DaySelector_F.OnDaySelectorChangedListener {

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		// Layout and fragments are set up only when the base class's requiresInit flag is false;
		// otherwise nothing is added after super.onCreate.
		if (!super.requiresInit) {
			// The action bar is replaced, not added, on every creation including recreation, so a
			// new bar built from current resources swaps out any restored one instead of stacking
			// on it.
			setContentView(R.layout.fragments_activity);
			
			// create static fragments  
			getSupportFragmentManager().beginTransaction().replace(R.id.layout_actionbar, this.getActionBar_f()).commit();
			
			// On recreation the fragment manager restores the fragments added earlier, so adding
			// them again here would duplicate them.
			if (savedState == null) {
				// load top filter
				if (!TopFilter.isEmpty()) { getSupportFragmentManager().beginTransaction().add(R.id.layout_topbar1, new TopFilter_F()).commit(); }
				// load day filter
				getSupportFragmentManager().beginTransaction().add(R.id.layout_topbar2,	new DaySelector_F()).commit();				
				// add main fragment  
				getSupportFragmentManager().beginTransaction().add(R.id.layout, new Places_OSMap_Activity.OSMapFragment()).commit();
				// add footer tabbar fragment
				FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F();
				// The footer receives this activity's intent extras as its arguments, which can be
				// null when the intent carried none.
				mFooterTabbar_f.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_tabbar,	mFooterTabbar_f).commit();	
			}
			
			// hide actionbar and tabbar in landscpae orientation
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Orientation is checked on each creation against the freshly inflated layout, so
				// after rotating back to portrait these containers are visible again.
				this.findViewById(R.id.layout_actionbar).setVisibility(View.GONE);
				this.findViewById(R.id.layout_footer_tabbar).setVisibility(View.GONE);
			}
		}		
	} // onCreate

	
	// reloads the places shown by the map fragment
	public void showMap() {
		// The main container may hold no fragment yet, because commits run asynchronously, or a
		// fragment of another type; in both cases the reload is skipped.
		Fragment layout_map = getSupportFragmentManager().findFragmentById(R.id.layout);
		if (( layout_map != null) && (layout_map instanceof Places_OSMap_Activity.OSMapFragment)) {			
			((Places_OSMap_Activity.OSMapFragment) layout_map).show();
		}		
	} //showMap	
	
	// onTopFilterChanged - defined in TopFilter_F.OnTopFilterChangedListener
	@Override
	public void onTopFilterChanged() {
		// Both filter callbacks share this single reload path.
		showMap();
	} //onTopFilterChanged
	
	// onDaySelectorChanged - defined in DaySelector_F.OnDaySelectorChangedListener
	@Override	
	public void onDaySelectorChanged() {
		showMap();
	} //onDaySelectorChanged	
	
	
	// create and return ActionBar_F fragment
	private ActionBar_F getActionBar_f() {
		// Buttons are added in the order filters, locate, list, add pin, and only the list button
		// is unconditional.
		ActionBar_F actionBar_f = new ActionBar_F();		
		
		// filters by category
		if (!VenueCategory.isEmpty()) {
			// The filters button exists only when there are venue categories to filter by.
			Button filters = actionBar_f.createTextButton(R.string.filters);
			filters.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));	
			filters.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Places_OSMap_Activity.this, Places_Filters_Activity.class);
					Places_OSMap_Activity.this.startActivity(i);
				} //onClick
	        }); //filters.setOnClickListener
			actionBar_f.addButton(filters);
		}
		
		// LocateMe
		if (getResources().getBoolean(R.bool.map_user_location_enabled) && getResources().getBoolean(R.bool.map_user_find_me_button_displayed)) {
			// Both resource flags must be true for this button to be created.
			ImageButton compassBtn = actionBar_f.createImageButton(R.drawable.ic_locateme);
			
			compassBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AnalyticsUtils.getInstance(Places_OSMap_Activity.this)
						.trackEvent("Clicks", "Button", "Map Compass click",0);
					
					Fragment layout_map = getSupportFragmentManager().findFragmentById(R.id.layout);
					if (( layout_map != null) && (layout_map instanceof Places_OSMap_Activity.OSMapFragment)) {			
						// enableGPSlocation toggles tracking and returns the new state, which
						// picks the coloured or plain icon; if the map fragment is not found the
						// icon stays as it is.
						boolean enabled = ((Places_OSMap_Activity.OSMapFragment) layout_map).enableGPSlocation();
						if (enabled) {
							((ImageButton) v).setImageResource(R.drawable.ic_locateme_colour);
						} else {
							((ImageButton) v).setImageResource(R.drawable.ic_locateme);
						}
					}
				} //onClick
			}); //compassBtn.setOnClickListener
			actionBar_f.addButton(compassBtn);
		}
		
		// List
		ImageButton list = actionBar_f.createImageButton(R.drawable.ic_menu_sort_alphabetically);	
		list.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i;
				// The choice is made at click time: with no venue categories the list opens
				// alphabetically, otherwise grouped by category.
				if (VenueCategory.isEmpty()) {
					AnalyticsUtils.getInstance(Places_OSMap_Activity.this).trackEvent("Clicks", "Button", "Map ListABC click",0);
					i = new Intent(Places_OSMap_Activity.this, Places_ListABC_Activity.class);
				} else {
					AnalyticsUtils.getInstance(Places_OSMap_Activity.this).trackEvent("Clicks", "Button", "Map ListCat click",0);					
					i = new Intent(Places_OSMap_Activity.this, Places_ListCat_Activity.class);					
				}
				(Places_OSMap_Activity.this).startActivity(i);
			} //onClick
        }); //list.setOnClickListener
		actionBar_f.addButton(list);		
		
		// Add Pin
		if (getResources().getBoolean(R.bool.map_allow_custom_pins)) {
			// Shown only when the resources allow custom pins; its click only records an analytics
			// event.
			Button addPin = actionBar_f.createTextButton(R.string.add_pin);
			addPin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AnalyticsUtils.getInstance(Places_OSMap_Activity.this)
						.trackEvent("Clicks", "Button", "Map Add Pin click",0);
				} //onClick
			}); //addPin.setOnClickListener
			actionBar_f.addButton(addPin);
		}		
		
		return actionBar_f;
	} //getActionBar_f	
	
	
    /* ========== FRAGMENTS ========== */	
    /* ====================================================================================================== */
	public static final class OSMapFragment extends Fragment {
		
	    /* ========== VARIABLES ========== */
	    /* ====================================================================================================== */
		public RelativeLayout layout_2;
		public static final String TAG = "OSMapFragment";
	    /**
	     * Fixed center used by every show(); the int constructor takes microdegrees, so this is
	     * latitude 30.266, longitude -97.739.
	     */
	    public static GeoPoint austin_Geo = new GeoPoint(30266000,-97739000);
	    
		private MapView map;
		private MyLocationOverlay myLocationOverlay;
		private ResourceProxy mResourceProxyPlaces;
		private ResourceProxy mResourceProxyMyLocation;
		private Drawable pin;
		private Drawable pin_focus;
		/**
		 * Pins from the last query; the tap handler reads and replaces entries here by index,
		 * relying on this list matching the overlay's item order.
		 */
		private ArrayList<OverlayItem> items;
		private ItemizedOverlayWithFocus<OverlayItem> placesLocationOverlay;
		/**
		 * Uid of the pin focused last, empty when none; a second tap on the same uid opens details
		 * instead of refocusing.
		 */
		private String itemSelected = "";
		/**
		 * Lets the "tap again" hint appear at most once per show().
		 */
		private boolean displayToastInfo = true;
		/**
		 * Date value of the focused venue's first event, sent to the venue screen only when
		 * non-zero; it stays 0 until a focus query returns an event.
		 */
		private int firstEventDate = 0;
		/**
		 * True when location tracking was on at pause and is to be turned on again at resume.
		 */
		private boolean resumeMyLocation = false;
	    
	    /* ========== FRAGMENT STUFF ========== */
	    /* ====================================================================================================== */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	// The root is kept in a field because onActivityCreated looks up the map view inside
	    	// it.
	    	layout_2 = (RelativeLayout) inflater.inflate(R.layout.fragment_osmap, container, false);
	        return layout_2;
	    } //onCreateView

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
			
	        // Map setup runs here, after onCreateView, so layout_2 is already inflated.
	        map  = (MapView)layout_2.findViewById(R.id.map);
	        
	        map.setTileSource(TileSourceFactory.MAPQUESTOSM);
	        map.setBuiltInZoomControls(true);
	        map.setMultiTouchControls(true);
	        
	        
			// This proxy returns the pin_me image for any bitmap requested, so the location
			// overlay draws that image for the user position.
			mResourceProxyMyLocation = new DefaultResourceProxyImpl(getActivity()) {
				@Override
				public Bitmap getBitmap(bitmap pResId) {
					return BitmapFactory.decodeResource(getResources(),
							R.drawable.pin_me);
				}
			};	        
	        
			myLocationOverlay = new MyLocationOverlay(getActivity(), this.map,
					mResourceProxyMyLocation);
			// This overlay is dropped by the clear() in show(), which then adds it back.
			map.getOverlayManager().add(myLocationOverlay);	        
	        
	        // Plain and focused pin images; show() and the tap handler swap markers between these
	        // two.
	        pin = getResources().getDrawable(R.drawable.pin_default);
	        pin_focus = getResources().getDrawable(R.drawable.pin_default_focus);
	        
			// Like the location proxy, it answers every bitmap request with pin_default, and it is
			// handed to the places overlay.
			mResourceProxyPlaces = new DefaultResourceProxyImpl(getActivity()) {
				@Override
				public Bitmap getBitmap(bitmap pResId) {
					return BitmapFactory.decodeResource(getResources(),
							R.drawable.pin_default);
				}
			};	// mResourceProxyPlaces		        
	        
	    } // onActivityCreated
	    
	    @Override
	    public void onResume() {
	        super.onResume();
	        // Each resume reloads the pins from the current day and top filter, so selections
	        // changed while the map was hidden take effect.
	        show();
	        // Tracking is restarted only if onPause found it on, and the flag is cleared first so
	        // it applies once.
	        if (resumeMyLocation) {
	        	resumeMyLocation = false;
	        	myLocationOverlay.enableMyLocation();
	        }
	    } //onResume	    

	    @Override
	    public void onPause() {
	        // Location updates stop while paused, and the previous state is remembered for
	        // onResume.
	        resumeMyLocation = myLocationOverlay.isMyLocationEnabled();
	        if (resumeMyLocation) {
	        	myLocationOverlay.disableMyLocation();
	        }
	        super.onPause();
	    } //onPause
	    
	    
	    public void show() {
	    	displayToastInfo = true;
	    	
	        // Each reload resets zoom to 14 and the fixed center, discarding any panning the user
	        // did.
	        map.getController().setZoom(14);
	        map.getController().setCenter(austin_Geo);	    	
	    	// A fresh list and an empty selection, so no pin starts out focused.
	    	items = new ArrayList<OverlayItem>();
	    	itemSelected = "";
	    	
	    	Date dayselector = DaySelector.getSelectedDayDate(getActivity());
			Cursor cursor = Venue.places(getActivity(), dayselector, TopFilter.getSelected(getActivity()));	    					
			// Column 0 of each row is read as the venue serial; a venue missing either coordinate
			// gets no pin.
			while (cursor.moveToNext()) { 
				int venue_serial = cursor.getInt(0);
				Venue venue = new com.selbero.azimov.model.Venue(venue_serial);
				
				// If we have the GPS coordinates for the venue
				if ((venue.gpsLat() != null) && (venue.gpsLong() != null)) {
					// The uid holds the serial as text so the tap handler can parse it back, and
					// the snippet stays empty until the pin is focused.
					OverlayItem overlayItem = new OverlayItem(String.valueOf(venue.serial()), venue.name(), "", new GeoPoint(venue.gpsLat().doubleValue(),venue.gpsLong().doubleValue()));					
					overlayItem.setMarker(pin);
					items.add(overlayItem);
				} // if
			} // while    	
			cursor.close();
			
			// create Overlay
			setPlacesOverlay();
			
			// A tap moves the focus to the tapped item, which makes its title and description
			// bubble show.
			placesLocationOverlay.setFocusItemsOnTap(true);

			// Clearing removes every overlay, including the location overlay, before the location
			// overlay and the new places overlay are added.
			map.getOverlayManager().clear();
			map.getOverlayManager().add(myLocationOverlay);
			map.getOverlayManager().add(placesLocationOverlay);	        

			// postInvalidate requests a redraw and may be called from any thread.
			map.postInvalidate();	    	
	    	
	    } //show
	    
	    
	    private void setPlacesOverlay() {
	    	// The overlay is built over the items list, with the tap listener below and the
	    	// pin_default proxy.
	    	placesLocationOverlay = new ItemizedOverlayWithFocus<OverlayItem>(items,
					new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

						public boolean onItemLongPress(int i, OverlayItem item) {
							// Long presses are left unhandled.
							return false;
						}
						
						// A first tap on a pin focuses it and builds its summary, while a tap on
						// the already selected pin opens its venue screen; both paths return true
						// to mark the tap handled.
						public boolean onItemSingleTapUp(int index, OverlayItem item) {
							// If have not selected this venue already
							if (!itemSelected.equals(item.getUid())) {
			    				// remove selection for other items
								for (OverlayItem myitem: items) {
									// Every other pin goes back to the plain marker; the tapped
									// one gets pin_focus below only if an event row is found.
									if (!myitem.getUid().equals(item.getUid())) {
										myitem.setMarker(pin);
									} 
								} //for
								
								itemSelected = item.getUid();
								if (displayToastInfo) {
									Toast.makeText(getActivity(), R.string.tap_again_for_more_info, Toast.LENGTH_SHORT).show();
									displayToastInfo = false;
								} //if			
								
				    			// move to selected item
				    			map.getController().animateTo(item.mGeoPoint);	
				    			
				            	// The top filter serial is read straight from default preferences
				            	// under the key "topfilter", and is -1 when unset.
				            	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				            	Date dayselector = DaySelector.getSelectedDayDate(getActivity());
								int topfilterSerial = sharedPrefs.getInt("topfilter", -1);
				            	int venueSerial = 0;
				            	try {
				            		// A uid that is not a number leaves venueSerial at 0 and only
				            		// prints the stack trace.
				            		venueSerial = Integer.parseInt(item.getUid());
				            	} catch (Exception e) {
				            		e.printStackTrace();
				            	}				            	

				            	ArrayList<Integer> selectedCategoriesArrayList = EventCategory.getSelected(getActivity());
								String selectedCategories = ArrayUtil.joinArrayList(selectedCategoriesArrayList, ",");			            	
								
				            	SQLiteCursor cursor = Venue.place_events(dayselector, topfilterSerial, venueSerial, selectedCategories);
								int events_count = cursor.getCount();
				            	String next_event = null;
				            	String venue_name = null;
								if (cursor != null) {
									// Only the first row is used: column 0 gives the venue name,
									// columns 3 and 2 build the "First:" line, and column 4 gives
									// the first event date.
									if (cursor.moveToNext()) {
										Venue venue = new Venue(Integer.parseInt(item.getUid()));
										if ((venue.gpsLat() != null) && (venue.gpsLong() != null)) {
											venue_name = cursor.getString(0);
											next_event = "First: " + cursor.getString(3) + " - " + cursor.getString(2);
											firstEventDate = cursor.getInt(4);
										}
									} //if
								}
								cursor.close();
				            
								// Without a first event row the tapped pin keeps its old item and
								// marker.
								if ((next_event != null) && (venue_name != null)) {
									String title = "";
									if (events_count > 0) {
										// Example: name "Hall" with 3 events gives "Hall (3
										// events)"; with 1 event it gives "Hall (1 event)".
										title = venue_name  + " (" + events_count + " event" + (events_count > 1 ? "s" : "") + ")";
									} else {
										title = venue_name;
									}				            	
									
				        			// Title and snippet are fixed when an item is constructed, so
				        			// a new item with the same uid and point replaces the old one
				        			// at the tapped index.
				        			OverlayItem newItem = new OverlayItem(item.getUid(),
											title,  
				        							next_event, item.getPoint());
				    				newItem.setMarker(pin_focus);
				        			items.set(index, newItem);
								} //if
							} else {
								// show venue details
								Intent evt = new Intent(getActivity(), Venue_Activity.class);
								evt.putExtra("serial",Integer.parseInt(item.getUid()));
								// The date is added only after some focus query has set it.
								if (firstEventDate != 0) { evt.putExtra("firstEventDate",firstEventDate); }					
								startActivity(evt);
							}
							
				            return true;
						} //onItemSingleTapUp
					} ,  mResourceProxyPlaces);
			// Styles the focus bubble: a grey background with white title and description text at
			// size 14.
			placesLocationOverlay.setMarkerFocusedBackgroundColor(Color.rgb(80, 80, 80));
			placesLocationOverlay.setDescriptionTextColor(Color.rgb(255, 255, 255));
			placesLocationOverlay.setDescriptionTextSize(14);
			placesLocationOverlay.setTitleTextColor(Color.rgb(255, 255, 255));
			placesLocationOverlay.setTitleTextSize(14);	    	
	    } //setPlacesOverlay	    
	    
	    
	    /**
	     * Toggles tracking. When tracking is on, it switches it off and returns false. Otherwise
	     * it switches it on, centers on the last known fix if there is one, shows a hint and
	     * returns true.
	     */
	    public boolean enableGPSlocation() {
	        boolean enabled = true;	    	
			if (myLocationOverlay.isMyLocationEnabled()) {
				enabled = false;
				myLocationOverlay.disableMyLocation();
			} else {
				enabled = true;
				myLocationOverlay.enableMyLocation();
				// With no known fix yet, getLastFix gives null and the map keeps its current
				// center.
				Location locFix = myLocationOverlay.getLastFix();
				if (locFix != null) {
					map.getController().setCenter(new GeoPoint(locFix));
				}
				Toast.makeText(
						getActivity(),
						getActivity().getResources().getString(R.string.locate_me),
						Toast.LENGTH_LONG).show();
			} //if
			
			return enabled;
	    } //enableGPSlocation	    	    
	}
}// Class Places_OSMap_Activity
