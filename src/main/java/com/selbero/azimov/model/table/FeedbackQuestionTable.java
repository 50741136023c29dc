/*
 * Holds the feedback_question table name and its five declared column names, each also offered
 * prefixed with the table name for joined queries.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class FeedbackQuestionTable {

	public static final String TABLE_NAME = "feedback_question";

	private FeedbackQuestionTable() {
	}

	public static final class FeedbackQuestionColumns implements BaseColumns {
		private FeedbackQuestionColumns() {
		}

		public static final String DATA_SOURCE = "data_source";
		public static final String OPTIONS = "options";
		public static final String SERIAL = "serial";
		public static final String TITLE = "title";
		public static final String TYPE = "type";

		// Full Paths
		public static final String T_DATA_SOURCE = TABLE_NAME + "." + DATA_SOURCE;
		public static final String T_OPTIONS = TABLE_NAME + "." + OPTIONS;
		public static final String T_SERIAL = TABLE_NAME + "." + SERIAL;
		public static final String T_TITLE = TABLE_NAME + "." + TITLE;
		/**
		 * T_TYPE resolves to "feedback_question.type", and the qualified form keeps the generic
		 * word type tied to this table in a join.
		 */
		public static final String T_TYPE = TABLE_NAME + "." + TYPE;

	}
}
