/*
 * Defines the SQL identifiers for the event table, the widest of these table classes: the table
 * name, each column name as a bare constant, and a table-qualified copy of each. The bare
 * constants suit single-table statements. The T_ forms suit joins, where columns such as name,
 * serial or description occur in several tables. All values are compile-time constants, so code
 * that uses them holds inlined copies and must be recompiled if a string here changes.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EventTable {

    public static final String TABLE_NAME = "event";

    /**
     * The private constructor leaves the class as a holder of static names that cannot be
     * instantiated from outside.
     */
    private EventTable() {
    }

    /**
     * Implementing BaseColumns adds the inherited _ID ("_id") and _COUNT ("_count") names. No T_
     * form exists for _ID, so a qualified id is written as TABLE_NAME + "." + _ID, giving
     * "event._id".
     */
    public static final class EventColumns implements BaseColumns {
        private EventColumns() {
        }

        public static final String DATA_SOURCE = "data_source";
        public static final String DESCRIPTION = "description";
        public static final String DETAIL_COLOR_THEME = "detail_color_theme";
        /**
         * The bare value "event_type" is also a column in EventEventTypeLinksTable and
         * EventCategoriesTypesLinksTable, so a join with either needs T_EVENT_TYPE.
         */
        public static final String EVENT_TYPE = "event_type";
        public static final String FEEDBACK_SET_REF = "feedback_set_ref";
        public static final String GROUP_EVENT = "group_event";
        public static final String HASHTAG = "hashtag";
        public static final String NAME = "name";
        public static final String NAME_INDEX = "name_index";
        public static final String NEWS_ATOM_URL = "news_atom_url";
        public static final String ORIGINAL_SERIAL = "original_serial";
        public static final String PARENT_REF = "parent_ref";
        public static final String PHOTOS_ATOM_URL = "photos_atom_url";
        @Deprecated
        public static final String PHOTOS_UGC_ATOM_URL = "photos_ugc_atom_url";
        public static final String PHOTOS_UGC_URL = "photos_ugc_url";
        public static final String PICTURE_BIG_URL = "picture_big_url";
        public static final String PICTURE_URL = "picture_url";
        public static final String PRICE = "price";
        public static final String RANK = "rank";
        public static final String SEARCH = "search";
        public static final String SERIAL = "serial";
        public static final String SHOP_ATOM_URL = "shop_atom_url";
        public static final String SHOW_WHATSON = "show_whatson";
        /**
         * This is only the column name "sort_order"; no ASC or DESC direction is attached.
         */
        public static final String SORT_ORDER = "sort_order";
        public static final String SUBTITLE = "subtitle";
        public static final String TBA = "tba";
        public static final String TICKETS_TYPE = "tickets_type";
        public static final String TICKETS_URL = "tickets_url";
        public static final String TIME_DISPLAY = "time_display";
        public static final String TIME_START = "time_start";
        public static final String TIME_STOP = "time_stop";
        public static final String TOP_FILTER_REF = "top_filter_ref";
        public static final String TRAFFIC_ATOM_URL = "traffic_atom_url";
        public static final String UGC_HASHTAG = "ugc_hashtag";
        public static final String VENUE = "venue";
        public static final String VIDEOS_ATOM_URL = "videos_atom_url";
        public static final String WEATHER_ATOM_URL = "weather_atom_url";

        // Full Paths
        public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
        public static final String T_DESCRIPTION = TABLE_NAME + "." + DESCRIPTION;
        public static final String T_DETAIL_COLOR_THEME = TABLE_NAME + "." + DETAIL_COLOR_THEME;
        /**
         * Each T_ value is TABLE_NAME, a dot, then the bare name; for example, T_EVENT_TYPE
         * becomes "event.event_type".
         */
        public static final String T_EVENT_TYPE = TABLE_NAME + "." + EVENT_TYPE;
        public static final String T_FEEDBACK_SET_REF = TABLE_NAME + "." + FEEDBACK_SET_REF;
        public static final String T_GROUP_EVENT = TABLE_NAME + "." + GROUP_EVENT;
        public static final String T_HASHTAG = TABLE_NAME + "." + HASHTAG;
        /**
         * T_NAME resolves to "event.name", distinct from "event_type.name" in EventTypeTable,
         * which a join over both tables requires.
         */
        public static final String T_NAME = TABLE_NAME + "." + NAME;
        public static final String T_NAME_INDEX = TABLE_NAME + "." + NAME_INDEX;
        public static final String T_NEWS_ATOM_URL = TABLE_NAME + "." + NEWS_ATOM_URL;
        public static final String T_ORIGINAL_SERIAL = TABLE_NAME + "." + ORIGINAL_SERIAL;
        public static final String T_PARENT_REF = TABLE_NAME + "." + PARENT_REF;
        public static final String T_PHOTOS_ATOM_URL = TABLE_NAME + "." + PHOTOS_ATOM_URL;
        /**
         * The qualified copy carries the same deprecation, so code that switches to the T_ forms
         * still gets the warning.
         */
        @Deprecated
        public static final String T_PHOTOS_UGC_ATOM_URL = TABLE_NAME + "." + PHOTOS_UGC_ATOM_URL;
        public static final String T_PHOTOS_UGC_URL = TABLE_NAME + "." + PHOTOS_UGC_URL;
        public static final String T_PICTURE_BIG_URL = TABLE_NAME + "." + PICTURE_BIG_URL;
        public static final String T_PICTURE_URL = TABLE_NAME + "." + PICTURE_URL;
        public static final String T_PRICE = TABLE_NAME + "." + PRICE;
        public static final String T_RANK = TABLE_NAME + "." + RANK;
        public static final String T_SEARCH = TABLE_NAME + "." + SEARCH;
        /**
         * T_SERIAL is "event.serial". Every table class here declares a serial column, so an
         * unqualified serial in a join would be ambiguous.
         */
        public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
        public static final String T_SHOP_ATOM_URL = TABLE_NAME + "." + SHOP_ATOM_URL;
        public static final String T_SHOW_WHATSON = TABLE_NAME + "." + SHOW_WHATSON;
        public static final String T_SORT_ORDER = TABLE_NAME + "." + SORT_ORDER;
        public static final String T_SUBTITLE = TABLE_NAME + "." + SUBTITLE;
        public static final String T_TBA = TABLE_NAME + "." + TBA;
        public static final String T_TICKETS_TYPE = TABLE_NAME + "." + TICKETS_TYPE;
        public static final String T_TICKETS_URL = TABLE_NAME + "." + TICKETS_URL;
        public static final String T_TIME_DISPLAY = TABLE_NAME + "." + TIME_DISPLAY;
        public static final String T_TIME_START = TABLE_NAME + "." + TIME_START;
        public static final String T_TIME_STOP = TABLE_NAME + "." + TIME_STOP;
        public static final String T_TOP_FILTER_REF = TABLE_NAME + "." + TOP_FILTER_REF;
        public static final String T_TRAFFIC_ATOM_URL = TABLE_NAME + "." + TRAFFIC_ATOM_URL;
        public static final String T_UGC_HASHTAG = TABLE_NAME + "." + UGC_HASHTAG;
        public static final String T_VENUE = TABLE_NAME + "." + VENUE;
        public static final String T_VIDEOS_ATOM_URL = TABLE_NAME + "." + VIDEOS_ATOM_URL;
        /**
         * This closes the list. Keeping the pattern means adding any new column both as a bare
         * constant and as a matching T_ constant.
         */
        public static final String T_WEATHER_ATOM_URL = TABLE_NAME + "." + WEATHER_ATOM_URL;

    }
}
