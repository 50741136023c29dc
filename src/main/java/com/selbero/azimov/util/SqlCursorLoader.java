/*
 * Runs a SQLite query on the loader's background thread and returns a cursor that triggers a
 * reload when its content observer fires. A non-null raw SQL string is run with the selection
 * arguments. Otherwise the table name is queried with the projection, selection, arguments and
 * sort order held by CursorLoader.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.CursorLoader;

public class SqlCursorLoader extends CursorLoader {
	
	private ForceLoadContentObserver mCursorObserver;
	private SQLiteDatabase mDb;
	private String mSql;	
	private String mTableName;
	
	@Override
	public Cursor loadInBackground() {
		Cursor c = null;
		// Returns null without querying when no database was given or it has been closed.
		if (mDb != null && mDb.isOpen() == true) {
			if (mSql != null) {
				c = mDb.rawQuery(mSql, getSelectionArgs());
			} else {
				String groupBy = null;
				String having = null;
				c = mDb.query(mTableName, getProjection(), getSelection(), getSelectionArgs(), groupBy, having, getSortOrder());
			}
			if (c != null) 					
			{
				// Run the query here, off the UI thread
				c.getCount();
				// Registering the loader's observer means a change notified on this cursor starts
				// a fresh load.
				c.registerContentObserver(mCursorObserver);
			}
		}
		return c;
	}
	
	/**
	 * Loads the results of a raw SQL query.
	 */
	public SqlCursorLoader(Context ctx, SQLiteDatabase db, String sql, String[] selectionArgs) {
		super(ctx);
		mCursorObserver = new ForceLoadContentObserver();
		mSql = sql;
		mDb = db;
		setSelectionArgs(selectionArgs);
	}
	
	public SqlCursorLoader(Context context, SQLiteDatabase db, String tableName,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// loadInBackground is overridden to query the database directly, so the null content URI
		// is never read by it.
		super(context, null, projection, selection, selectionArgs, sortOrder);
		mDb = db;
		mCursorObserver = new ForceLoadContentObserver();
		mTableName = tableName;
	}
}
