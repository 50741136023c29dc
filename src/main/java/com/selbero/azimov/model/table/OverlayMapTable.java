/*
 * Names the overlay_map table and its columns as constants. Each column comes in bare form and in
 * a TABLE_NAME-prefixed form for joins where names such as name, serial or sort_order clash.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class OverlayMapTable {

	public static final String TABLE_NAME = "overlay_map";

	private OverlayMapTable() {
	}

	/**
	 * BaseColumns adds _ID and _COUNT, which get no T_ form here.
	 */
	public static final class OverlayMapColumns implements BaseColumns {
		private OverlayMapColumns() {
		}

		public static final String DATA_SOURCE = "data_source";
		/**
		 * GPS_LAT and GPS_LONG are separate columns, "gps_lat" and "gps_long"; their qualified
		 * forms are "overlay_map.gps_lat" and "overlay_map.gps_long".
		 */
		public static final String GPS_LAT = "gps_lat";
		public static final String GPS_LONG = "gps_long";
		public static final String IS_LASTMILE = "is_lastmile";
		public static final String NAME = "name";
		public static final String SERIAL = "serial";
		public static final String SHOW_MAIN_MAP = "show_main_map";
		public static final String SORT_ORDER = "sort_order";
		public static final String TILES_ID = "tiles_id";
		public static final String TILES_URL = "tiles_url";
		public static final String ZOOM = "zoom";

		// Full Paths
		public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
		public static final String T_GPS_LAT = TABLE_NAME + "." + GPS_LAT;
		public static final String T_GPS_LONG = TABLE_NAME + "." + GPS_LONG;
		public static final String T_IS_LASTMILE = TABLE_NAME + "." + IS_LASTMILE;
		public static final String T_NAME = TABLE_NAME + "." + NAME;
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
		public static final String T_SHOW_MAIN_MAP = TABLE_NAME + "." + SHOW_MAIN_MAP;
		/**
		 * T_SORT_ORDER is only the qualified column "overlay_map.sort_order", with no ASC or DESC
		 * direction.
		 */
		public static final String T_SORT_ORDER = TABLE_NAME + "." + SORT_ORDER;
		public static final String T_TILES_ID = TABLE_NAME + "." + TILES_ID;
		public static final String T_TILES_URL = TABLE_NAME + "." + TILES_URL;
		public static final String T_ZOOM = TABLE_NAME + "." + ZOOM;

	}
}
