/*
 * Pairs a KML route URL with a style name, derives a color resource from that style, and scans a
 * cursor of route rows for the last row to show.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class KmlRoute implements Serializable {

    private String kmlUrl;
    private String style;

    public KmlRoute(String kmlUrl, String style) {
        this.kmlUrl = kmlUrl;
        this.style = style;
    }

    public String getKmlUrl() {
        return kmlUrl;
    }

    public void setKmlUrl(String kmlUrl) {
        this.kmlUrl = kmlUrl;
    }

    /**
     * Resolves the color resource named "kml_route_" plus the style, so style "base" reads
     * kml_route_base; an unknown name gives id 0, for which getColor throws
     * Resources.NotFoundException.
     */
    public int getColor(Context ctx) {
        int id = ctx.getResources().getIdentifier("kml_route_" + style, "color", ctx.getPackageName());
        return ctx.getResources().getColor(id);
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * A substring test, so any style that contains "base" anywhere counts.
     */
    public boolean isBase() {
        return getStyle().contains("base");
    }

    public boolean isShown() {
        return true;
    }

    /**
     * The position of the last row of the cursor whose route is shown, or -1 if none is; the
     * cursor is left before its first row.
     */
    public static int lastShownPosition(Cursor routes, int urlColumn, int styleColumn) {
        int last = -1;
        routes.moveToPosition(-1);
        while (routes.moveToNext()) {
            // isShown returns true for every route, so the loop ends holding the last row's
            // position, e.g. 4 for a five-row cursor.
            if (new KmlRoute(routes.getString(urlColumn), routes.getString(styleColumn)).isShown()) {
                last = routes.getPosition();
            }
        }
        routes.moveToPosition(-1);
        return last;
    }
}
