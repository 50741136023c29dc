/*
 * Holds the SQL name of the entity table and its column names, both bare and prefixed with the
 * table name for joined queries.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EntityTable {

	public static final String TABLE_NAME = "entity";

	private EntityTable() {
	}

	public static final class EntityColumns implements BaseColumns {
		private EntityColumns() {
		}

		public static final String NAME = "name";
		public static final String SERIAL = "serial";

		// Full Paths
		public static final String T_NAME = TABLE_NAME + "." + NAME;
		/**
		 * T_SERIAL evaluates to "entity.serial".
		 */
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;

	}
}
