/*
 * Supplies the table name and column names for event_event_category_links, plus dot-qualified
 * forms for queries where joined tables share a column name.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EventEventCategoryLinksTable {

	public static final String TABLE_NAME = "event_event_category_links";

	private EventEventCategoryLinksTable() {
	}

	public static final class EventEventCategoryLinksColumns implements BaseColumns {
		private EventEventCategoryLinksColumns() {
		}

		public static final String DATA_SOURCE = "data_source";
		public static final String EVENT = "event";
		public static final String EVENT_CATEGORY = "event_category";
		public static final String SERIAL = "serial";

		// Full Paths
		public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
		public static final String T_EVENT = TABLE_NAME + "." + EVENT;
		/**
		 * T_EVENT_CATEGORY is "event_event_category_links.event_category". The bare column shares
		 * its text with EventCategoryTable.TABLE_NAME, so the qualified form reads without
		 * confusion.
		 */
		public static final String T_EVENT_CATEGORY = TABLE_NAME + "." + EVENT_CATEGORY;
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;

	}
}
