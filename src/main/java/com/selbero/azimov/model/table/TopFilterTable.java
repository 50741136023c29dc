/*
 * Holds the top_filter table name and its column identifiers. Each column comes in bare form and
 * as TABLE_NAME, a dot and the column, for SQL that joins this table with others sharing names
 * such as picture_url or sort_order.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class TopFilterTable {

    public static final String TABLE_NAME = "top_filter";

    private TopFilterTable() {
    }

    /**
     * BaseColumns contributes _ID and _COUNT; neither has a qualified T_ form.
     */
    public static final class TopFilterColumns implements BaseColumns {
        private TopFilterColumns() {
        }

        public static final String CELL_BG = "cell_bg";
        /**
         * CELL_BG and CELL_BG_LARGE are separate columns, as are PICTURE, PICTURE_THUMB,
         * PICTURE_THUMB_URL and PICTURE_URL, and each has its own constant.
         */
        public static final String CELL_BG_LARGE = "cell_bg_large";
        public static final String DATA_SOURCE = "data_source";
        public static final String NAME = "name";
        public static final String PICTURE = "picture";
        public static final String PICTURE_THUMB = "picture_thumb";
        public static final String PICTURE_THUMB_URL = "picture_thumb_url";
        public static final String PICTURE_URL = "picture_url";
        public static final String SERIAL = "serial";
        public static final String SORT_ORDER = "sort_order";

        // Full Paths
        public static final String T_CELL_BG = TABLE_NAME + "." + CELL_BG;
        public static final String T_CELL_BG_LARGE = TABLE_NAME + "." + CELL_BG_LARGE;
        public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
        public static final String T_NAME = TABLE_NAME + "." + NAME;
        public static final String T_PICTURE = TABLE_NAME + "." + PICTURE;
        /**
         * T_PICTURE_THUMB evaluates to "top_filter.picture_thumb", built like every other T_ value
         * here.
         */
        public static final String T_PICTURE_THUMB = TABLE_NAME + "." + PICTURE_THUMB;
        public static final String T_PICTURE_THUMB_URL = TABLE_NAME + "." + PICTURE_THUMB_URL;
        public static final String T_PICTURE_URL = TABLE_NAME + "." + PICTURE_URL;
        public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
        /**
         * T_SORT_ORDER is "top_filter.sort_order". Other classes here also declare sort_order, so
         * a joined query needs this qualified name.
         */
        public static final String T_SORT_ORDER = TABLE_NAME + "." + SORT_ORDER;

    }
}
