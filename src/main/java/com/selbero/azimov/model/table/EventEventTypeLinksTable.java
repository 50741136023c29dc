/*
 * Provides constant identifiers for the event_event_type_links table, giving each column both bare
 * and prefixed with the table name and a dot.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EventEventTypeLinksTable {

	public static final String TABLE_NAME = "event_event_type_links";

	private EventEventTypeLinksTable() {
	}

	public static final class EventEventTypeLinksColumns implements BaseColumns {
		private EventEventTypeLinksColumns() {
		}

		public static final String DATA_SOURCE = "data_source";
		public static final String EVENT = "event";
		public static final String EVENT_TYPE = "event_type";
		public static final String SERIAL = "serial";

		// Full Paths
		public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
		/**
		 * T_EVENT is "event_event_type_links.event". Its bare column name equals
		 * EventTable.TABLE_NAME, and the prefix keeps the two apart.
		 */
		public static final String T_EVENT = TABLE_NAME + "." + EVENT;
		public static final String T_EVENT_TYPE = TABLE_NAME + "." + EVENT_TYPE;
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;

	}
}
