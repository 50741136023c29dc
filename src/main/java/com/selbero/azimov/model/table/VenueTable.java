/*
 * Declares the venue table's SQL identifiers: the table name, the bare name of each column and a
 * table-qualified copy of each for joins. The columns mix venue text (title, address parts,
 * descriptions), picture and page URLs, coordinates, and reference and id columns. Private
 * constructors leave both classes as static namespaces only.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class VenueTable {

    /**
     * Also the prefix of every T_ constant below, so changing it changes all the qualified names.
     */
    public static final String TABLE_NAME = "venue";

    /**
     * Extends BaseColumns, which supplies _ID and _COUNT in addition to the listed columns.
     */
    public static final class VenueColumns implements BaseColumns {

        // Raw field names (as they're found in the table)
        public static final String SERIAL = "serial";
        public static final String ORIGINAL_SERIAL = "original_serial";
        public static final String PARENT_REF = "parent_ref";
        public static final String NAME = "name";
        public static final String NAME_INDEX = "name_index";
        public static final String SORT_ORDER = "sort_order";
        public static final String TITLE = "title";
        public static final String SUBTITLE = "subtitle";
        public static final String HASHTAG = "hashtag";
        /**
         * The postal address is stored across five separate columns, from street through country.
         */
        public static final String ADDRESS_STREET = "address_street";
        public static final String ADDRESS_ZIP = "address_zip";
        public static final String ADDRESS_CITY = "address_city";
        public static final String ADDRESS_PROVINCE = "address_province";
        public static final String ADDRESS_COUNTRY = "address_country";
        public static final String WEB_LINK = "web_link";
        public static final String PHONE = "phone";
        public static final String DESCRIPTION = "description";
        public static final String DESCRIPTION_VISITORINFO = "description_visitorinfo";
        public static final String DESCRIPTION_ABOUT = "description_about";
        public static final String DESCRIPTION_TOP_TIPS = "description_top_tips";
        public static final String PICTURE_URL = "picture_url";
        public static final String PICTURE_BIG_URL = "picture_big_url";
        public static final String PIN_PICTURE_URL = "pin_picture_url";
        public static final String FLYBY_URL = "flyby_url";
        public static final String WEATHER_URL = "weather_url";
        public static final String OVERLAY_MAP_REF = "overlay_map_ref";
        public static final String CONF_REF = "conf_ref";
        /**
         * The coordinate columns here are gps_lat and gps_long, unlike the central_gps_lat and
         * central_gps_lng pair in top_filter_venue, so names cannot be reused between the two
         * tables.
         */
        public static final String GPS_LAT = "gps_lat";
        public static final String GPS_LONG = "gps_long";
        public static final String VENUE_CATEGORY_REF = "venue_category_ref";
        public static final String VENUE_FILTER_REF = "venue_filter_ref";
        /**
         * top_filter_ref appears in both venue and venue_category, so a join over the two needs
         * the T_ form to keep the columns apart.
         */
        public static final String TOP_FILTER_REF = "top_filter_ref";
        public static final String TOP_FILTER_VENUE_REF = "top_filter_venue_ref";
        public static final String SPECTATOR_JOURNEY_SERIAL = "spectator_journey_serial";
        public static final String REALTIME_TRAFFIC_SERIAL = "realtime_traffic_serial";
        /**
         * The constant name drops the suffix of the stored column: FOURSQUARE_ID maps to
         * "foursquare_id_v2", so SQL must use the constant rather than a hand-typed name.
         */
        public static final String FOURSQUARE_ID = "foursquare_id_v2";
        public static final String FACEBOOK_PLACES_ID = "facebook_places_id";
        public static final String DETAIL_COLOR_THEME = "detail_color_theme";
        public static final String IS_FLOORPLAN = "is_floorplan";
        /**
         * data_source exists in all three tables declared in these files, as do serial and name.
         */
        public static final String DATA_SOURCE = "data_source";
        /**
         * Qualified forms; e.g. T_GPS_LONG is "venue.gps_long" and T_FOURSQUARE_ID is
         * "venue.foursquare_id_v2". Use these whenever venue is joined with a table that has a
         * column of the same name.
         */
        public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
        public static final String T_ORIGINAL_SERIAL = TABLE_NAME + "." + ORIGINAL_SERIAL;
        public static final String T_PARENT_REF = TABLE_NAME + "." + PARENT_REF;
        public static final String T_NAME = TABLE_NAME + "." + NAME;
        public static final String T_NAME_INDEX = TABLE_NAME + "." + NAME_INDEX;
        public static final String T_SORT_ORDER = TABLE_NAME + "." + SORT_ORDER;
        public static final String T_TITLE = TABLE_NAME + "." + TITLE;
        public static final String T_SUBTITLE = TABLE_NAME + "." + SUBTITLE;
        public static final String T_HASHTAG = TABLE_NAME + "." + HASHTAG;
        public static final String T_ADDRESS_STREET = TABLE_NAME + "." + ADDRESS_STREET;
        public static final String T_ADDRESS_ZIP = TABLE_NAME + "." + ADDRESS_ZIP;
        public static final String T_ADDRESS_CITY = TABLE_NAME + "." + ADDRESS_CITY;
        public static final String T_ADDRESS_PROVINCE = TABLE_NAME + "." + ADDRESS_PROVINCE;
        public static final String T_ADDRESS_COUNTRY = TABLE_NAME + "." + ADDRESS_COUNTRY;
        public static final String T_WEB_LINK = TABLE_NAME + "." + WEB_LINK;
        public static final String T_PHONE = TABLE_NAME + "." + PHONE;
        public static final String T_DESCRIPTION = TABLE_NAME + "." + DESCRIPTION;
        public static final String T_DESCRIPTION_VISITORINFO = TABLE_NAME + "." + DESCRIPTION_VISITORINFO;
        public static final String T_DESCRIPTION_ABOUT = TABLE_NAME + "." + DESCRIPTION_ABOUT;
        public static final String T_DESCRIPTION_TOP_TIPS = TABLE_NAME + "." + DESCRIPTION_TOP_TIPS;
        public static final String T_PICTURE_URL = TABLE_NAME + "." + PICTURE_URL;
        public static final String T_PICTURE_BIG_URL = TABLE_NAME + "." + PICTURE_BIG_URL;
        public static final String T_PIN_PICTURE_URL = TABLE_NAME + "." + PIN_PICTURE_URL;
        public static final String T_FLYBY_URL = TABLE_NAME + "." + FLYBY_URL;
        public static final String T_WEATHER_URL = TABLE_NAME + "." + WEATHER_URL;
        public static final String T_OVERLAY_MAP_REF = TABLE_NAME + "." + OVERLAY_MAP_REF;
        public static final String T_CONF_REF = TABLE_NAME + "." + CONF_REF;
        public static final String T_GPS_LAT = TABLE_NAME + "." + GPS_LAT;
        public static final String T_GPS_LONG = TABLE_NAME + "." + GPS_LONG;
        public static final String T_VENUE_CATEGORY_REF = TABLE_NAME + "." + VENUE_CATEGORY_REF;
        public static final String T_VENUE_FILTER_REF = TABLE_NAME + "." + VENUE_FILTER_REF;
        public static final String T_TOP_FILTER_REF = TABLE_NAME + "." + TOP_FILTER_REF;
        public static final String T_TOP_FILTER_VENUE_REF = TABLE_NAME + "." + TOP_FILTER_VENUE_REF;
        public static final String T_SPECTATOR_JOURNEY_SERIAL = TABLE_NAME + "." + SPECTATOR_JOURNEY_SERIAL;
        public static final String T_REALTIME_TRAFFIC_SERIAL = TABLE_NAME + "." + REALTIME_TRAFFIC_SERIAL;
        public static final String T_FOURSQUARE_ID = TABLE_NAME + "." + FOURSQUARE_ID;
        public static final String T_FACEBOOK_PLACES_ID = TABLE_NAME + "." + FACEBOOK_PLACES_ID;
        public static final String T_DETAIL_COLOR_THEME = TABLE_NAME + "." + DETAIL_COLOR_THEME;
        public static final String T_IS_FLOORPLAN = TABLE_NAME + "." + IS_FLOORPLAN;
        public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;

        /**
         * Private constructors on both classes stop instantiation.
         */
        private VenueColumns() {
        }
    }

    private VenueTable() {
    }
}
