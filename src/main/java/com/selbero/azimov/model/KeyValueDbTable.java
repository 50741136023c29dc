package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads one value per key from a table whose rows hold a value column and a fallback default
 * column.
 */
public class KeyValueDbTable
{
	/** The sqlite db */
	private SQLiteDatabase mDb;
	
	/** The name of the table in the db */
	private String mTableName;
	
	/** The name of the key field */
	private String mKeyFieldName;
	
	/** The name of the value field */ 
	private String mValueFieldName;
	
	/** The default field name */
	private String mDefaultFieldName;
		
	/**
	 * Unchecked exception thrown when no row matches a key, so a missing key is not returned as
	 * null.
	 */
	public class KeyNotFoundException extends RuntimeException {}
	
	public KeyValueDbTable(SQLiteDatabase db, String tableName, String keyFieldName, String valueFieldName, String defaultFieldName) {
	    this.mDb = db;
	    this.mTableName = tableName;
	    this.mKeyFieldName = keyFieldName;
	    this.mValueFieldName = valueFieldName;
	    this.mDefaultFieldName = defaultFieldName;
    }
	
	/** Checks whether the key value db is as yet open */
	public boolean isDbOpen() {
		return mDb!=null && mDb.isOpen();
	}
	
	public String getString(String key)  {
            // LIKE treats % and _ in the key as wildcards and compares ASCII letters
            // case-insensitively; LIMIT 1 keeps only the first match.
            String selectionClause = mKeyFieldName + " LIKE ?";
            String[] selectionArgs = {key};
            String orderBy = null;
            String groupBy = null;
            String limit = "1";

            Cursor c = mDb.query(mTableName, new String[]{mValueFieldName, mDefaultFieldName},
                            selectionClause, selectionArgs, groupBy, null,
                            orderBy, limit);

            if (c != null && c.getCount() > 0 && c.moveToFirst()) {

                String value = c.getString(0);

                // if there is no string and there is a default
                if ( value == null || value.length()==0) {
                    value = c.getString(1);
                }

                c.close();
                return value;
            }

            // Closes the cursor on the miss path before the exception is thrown.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            throw new KeyNotFoundException();
    }
	
	public byte[] getBlob(String key) {
            String selectionClause = mKeyFieldName + " LIKE ?";
            String[] selectionArgs = {key};
            String orderBy = null;
            String groupBy = null;
            String limit = "1";

            Cursor c = mDb.query(mTableName, new String[]{mValueFieldName, mDefaultFieldName},
                            selectionClause, selectionArgs, groupBy, null,
                            orderBy, limit);

            if (c != null && c.getCount() > 0 && c.moveToFirst()) {

                byte[] value = c.getBlob(0);

                // if there is no blob and there is a default
                if ( value == null || value.length==0) {
                    value = c.getBlob(1);
                }

                c.close();
                return value;
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
            throw new KeyNotFoundException();
    }
	
}
