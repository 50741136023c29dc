/*
 * Draws the current position on a map overlay. It first uses the inherited drawing; once that has
 * thrown, it uses its own drawing for the rest of the overlay's life. The fallback draws an
 * outlined, lightly filled accuracy circle and a location icon centred on the projected position.
 * The paint, the icon and the points are created on the first fallback draw and reused afterwards.
 */
package com.selbero.azimov.view.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.selbero.azimov.R;

/**
 * "My location" overlay for the Google map. The stock drawing fails on some devices; once it has
 * thrown, this overlay draws the accuracy circle and its own location icon instead.
 */
public class FixedMyLocationOverlay extends org.osmdroid.google.wrapper.MyLocationOverlay {

    private boolean bugged = false;

    private Drawable drawable;
    private Paint accuracyPaint;
    private Point center;
    private Point left;
    private int width;
    private int height;

    public FixedMyLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
    }

    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        if (!bugged) {
            try {
                super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
            } catch (Exception e) {
                // The flag never resets, so the inherited drawing is not attempted again, and this
                // same call goes on to the fallback below.
                bugged = true;
            }
        }
        if (bugged) {
            // All fallback state is created together, so a non-null drawable means the paint, the
            // icon size and the points are ready.
            if (drawable == null) {
                accuracyPaint = new Paint();
                accuracyPaint.setAntiAlias(true);
                accuracyPaint.setStrokeWidth(2.0f);
                drawable = mapView.getContext().getResources().getDrawable(R.drawable.mylocation);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
                center = new Point();
                left = new Point();
            }
            Projection projection = mapView.getProjection();
            double latitude = lastFix.getLatitude();
            double longitude = lastFix.getLongitude();

            // The accuracy radius in pixels: project a point that lies accuracy metres west.
            float[] result = new float[1];
            // This gives the metres spanned by one degree of longitude at this latitude, and
            // dividing the accuracy by it gives degrees. For example, 35 m over 70000 m is 0.0005
            // degrees, or 500 microdegrees west once scaled by 1E6.
            Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
            float longitudeLineDistance = result[0];
            GeoPoint leftGeo = new GeoPoint((int) (latitude * 1E6),
                    (int) ((longitude - lastFix.getAccuracy() / longitudeLineDistance) * 1E6));
            projection.toPixels(leftGeo, left);
            projection.toPixels(myLocation, center);
            // The horizontal pixel gap to the projected western point is the radius. It is
            // positive when west lies to the left on screen.
            int radius = center.x - left.x;

            accuracyPaint.setColor(0xff6666ff);
            accuracyPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
            accuracyPaint.setColor(0x186666ff);
            accuracyPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

            drawable.setBounds(center.x - width / 2, center.y - height / 2, center.x + width / 2,
                    center.y + height / 2);
            drawable.draw(canvas);
        }
    }
}
