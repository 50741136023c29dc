/*
 * Shows a list of OverlayItems on an osmdroid MapView through ItemizedIconOverlay and pairs them
 * with one info balloon view. The balloon is inflated once in the constructor and added hidden to
 * the map view. displayBalloon then moves it onto a chosen item and hideBalloon hides it again,
 * with the shown item kept as the view's tag.
 */
package com.selbero.azimov.view.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selbero.azimov.R;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OSMapOverlay extends ItemizedIconOverlay<OverlayItem> {

	private RelativeLayout mBalloonLayout;
	private Context mContext;
	private MapView mMapView;
	private List<OverlayItem> mItems;

	public OSMapOverlay(Context context, List<OverlayItem> pList,
	        org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemTapListener,
	        MapView mapView, int infoBalloonRes) {
	    super(context, pList, pOnItemTapListener);
	    mContext = context;
	    mItems = pList;
	    mMapView = mapView;
	    // The focused-item highlight is turned off; the balloon is the only selection indicator.
	    this.setDrawFocusedItem(false);
	    initBalloonLayout(infoBalloonRes);
    }
	
	private void initBalloonLayout(int balloonLayoutResource) {
		LayoutInflater i =
	            (LayoutInflater)mContext.getSystemService(
	              Context.LAYOUT_INFLATER_SERVICE);
		mBalloonLayout = (RelativeLayout) i.inflate(balloonLayoutResource, null);
		mBalloonLayout.setVisibility(View.GONE);
		// Adding the balloon to the map view lets MapView.LayoutParams pin it to a geographic
		// point.
		mMapView.addView(mBalloonLayout);
	}
	
	public void displayBalloon(OverlayItem item, boolean recenter) {
		mBalloonLayout.setTag(item);
		mBalloonLayout.setVisibility(View.VISIBLE);
		// BOTTOM_CENTER with zero offsets centres the balloon's bottom edge on the item's point;
		// its height comes from the map_balloon_height resource.
		mBalloonLayout.setLayoutParams(new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				mContext.getResources().getInteger(R.integer.map_balloon_height),
				item.getPoint(), 
				MapView.LayoutParams.BOTTOM_CENTER, 0,0));

		if (recenter) {
			mMapView.getController().animateTo(item.getPoint());
		}
	}
	
	public ViewGroup getBalloonLayout() {
		return mBalloonLayout;
	}
	
	public void updateMarker(OverlayItem item, Drawable marker) {
		// indexOf matches by equals on the list given to the constructor; an item not found leaves
		// everything unchanged, and a found one is repopulated so the new marker is drawn.
		int index = mItems.indexOf(item);
		if (index != -1) {
			mItems.get(index).setMarker(marker);
			populate();
		}
	}
	
	public void hideBalloon() {
		mBalloonLayout.setTag(null);
		mBalloonLayout.setVisibility(View.GONE);
	}
}
