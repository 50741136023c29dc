package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.map.OverlayItemWithDescription;
import com.selbero.azimov.model.KmlRoute;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.view.maps.GMapOverlay;
import com.selbero.azimov.view.maps.KmlSaxHandler;
import com.selbero.azimov.view.maps.LineString;
import com.selbero.azimov.view.maps.MapViewWithCallback;
import com.selbero.azimov.view.maps.NavigationDataSet;
import com.selbero.azimov.view.maps.Placemark;
import com.selbero.azimov.view.maps.RouteOverlay;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Static helpers for map markers, zoom controls, KML route loading and drawing, saved user pins,
 * and per-device feature switches.
 */
public class MapUtil {
	final public static String TAG = "MapUtil";

	/**
	 * Scales the bitmap so its longer side is 40dp and the aspect ratio is kept. For example, a
	 * 200x100 bitmap at density 2.0 gets scale 80/200 = 0.4, giving 80x40 pixels. A zero-sized
	 * bitmap would divide by zero.
	 */
	public static Drawable prepareDrawableMapMarker(Resources res, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int maxSize = Math.max(width, height);
		/* Scale the longer side of the bitmap to 40dp
		 * */
		float scale = 40.0f * res.getDisplayMetrics().density / maxSize;
		// create matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bitmap
		matrix.postScale(scale, scale);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		
		return new BitmapDrawable(res, resizedBitmap);
	}

	public static void initZoomButtons(final View layout, final MapViewWithCallback mapView) {

		// The built-in controls are turned off because the layout's own up/down buttons replace
		// them.
		mapView.setBuiltInZoomControls(false);

		Button btn_zoom_up = (Button) layout.findViewById(R.id.btn_zoom_up);
		Button btn_zoom_down = (Button) layout.findViewById(R.id.btn_zoom_down);

		// Each tap is sent to analytics before the zoom is applied.
		btn_zoom_up.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsUtils.getInstance(layout.getContext()).trackEvent(
						"Clicks", "Button",
						"Map Zoom Up", 0);
				mapView.getController().zoomIn();

			}
		});
		btn_zoom_down.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsUtils.getInstance(layout.getContext()).trackEvent(
						"Clicks", "Button",
						"Map Zoom Down", 0);
				mapView.getController().zoomOut();

			}
		});

		// Swallow multitouch gestures when multitouch is disabled in the settings
		if (!Settings.getBoolean("ANDROID_map_multitouch", true)) {
			// This listener is installed only when the multitouch setting is false. When the
			// setting is missing, multitouch stays on.
			mapView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// pass the event to the map only if a single pointer is down
					final boolean multiTouch = Reflect.getPointerCount(event) > 1;
					// Returning true for a multi-pointer event consumes it, so pinch gestures
					// never reach the map. Single-pointer events are still passed to the map by
					// hand.
					if (multiTouch || mapView.onTouchEvent(event)) {
						return true;
					}

					return false;
				}
			});
		}
	}

	/**
	 * Loads the KML file of a route through the file cache, parses it and
	 * adds it to the given overlays.
	 * 
	 * @param context
	 *            The calling Activity.
	 * @param kmlRoute
	 *            The {@link KmlRoute} object being loaded.
	 * @param boundingBox
	 *            The bounding box instance to which KML lat/lon coordinates
	 *            will be added (and updated). The calling Activity can use the
	 *            resulting bounding box to center the map.
	 * @param onFinishListener
	 *            Invoked after the KML file has been parsed.
	 */
	public static void traceKmlRoute(final Activity context, final KmlRoute kmlRoute,
			final BoundingBox boundingBox, final OnFinishListener onFinishListener,
			final Vector<Overlay> overlays, final MapView googleMapView) {

		// The file is fetched through the cache, so parsing and drawing happen in the cache
		// callback, not before this method returns.
		final String kmlUrl = kmlRoute.getKmlUrl();

		// Make sure the KML file is downloaded and up to date
		final FileCache cm = FileCache.getInstance();

		cm.getFile(kmlUrl, HttpQueue.PRIORITY_RESOURCE,
				new FileCache.Listener() {

					@Override
					public void resourceLoaded(String urlLoaded, final File fileDownloaded,
							boolean wasDownloaded) {
						// When the file is null, nothing is parsed and onFinishListener is never
						// called.
						if (fileDownloaded != null) {

							// Parse the file
							loadKmlFile(fileDownloaded, context, kmlRoute, boundingBox,
									onFinishListener, overlays, googleMapView);
						}
					}
				}, null);
	}

	/**
	 * Parses a KML file and draws its contents into the overlays. Any failure is logged and not
	 * thrown. The listener is called exactly once, whether parsing succeeds or fails.
	 */
	private static void loadKmlFile(final File kmlFile, final Activity context,
			final KmlRoute kmlRoute, final BoundingBox boundingBox,
			final OnFinishListener onFinishListener, final Vector<Overlay> overlays,
			final MapView googleMapView) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// KmlSaxHandler matches elements by local name, which a parser reports only when it is namespace aware
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			/* Do not resolve external entities */
			try {
				// Turning off external entities stops the parser from fetching outside files or
				// URLs named in the KML. If a parser does not support these features, the error is
				// only logged and parsing goes on.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Logger.e("MapUtil.loadKmlFile", e);
			}
			/* Create a new ContentHandler and apply it to the XML-Reader */
			KmlSaxHandler navSaxHandler = new KmlSaxHandler();
			xr.setContentHandler(navSaxHandler);

			/* Parse the xml-data from the file. */
			InputSource inputSource = new InputSource(new FileInputStream(kmlFile));
			// The FileInputStream opened for this parse is never closed here.
			xr.parse(inputSource);

			/* Parsing has finished. */
			NavigationDataSet ds = navSaxHandler.getParsedData();

			drawKml(ds, context, kmlRoute, boundingBox, overlays, googleMapView);

		} catch (Exception e) {
			/* Log any error. */
			Logger.e("MapUtil.loadKmlFile", e);
		} finally {
			// The finally block guarantees the callback runs even when parsing or drawing throws.
			if (onFinishListener != null) {
				onFinishListener.onFinish();
			}
		}
	}

	/**
	 * A single-point KML placemark, kept so it can be shown later as a tappable map marker.
	 */
	public static class InfoPlacemark {
		public GeoPoint geoPoint;
		public String imageUrl;
		public int heading;
		public String title;
		public String description;

		public InfoPlacemark(GeoPoint geoPoint, String imageUrl, int heading, String title,
				String description) {

			this.geoPoint = geoPoint;
			this.imageUrl = imageUrl;
			this.heading = heading;
			this.title = title;
			this.description = description;
		}
	}

	/**
	 * Each LineString becomes its own route leg. A placemark that has no line strings but does
	 * have a single point becomes an info marker. The route overlay is added even when it has no
	 * legs.
	 */
	public static void drawKml(final NavigationDataSet ds, final Activity context,
			final KmlRoute kmlRoute, final BoundingBox boundingBox,
			final Vector<Overlay> overlays, final MapView googleMapView) {

		/*
		 * Collect the line strings as route legs and the single points as
		 * info placemarks
		 */
		ArrayList<Placemark> placemarks = ds.getPlacemarks();
		Vector<Vector<GeoPoint>> geoPoints = new Vector<Vector<GeoPoint>>();
		Vector<InfoPlacemark> infoPlacemarks = new Vector<InfoPlacemark>();

		if (placemarks != null) {
			for (Placemark pm : placemarks) {

				if (pm.getLineStrings() != null && !pm.getLineStrings().isEmpty()) {

					for (LineString ls : pm.getLineStrings()) {
						Vector<GeoPoint> newLeg = new Vector<GeoPoint>();
						addLineString(ls, newLeg, boundingBox);
						geoPoints.add(newLeg);
					}

				} else if (!TextUtils.isEmpty(pm.getSinglePointCoordinates())) {

					// KML coordinates are written as "lon,lat[,alt]". With fewer than two parts,
					// the next lines throw, and that aborts the whole draw. Here, single points do
					// not update the bounding box.
					String[] coordinates = pm.getSinglePointCoordinates().split(",");

					/* NOTE: GeoPoint takes Lat/Lon, 
					 * but KML file contains Lon/Lat 
					 * So we have to swap them*/
					GeoPoint geoPoint = new GeoPoint(
							(int) (Double.parseDouble(coordinates[1]) * 1000000),
							(int) (Double.parseDouble(coordinates[0]) * 1000000));
					infoPlacemarks.add(new InfoPlacemark(geoPoint, pm.getIconUrl(),
							pm.getHeading(), pm.getTitle(), pm.getDescription()));
				}
			}
		}

		// Base routes are drawn dashed and all other routes solid. getStartFinishPins skips the
		// dashed ones.
		if (!kmlRoute.isBase()) {
			overlays.add(new RouteOverlay(geoPoints, kmlRoute.getColor(context), false));
		} else {
			overlays.add(new RouteOverlay(geoPoints, kmlRoute.getColor(context), true));
		}

		// Markers are built on the UI thread, and only while the activity is still alive. The
		// route overlay above is added on the calling thread, not the UI thread.
		if (!infoPlacemarks.isEmpty() && context != null && !context.isFinishing()) {

			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// The transparent pixel is the default marker. Each item supplies its own icon
					// through populateMapViewMarker.
					GMapOverlay infoPlacemarksOverlay = new GMapOverlay(context.getResources()
							.getDrawable(R.drawable.transparent_pixel), context, googleMapView,
							R.layout.balloon_2lines_picture, false) {

						/*
						 * When a marker is tapped, fill the balloon with its title,
						 * description and icon and show it
						 * 
						 * @see com.google.android.maps.ItemizedOverlay#onTap(int)
						 */
						@Override
						protected boolean onTap(int i, boolean center) {
							// The cast holds because every item in this overlay is created below
							// as an OverlayItemWithDescription.
							OverlayItemWithDescription item = (OverlayItemWithDescription) getItem(i);

							/* Populate Google maps bubble with data */
							String itemTitle = item.getTitle();
							// Items with an empty title show no balloon, but the tap still goes to
							// the superclass.
							if (!TextUtils.isEmpty(itemTitle)) {

								TextView mapBalloonTitleView = (TextView) mBalloon
										.findViewById(R.id.note_label);

								mapBalloonTitleView.setText(itemTitle);

								String itemDescription = item.getDescription();
								if (!TextUtils.isEmpty(itemDescription)) {
									// Displaying the description
									TextView itemDescTxtView = (TextView) mBalloon
											.findViewById(R.id.note_label2);
									itemDescTxtView.setText(itemDescription);
									itemDescTxtView.setVisibility(View.VISIBLE);

								}

								// newDrawable() gives the balloon its own drawable instance,
								// separate from the marker on the map.
								Drawable drawable = item.getMarker(0).getConstantState()
										.newDrawable();
								// Icon drawable
								ImageView imageView = (ImageView) mBalloon
										.findViewById(R.id.note_image);
								imageView.setImageDrawable(drawable);
								displayBalloon(item, center);
							}
							return super.onTap(i, center);
						}

					};

					for (InfoPlacemark infoPlacemark : infoPlacemarks) {
						// The title is passed as both the title and the snippet.
						OverlayItemWithDescription overlayItem = new OverlayItemWithDescription(
								infoPlacemark.geoPoint, infoPlacemark.title, infoPlacemark.title,
								infoPlacemark.description);

						ImageUtil.populateMapViewMarker(googleMapView, infoPlacemarksOverlay,
								context, overlayItem, infoPlacemark.imageUrl, true,
								infoPlacemark.heading);
					}
					overlays.add(infoPlacemarksOverlay);
				}
			});
		}

	}

	/**
	 * Appends the points of a whitespace-separated list of "lon,lat" tuples to geoPoints and
	 * widens the bounding box, if one is given, around each point. A null or blank path adds
	 * nothing.
	 */
	private static void addLineString(LineString ls, Vector<GeoPoint> geoPoints,
			BoundingBox boundingBox) {
		String path = ls.getCoordinates();
		if (path == null || path.trim().length() <= 0) {
			return;
		}

		String[] pairs = path.trim().split("\\s+");

		for (int i = 0; i < pairs.length; i++) {

			// Lng|Lat order from KML file
			String[] lngLat = pairs[i].split(",");
			// Degrees are converted to microdegrees, so 51.5 becomes 51500000. The cast truncates
			// toward zero.
			GeoPoint geoPoint = new GeoPoint((int) (Double.parseDouble(lngLat[1]) * 1E6),
					(int) (Double.parseDouble(lngLat[0]) * 1E6));
			geoPoints.add(geoPoint);
			if (boundingBox != null) {
				boundingBox.update(geoPoint);
			}
		}
	}

	/**
	 * Adds Start/Finish pins to all of the start and stop points in the
	 * RouteOverlay points.
	 * @param context
	 * @param googleMapView
	 * @param overlays
	 * @return the overlay holding the Start/Finish pins
	 */
	public static GMapOverlay getStartFinishPins(final Context context,
			final MapView googleMapView, Vector<Overlay> overlays) {

		// Builds one new overlay. The overlays passed in are only read, not changed.
		GMapOverlay markersOverlay = new GMapOverlay(context.getResources().getDrawable(
				R.drawable.pin_default), context, googleMapView, R.layout.balloon_2lines_picture);
		// Add Start/Finish pins for each solid route overlay
		int j = 0;
		for (Overlay route : overlays) {

			if (route instanceof RouteOverlay) {
				RouteOverlay routeOverlay = (RouteOverlay) route;
				// Filter out 'dashed' routes
				if (!((RouteOverlay) route).isDashed()) {
					// the route needs both a first and a last point
					GeoPoint start = routeOverlay.getFirstPoint();
					GeoPoint stop = routeOverlay.getLastPoint();
					if (start != null && stop != null) {
						// j numbers only the routes that get pins, so snippets run "Start0",
						// "Finish0", "Start1" and so on.
						OverlayItem overlayStart = new OverlayItem(start, "Start", "Start" + j);
						OverlayItem overlayStop = new OverlayItem(stop, "Finish", "Finish" + j);

						Drawable marker_start;
						Drawable marker_stop;

						int markerStartId;
						int markerStopId;

						// The pin style is chosen by matching the route colour against known
						// colour resources. Any other colour falls back to the torch pins.
						if (routeOverlay.getColor() == context.getResources().getColor(
								R.color.kml_route_sport)) {
							markerStartId = R.drawable.pin_road_race_start;
							markerStopId = R.drawable.pin_road_race_end;
						} else if (routeOverlay.getColor() == context.getResources().getColor(
								R.color.kml_route_paracommunity)) {
							markerStartId = R.drawable.pin_paratorch_start;
							markerStopId = R.drawable.pin_paratorch_end;
						} else if (routeOverlay.getColor() == context.getResources().getColor(
								R.color.kml_route_walkinthepark)) {
							markerStartId = R.drawable.pin_walk_start;
							markerStopId = R.drawable.pin_walk_end;
						} else {
							// if the color is not known just supply the default pins
							markerStartId = R.drawable.pin_torch_start;
							markerStopId = R.drawable.pin_torch_end;
						}
						marker_start = context.getResources().getDrawable(markerStartId);
						marker_stop = context.getResources().getDrawable(markerStopId);

						markersOverlay.addWithMarker(overlayStart, marker_start);
						markersOverlay.addWithMarker(overlayStop, marker_stop);
						j++;
					}
				}
			}
		}
		
		return markersOverlay;
	}

	/**
	 * Opens storage, inserts one row, closes it, and returns the id of the new row. If the insert
	 * throws, close is skipped.
	 */
	public static long saveMyPin(Context context, String label, String lat, String lon, String icon) {

		PersistentStorage storage = new PersistentStorage();
		storage.open(context);
		long insertId = storage.addUserLocation(label, lat, lon, icon);
		storage.close();
		return insertId;
	}

	public static void eraseMyPin(Context context, long pinId) {

		PersistentStorage storage = new PersistentStorage();
		storage.open(context);
		storage.removeUserLocation(pinId);
		storage.close();
	}
	
	
	/**
	 * Returns true unless this device's Build.PRODUCT is listed in the setting.
	 */
	public static boolean isMultipleKmlShown() {
		return isDeviceNotInList("CONFIG_devices_no_kml");
	}	
	
	public static boolean isDualOlympicOverlayShown() {
		return isDeviceNotInList("CONFIG_devices_no_dual_olympic_overlay");
	}	
	
	/**
	 * The setting is a comma-separated list of product names, compared exactly with no trimming,
	 * so "a, b" does not match "b". A missing or empty setting counts as not listed.
	 */
	private static boolean isDeviceNotInList(final String DEVICES_SETTINGS_KEY){		
		final String devices = Settings.getString(DEVICES_SETTINGS_KEY);
		if (!TextUtils.isEmpty(devices)){
			final String[] devicesArray = devices.split(",");
			if (devicesArray.length != 0){
				final List<String> devicesList = Arrays.asList(devicesArray);
				if (devicesList != null && !devicesList.isEmpty() && devicesList.contains(Build.PRODUCT)){
						return false;
				}
			}
		}		
		return true;
	}
	
	/**
	 * The spans are used as half-widths on each side of the centre, in microdegrees. Points
	 * exactly on an edge count as outside. The edges do not wrap at the antimeridian.
	 */
	public static boolean isLatLonAroundScreen(org.osmdroid.util.GeoPoint screenCenter, int screenLatSpan, int screenLonSpan, float lat, float lon){
		
		final int screenCenterLatE6 = screenCenter.getLatitudeE6();
		final int screenCenterLonE6 = screenCenter.getLongitudeE6();
		
		final int screenMinLatE6 = screenCenterLatE6 - screenLatSpan;
		final int screenMaxLatE6 = screenCenterLatE6 + screenLatSpan;
		
		final int screenMinLonE6 = screenCenterLonE6 - screenLonSpan;
		final int screenMaxLonE6 = screenCenterLonE6 + screenLonSpan;
	
		final int latE6 = (int)(lat * 1E6);
		final int lonE6 = (int)(lon * 1E6);
		
		return screenMinLatE6 < latE6
				&& latE6 < screenMaxLatE6 
				&& screenMinLonE6 < lonE6
				&& lonE6 < screenMaxLonE6;
	}

}
