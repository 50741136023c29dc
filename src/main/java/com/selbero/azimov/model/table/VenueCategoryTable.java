/*
 * Names the venue_category table and its columns for SQL built elsewhere: bare column names for
 * single-table queries and TABLE_NAME-qualified copies for joins. Nothing is instantiated; the
 * private constructors leave only static constants.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class VenueCategoryTable {

    public static final String TABLE_NAME = "venue_category";

    /**
     * BaseColumns contributes the standard _ID and _COUNT names in addition to the columns listed
     * here.
     */
    public static final class VenueCategoryColumns implements BaseColumns {

        // Raw field names (as they're found in the table)
        public static final String SERIAL = "serial";
        public static final String NAME = "name";
        public static final String SORT_ORDER = "sort_order";
        public static final String PICTURE_URL = "picture_url";
        public static final String PICTURE_BGROUND_URL = "picture_bground_url";
        public static final String SHOW_DETAIL_LIST = "show_detail_list";
        public static final String PIN_ZOOMLEVEL_MIN = "pin_zoomlevel_min";
        public static final String PIN_ZOOMLEVEL_MAX = "pin_zoomlevel_max";
        public static final String DOUBLECLICK_TAG = "doubleclick_tag";
        public static final String DATA_SOURCE = "data_source";
        /**
         * top_filter_ref is also a column of the venue table, so a query that touches both tables
         * needs the qualified T_TOP_FILTER_REF to tell them apart.
         */
        public static final String TOP_FILTER_REF = "top_filter_ref";
        /**
         * Each qualified name is TABLE_NAME, a dot and the bare name, e.g. T_SORT_ORDER is
         * "venue_category.sort_order"; changing TABLE_NAME changes all of them.
         */
        public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
        public static final String T_NAME = TABLE_NAME + "." + NAME;
        public static final String T_SORT_ORDER = TABLE_NAME + "." + SORT_ORDER;
        public static final String T_PICTURE_URL = TABLE_NAME + "." + PICTURE_URL;
        public static final String T_PICTURE_BGROUND_URL = TABLE_NAME + "." + PICTURE_BGROUND_URL;
        public static final String T_SHOW_DETAIL_LIST = TABLE_NAME + "." + SHOW_DETAIL_LIST;
        public static final String T_PIN_ZOOMLEVEL_MIN = TABLE_NAME + "." + PIN_ZOOMLEVEL_MIN;
        public static final String T_PIN_ZOOMLEVEL_MAX = TABLE_NAME + "." + PIN_ZOOMLEVEL_MAX;
        public static final String T_DOUBLECLICK_TAG = TABLE_NAME + "." + DOUBLECLICK_TAG;
        public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
        public static final String T_TOP_FILTER_REF = TABLE_NAME + "." + TOP_FILTER_REF;

        private VenueCategoryColumns() {
        }
    }

    private VenueCategoryTable() {
    }
}
