/*
 * Declares the event_type table name and its column identifiers as string constants. Each column
 * comes in bare form for single-table use and in T_ form, prefixed with the table name and a dot,
 * for joined queries. Because every value is a compile-time constant, referring code inlines the
 * text, so edits here reach callers only after they are recompiled.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EventTypeTable {

	public static final String TABLE_NAME = "event_type";

	private EventTypeTable() {
	}

	/**
	 * Inherits _ID and _COUNT from BaseColumns. No T_ form of _ID is defined, so "event_type._id"
	 * must be assembled from TABLE_NAME and _ID.
	 */
	public static final class EventTypeColumns implements BaseColumns {
		private EventTypeColumns() {
		}

		public static final String ADDRESS = "address";
		public static final String CONF_REF = "conf_ref";
		public static final String DATA_SOURCE = "data_source";
		public static final String DESCRIPTION = "description";
		public static final String EMAIL = "email";
		public static final String EVENT_TYPE_CATEGORY_REF = "event_type_category_ref";
		public static final String FACEBOOK_LINK = "facebook_link";
		public static final String HASHTAG = "hashtag";
		public static final String NAME = "name";
		public static final String NAME_FIRST = "name_first";
		public static final String NAME_INDEX = "name_index";
		public static final String NAME_LAST = "name_last";
		public static final String ORIGINAL_SERIAL = "original_serial";
		public static final String PHONE = "phone";
		public static final String PICTURE_BIG_URL = "picture_big_url";
		public static final String PICTURE_URL = "picture_url";
		public static final String SEARCH = "search";
		public static final String SERIAL = "serial";
		/**
		 * SORT_ORDER is just the column "sort_order", with no sort direction.
		 */
		public static final String SORT_ORDER = "sort_order";
		public static final String SUBTITLE = "subtitle";
		public static final String TMP = "tmp";
		public static final String TOP_FILTER_REF = "top_filter_ref";
		public static final String TWITTER_LINK = "twitter_link";
		public static final String WEBSITE_LINK = "website_link";
		public static final String YOUTUBE_LINK = "youtube_link";

		// Full Paths
		public static final String T_ADDRESS = TABLE_NAME + "." + ADDRESS;
		/**
		 * T_CONF_REF evaluates to "event_type.conf_ref", following the TABLE_NAME + "." + column
		 * pattern that every T_ constant uses.
		 */
		public static final String T_CONF_REF = TABLE_NAME + "." + CONF_REF;
		public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
		public static final String T_DESCRIPTION = TABLE_NAME + "." + DESCRIPTION;
		public static final String T_EMAIL = TABLE_NAME + "." + EMAIL;
		public static final String T_EVENT_TYPE_CATEGORY_REF = TABLE_NAME + "." + EVENT_TYPE_CATEGORY_REF;
		public static final String T_FACEBOOK_LINK = TABLE_NAME + "." + FACEBOOK_LINK;
		public static final String T_HASHTAG = TABLE_NAME + "." + HASHTAG;
		/**
		 * T_NAME is "event_type.name". EventTable also defines "name", so a join of the two must
		 * select each one through its T_ form.
		 */
		public static final String T_NAME = TABLE_NAME + "." + NAME;
		public static final String T_NAME_FIRST = TABLE_NAME + "." + NAME_FIRST;
		public static final String T_NAME_INDEX = TABLE_NAME + "." + NAME_INDEX;
		public static final String T_NAME_LAST = TABLE_NAME + "." + NAME_LAST;
		public static final String T_ORIGINAL_SERIAL = TABLE_NAME + "." + ORIGINAL_SERIAL;
		public static final String T_PHONE = TABLE_NAME + "." + PHONE;
		public static final String T_PICTURE_BIG_URL = TABLE_NAME + "." + PICTURE_BIG_URL;
		public static final String T_PICTURE_URL = TABLE_NAME + "." + PICTURE_URL;
		public static final String T_SEARCH = TABLE_NAME + "." + SEARCH;
		/**
		 * T_SERIAL is "event_type.serial". Each table class here declares serial, so a join cannot
		 * use it bare.
		 */
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
		public static final String T_SORT_ORDER = TABLE_NAME + "." + SORT_ORDER;
		public static final String T_SUBTITLE = TABLE_NAME + "." + SUBTITLE;
		public static final String T_TMP = TABLE_NAME + "." + TMP;
		public static final String T_TOP_FILTER_REF = TABLE_NAME + "." + TOP_FILTER_REF;
		public static final String T_TWITTER_LINK = TABLE_NAME + "." + TWITTER_LINK;
		public static final String T_WEBSITE_LINK = TABLE_NAME + "." + WEBSITE_LINK;
		/**
		 * A new column keeps the pattern only if both its bare constant and its T_ constant are
		 * added.
		 */
		public static final String T_YOUTUBE_LINK = TABLE_NAME + "." + YOUTUBE_LINK;

	}
}
