/*
 * A map overlay item bound to a row among the stored custom pins: given a negative id it saves its
 * title, position and icon as a new pin and keeps the id returned, and erase deletes that pin by
 * id.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.MapUtil;

public class PersistentOverlayItem extends OverlayItem {

    private long mId;
    private String mIcon;
    private Context mContext;

    /**
     * Passing -1 makes setId store a new pin.
     */
    public PersistentOverlayItem(Context context, GeoPoint point, String title, String snippet, String icon) {
        this(context, point, title, snippet, icon, -1);
    }

    public PersistentOverlayItem(Context context, org.osmdroid.util.GeoPoint point, String title, String snippet, String icon) {
        this(context, LocationUtil.geoPointGoogleFromGeoPointOSM(point), title, snippet, icon, -1);
    }

    public PersistentOverlayItem(Context context, GeoPoint point, String title, String snippet, String icon, long id) {
        super(point, title, snippet);
        // Context and icon are set before setId because a negative id saves the pin using both.
        mContext = context;
        setIcon(icon);
        setId(id);
    }

    public PersistentOverlayItem(Context context, org.osmdroid.util.GeoPoint point, String title, String snippet, String icon, long id) {
        super(LocationUtil.geoPointGoogleFromGeoPointOSM(point), title, snippet);
        mContext = context;
        setIcon(icon);
        setId(id);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        if (id >= 0)
            mId = id;
        else {
            // pull lat/long from overlay item and store in db
            GeoPoint pin_position = getPoint();
            // Coordinates are saved as integer microdegrees in string form, e.g. 51.5 degrees as
            // "51500000".
            String lat = String.valueOf(pin_position.getLatitudeE6());
            String lon = String.valueOf(pin_position.getLongitudeE6());
            mId = MapUtil.saveMyPin(mContext, getTitle(), lat, lon, getIcon());
        }
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getIcon() {
        return mIcon;
    }

    /**
     * Deletes by the id set at construction, whether it was passed in or returned by saveMyPin.
     */
    public void erase() {
        MapUtil.eraseMyPin(mContext, mId);
    }
}
