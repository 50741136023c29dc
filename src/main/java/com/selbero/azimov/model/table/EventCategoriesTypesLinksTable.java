/*
 * Names the event_categories_types_links table and its columns as constants. The T_ forms add the
 * table prefix, which a join needs when another table exposes a column with the same name.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EventCategoriesTypesLinksTable {

	public static final String TABLE_NAME = "event_categories_types_links";

	private EventCategoriesTypesLinksTable() {
	}

	public static final class EventCategoriesTypesLinksColumns implements BaseColumns {
		private EventCategoriesTypesLinksColumns() {
		}

		public static final String DATA_SOURCE = "data_source";
		public static final String EVENT_TYPE = "event_type";
		public static final String EVENT_TYPE_CATEGORY = "event_type_category";
		public static final String SERIAL = "serial";

		// Full Paths
		public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
		/**
		 * For example, T_EVENT_TYPE is "event_categories_types_links.event_type", which stays
		 * distinct from the event_type column that EventTable also declares.
		 */
		public static final String T_EVENT_TYPE = TABLE_NAME + "." + EVENT_TYPE;
		public static final String T_EVENT_TYPE_CATEGORY = TABLE_NAME + "." + EVENT_TYPE_CATEGORY;
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;

	}
}
