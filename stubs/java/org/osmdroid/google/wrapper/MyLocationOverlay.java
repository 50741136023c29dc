/*
 * Stand-in for osmdroid-third-party 3.0.10 class org.osmdroid.google.wrapper.MyLocationOverlay
 * (that jar is not used): after the osmdroid original (LGPL). The stand-in Google MyLocationOverlay
 * seen through osmdroid's IMyLocationOverlay.
 */
package org.osmdroid.google.wrapper;

import android.content.Context;

import com.google.android.maps.MapView;

import org.osmdroid.api.IMyLocationOverlay;

public class MyLocationOverlay extends com.google.android.maps.MyLocationOverlay implements IMyLocationOverlay {

    public MyLocationOverlay(final Context pContext, final MapView pMapView) {
        super(pContext, pMapView);
    }
}
