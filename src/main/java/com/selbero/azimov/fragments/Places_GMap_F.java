package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.Overlay;
import com.selbero.azimov.Places_GMap_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.map.GoogleTilesOverlay;
import com.selbero.azimov.map.SplitActionBar;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.KmlRoute;
import com.selbero.azimov.model.OverlayMap;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.BoundingBox;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.MapUtil;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.DaySelector;
import com.selbero.azimov.view.maps.MapWrapperView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;

/**
 * The Places fragment displaying the Google Map
 */

public class Places_GMap_F extends AzimovMapExtended_F implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = "Places_GMap_F";
		
	private static final int LOADER_OVERLAY = 0;
	private static final int LOADER_PINS = 1;
	private static final int LOADER_KML_TORCH_TODAY = 2;
	private static final int LOADER_MAP_OVERLAYS_LIST = 3;

	public static final Projection PROJECTION_OVERLAY_MAPS_LIST = new Projection(
			"overlay_map.name",
			"overlay_map.zoom",
			"venue.serial", 
			"venue.gps_lat", 
			"venue.gps_long", 
			"venue.picture_url");

	/**
	 * Being static, this survives the fragment being recreated, so Torch Today is shown
	 * automatically only once per process.
	 */
	public static boolean mTorchTodayShown = false; // a static field -> false when the app process is started
	
	protected View mNotificationLayout;
	
	private GoogleTilesOverlay			mTilesOverlayOlympic 	= null;
	private boolean 					mOlympicParkShowing 	= false;
	private String 						mCurrentOverlayUrl 		= null;
	private GoogleTilesOverlay			mTilesOverlay 			= null;
	private MapTileProviderBasic 		mMapTileProviderBasic 	= null;
	private Integer 					mSavedTopFilter 		= null;
	private ArrayList<Integer> 			mSavedCategories 		= null;
	private Integer 					mSavedZoomLevel 		= null;
	private IGeoPoint 					mSavedMapCenter 		= null;
	

// =============================================================================
// lifecycle
// =============================================================================

	@Override
	protected MapWrapperView.MapType getMapType() {
		return MapWrapperView.MapType.Google;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// create here since we need to make sure mGoogleMapView is set
		refreshMapOnTouchListener(mTilesOverlay);
		
		// set initial zoom level
		getMapViewWrapper().setZoomLevelGoogle(zoomUK);
		
		// center on UK
		getMapView().getController().setCenter(locationUK);
		
		cleanMapAndShow();
		
		// if the Torch layer needs to be shown upon entering
		if (mIsTorchPeriod && MapUtil.isMultipleKmlShown() && !mTorchTodayShown) {
			mTorchTodayShown = true;
			showTorchToday();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// listen for overlay download progress
		MapTileDownloader.getInstance().addListener(mTileDownloadListener);
		
		// refresh map
		if (hasPaused) {
			refreshMap();
		}
		
		// restore zoom level
		if (mSavedZoomLevel != null) {
			getMapViewWrapper().setZoomLevelGoogle(mSavedZoomLevel);
			mSavedZoomLevel = null;
		}
		
		// restore map center
		if (mSavedMapCenter != null) {
			getMapView().getController().setCenter(mSavedMapCenter);
			mSavedMapCenter = null;
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// stop listening for overlay download progress
		MapTileDownloader.getInstance().removeListener(mTileDownloadListener);

		// remove the Olympic Park overlay if it exists
		removeTilesOverlayOlympic();
		
		// dispose of old, stale map tiles
		if (mMapTileProviderBasic != null) {
			// Clearing mCurrentOverlayUrl together with the provider makes the next refresh
			// download and attach the overlay again instead of treating it as already shown.
			mMapTileProviderBasic.clearTileCache();
			mMapTileProviderBasic.detach();
			mMapTileProviderBasic = null;
			mCurrentOverlayUrl = null;
		}
		
		// save map pan and zoom				
		mSavedZoomLevel = getMapViewWrapper().getZoomLevelGoogle();
		mSavedMapCenter = getMapView().getMapCenter();
		
	}
	
	/**
	 * Listens for tiles download progress and updates the notification on the UI thread
	 */
	protected MapTileDownloader.MapOverlayDownloadListener mTileDownloadListener = new MapTileDownloader.MapOverlayDownloadListener() {
		
		public void onProgress(final int progress) {
			
			// The layout is looked up lazily because progress can arrive before it has been
			// needed; getView() must not be null at this point.
			if(mNotificationLayout == null) {
				mNotificationLayout = getView().findViewById(R.id.notification_layout);
			}
			
			FragmentActivity act = getActivity();
			if(act == null || act.isFinishing()) {
				return;
			}

			act.runOnUiThread(new Runnable() {
			
				public void run() {				
					// show progress
					ProgressBar pb = (ProgressBar) mNotificationLayout.findViewById(R.id.progress);
					pb.setProgress(progress);				
				}
			});

		}
		
		public void onUpdate(final int inProgress, final int inQueue) {
			
			if(mNotificationLayout == null) {
				mNotificationLayout = getView().findViewById(R.id.notification_layout);
			}
			
			FragmentActivity act = getActivity();
			if(act == null || act.isFinishing()) {
				return;
			}
			
			act.runOnUiThread(new Runnable() {
				
				public void run() {				
					// A total of zero means nothing is downloading or queued, so the notification
					// is hidden.
					if (inProgress+inQueue == 0) {
						mNotificationLayout.setVisibility(View.GONE);
					} else {
						mNotificationLayout.setVisibility(View.VISIBLE);
					}
					// show progress
					TextView tv = (TextView) mNotificationLayout.findViewById(R.id.notification_text);
					int numMaps = inProgress+inQueue;
					// The count is passed twice: once to pick the plural form and once as the
					// format argument, e.g. 3 gives the "3 maps" form.
					tv.setText(getResources().getQuantityString(R.plurals.downloading_x_maps, numMaps, numMaps));
				}
			});

		}
	};

	/**
	 * Forward the map's touch events to the scale detectors of the tile overlays
	 */
	private void refreshMapOnTouchListener(final GoogleTilesOverlay tilesOverlay) {
		mGoogleMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch (android.view.View v, MotionEvent event) {
				// forward touch events to both overlays
				if (tilesOverlay != null) {
					tilesOverlay.mScaleDetector.onTouchEvent(event);
				}
				if (mTilesOverlayOlympic != null) {
					mTilesOverlayOlympic.mScaleDetector.onTouchEvent(event);
				}
				// Returning false leaves the event for the map itself, so panning and zooming keep
				// working while the scale detectors observe it.
				return false;
			}

		});
		
	}
	
	@Override
	public void cleanMapAndShow() {
		// The split bar is rebuilt before the base class shows the map, so the filter icon matches
		// the current filter state.
		displaySplitActionBar();
		super.cleanMapAndShow();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Rebuilding after a configuration change lets the split bar match the new layout.
		displaySplitActionBar();
	}
	
	/**
	 * Maps, Zoom and Filter actions displayed in a split action bar
	 */
	private void displaySplitActionBar() {
		
		MenuBuilder menu = new MenuBuilder(getActivity());
		
		// Maps menu
		menu.add("Maps")
			.setIcon(R.drawable.ic_mapsfloorplans)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					
					AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Clicks", "Button", "Maps Maps click", 0);

					showActivityIndicator();

					// Show dialog after load
					getLoaderManager().initLoader(LOADER_MAP_OVERLAYS_LIST, null, Places_GMap_F.this);

					return true;
					
				}
			})
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// Zoomlevels menu
		menu.add("Zoom")
			.setIcon(R.drawable.ic_map_zoom)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					
					AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Clicks", "Button", "Map Zoom click", 0);

					displayZoomDialog();
					return true;
				}
			})
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// filter 
		int resource = PlacesFilters_F.isPlacesFilterSet(getActivity()) ? R.drawable.ic_filters_on: R.drawable.ic_filters_off;
		
		menu.add("Filter")
			.setIcon(resource)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {

				    AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Clicks", "Button", "Map Filter click", 0); 
					
					Places_GMap_Activity.launchMapFilters(getActivity());
					return true;
				}
			})
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				
		SplitActionBar.setSplitActionBar(getView(), menu);
		
	}
	
	/**
	 * Display a dialog with a clickable list of the overlay maps shown on the main map
	 * @param cursor the overlay maps list
	 */
	private void displayMapsDialog(Cursor cursor) {
		
		AlertDialog.Builder builder 	= new AlertDialog.Builder(this.getActivity());		
		View map_zooms_layout 		    = View.inflate(getActivity(), R.layout.list_popup, null);
		LinearLayout linearLayout 		= (LinearLayout)map_zooms_layout.findViewById(R.id.linear_layout);		
		builder.setView(map_zooms_layout);
		
		final AlertDialog alert = builder.create();
		
		// Venues		
		linearLayout.addView(ViewUtil.makeListHeaderItem(getActivity(), "Venues"));
		// Rows are in venue then overlay sort order, then name, as set by
		// LOADER_MAP_OVERLAYS_LIST.
		while(cursor.moveToNext()){
			
			String name 			= cursor.getString(PROJECTION_OVERLAY_MAPS_LIST.index("overlay_map.name"));
			String imgUrl			= cursor.getString(PROJECTION_OVERLAY_MAPS_LIST.index("venue.picture_url"));
			final int zoom			= cursor.getInt(PROJECTION_OVERLAY_MAPS_LIST.index("overlay_map.zoom"));

			final float lat 		= cursor.getFloat(PROJECTION_OVERLAY_MAPS_LIST.index("venue.gps_lat"));
			final float lon 		= cursor.getFloat(PROJECTION_OVERLAY_MAPS_LIST.index("venue.gps_long"));
			final GeoPoint geoPoint	= new GeoPoint(lat, lon);
			
			final String venueSerial = cursor.getString(PROJECTION_OVERLAY_MAPS_LIST.index("venue.serial"));
			
			linearLayout.addView(
					ViewUtil.makeRow1LineItem(getActivity(),  imgUrl, R.drawable.placeholder_generic,  name, 
						Integer.parseInt(venueSerial), 
						new View.OnClickListener() {
							public void onClick(View v) {
								// set zoom for level				
								getMapViewWrapper().setZoomLevelGoogle(zoom);
								// center to the lat lon of the venue
								getMapViewWrapper().getController().setCenter(geoPoint); 	
								alert.dismiss();
								setBalloonToOpen(venueSerial);
								refreshMap();
							}
						}));
			
			// Separators go only between rows, so the last venue has no trailing line.
			if(!cursor.isLast()){
				linearLayout.addView(ViewUtil.makeListSeparatorItem(getActivity()));
			};			
		}
		
		// move cursor before the first row for following loops
		cursor.moveToPosition(-1);
			
		alert.show();
	}
	
	/**
	 * Display a dialog with a clickable list of map zoom levels
	 */
	private void displayZoomDialog() {
		
		AlertDialog.Builder builder 	= new AlertDialog.Builder(this.getActivity());		
		View map_zooms_layout 		= View.inflate(getActivity(), R.layout.list_popup, null);
		LinearLayout linearLayout 		= (LinearLayout)map_zooms_layout.findViewById(R.id.linear_layout);

		builder.setView(map_zooms_layout);
		
		final AlertDialog alert = builder.create();
		
		linearLayout.addView(ViewUtil.makeListHeaderItem(getActivity(), "Jump To"));
		
		// Torch period from 15th of April till 28 July
		boolean torchPeriod = DateUtil.isTodayBetween("15/04/2012 00:00:00", "28/07/2012 00:00:00", "dd/MM/yyyy HH:mm:ss");
		if(torchPeriod){
			// Torch jump
			linearLayout.addView(
					ViewUtil.makeRow1LineItem(getActivity(),  null, R.drawable.ic_zoom_torch, "Olympic Torch Relay", 0,
							new View.OnClickListener() {
								public void onClick(View v) {
									
									// set Torch Top Filter so that only Torch venues are shown on the map
									setTorchTopFilter();
									// set zoom for level
									getMapViewWrapper().setZoomLevelGoogle(zoomTorch); 
									// center to the latLon
									getMapViewWrapper().getController().setCenter(locationTorch); 
									refreshMap();
									alert.dismiss();
								}
							})
						);

			// Torch Today KMLs
			if (
				mIsTorchPeriod &&
				MapUtil.isMultipleKmlShown()
			) {
				linearLayout.addView(ViewUtil.makeListSeparatorItem(getActivity()));
				
				linearLayout.addView(
						ViewUtil.makeRow1LineItem(getActivity(), null, R.drawable.ic_zoom_torchtoday, "Torch Today", 0, 
							new View.OnClickListener() {
								public void onClick(View v) {
									alert.dismiss();
									showTorchToday();
								}
						}));
			}
				
			linearLayout.addView(ViewUtil.makeListSeparatorItem(getActivity()));

		} else {
			// UK
			linearLayout.addView(
					ViewUtil.makeRow1LineItem(getActivity(),  null, R.drawable.ic_zoom_uk, "UK", 0,
							new View.OnClickListener() {
								public void onClick(View v) {
									// remove any top filter set for the Torch mode
									restoreSavedTopFilterAndCategories();
									// set zoom for level
									getMapViewWrapper().setZoomLevelGoogle(zoomUK); 
									// center to the latLon
									getMapViewWrapper().getController().setCenter(locationUK); 
									refreshMap();
									alert.dismiss();
								}
							}));	
			linearLayout.addView(ViewUtil.makeListSeparatorItem(getActivity()));
		}
		
		// London
		linearLayout.addView(
				ViewUtil.makeRow1LineItem(getActivity(),  null, R.drawable.ic_zoom_london, "London", 0,
						new View.OnClickListener() {
							public void onClick(View v) {
								// remove any top filter set for the Torch mode
								restoreSavedTopFilterAndCategories();
								// set zoom for level
								getMapViewWrapper().setZoomLevelGoogle(zoomLondon);
								// center to the latLon
								getMapViewWrapper().getController().setCenter(locationLondon); 
								refreshMap();
								alert.dismiss();
							}
						}));
		linearLayout.addView(ViewUtil.makeListSeparatorItem(getActivity()));
		
		// Olympic Park
		linearLayout.addView(
				ViewUtil.makeRow1LineItem(getActivity(),  null, R.drawable.ic_zoom_olympicpark, "Olympic Park", 0,
						new View.OnClickListener() {
							public void onClick(View v) {
								// remove any top filter set for the Torch mode
								restoreSavedTopFilterAndCategories();
								// set zoom for level
								getMapViewWrapper().setZoomLevelGoogle(zoomOlympicPark); 
								// center to the latLon
								getMapViewWrapper().getController().setCenter(locationOlympicPark); 
								refreshMap();
								alert.dismiss();
							}
						}));			
		linearLayout.addView(ViewUtil.makeListSeparatorItem(getActivity()));
		
		// around me
		linearLayout.addView(
				ViewUtil.makeRow1LineItem(getActivity(),  null, R.drawable.ic_zoom_findme, "Around Me", 0, 
						new View.OnClickListener() {
							public void onClick(View v) {
								// remove any top filter set for the Torch mode
								restoreSavedTopFilterAndCategories(); 
								// don't keep tracking the user location
								mTrackUserLocation = false; 
								// center on the user
								locateMe(false); 
								alert.dismiss();
							}
						})
				);			
		
		alert.show();
	}

	/**
	 * Save currently selected Top Filter and categories so that they can be restored after exiting the
	 * map zoom level special modes (Torch)
	 */
	private void setTorchTopFilter() {

		// The previous filter and categories are saved before the Torch filter replaces them;
		// restoreSavedTopFilterAndCategories uses the saved filter as the sign that Torch mode is
		// active.
		mSavedTopFilter = TopFilter.getSelected(getActivity());
		mSavedCategories = VenueCategory.getSelected(getActivity());
		
		// remove categories 
		VenueCategory.clearSelection(getActivity());
		
		// set selected filter
		TopFilter.select(getActivity(), TopFilter.getTopFilterSerialByName(getActivity(), "Torch"));
		
		// refresh activity bar
		displaySplitActionBar();
	}

	/**
	 * The opposite of the above. If we're in a special mode, clear the top filter and forget the
	 * saved filter and categories
	 */
	private void restoreSavedTopFilterAndCategories() {
		// Only a saved filter means Torch mode changed the selection, so the filter is cleared just
		// in that case; the saved categories are dropped, not re-selected.
		if (mSavedTopFilter != null) {
			// clear filter
			TopFilter.select(getActivity(), TopFilter.ALL_serial);
			mSavedTopFilter = null;
		}
		if (mSavedCategories != null) {
			mSavedCategories = null;
		}
		displaySplitActionBar();
	}

	// =============================================================================
	// Overlay
	// =============================================================================
	
	@Override
	protected void refreshMap() {
		// restartLoader throws away any earlier overlay query so the new one uses the current
		// center and zoom.
		getLoaderManager().restartLoader(LOADER_OVERLAY, null, this);
	}
	
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		Loader<Cursor> cursorLoader = null;
		String sql = "";
		
		switch (id) {
		
			case LOADER_OVERLAY:
				
				cursorLoader = OverlayMap.getClosestOverlayCursorLoader(getActivity());
				
				break;
				
			case LOADER_PINS:

				int zoomLevel = getMapViewWrapper().getZoomLevelGoogle();

				RectF boundingBox = null;
				IGeoPoint mapCenter = getMapView().getMapCenter();
				int latE6 = mapCenter.getLatitudeE6();
				int lonE6 = mapCenter.getLongitudeE6();
				int latitudeSpan = getMapView().getLatitudeSpan();
				int longitudeSpan = getMapView().getLongitudeSpan();
				// A center of exactly 0,0 in E6 units is taken to mean the map has no position
				// yet, so no bounding box is passed and the pins query is not limited to the
				// visible area.
				if (latE6 != 0 || lonE6 != 0) {
					// The center and spans are all in microdegrees (E6), e.g. a center latitude of
					// 51500000 means 51.5 degrees.
					boundingBox = LocationUtil.boundingBoxFromMapView(latE6, lonE6, latitudeSpan, longitudeSpan, 1);
				}
				
				int topFilterSerial = TopFilter.getSelected(getActivity());
				
				// pins of the day chosen in the day selector when it is shown (as OSMap_F does)
				Date dayFilter = getDaySelectorVisibilityListener().isDaySelectorVisible() ? DaySelector.getSelectedDayDate(getActivity()) : null;
				cursorLoader = Venue.placesCursorLoader(getActivity(), dayFilter, topFilterSerial, zoomLevel, boundingBox);
				
				break;

			case LOADER_KML_TORCH_TODAY:
				
				sql = "select kml_url, style from event_kml where event in (" +
						" select serial from event where top_filter_ref=3 " +
								" and name like \"%Torch Day%\" and name not like \"%@%\"" +
								" and date(time_start) = date('now') " +
							")";
				
				break;
			
			case LOADER_MAP_OVERLAYS_LIST:
				
				cursorLoader = new SqlCursorLoader(
						getActivity(), 
						Database.DB.get_sqlite_database(), 
						"overlay_map LEFT JOIN venue ON venue.overlay_map_ref = overlay_map.serial",
						PROJECTION_OVERLAY_MAPS_LIST.columnsSqlArray(),
						"overlay_map.show_main_map=1 AND venue.is_floorplan!=1",
						null,
						"venue.sort_order,overlay_map.sort_order,overlay_map.name"
					);
				
				break;
		}
		
		// fall back to the raw SQL query
		if(cursorLoader == null) {
			
			// sql starts as an empty string and only the Torch Today case replaces it, so an id
			// with no case of its own still gets a loader built from an empty query rather than
			// null; only LOADER_KML_TORCH_TODAY relies on this fallback.
			if (sql != null) {
				cursorLoader = new SqlCursorLoader(getActivity(), Database.DB.get_sqlite_database(), sql, null);
			} else {
				cursorLoader = null;
			}
		}			
			
		return cursorLoader;
		
	}

	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {		
		
		hideActivityIndicator();
		
		// One callback serves all four loaders, so each loader id needs its own case here.
		switch (cursorLoader.getId()) {

			case LOADER_OVERLAY:
				populateOverlay(cursor);
				break;
				
			case LOADER_PINS:
				populateMapPins(cursor, mapPinsPopulated);			
				break;

			case LOADER_KML_TORCH_TODAY:
				// place KMLs
				traceTorchKmls(cursor);			
				break;

			case LOADER_MAP_OVERLAYS_LIST:				
				displayMapsDialog(cursor);
				break;
		}
		
	}

	public void onLoaderReset(Loader<Cursor> cursorLoader) {}
	
	private void removeTilesOverlayOlympic() {
		if (mTilesOverlayOlympic != null) {
			
			// remove tiles overlay			
			mGoogleMapView.getOverlays().remove(mTilesOverlayOlympic);
			
			// clean
			MapTileProviderBase tileProvider = mTilesOverlayOlympic.getTileProvider();
			if (tileProvider != null) {
				tileProvider.clearTileCache();
				tileProvider.detach();
			}
			mTilesOverlayOlympic = null;
			mOlympicParkShowing = false;
			
		}
	}
	
	/**
	 * Populate the correct overlay based on the current lat/lon and zoom
	 *
	 * @param cursor the overlay maps
	 */
	private void populateOverlay(final Cursor cursor) {
		
		boolean dualOverlay = false;
		showActivityIndicator();
		
		// current google maps GeoPoint
		IGeoPoint mapCenter = getMapView().getMapCenter();
		final GeoPoint positionReference = new GeoPoint(mapCenter.getLatitudeE6(), mapCenter.getLongitudeE6());
		
		// current zoom level
		final int zoomLevelGoogle = getMapViewWrapper().getZoomLevelGoogle();		

		final int latitudeSpan = getMapView().getLatitudeSpan();
		final int longitudeSpan = getMapView().getLongitudeSpan();
		
		String urlOlympicPark = null;

		// dual overlay
		if (MapUtil.isDualOlympicOverlayShown()) {
			
			// try to load Olympic Park
			urlOlympicPark = OverlayMap.getOlympicParkUrl();
			
			// Max distance allowed for Olympic Park overlay. If it's further away, never show (don't download) the Olympic
			// Park overlay.
			int distance = Settings.getInt("CONFIG_map_overlay_olympic_park_display_distance", 6000); // 6km
				
			// distanceTo gives meters, so the default of 6000 means the park overlay is only
			// considered within 6 km of the map center.
			if (positionReference.distanceTo(locationOlympicPark) < distance) {
				
				// overlay shown (not removed), on the correct level(s)
				int[] overlayMinMaxZooms = OverlayMap.getOverlayMinMaxZooms(getActivity(), urlOlympicPark);
				// The zoom limits come back as a two-element array, minimum first and maximum
				// second, and both ends count as in range.
				if (zoomLevelGoogle >= overlayMinMaxZooms[0] && zoomLevelGoogle <= overlayMinMaxZooms[1]) {
					// Skipping the download while the park is already showing stops each pan or
					// zoom from adding the same overlay to the map again.
					if (!mOlympicParkShowing) {								
						
						dualOverlay = true;
						final String finalUrlPark = urlOlympicPark;
						
						// download package if needed
						MapTileDownloader.downloadTilePackage(getActivity(), urlOlympicPark, new OnStringListener() {
							
							public void onStringReady(final String tilesPackageName, boolean onWorkerThread) {

								final FragmentActivity activity = getActivity();
								if(activity == null || activity.isFinishing()) {
									return;
								}
								
								// The callback can come on a worker thread or on the caller's
								// thread; overlay and view changes are always made on the UI
								// thread.
								if(onWorkerThread) {

									activity.runOnUiThread(new Runnable() {
										public void run() {											
											// populate the Overlay
											populateOverlay(tilesPackageName, activity);
											// After showing Olympic Park, on UI thread we select and show the second overlay
											loadSecondOverlay(cursor, positionReference, zoomLevelGoogle, latitudeSpan, longitudeSpan, finalUrlPark);
										}
									});
								
								} else {									
									// populate the Overlay
									populateOverlay(tilesPackageName, activity);
									// After showing Olympic Park, on UI thread we select and show the second overlay
									loadSecondOverlay(cursor, positionReference, zoomLevelGoogle, latitudeSpan, longitudeSpan, finalUrlPark);
								}
							}
							
							private void populateOverlay(String tilesPackageName, FragmentActivity activity) {
								if (tilesPackageName != null) {
									
									// create the Olympic Park overlay only the first time
									if (mTilesOverlayOlympic == null) {
										// The Olympic overlay is built only once and reused;
										// removeTilesOverlayOlympic is what releases it.
										mTilesOverlayOlympic = MapOverlaysUtils.getTilesOverlay(activity, mGoogleMapView, tilesPackageName, false);
									}								
									
									mGoogleMapView.getOverlays().add(mTilesOverlayOlympic);
									mGoogleMapView.postInvalidate();
									
									mOlympicParkShowing = true;
								}
							}
						});
					}
				}
				
			// if far away, remove overlay
			} else {
				// Removing the overlay leaves mTilesOverlayOlympic set, so the object is reused if
				// the user comes back within range; onPause is where it is released.
				mGoogleMapView.getOverlays().remove(mTilesOverlayOlympic);
				mOlympicParkShowing = false;
			}
		}
		
		// When the Olympic Park package is being fetched, the second overlay is loaded from that
		// download's callback instead, so it must not also be loaded here or the pins loader would
		// start twice.
		if (!dualOverlay) {
			loadSecondOverlay(cursor, positionReference, zoomLevelGoogle, latitudeSpan, longitudeSpan, urlOlympicPark);
		}

	}
	
	/**
	 * Finds and loads the "second" overlay (not the Olympic Park with Tiles, which is
	 * displayed "on top" when it's inside its bounds).
	 */
	private void loadSecondOverlay(Cursor cursor,
			GeoPoint positionReference, int zoomLevelGoogle,
			int latitudeSpan, int longitudeSpan, final String urlOlympicPark) {
		
		// find the best overlay from the one(s) on screen
		final String closestOverlayUrl = OverlayMap.getClosestOverlayUrl(getActivity(), cursor, positionReference, zoomLevelGoogle, latitudeSpan, longitudeSpan);
		
		hideActivityIndicator();
		
		// if no overlay was selected or it is already shown, only load the pins
		if (closestOverlayUrl == null || closestOverlayUrl.equals(mCurrentOverlayUrl)) {
			launchMapPinsLoader();
			return;
		}

		// if the second overlay IS NOT the Olympic Park
		
		if (!closestOverlayUrl.equals(urlOlympicPark)) {
						
			showActivityIndicator();
			MapTileDownloader.downloadTilePackage(getActivity(), closestOverlayUrl, new OnStringListener() {

				public void onStringReady(final String tilesPackageName, boolean onWorkerThread) {
					
					final FragmentActivity activity = getActivity();
					if(activity == null || activity.isFinishing()) {
						return;
					}

					if (onWorkerThread) {
						
						activity.runOnUiThread(new Runnable() {
							public void run() {
								populateOverlay(tilesPackageName);
							}
						});
					} else {
						populateOverlay(tilesPackageName);
					}
				}

				private void populateOverlay(String tilesPackageName) {
					
					if (tilesPackageName != null) {
						
						// The URL is recorded only after a package name arrives, so a failed
						// download is retried on the next refresh.
						mCurrentOverlayUrl = closestOverlayUrl;
						
						// remove old tile overlay first
						if (mTilesOverlay != null) {
							// The old overlay is unlinked from its provider and the provider
							// reference dropped, so the new overlay below gets a fresh provider
							// rather than one still tied to the old package.
							mGoogleMapView.getOverlays().remove(mTilesOverlay);
							mTilesOverlay.unlinkTileProvider();
							mMapTileProviderBasic = null;
							mTilesOverlay = null;
						}
						
						// reuse the tile provider if there is one
						mTilesOverlay = MapOverlaysUtils.getTilesOverlay(getActivity(), mGoogleMapView, 
								tilesPackageName, mMapTileProviderBasic, false);
						
						mGoogleMapView.getOverlays().add(mTilesOverlay);
						
						mGoogleMapView.postInvalidate();
						
						// keep the provider for cleanup in onPause()
						if (mMapTileProviderBasic == null) {
							// at this point it has just been set by the call above
							mMapTileProviderBasic = (MapTileProviderBasic) mTilesOverlay.getTileProvider();
						}
						
						// since the overlay has changed, bind the touch listener to the new overlay
						refreshMapOnTouchListener(mTilesOverlay);
					}
					
					hideActivityIndicator();
					launchMapPinsLoader();
				}
				
			});
			
		// second overlay IS the Olympic Park
		} else {
			
			// remove tiles overlay			
			if(mTilesOverlay != null) {
				mGoogleMapView.getOverlays().remove(mTilesOverlay);
				mTilesOverlay = null;
				mCurrentOverlayUrl = null;
			}
			
			launchMapPinsLoader();
		}
	}
	
	/**
	 * Initiate the loader to display the POIs on the map
	 */
	private void launchMapPinsLoader(){
		
		// load and display POIs
		showActivityIndicator();
		getLoaderManager().restartLoader(LOADER_PINS, null, this);
	}
	
	protected void showTorchToday() {
		
		showActivityIndicator();
		getLoaderManager().restartLoader(LOADER_KML_TORCH_TODAY, null, this);				
	}

	private void traceTorchKmls(Cursor cursor) {
		
		final BoundingBox boundingBox = new BoundingBox(getMapViewWrapper());
		final int lastShownPosition = KmlRoute.lastShownPosition(cursor, 0, 1);
		final Vector<Overlay> routeOverlays = new Vector<Overlay>(cursor.getCount());		

		while(cursor.moveToNext()) {
			
			String url = cursor.getString(0);
			String colour = cursor.getString(1);
			
			KmlRoute kmlRoute = new KmlRoute(url, colour);
			
			if (kmlRoute.isShown()) {
				
				OnFinishListener oF = null;
				
				// important: the onFinish listener passed to traceKmlRoute () must NOT be null for the
				// last shown KML or the map won't refresh!!
				if (cursor.getPosition() == lastShownPosition) {

					// when the *last* route is added, center, zoom and show the whole thing
					oF = new OnFinishListener() {
						public void onFinish() {
							
							final FragmentActivity activity = getActivity();
							if(activity == null || activity.isFinishing()) {
								return;
							}
							
							activity.runOnUiThread(new Runnable() {
								public void run() {
									
									mRouteOverlays = routeOverlays;
									mGoogleMapView.getOverlays().addAll(routeOverlays);
									boundingBox.setCenterAndZoom();
									toggleStartFinishPins();
									mGoogleMapView.postInvalidate();
									hideActivityIndicator();
									
								}
							});
						}
					};
				}

				MapUtil.traceKmlRoute(getActivity(), kmlRoute, boundingBox, oF, routeOverlays, mGoogleMapView);

			}
		}
		
		// Rewinding lets a later reader of the same loader cursor walk it again from the first
		// row.
		cursor.moveToPosition(-1);

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaving the view drops any Torch mode filter so it does not carry over to other screens.
		restoreSavedTopFilterAndCategories();
	}
	
	/**
	 * Called after POI pins have been populated
	 */
	private OnFinishListener mapPinsPopulated = new OnFinishListener() {
		
		public void onFinish() {
			
			getMapViewWrapper().refreshMyLocationOverlay();
			refreshMyPinsOverlay();
			
		}
	};
	
}
