/*
 * Wraps one SQLiteDatabase handle that stays open between calls and is replaced on each open;
 * every query method forwards to it, so all of them need open to have run. Each single-value
 * getter runs a query and reads the first row's only column through the static cursor helpers. It
 * closes the cursor in finally, so the cursor is released even when reading throws. The static
 * helpers turn SQL NULL into null, zero or a caller default, and convert stored date text through
 * DateUtil.
 */
package com.selbero.azimov.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Date;

/**
 * The content database: one SQLite file opened read-write (incremental updates are run on it).
 * Queries return the framework's SQLiteCursor; single-value getters read column 0 of the first
 * row and give null (or the default) when there is no row or the value is NULL.
 * Date-times are stored as UTC text in SQLite's "yyyy-MM-dd HH:mm:ss" form.
 */
public class SqliteDB {

    /**
     * Null before open and after close.
     */
    private SQLiteDatabase mDb;

    public SqliteDB() {
    }

    // ------------------------------------------------------------------------
    // Open / close / transactions
    // ------------------------------------------------------------------------

    public void open(File file) {
        // Closing first means reopening never leaves the previous handle open.
        close();
        // Without a create flag the file must already exist, or opening throws.
        mDb = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * The handle becomes stale after close or another open.
     */
    public SQLiteDatabase get_sqlite_database() {
        return mDb;
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    /**
     * Follows the framework pattern: begin, mark successful, then end in finally; ending without
     * the mark rolls the work back.
     */
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    // ------------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------------

    public Cursor query(String sql) {
        return query(sql, null);
    }

    /**
     * selectionArgs bind to ? placeholders in order; null means none.
     */
    public Cursor query(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public Cursor query(SqlQuery query) {
        return query(query.sql, query.selectionArgs);
    }

    public Cursor select(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    // ------------------------------------------------------------------------
    // Single values by SQL
    // ------------------------------------------------------------------------

    public String getString(String sql) {
        Cursor c = query(sql);
        try {
            // No row and a NULL value both give null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public String get_utf8(String sql) {
        return getString(sql);
    }

    public Double get_double(String sql) {
        Cursor c = query(sql);
        try {
            // doubleObj keeps NULL apart from 0.0.
            return c.moveToFirst() ? doubleObj(c, 0) : null;
        } finally {
            c.close();
        }
    }

    public byte[] get_blob(String sql) {
        Cursor c = query(sql);
        try {
            return c.moveToFirst() ? blob(c, 0) : null;
        } finally {
            c.close();
        }
    }

    public Date get_datetime(String sql) {
        Cursor c = query(sql);
        try {
            return c.moveToFirst() ? datetime(c, 0) : null;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------------
    // Single values by table / column
    // ------------------------------------------------------------------------

    public String getString(String table, String column, String selection, String deflt) {
        return getString(table, column, selection, null, null, null, null, deflt);
    }

    public String getString(String table, String column, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String deflt) {
        Cursor c = select(table, new String[] { column }, selection, selectionArgs, groupBy, having, orderBy);
        try {
            // No row and a NULL value both fall back to deflt.
            String result = c.moveToFirst() ? c.getString(0) : null;
            return result == null ? deflt : result;
        } finally {
            c.close();
        }
    }

    /**
     * deflt is boxed non-null, so the unboxed result never throws.
     */
    public int getInt(String table, String column, int deflt) {
        return getInt(table, column, null, null, null, null, null, deflt);
    }

    public Integer getInt(String table, String column, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, Integer deflt) {
        Cursor c = select(table, new String[] { column }, selection, selectionArgs, groupBy, having, orderBy);
        try {
            // isNull is checked first because getInt reads NULL as 0, which would replace the
            // default with a false zero.
            return c.moveToFirst() && !c.isNull(0) ? Integer.valueOf(c.getInt(0)) : deflt;
        } finally {
            c.close();
        }
    }

    public byte[] getBlob(String table, String column, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        Cursor c = select(table, new String[] { column }, selection, selectionArgs, groupBy, having, orderBy);
        try {
            return c.moveToFirst() ? blob(c, 0) : null;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------------
    // Static helpers
    // ------------------------------------------------------------------------

    /**
     * True if the table has a column of that name.
     */
    public static boolean fieldExists(SqliteDB db, String table, String column) {
        // table_info returns one row per column, with its name in the "name" column; an unknown
        // table gives no rows and so false.
        Cursor c = db.query("PRAGMA table_info(" + table + ")");
        try {
            int nameIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                // Compared ignoring case, since SQLite column names are case-insensitive.
                if (column.equalsIgnoreCase(c.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            c.close();
        }
    }

    public static String string(Cursor cursor, int column, String deflt) {
        String result = cursor.getString(column);
        return result == null ? deflt : result;
    }

    /**
     * SQLite hands text out as UTF-8 decoded strings already.
     */
    public static String utf8(Cursor cursor, int column) {
        return cursor.getString(column);
    }

    public static Double doubleObj(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : Double.valueOf(cursor.getDouble(column));
    }

    /**
     * 0 for NULL.
     */
    public static int safe_int(Cursor cursor, int column) {
        return cursor.isNull(column) ? 0 : cursor.getInt(column);
    }

    public static byte[] blob(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : cursor.getBlob(column);
    }

    /**
     * Reads a UTC "yyyy-MM-dd HH:mm:ss" column; null for NULL or another form.
     */
    public static Date datetime(Cursor cursor, int column) {
        String value = cursor.getString(column);
        return value == null ? null : DateUtil.datetime_from_iso(value);
    }

    /**
     * The date as UTC text in the database's "yyyy-MM-dd HH:mm:ss" form.
     */
    public static String datetime(Date date) {
        return DateUtil.datetime_to_iso(date);
    }
}
