/*
 * Gathers the SQL identifiers for the event_category table: the table name, each column name, and
 * the matching table-qualified names. Every T_ constant is TABLE_NAME joined to a column by a dot.
 * Because all parts are compile-time constants, callers hold inlined copies of the strings, so
 * changing one here takes effect only after those callers are recompiled.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

/**
 * Only static members are declared, and the private constructor keeps the class from being
 * instantiated outside itself.
 */
public class EventCategoryTable {

	public static final String TABLE_NAME = "event_category";

	private EventCategoryTable() {
	}

	/**
	 * Implementing BaseColumns brings in _ID and _COUNT, which get no T_ counterparts here, so a
	 * qualified id has to be built as TABLE_NAME plus a dot plus _ID.
	 */
	public static final class EventCategoryColumns implements BaseColumns {
		private EventCategoryColumns() {
		}

		public static final String DATA_SOURCE = "data_source";
		public static final String DESCRIPTION = "description";
		public static final String DETAIL_BACKGROUND_COLOR_RGBA = "detail_background_color_rgba";
		public static final String DETAIL_COLOR_THEME = "detail_color_theme";
		public static final String EVENT_CATEGORY_FILTER = "event_category_filter";
		public static final String EVENT_CATEGORY_FILTER_REF = "event_category_filter_ref";
		public static final String FESTIVAL = "festival";
		public static final String JOININ = "joinin";
		public static final String NAME = "name";
		public static final String OLYTORCH = "olytorch";
		public static final String ORANGE = "orange";
		public static final String PARATORCH = "paratorch";
		public static final String PICTURE = "picture";
		public static final String PICTURE_BGROUND_URL = "picture_bground_url";
		public static final String PICTURE_URL = "picture_url";
		public static final String PINK = "pink";
		public static final String PURPLE = "purple";
		public static final String SERIAL = "serial";
		/**
		 * SORT_ORDER holds only the column name "sort_order"; it carries no ASC or DESC direction.
		 */
		public static final String SORT_ORDER = "sort_order";
		public static final String TOP_FILTER_REF = "top_filter_ref";

		// Full Paths
		public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
		public static final String T_DESCRIPTION = TABLE_NAME + "." + DESCRIPTION;
		public static final String T_DETAIL_BACKGROUND_COLOR_RGBA = TABLE_NAME + "." + DETAIL_BACKGROUND_COLOR_RGBA;
		public static final String T_DETAIL_COLOR_THEME = TABLE_NAME + "." + DETAIL_COLOR_THEME;
		public static final String T_EVENT_CATEGORY_FILTER = TABLE_NAME + "." + EVENT_CATEGORY_FILTER;
		public static final String T_EVENT_CATEGORY_FILTER_REF = TABLE_NAME + "." + EVENT_CATEGORY_FILTER_REF;
		public static final String T_FESTIVAL = TABLE_NAME + "." + FESTIVAL;
		public static final String T_JOININ = TABLE_NAME + "." + JOININ;
		public static final String T_NAME = TABLE_NAME + "." + NAME;
		public static final String T_OLYTORCH = TABLE_NAME + "." + OLYTORCH;
		public static final String T_ORANGE = TABLE_NAME + "." + ORANGE;
		public static final String T_PARATORCH = TABLE_NAME + "." + PARATORCH;
		public static final String T_PICTURE = TABLE_NAME + "." + PICTURE;
		public static final String T_PICTURE_BGROUND_URL = TABLE_NAME + "." + PICTURE_BGROUND_URL;
		public static final String T_PICTURE_URL = TABLE_NAME + "." + PICTURE_URL;
		public static final String T_PINK = TABLE_NAME + "." + PINK;
		public static final String T_PURPLE = TABLE_NAME + "." + PURPLE;
		/**
		 * T_SERIAL resolves to "event_category.serial". The bare name "serial" appears in every
		 * other table class here, so a join needs this qualified form to stay unambiguous.
		 */
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
		public static final String T_SORT_ORDER = TABLE_NAME + "." + SORT_ORDER;
		public static final String T_TOP_FILTER_REF = TABLE_NAME + "." + TOP_FILTER_REF;

	}
}
