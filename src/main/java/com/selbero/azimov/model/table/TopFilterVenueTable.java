/*
 * Holds the SQL names for the top_filter_venue table: the table name, each column's bare name, and
 * a table-qualified copy of each column. Both classes have private constructors, so they serve
 * only as a namespace of string constants for query code.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class TopFilterVenueTable {

    public static final String TABLE_NAME = "top_filter_venue";

    /**
     * Implementing BaseColumns also brings in the inherited _ID and _COUNT names alongside the
     * columns below.
     */
    public static final class TopFilterVenueColumns implements BaseColumns {

        // Raw field names (as they're found in the table)
        public static final String SERIAL = "serial";
        public static final String NAME = "name";
        public static final String CENTRAL_GPS_LAT = "central_gps_lat";
        public static final String CENTRAL_GPS_LNG = "central_gps_lng";
        public static final String CENTRAL_GPS_ZOOM_LEVEL = "central_gps_zoom_level";
        public static final String CENTRAL_GPS_ZOOM_MIN = "central_gps_zoom_min";
        public static final String CENTRAL_GPS_ZOOM_MAX = "central_gps_zoom_max";
        public static final String MAP_TYPE = "map_type";
        public static final String TILES_ID = "tiles_id";
        public static final String MAP_IMG_URL = "map_img_url";
        public static final String DATA_SOURCE = "data_source";
        /**
         * The T_ forms prefix the table name so a column stays unambiguous in a join; for example
         * T_NAME is "top_filter_venue.name", while venue and venue_category also have a column
         * called name.
         */
        public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
        public static final String T_NAME = TABLE_NAME + "." + NAME;
        public static final String T_CENTRAL_GPS_LAT = TABLE_NAME + "." + CENTRAL_GPS_LAT;
        public static final String T_CENTRAL_GPS_LNG = TABLE_NAME + "." + CENTRAL_GPS_LNG;
        public static final String T_CENTRAL_GPS_ZOOM_LEVEL = TABLE_NAME + "." + CENTRAL_GPS_ZOOM_LEVEL;
        public static final String T_CENTRAL_GPS_ZOOM_MIN = TABLE_NAME + "." + CENTRAL_GPS_ZOOM_MIN;
        public static final String T_CENTRAL_GPS_ZOOM_MAX = TABLE_NAME + "." + CENTRAL_GPS_ZOOM_MAX;
        public static final String T_MAP_TYPE = TABLE_NAME + "." + MAP_TYPE;
        public static final String T_TILES_ID = TABLE_NAME + "." + TILES_ID;
        public static final String T_MAP_IMG_URL = TABLE_NAME + "." + MAP_IMG_URL;
        public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;

        /**
         * Private constructors keep both holders from being instantiated.
         */
        private TopFilterVenueColumns() {
        }
    }

    private TopFilterVenueTable() {
    }
}
