/*
 * Provides the info_auth table name and its column names, both in bare form and in TABLE_NAME +
 * "." + column form. Only the identifiers live here; the class stores no column values.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class InfoAuthTable {

	public static final String TABLE_NAME = "info_auth";

	private InfoAuthTable() {
	}

	/**
	 * Also carries _ID and _COUNT from BaseColumns, with no qualified T_ twin for either.
	 */
	public static final class InfoAuthColumns implements BaseColumns {
		private InfoAuthColumns() {
		}

		public static final String AUTH_PUSH_NOTIFICATION_APP_KEY = "auth_push_notification_app_key";
		public static final String AUTH_PUSH_NOTIFICATION_APP_SECRET = "auth_push_notification_app_secret";
		public static final String DATA_SOURCE = "data_source";
		public static final String FACEBOOK_APP_ID = "facebook_app_id";
		public static final String FACEBOOK_KEY = "facebook_key";
		public static final String FACEBOOK_SECRET = "facebook_secret";
		public static final String GOOGLE_KEY = "google_key";
		public static final String GOWALLA_KEY = "gowalla_key";
		public static final String GOWALLA_SECRET = "gowalla_secret";
		public static final String SERIAL = "serial";
		public static final String TWITTER_KEY = "twitter_key";
		/**
		 * TWITTER_KEY and TWITTER_KEY_ANDROID are distinct columns, as are TWITTER_SECRET and
		 * TWITTER_SECRET_ANDROID, so each one needs its own constant when read.
		 */
		public static final String TWITTER_KEY_ANDROID = "twitter_key_android";
		public static final String TWITTER_SECRET = "twitter_secret";
		public static final String TWITTER_SECRET_ANDROID = "twitter_secret_android";

		// Full Paths
		public static final String T_AUTH_PUSH_NOTIFICATION_APP_KEY = TABLE_NAME + "." + AUTH_PUSH_NOTIFICATION_APP_KEY;
		public static final String T_AUTH_PUSH_NOTIFICATION_APP_SECRET = TABLE_NAME + "." + AUTH_PUSH_NOTIFICATION_APP_SECRET;
		public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
		/**
		 * Each T_ constant is fixed at compile time; for example, T_FACEBOOK_APP_ID is
		 * "info_auth.facebook_app_id".
		 */
		public static final String T_FACEBOOK_APP_ID = TABLE_NAME + "." + FACEBOOK_APP_ID;
		public static final String T_FACEBOOK_KEY = TABLE_NAME + "." + FACEBOOK_KEY;
		public static final String T_FACEBOOK_SECRET = TABLE_NAME + "." + FACEBOOK_SECRET;
		public static final String T_GOOGLE_KEY = TABLE_NAME + "." + GOOGLE_KEY;
		public static final String T_GOWALLA_KEY = TABLE_NAME + "." + GOWALLA_KEY;
		public static final String T_GOWALLA_SECRET = TABLE_NAME + "." + GOWALLA_SECRET;
		/**
		 * T_SERIAL is "info_auth.serial", kept distinct from the serial column that each other
		 * table class here also declares.
		 */
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
		public static final String T_TWITTER_KEY = TABLE_NAME + "." + TWITTER_KEY;
		public static final String T_TWITTER_KEY_ANDROID = TABLE_NAME + "." + TWITTER_KEY_ANDROID;
		public static final String T_TWITTER_SECRET = TABLE_NAME + "." + TWITTER_SECRET;
		/**
		 * The T_ list mirrors the bare list one to one, with fourteen entries each in the same
		 * alphabetical order.
		 */
		public static final String T_TWITTER_SECRET_ANDROID = TABLE_NAME + "." + TWITTER_SECRET_ANDROID;

	}
}
