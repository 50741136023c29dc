/*
 * Shows the user's saved pins on a Google MapView, lets the user drag one to a new spot by
 * long-pressing it, and shows a note balloon for a tapped pin. The items list is the source of the
 * overlay's contents, and every change to it is followed by populate(), which rebuilds the drawn
 * items through size() and createItem(). Touches go first to a GestureDetector whose long-press
 * callback lifts a pin into inDrag and shows a floating drag image. onTouchEvent then moves that
 * image on each ACTION_MOVE, and on ACTION_UP it drops a replacement item at the release point. A
 * single balloon view is shared by all pins and carries the shown item as its tag.
 */
package com.selbero.azimov.view.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.selbero.azimov.R;
import com.selbero.azimov.model.PersistentOverlayItem;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of user pins that can be dragged and show a note balloon.
 */
public class MyPinsOverlay extends ItemizedOverlay<PersistentOverlayItem> implements GestureDetector.OnGestureListener {

	private List<PersistentOverlayItem> items = new ArrayList<PersistentOverlayItem>();
	private Context mContext;
	private View mMyPinBalloon;
	private Drawable marker = null;
	/**
	 * Non-null only between a long press that hit a pin and the following ACTION_UP; while set,
	 * the item is out of items and shown only by dragImage.
	 */
	private PersistentOverlayItem inDrag = null;
	private ImageView dragImage = null;
	/**
	 * Half the drag image's width and its full height, so the image is placed with its bottom
	 * centre at the target point.
	 */
	private int xDragImageOffset = 0;
	private int yDragImageOffset = 0;
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	private View mLayout;
	private MapView mMapView;
	private GestureDetector gestureDetector;

	public MyPinsOverlay(Context context, View layout, MapView mapView, 
			Drawable marker, View myPinBalloon) {
		super(marker);

		mContext = context;

		mLayout = layout;
		mMapView = mapView;
		this.marker = marker;
		mMyPinBalloon = myPinBalloon;

		dragImage = (ImageView) mLayout.findViewById(R.id.marker_drag);

		xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
		yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();

		gestureDetector = new GestureDetector(this);

		// populate() must run once before the overlay draws, even with an empty list.
		populate();
	}

	public void removeAllPins() {
		AnalyticsUtils.getInstance(mContext).trackEvent("Clicks", "Button", "Map Remove All Pins", 0);

		// Clears every stored user location as well as the in-memory list.
		PersistentStorage storage = new PersistentStorage();
		storage.open(mContext);
		storage.removeAllUserLocations();
		storage.close();

		items.clear();

		// Clears the focused index before populate() so it cannot refer to an item that was
		// removed.
		setLastFocusedIndex(-1);
		mMapView.postInvalidate();
		hideBalloon();
		populate();
	}

	public void remove(PersistentOverlayItem item) {
		// Calls erase() on the item before dropping it from the list and rebuilding the overlay.
		item.erase();
		items.remove(item);
		setLastFocusedIndex(-1);
		mMapView.postInvalidate();
		hideBalloon();
		populate();
	}

	public void add(PersistentOverlayItem item) {
		add(item, false);
	}

	public void add(PersistentOverlayItem item, boolean showBalloon) {
		items.add(item);
		setLastFocusedIndex(-1);
		populate();
		if (showBalloon) displayMyPinBalloon(item);
	}

	@Override
	protected PersistentOverlayItem createItem(int i) {
		PersistentOverlayItem item = items.get(i);

		String packageName = mContext.getPackageName();

		// Looks up a drawable whose name is the item's icon string; getIdentifier returns 0 when
		// none exists, and the item then gets a null marker so the overlay's default marker is
		// used.
		int resId = mContext.getResources().getIdentifier(
				packageName + ":drawable/" + item.getIcon(), null, null);

		if (resId > 0) {
			Drawable my_pin_marker = mContext.getResources().getDrawable(resId);
			// Bottom-centre bounds put the pin's tip on the item's geographic point.
			boundCenterBottom(my_pin_marker);
			item.setMarker(my_pin_marker);
		}
		else {
			item.setMarker(null);
		}

		return(item);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		// Re-applies bottom-centre bounds to the default marker, which onLongPress and
		// onSingleTapUp pass to hitTest.
		boundCenterBottom(marker);
	}

	public void displayMyPinBalloon(PersistentOverlayItem item) {
		mMyPinBalloon.setTag(item);
		mMyPinBalloon.setVisibility(View.VISIBLE);
		// The balloon is anchored at the top of the pin with BOTTOM_CENTER alignment, so it sits
		// just above the marker; the item kept in the tag lets later handlers find the pin.
		GeoPoint topMarkerGeoPoint = LocationUtil.getTopMarkerGeoPoint(mMapView, item);
		mMyPinBalloon.setLayoutParams(new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, 
				mContext.getResources().getInteger(R.integer.map_balloon_height),
				topMarkerGeoPoint, 
				MapView.LayoutParams.BOTTOM_CENTER));
		((TextView)(mMyPinBalloon.findViewById(R.id.note_label))).setText(item.getTitle());
		Point topMarkerPoint = LocationUtil.getTopMarkerPoint(mMapView, item);
		// Scrolls the map so the top of the pin becomes the centre.
		mMapView.getController().animateTo(mMapView.getProjection().fromPixels(topMarkerPoint.x, topMarkerPoint.y));
	}

	public void hideBalloon() {
		mMyPinBalloon.setVisibility(View.GONE);
		mMyPinBalloon.setTag(null);
	}

	public int size() {
		return items.size();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		boolean result = false;

		// A gesture the detector reports as handled is not treated as a drag step.
		if (gestureDetector.onTouchEvent(event)) {
			result = true;
		}
		else {
			if (event.getAction() == MotionEvent.ACTION_MOVE && inDrag != null) {
				setDragImagePosition((int) event.getX(), (int) event.getY());
				result = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP && inDrag != null) {
				AnalyticsUtils.getInstance(mContext).trackEvent("Clicks", "Button", "Map Pin Moved", 0);

				dragImage.setVisibility(View.GONE);
				// The touch offsets recorded at pick-up are subtracted, so the pin lands under the
				// drag image rather than under the finger.
				GeoPoint pt = mMapView.getProjection().fromPixels((int) event.getX() - xDragTouchOffset,
						(int) event.getY() - yDragTouchOffset);

				// replace the dragged item with a new one at the drop position
				PersistentOverlayItem replacementItem = new PersistentOverlayItem(mContext, pt, inDrag.getTitle(), inDrag.getSnippet(), inDrag.getIcon());
				items.add(replacementItem);

				populate();
				// erase() is called on the old item only after the replacement is in the list;
				// inDrag is then cleared so later moves are ignored.
				inDrag.erase();
				inDrag = null;

				result = true;
			}
		}

		// Events not used here go on to ItemizedOverlay's own handling.
		return(result || super.onTouchEvent(event, mapView));
	}

	private void setDragImagePosition(int x, int y) {
		RelativeLayout.LayoutParams lp =
				(RelativeLayout.LayoutParams) dragImage.getLayoutParams();

		// Example: with a 40x60 drag image, a touch x offset of 10 and a finger at (200,300), the
		// margins are 200-20-10=170 left and 300-60-70=170 top.
		lp.setMargins(x - xDragImageOffset - xDragTouchOffset,
				y - yDragImageOffset - yDragTouchOffset, 0, 0);

		dragImage.setLayoutParams(lp);
	}

	@Override
	protected boolean onTap(int index) {
		// Returning false leaves item taps unhandled here; balloons are opened from onSingleTapUp
		// instead.
		return(false);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

		// Each axis distance is shrunk by this margin and clamped at 0 before hitTest. Example: at
		// a margin of 45 px, a touch 50 px right of a pin tests as 5 px, and one 30 px away tests
		// as 0.
		int hitTestMargin = Android.dpToPixel(mContext, 30);

		for (PersistentOverlayItem item : items) {
			Point p = new Point(0,0);
			int x = (int) e.getX();
			int y = (int) e.getY();

			mMapView.getProjection().toPixels(item.getPoint(), p);

			x = Math.abs(x - p.x);
			if (x >= hitTestMargin) x -= hitTestMargin;
			else x = 0;
			y = Math.abs(y - p.y);
			if (y >= hitTestMargin) y -= hitTestMargin;
			else y = 0;

			if (hitTest(item, marker, x, y)) {

				inDrag = item;

				// The picked pin leaves the list and the overlay is rebuilt, so only the drag
				// image shows it until it is dropped.
				items.remove(inDrag);
				setLastFocusedIndex(-1);
				populate();

				hideBalloon();

				xDragTouchOffset = 0;
				yDragTouchOffset = 0;

				dragImage.setVisibility(View.VISIBLE);

				// The x offset keeps the finger's horizontal position relative to the pin; the y
				// offset is a fixed 70 px.
				xDragTouchOffset = (int) e.getX() - p.x;
				yDragTouchOffset = 70;

				setDragImagePosition(p.x, p.y);

				break;
			}
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {		
	}

	public boolean onSingleTapUp(MotionEvent e) {

		boolean result = false;

		// Offsets here are signed and have no margin. The first pin hit shows its balloon and ends
		// the loop; each pin missed before it hides the balloon. With no pins, nothing changes.
		for (PersistentOverlayItem item : items) {
			Point p = new Point(0, 0);
			int x = (int) e.getX();
			int y = (int) e.getY();

			mMapView.getProjection().toPixels(item.getPoint(), p);

			x = x - p.x;
			y = y - p.y;

			if (hitTest(item, marker, x, y)) {
				displayMyPinBalloon(item);
				break;
			}
			else {
				hideBalloon();
			}
		}

		// Always false, so onTouchEvent goes on to check drag state and then ItemizedOverlay's
		// handling.
		return result;
	}
}
