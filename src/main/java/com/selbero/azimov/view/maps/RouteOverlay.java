/*
 * Draws a route on a Google MapView as one stroked path per leg, where each leg is a run of
 * GeoPoints and separate legs are not joined to each other. Points are projected to screen pixels
 * on every draw, so the line follows panning and zooming. Colour and dashing are fixed at
 * construction and can be read back through the getters.
 */
package com.selbero.azimov.view.maps;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.selbero.azimov.util.Android;

import java.util.Vector;

/**
 * Display of a route line on the map.
 */
public class RouteOverlay extends Overlay {

    /**
     * Outer vector holds the legs in route order; each inner vector holds one leg's points in
     * drawing order.
     */
    private Vector<Vector<GeoPoint>> mGeoPoints;
    private int mColor;
    private boolean mDashed;

    public RouteOverlay(Vector<Vector<GeoPoint>> points, int color, boolean dashed) {
        this.mGeoPoints = points;
        this.mColor = color;
        this.mDashed = dashed;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection projection = mapView.getProjection();

        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(Android.dpToPixel(mapView.getContext(), 4));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (this.mDashed) {
            // Dashes of 20 px drawn and 10 px skipped, starting at phase 0.
            paint.setPathEffect(new DashPathEffect(new float[] {20, 10}, 0));
        }
        
        for (Vector<GeoPoint> geoPoints : this.mGeoPoints) {
            Path p = new Path();
            // Traces a leg of three points as moveTo p0, lineTo p1, lineTo p2; the loop stops when
            // it reaches the last point, so a leg with one point yields an empty path.
            for (int i = 0; i < geoPoints.size(); i++) {
                Point from = new Point();
                projection.toPixels(geoPoints.get(i), from);
                if (i == geoPoints.size() - 1) {
                    break;
                }
                if (i == 0) {
                    p.moveTo(from.x, from.y);
                }
                Point to = new Point();
                projection.toPixels(geoPoints.get(i + 1), to);
                p.lineTo(to.x, to.y);
            }
            canvas.drawPath(p, paint);
        }

        super.draw(canvas, mapView, shadow);
    }

    public GeoPoint getFirstPoint() {
        // Returns null only when there are no legs; the first leg must hold at least one point.
        if (!this.mGeoPoints.isEmpty()) {
            return this.mGeoPoints.get(0).get(0);
        } else {
            return null;
        }
    }

    public GeoPoint getLastPoint() {
        if (!this.mGeoPoints.isEmpty()) {
            // Returns the final point of the last leg, which must hold at least one point.
            Vector<GeoPoint> lastLeg = this.mGeoPoints.get(this.mGeoPoints.size() - 1);
            return lastLeg.get(lastLeg.size() - 1);
        } else {
            return null;
        }
    }

    public boolean isDashed() {
        return this.mDashed;
    }

    public int getColor() {
        return this.mColor;
    }
}
