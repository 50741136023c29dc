/*
 * Loads a sponsor row by serial through a one-row query: do_hydrate runs it on this object, and
 * onRow copies title, logo URL and visit URL into its fields, using null for a null column.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.util.SqliteDB;

public class Sponsor extends DataObject {
	public static final String TABLE_NAME = "sponsor";

	private static final RowQuery HYDRATION_QUERY = new RowQuery(
			"SELECT title, logo_url, visit_url FROM sponsor WHERE serial = ?1") {

		@Override
		String signature(DataObject obj) {
			// Builds a text such as hydrate( 12 ) from the object's serial.
			return new StringBuffer("hydrate( ").append(obj.serial()).append(" )").toString();
		}

		@Override
		void onRow(DataObject obj, Cursor cursor) throws SQLException {
			Sponsor sponsor = (Sponsor) obj;

			sponsor.mName = SqliteDB.string(cursor, 0, null);
			sponsor.mPicture_url = SqliteDB.string(cursor, 1, null);
			sponsor.mActionUrl = SqliteDB.string(cursor, 2, null);
		}
	};

	private String mActionUrl;

	public Sponsor(int serial) {
		super(serial, TABLE_NAME);

	}

	@Override
	void do_hydrate() {
		HYDRATION_QUERY.run(this);
	}

	public String getActionUrl(){
		return mActionUrl;
	}

}
