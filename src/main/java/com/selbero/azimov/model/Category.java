/*
 * Builds categories of events, event types or venues, where the category type picks the table that
 * each one hydrates from. Each Category creates its own hydrate query on first use, because the
 * table name is built into the SQL. A static helper returns a cursor over event-type categories,
 * each with its count of linked event types.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;

import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqliteDB;

public class Category extends DataObject {

    public static String TAG = "Category";

    public static String KEY_SERIAL = "com.selbero.azimov.model.Category.KEY_SERIAL";

    /**
     * The LEFT JOIN keeps categories with no links, and count() gives 0 for them; the column is
     * named _id as Android cursor adapters require, and the method returns null if the query
     * fails.
     */
    public static SQLiteCursor eventTypeCategories(int categorySerial) {
        String query = "SELECT cat.serial as _id, count(links.event_type) as num_events  FROM event_type_category as cat  LEFT JOIN event_categories_types_links as links ON cat.serial = links.event_type_category  GROUP BY cat.serial";
        SQLiteCursor cursor;
        try {
            cursor = (SQLiteCursor) Database.DB.query(query);
        }
        catch (Throwable x) {
            Logger.e(TAG + ".eventTypeCategories()", x.toString());
            cursor = null;
        }

        return cursor;
    }
    
    private String mDescription;
    private String mSortOrder;
    private String mType;
    private int mTopFilterRef;
    private int mCategoryFilterRef;

    /**
     * type must be non-null; any value other than the three known types gives "unknown", and a
     * query on that table name fails.
     */
    private static String tableForType(final String type) {
        String table = "unknown";
        if (type.equals("event")) {
            table = "event_category";
        }
        else if (type.equals("event_type")) {
            table = "event_type_category";
        }
        else if (type.equals("venue")) {
            table = "venue_category";
        }
        return table;
    }

    private DataObject.RowQuery HYDRATE_QUERY;

    public Category(String type, int serial) {
        super(serial, type);
        mType = type;
    }

    @Override
    void do_hydrate() {
        // Built lazily on the first call and then reused for this instance, because the table
        // depends on mType.
        if (HYDRATE_QUERY == null)
            initQuery();
        HYDRATE_QUERY.run(this);
    }

    protected void initQuery() {
        HYDRATE_QUERY
                = new RowQuery("SELECT name, picture_url, " +
                        " sort_order, top_filter_ref " +
                        " FROM " + tableForType(mType) + " WHERE serial = ?1") {
                    @Override
                    String signature(DataObject o) {
                        return new StringBuffer("hydrate( ").append(o.serial()).append(" )").toString();
                    }

                    @Override
                    void onRow(DataObject o, Cursor c) throws SQLException {
                        final Category cat = (Category) o;
                        int col;
                        col = 0;
                        cat.mName = SqliteDB.utf8(c, col++);
                        // An empty name is stored as null, so callers only need to check for null.
                        if (cat.mName != null && cat.mName.equals(""))
                            cat.mName = null;
                        cat.mPicture_url = SqliteDB.string(c, col++, null);
                        cat.mSortOrder = SqliteDB.string(c, col++, null);
                        cat.mTopFilterRef = SqliteDB.safe_int(c, col++);
                        reset();
                    }
                };
    }

}
