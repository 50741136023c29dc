package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.Venue_Activity;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.LocogTopFilterEnum;
import com.selbero.azimov.model.TopFilterVenue;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.services.LocogTorchTracking;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.BoundingBox;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.LocogDateUtil;
import com.selbero.azimov.util.MapUtil;
import com.selbero.azimov.view.maps.GMapOverlay;
import com.selbero.azimov.view.maps.MapViewWithCallback;
import com.selbero.azimov.view.maps.MapWrapperView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.api.IMapView;
import org.osmdroid.api.IMyLocationOverlay;
import org.osmdroid.util.GeoPoint;

/**
 * 
 * 
 * Fragment that shows a map (Google or Bing)
 * 
 *
 */
public abstract class AzimovMap_F extends Azimov_F {

	public static final String FLAG_DISPLAY_VENUE = "displayVenue";

	public static String TAG = "AzimovMap_F";
	
	public static final String TORCH_POSITION_CHANGED_INTENT = "com.selbero.azimov.fragments.AzimovMap_F.TORCH_POSITION_CHANGED_INTENT";
	
	/** The bounding box of the displayed venues */
	private BoundingBox mBoundingBox;

    /** Debug */
    public static boolean DEBUG_SHOW_ZOOM = false;
	public static boolean DEBUG_SHOW_CENTER = false;

	protected MapView mGoogleMapView;
	
	/** Predefined map positions and zoom levels */
	public static GeoPoint locationUK = new GeoPoint(54.490000, -3.180000);
	public static int zoomUK = 5;
	public static GeoPoint locationTorch = new GeoPoint(53.470000, -2.540000);
	public static int zoomTorch = 5;
	public static GeoPoint locationLondon = new GeoPoint(51.520000, -0.120000);
	public static int zoomLondon = 8;
	public static GeoPoint locationOlympicPark = new GeoPoint(51.544000, -0.017000);
	public static int zoomOlympicPark = 13;
	public static GeoPoint locationWimbledon = new GeoPoint(51.435000, -0.214000);
	public static int zoomWimbledon = 15;
    
    /** The snippet of the balloon to open once the markers are loaded */
    private String mBalloonToOpenSnippet = null;
    
    /** The Map */
	private MapViewWithCallback mMapView;
	
	/** The markers overlay (may be null) */
	protected GMapOverlay mMarkersOverlay;	
	/** The markers overlay for start/finish */
	protected GMapOverlay mStartFinishOverlay = null;
	/** The routes overlays */
	protected Vector<Overlay> mRouteOverlays = null;
	

	/**
	 *  Whether or not this is torch period, set when the activity is created
	 */
	protected boolean mIsTorchPeriod = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_gmap, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Evaluated once here, so showTorchTracking keeps this value for the fragment's lifetime
		// unless overridden.
		this.mIsTorchPeriod= LocogDateUtil.isTorchPeriod();
		
	    FrameLayout mapContainer = (FrameLayout) this.getView().findViewById(R.id.map);
	
	    MapWrapperView.MapType type = this.getMapType();
	    String bingMapKey=Settings.getString("CONFIG_bing_map_api_key");
	    String googleApiKey;
        if (Android.isDebugBuild(this.getActivity())) {// Debug
            googleApiKey=this.getString(R.string.GoogleMapsApiKeyDebug);
        } else {//Release
            googleApiKey=this.getString(R.string.GoogleMapsApiKeyRelease);
        }
	    // Bing and Google take different keys; any type other than Google uses the Bing key.
	    String apiKeyToUse=type==MapWrapperView.MapType.Google?googleApiKey:bingMapKey;
		this.mMapView = new MapViewWithCallback(this.getActivity(), type,
				apiKeyToUse);
		this.mMapView.setClickable(true);
		mapContainer.addView(this.mMapView);
		
		// The wrapper's map view is cast to the osmdroid Google wrapper, so the Google view is
		// needed even when Bing is chosen.
		this.mGoogleMapView = ((org.osmdroid.google.wrapper.MapView)this.getMapView()).getGoogleMapView();
		this.mGoogleMapView.setClickable(true);
		
		// The bounding box
		this.mBoundingBox = new BoundingBox(this.mMapView);

		// Set the map view as satellite or not
		boolean isSatellite = Settings.getBoolean("CONFIG_satellite_map_view",
				false);
		this.mMapView.setSatellite(isSatellite);		
		
		// Init zoom buttons
		MapUtil.initZoomButtons(this.getView(), this.mMapView);

		// The on pan and zoom listener
		MapViewWithCallback.OnPanAndZoomListener mPanAndZoomListener = new MapViewWithCallback.OnPanAndZoomListener() {

			@Override
			public void onPan() {
				refreshMap();
				if (DEBUG_SHOW_CENTER) {
					TextView tv = (TextView) AzimovMap_F.this.getView()
							.findViewById(R.id.center_indicator);
					tv.setVisibility(View.VISIBLE);
					tv.setText("lat=" + getMapViewWrapper().getMapCenter().getLatitudeE6()
							+ ", long="
							+ getMapViewWrapper().getMapCenter().getLongitudeE6());
				}				
			}

			@Override
			public void onZoom() {
				refreshMap();
				toggleStartFinishPins();
				
				// Show zoom level
				if (DEBUG_SHOW_ZOOM) {					
					TextView tv = (TextView) AzimovMap_F.this.getView()
							.findViewById(R.id.zoom_indicator);
					tv.setVisibility(View.VISIBLE);					
					tv.setText("z" + getMapViewWrapper().getZoomLevelGoogle());
				}
				
				// Specific zoom buttons
				if(!TopFilterVenue.isEmpty()) {
					// Both limits start at 1 and are replaced in both branches below.
					int max_zoom=1;
					int min_zoom=1;
					TopFilterVenue tfv=new TopFilterVenue(TopFilterVenue.getTopFilterSerialFromPrefs(AzimovMap_F.this.getActivity()));
					if((tfv.serial()!=-1)&&tfv.isGpsZoomValid()) {
						max_zoom=tfv.getCentral_gps_zoom_max();
						min_zoom=tfv.getCentral_gps_zoom_min();
					}
					else {
						// Without a valid top-filter zoom range, the configured limits are shifted
						// by one, e.g. a resource max of 17 becomes 18.
						max_zoom=AzimovMap_F.this.getResources().getInteger(R.integer.map_max_zoom)+1;
						
						min_zoom=AzimovMap_F.this.getResources().getInteger(R.integer.map_min_zoom)+1;
					}
					Button plus=(Button)AzimovMap_F.this.getView().findViewById(R.id.btn_zoom_up);
					Button minus=(Button)AzimovMap_F.this.getView().findViewById(R.id.btn_zoom_down);
					int z=AzimovMap_F.this.mMapView.getZoomLevel();
					// At or past the limit the button is disabled; strictly past it the map is
					// snapped back, e.g. with max 18 a zoom of 19 is reset to 18.
					if(z>=max_zoom) {
						plus.setEnabled(false);
						if(z>max_zoom) {
							AzimovMap_F.this.mMapView.setZoomLevelGoogle(max_zoom);
						}
					}
					else {
						plus.setEnabled(true);
					}
					if(z<=min_zoom) {
						minus.setEnabled(false);
						if(z<min_zoom) {
							AzimovMap_F.this.mMapView.setZoomLevelGoogle(min_zoom);
						}
					}
					else {
						minus.setEnabled(true);
					}
				}
			}
		};
		this.mMapView.setOnPanAndZoomListener(mPanAndZoomListener);		
	}
		
	/**
	 * Retrieve the MapView
	 * @return - the underlying instance of MapView
	 */
	protected IMapView getMapView() {
		return this.mMapView.getMapView();
	}
	
	/**
	 * Retrieve the MapView's wrapper
	 * @return - this instance MapViewWithCallback object
	 */
	protected MapViewWithCallback getMapViewWrapper() {
		return this.mMapView;
	}
	
	/**
	 * Retrieve the Location wrapper
	 * @return - the Locations overlay
	 */
	protected IMyLocationOverlay getMyLocationOverlay() {
		return this.mMapView.getMyLocationOverlay();
	}
	
	/**
	 * Retrieve the underlying bounding box
	 * @return - the bounding box
	 */
	public BoundingBox getBoundingBox() {
		return this.mBoundingBox;
	}
	
	/**
	 * Populates a balloon layout with information on the provided venue
	 * 
	 * @param balloon
	 *            - the ViewGroup to populate (should have the ImageView
	 *            R.id.note_image and the TextViews R.id.note_label and
	 *            R.id.note_label2)
	 * @param venue
	 *            - the venue to use for info
	 * @param onlyShowOneVenue - whether to only show the venue, or also allow to open it on click
	 */
	protected void populateBalloon(final ViewGroup balloon,
			final Venue venue, final boolean onlyShowOneVenue) {

		// Get the picture of that Venue
		venue.picture(new FileCache.Listener() {

			@Override
			public void resourceLoaded(String url, File cachedFile,
					final boolean newResource) {
				
				final Bitmap pic = venue.picture(null);
				final FragmentActivity a = AzimovMap_F.this.getActivity();
	
				// The callback can arrive after the fragment is detached; nothing is drawn then.
				if (a == null || a.isFinishing()) {
					// Do nothing
				} else {
					
					// Populate the picture
					if (newResource) {
						// New resource, run on Main Thread
						a.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								populateBalloonPicture(balloon, venue, pic);
							}
						});
					} else {
						// Resource was / is in memory: don't post
						populateBalloonPicture(balloon, venue, pic);
					}
				}
			}
		});
		
		// Populate the text from configurations
		String text = null;
		// First line (checking for shortcuts)
		if (this.getResources().getString(R.string.map_box_line_1)
				.equals("venue_title")) {
			// Only show venue title if not empty
			text = venue.title();
		}		
		// The venue name is the fallback whenever the first line would otherwise be empty, and is
		// forced when the setting is "venue_name".
		if(TextUtils.isEmpty(text) || this.getResources().getString(R.string.map_box_line_1).equals("venue_name")) {
			text= venue.name();
		}
		((TextView) balloon.findViewById(R.id.note_label))
				.setText(text);
		String tmpStr = this.getResources()
				.getString(R.string.map_box_line_2);
		text = null;	
		((TextView) balloon.findViewById(R.id.note_label2))
			.setVisibility(View.GONE);
		if (tmpStr.equals("venue_subtitle")) {
			// Only show the venue subtitle if not empty
			text = venue.subtitle();
		}
		// Distance from device if empty
		if(TextUtils.isEmpty(text) || tmpStr.equals("event_distance")) {
           com.google.android.maps.GeoPoint locationFacet=venue.point();
           IMyLocationOverlay locationOverlay=this.getMyLocationOverlay();
           if (locationOverlay != null && locationFacet!=null) {
               Location locationGPS = locationOverlay.getLastFix();
               com.google.android.maps.GeoPoint geoPointGPS = LocationUtil.geoPointFromLocation(locationGPS);
               if (geoPointGPS != null) {
            	   text=LocationUtil.distanceToString(geoPointGPS, locationFacet);
               }
           }		   
		}
		// Number of events if empty
		if(TextUtils.isEmpty(text) || tmpStr.equals("nb_events")) {
			int nb = venue.nb_events();
			// A count of zero leaves the text empty, so the second line stays hidden.
			if (nb > 0) {
				text=AzimovMap_F.this.getResources()
								.getQuantityString(R.plurals.x_events, nb, nb);
			}				
		}
		// Next Event
		if(tmpStr.equals("next_event")) {
			text= venue.nextEvent();
		}
		// The second line is hidden above and shown only when some step produced text.
		if(!TextUtils.isEmpty(text)) {
			((TextView) balloon.findViewById(R.id.note_label2))
							.setText(text);
			((TextView) balloon.findViewById(R.id.note_label2))
							.setVisibility(View.VISIBLE);
		}
		// Allow to launch the details, except if only one venue is shown
		balloon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			    AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent(
			            "Clicks",
			            "Button",
			            "Map Click Venue Balloon: " + venue.name(), 0);				
				
				if (!onlyShowOneVenue) {
	           		 // Retrieve the top filter of the venue
	           		 int top_filter_ref=venue.topFilterRef();
	           		 LocogTopFilterEnum top_filter_enum=LocogTopFilterEnum.fromSerial(top_filter_ref);
                     // Torch venues open the details of their first event instead of the venue
                     // screen.
                     if(LocogDetails_F.isTorch( top_filter_enum)) {
                         // Torch filter => details of the first event
                         Event e=venue.firstEvent();
                         Event.launchDetailsActivity(AzimovMap_F.this.getActivity(), e.serial(), e.top_filter_ref());
                     }
                     else {
                         // Regular Venue_Activity
                         Intent intent = new Intent(AzimovMap_F.this.getActivity(), Venue_Activity.class);
                         intent.putExtra("serial", venue.serial());
                         intent.putExtra("top_filter_ref", top_filter_ref);
                         AzimovMap_F.this.startActivity(intent);			    
                     }
				}
			}
		});
	}
	
	/**
	 * The inside of the overlay : displays the venue
	 * 
	 * @param balloon - the balloon layout to populate
	 * @param venue - the venue to use to populate the balloon
	 * @param pic - the venue's picture
	 */
	private void populateBalloonPicture(ViewGroup balloon, Venue venue, Bitmap pic) {
		
		// Picture fallback order: venue picture, then category picture, then the generic
		// placeholder.
		if (pic != null) {
			((ImageView) balloon.findViewById(R.id.note_image))
					.setImageBitmap(ImageUtil.prepareImage(pic));
		} else {
			// Default: from the VenueCategory pic if it exists
			VenueCategory venueCategory = new VenueCategory(
					venue.venueCategoryRef());
			pic = venueCategory.picture(null);
			if (pic != null) {
				((ImageView) balloon.findViewById(R.id.note_image))
						.setImageBitmap(pic);
			} else {
				((ImageView) balloon.findViewById(R.id.note_image))
						.setImageResource(R.drawable.placeholder_generic);
			}
		}
	}
	
	/**
	 * Adds the venue in the overlay, mentionning the Snippet (for balloon suppression in case)
	 * 
	 * @param venue
	 *            - the facet to add to the layer
	 * @params markersOverlay - the markers overlay to populate
	 * @param populate - whether to directly populate this marker
	 */
	protected void addVenueToOverlay(final Venue venue, GMapOverlay markersOverlay, boolean populate) {

		final Activity a = this.getActivity();

		if (a == null || a.isFinishing()) {
			// Do nothing
			return;
		} else {				
			com.google.android.maps.GeoPoint point = venue.point();		
			String title = venue.name();

			// Venues with no point or no name get no marker and do not widen the bounding box.
			if (point == null || TextUtils.isEmpty(title)) {
				// Invalid point, don't add overlay
				return;
			}

			// Create the overlay item
			final OverlayItem item = new OverlayItem(point, title, Integer.toString(venue.serial()));			
	    	// Populate the overlay
	    	ImageUtil.populateMapViewMarker(mGoogleMapView, markersOverlay, a,
	    			item, venue, populate);			
	    	// Update bounding box
	    	getBoundingBox().update(point);
		}	
	}
	
	/**
	 * Creates a new, empty markers overlay that opens venue balloons on tap
	 */
	protected GMapOverlay createMarkersOverlay() {			
		GMapOverlay markersOverlay = new GMapOverlay(this.getResources().getDrawable(R.drawable.pin_default), 
			this.getActivity(), mGoogleMapView, R.layout.balloon_2lines_picture) {			    
            @Override
            protected boolean onTap(int index, boolean fromUserAction) {           	    
        		OverlayItem item = getItem(index);
        		//Initialize the balloon with title / snippet (false by default)
        		String snippet=item.getSnippet();        		
        		// An empty snippet means the item carries no venue serial, so only the title is
        		// shown; a non-empty snippet must parse as an int.
        		if(item!=null&&snippet.length()>0) {
        			// Venue was set: get the venue
        			displayBalloon(item, fromUserAction);
        			Venue venue = new Venue(Integer.parseInt(snippet));
        			populateBalloon(mBalloon, venue, false);
        		}
        		else {
        			// Quick mode
        			((TextView) mBalloon.findViewById(R.id.note_label)).setText(item.getTitle());
        		}
        		return super.onTap(index, fromUserAction);
            }
		};
		return markersOverlay;		
	}
	
    /**
     * Method to hide the balloon
     */	
	protected void hideBalloon() {
    	if (mMarkersOverlay!=null && mMarkersOverlay.isBalloonVisible()) {
    		mMarkersOverlay.hideBalloon();
    	}
    }
	
	protected void setBalloonToOpen(String snippet) {
	    // Hide current balloon if displayed
		this.hideBalloon();
	    // Set the snippet to open
	    this.mBalloonToOpenSnippet=snippet;
	}
	
	/**
	 * Populate the map pins, based on the provided cursor
	 * Make sure the cursor contains the serial column to extract the venues from
	 * 
	 * @param cursor - the cursor
	 */
	protected void populateMapPins(Cursor cursor) {
		populateMapPins(cursor, null);
	}
	
	/**
	 * Populate the map pins, based on the provided cursor, allowing to pass an onFinish listener
	 * 
	 * @param cursor - the cursor
	 * @param onFinishListener - the onFinish listener to use
	 */
	protected void populateMapPins(final Cursor cursor, final OnFinishListener onFinishListener) {
		if(cursor==null) {
			return;
		}
		
		/** Task that loads the venues asynchronously and populates an overlay */		
		AsyncTask<GMapOverlay, Void, GMapOverlay> slowTask = new AsyncTask<GMapOverlay, Void, GMapOverlay>() {

			@Override
			protected void onPreExecute() {
				// Show activity indicator
				AzimovMap_F.this.showActivityIndicator();
				super.onPreExecute();
			}

			@Override
			protected GMapOverlay doInBackground(GMapOverlay... params) {	
				
				GMapOverlay markersOverlayTemp = params[0];
				List<Integer> venueSerials =  new ArrayList<Integer>();
				try {
				    while(cursor.moveToNext()) {
				    	// Only column 0 is read, so the cursor must put the venue serial in its
				    	// first column.
				    	venueSerials.add(cursor.getInt(0));
				    }
				    // Rewind so a caller reusing the cursor starts again from the first row; the
				    // serials are copied out first so venue loading does not hold the cursor
				    // position.
				    cursor.moveToPosition(-1);
				} catch (Exception e) {
					// A failure while reading the cursor yields null, which onPostExecute treats
					// the same as a closed cursor: no overlay swap, but the indicator is still
					// hidden and the listener still fired.
					return null;
				}
				
				// Populate the cached marker overlay only				
				for(Integer venueSerial: venueSerials) {
					Venue venue = new Venue(venueSerial);
					AzimovMap_F.this.addVenueToOverlay(venue, markersOverlayTemp, false);
					// The cursor is polled after each venue; once it is closed the whole load is
					// dropped and null is returned, so onPostExecute leaves the current markers
					// overlay in place.
					if(cursor.isClosed()) {
						markersOverlayTemp = null;
						break;
					}
				}
				// Cursor closed while loading: nothing to populate
				if (markersOverlayTemp != null) {
					markersOverlayTemp.populateOverlay();
				}
				return markersOverlayTemp;
			}

			@Override
			protected void onPostExecute(GMapOverlay markersOverlayNew) {
				
				if(markersOverlayNew!=null) {
					// Remove and destroy current layer if it exists
					if (mMarkersOverlay != null) {
						// The open balloon's snippet is kept before the old overlay is destroyed,
						// so the same venue's balloon can be reopened on the new overlay.
						if(mMarkersOverlay.isBalloonVisible()) {
							OverlayItem item = mMarkersOverlay.getBalloonTag();
							// Retrieve the snippet to reopen balloon if needed
							mBalloonToOpenSnippet = item.getSnippet();
						}
						mMarkersOverlay.destroy();
						mGoogleMapView.getOverlays().remove(mMarkersOverlay);
					}
					// Save a pointer to it before adding it
					mMarkersOverlay = markersOverlayNew;
					mGoogleMapView.getOverlays().add(mMarkersOverlay);					
					// Re-open a balloon if possible
					if (mBalloonToOpenSnippet != null) {							
						OverlayItem item = markersOverlayNew.getItemBySnippet(mBalloonToOpenSnippet);
						if (item != null) {
							mMarkersOverlay.simulateMarkerTap(item, false);
						}	
						// Cleared whether or not the item was found, so a stale snippet never
						// reopens a balloon on a later load.
						mBalloonToOpenSnippet = null;
					}
					// Markers were just added on top; this moves the torch pin back above them.
					putTorchNowOnTop();
					mGoogleMapView.postInvalidate();
				}
				// Hide activity indicator
				AzimovMap_F.this.hideActivityIndicator();
				// Fire onFinish method on listener if it was provided
				if ((onFinishListener != null)) {
					onFinishListener.onFinish();
				}
			}
		}; 

		// Now load the overlay
		GMapOverlay markersOverlayTemp = this.createMarkersOverlay();
		// The overlay is created on the calling thread and filled in the background; it is only
		// attached to the map in onPostExecute.
		slowTask.execute(markersOverlayTemp);		
	}
	
	/**
	 * Method that bring the layer that shows the torch pin to the top of the layers
	 * The method won't do anything if the torch now layer was not yet created and added
	 */
    protected void putTorchNowOnTop() {
        if (this.torchPositionOverlay != null) {
            // Removing and re-adding moves the torch overlay to the end of the list, so it is
            // drawn last, above the others.
            if (this.mGoogleMapView.getOverlays().contains(this.torchPositionOverlay)) {
                // Remove and refresh it as the latest
                this.mGoogleMapView.getOverlays().remove(this.torchPositionOverlay);
                this.mGoogleMapView.getOverlays().add(this.torchPositionOverlay);
            }
        }    	
    	
    }
    
    /**
     * Method to toggle the display of start / finish pins
     * Does nothing unless the route overlays were provided
     */
    protected void toggleStartFinishPins() {
    	if (this.mRouteOverlays != null) {
		    // Show the start finish overlay if zoomed in
		    int zoom = this.getMapViewWrapper().getZoomLevelGoogle();
		    // The start/finish overlay is built once when the zoom reaches the threshold and
		    // discarded below it, so it is rebuilt when the map zooms back in.
		    if (this.isStartFinishPinsDisplayed(zoom)) {
		        if (this.mStartFinishOverlay == null) {
		            this.mStartFinishOverlay = MapUtil.getStartFinishPins(getActivity(), 
		            		this.mGoogleMapView, this.mRouteOverlays);
		            this.mGoogleMapView.getOverlays().add(this.mStartFinishOverlay);
		            putTorchNowOnTop();
		            this.mGoogleMapView.postInvalidate();
		        }
		    } else {
		        if (this.mStartFinishOverlay != null) {
		        	this.mGoogleMapView.getOverlays().remove(mStartFinishOverlay);
		            this.mStartFinishOverlay = null;		            
		            this.mGoogleMapView.postInvalidate();
		        }
		    }
    	}
    }
    
    /**
     * Whether or not the start / finish pins may be displayed at the specified zoom level
     * 
     * @param zoomLevel - the zoom level
     * 
     * @return - true is pins may be displayed else false
     */
    protected boolean isStartFinishPinsDisplayed(int zoomLevel) {
        // The default threshold is zoom 12 and the check is inclusive.
        return zoomLevel >= Settings.getInt("CONFIG_min_zoom_torch_pin_start_finish", 12);        
    }
    
    // Overlay that contains the overlay for the position of the Torch according to server
    private GMapOverlay torchPositionOverlay = null;
    
    /** The broadcast receiver that responds to changes in torch location */
    private BroadcastReceiver mTorchPositionChangedReceiver = new BroadcastReceiver() {		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The overlay is emptied on every broadcast, so at most one torch pin is shown at a
			// time.
			if (intent.getAction().equals(TORCH_POSITION_CHANGED_INTENT)) {
				// Remove the current overlays 
				if (torchPositionOverlay != null) {
					torchPositionOverlay.removeAll();
				}
				
				// Both coordinates must be present; otherwise the torch overlay is taken off the
				// map and dropped.
				if (intent.getExtras() != null 
						&& intent.getExtras().containsKey("EXTRA_TORCH_LAT_E6")
						&& intent.getExtras().containsKey("EXTRA_TORCH_LONG_E6")) {
				
					int latE6 = intent.getIntExtra("EXTRA_TORCH_LAT_E6", 0);
					int longE6 = intent.getIntExtra("EXTRA_TORCH_LONG_E6", 0);
					
					// Initialise overlay if null
					if (torchPositionOverlay == null) {
						torchPositionOverlay = new GMapOverlay(AzimovMap_F.this.getResources().getDrawable(R.drawable.pin_torch_tracking),
							AzimovMap_F.this.getActivity(), AzimovMap_F.this.mGoogleMapView, R.layout.balloon_2lines_picture) {	
									
							@Override
							protected boolean onTap(int index, boolean fromUserAction) {           	    
								OverlayItem item = getItem(index);
								((TextView)mBalloon.findViewById(R.id.note_label)).setText(item.getTitle());
								((ImageView) mBalloon.findViewById(R.id.note_image)).setImageResource(R.drawable.ic_zoom_torch);
					        	displayBalloon(item, fromUserAction);									
								return super.onTap(index, fromUserAction);
							}					
						};	
						AzimovMap_F.this.mGoogleMapView.getOverlays().add(torchPositionOverlay);
					}
					
					// Coordinates arrive as microdegrees, e.g. 53470000 for 53.47°.
					com.google.android.maps.GeoPoint torchPoint = new com.google.android.maps.GeoPoint(latE6, longE6);
					OverlayItem item = new OverlayItem(torchPoint, "Torch now", "");
					torchPositionOverlay.add(item);																		
					
				} else {
					// Clear the overlay view
					if (torchPositionOverlay != null) {
						AzimovMap_F.this.mGoogleMapView.getOverlays().remove(torchPositionOverlay);
						torchPositionOverlay = null;
					}
				}								
				
				// Notify change
				AzimovMap_F.this.mGoogleMapView.postInvalidate();
			}
			
		}
	};
	
    // Pending intent to track the torch's movements
    private PendingIntent mRecurringTorchTracking = null;
    
    /**
     * Method to start the torch tracking
     */
    private void startTorchTracking() {
        // The null check on the pending intent keeps repeated onResume calls from registering the
        // receiver twice.
        if (showTorchTracking() && (mRecurringTorchTracking == null)) {
     	    IntentFilter intentFilter = new IntentFilter(TORCH_POSITION_CHANGED_INTENT);
			this.getActivity().registerReceiver(mTorchPositionChangedReceiver, intentFilter);
     	    // Start tracking the torch position
            Intent torchTracking = new Intent(this.getActivity(), LocogTorchTracking.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
            // receiver class.
            mRecurringTorchTracking = PendingIntent.getBroadcast(this.getActivity(), 0,
                    torchTracking, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarms = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);
            // The setting is in seconds; the default 30 gives a 30000 ms repeat interval.
            int tracking_interval = Settings.getInt("CONFIG_torch_tracking_interval", 30) * 1000;
            // The first broadcast is due at once, then it repeats at the interval, waking the
            // device if needed.
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), tracking_interval,
                    mRecurringTorchTracking);
        }  
    }
    
    /**
     * Method to stop the torch tracking
     */
    private void stopTorchTracking() {
    	if (showTorchTracking() 
    			&& (mRecurringTorchTracking != null)) {

    		// Unregistering a receiver that is not registered throws IllegalArgumentException,
    		// which is only logged here.
    		try {
    			// Unregistering receiver in case it was registered
    			this.getActivity().unregisterReceiver(mTorchPositionChangedReceiver);
    		} catch (IllegalArgumentException ex) {
    			ex.printStackTrace();    			
    		}			
			
            AlarmManager alarms = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(mRecurringTorchTracking);
            // Reset so the next onResume starts tracking again.
            mRecurringTorchTracking = null;
        }  
    }
    
	@Override
	public void onResume() {
		super.onResume();	
		
		// Start tracking the torch position
		this.startTorchTracking();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stop tracking the torch position
		this.stopTorchTracking();
	}
    
    /**
     * Override this for yes / no
     * 
     * @return whether or not the fragment should manage torch tracking
     */
    protected boolean showTorchTracking() {
        return this.mIsTorchPeriod;
    }
    
	/**
	 * Retrieve the map type (bing vs Google)
	 * 
	 * @return - the map type to show
	 */
	protected abstract MapWrapperView.MapType getMapType();
	
    /**
     * Abstract method for derived classes to refresh the map
     */
	protected abstract void refreshMap();
}
