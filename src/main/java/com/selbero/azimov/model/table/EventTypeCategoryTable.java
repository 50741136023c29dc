/*
 * Lists the identifiers for the event_type_category table: its name, its column names, and
 * table-prefixed forms built as TABLE_NAME plus a dot plus the column name. The prefixed forms
 * serve queries that join it with tables sharing columns such as name or picture_url.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EventTypeCategoryTable {

	public static final String TABLE_NAME = "event_type_category";

	private EventTypeCategoryTable() {
	}

	/**
	 * BaseColumns supplies _ID, which has no T_ twin, so "event_type_category._id" exists only
	 * when built by hand from TABLE_NAME and _ID.
	 */
	public static final class EventTypeCategoryColumns implements BaseColumns {
		private EventTypeCategoryColumns() {
		}

		public static final String DATA_SOURCE = "data_source";
		public static final String DESCRIPTION = "description";
		public static final String EVENT_CATEGORY_FILTER = "event_category_filter";
		public static final String EVENT_CATEGORY_FILTER_REF = "event_category_filter_ref";
		public static final String NAME = "name";
		public static final String PICTURE = "picture";
		public static final String PICTURE_BGROUND_URL = "picture_bground_url";
		public static final String PICTURE_URL = "picture_url";
		public static final String SERIAL = "serial";
		public static final String SORT_ORDER = "sort_order";
		public static final String TOP_FILTER_REF = "top_filter_ref";

		// Full Paths
		public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
		public static final String T_DESCRIPTION = TABLE_NAME + "." + DESCRIPTION;
		public static final String T_EVENT_CATEGORY_FILTER = TABLE_NAME + "." + EVENT_CATEGORY_FILTER;
		public static final String T_EVENT_CATEGORY_FILTER_REF = TABLE_NAME + "." + EVENT_CATEGORY_FILTER_REF;
		/**
		 * T_NAME gives "event_type_category.name", separate from "event_category.name" in
		 * EventCategoryTable, whose column list includes every column declared here.
		 */
		public static final String T_NAME = TABLE_NAME + "." + NAME;
		public static final String T_PICTURE = TABLE_NAME + "." + PICTURE;
		public static final String T_PICTURE_BGROUND_URL = TABLE_NAME + "." + PICTURE_BGROUND_URL;
		public static final String T_PICTURE_URL = TABLE_NAME + "." + PICTURE_URL;
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
		public static final String T_SORT_ORDER = TABLE_NAME + "." + SORT_ORDER;
		/**
		 * Each T_ constant here follows the same TABLE_NAME + "." + column rule, so
		 * T_TOP_FILTER_REF is "event_type_category.top_filter_ref".
		 */
		public static final String T_TOP_FILTER_REF = TABLE_NAME + "." + TOP_FILTER_REF;

	}
}
