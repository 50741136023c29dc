/*
 * Reads the same event_category table as EventCategory but also hydrates the row's top_category,
 * and offers cursors for browsing categories grouped under their top category. Cached fields load
 * once through HYDRATE_QUERY on first access, while picture_url and description query their column
 * on each call. The cursor-returning methods log and return null on failure, and leave closing to
 * the caller.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;

import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqliteDB;

public final class EventCategoryTop extends DataObject
{
  private int top_filter_ref_;
  private String top_category_;
  public EventCategoryTop() {}
  private static final String TAG = "EventCategory";
  private static final String TYPE = "event_category";
  /**
   * Adds column 3, top_category, to the columns EventCategory hydrates.
   */
  static final RowQuery HYDRATE_QUERY = new RowQuery("SELECT name, picture_url, top_filter_ref, top_category FROM event_category WHERE serial = ?1") {
    String signature(DataObject obj) {
      return new StringBuffer().append("hydrate( ").append(obj.serial()).append(" )").toString();
    }

    void onRow(DataObject obj, Cursor cursor) throws SQLException {
      EventCategoryTop event_category = (EventCategoryTop)obj;
      event_category.mName = cursor.getString(0);
      event_category.mPicture_url = SqliteDB.string(cursor, 1, null);
      event_category.top_filter_ref_ = cursor.getInt(2);
      event_category.top_category_ = cursor.getString(3);
    }
  };

  public EventCategoryTop(int serial) {
    super(serial, "event_category");
  }

  final void do_hydrate() {
    HYDRATE_QUERY.run(this);
  }

  public final int top_filter_ref() { hydrate(); return this.top_filter_ref_; }

  public final String top_category() {
    hydrate(); return this.top_category_;
  }

  public String description() { return getString("description"); }

  public String picture_url() {
    // Unlike EventCategory this does not hydrate. db_ascii returns null when the lookup gives
    // null, and "" for an empty URL.
    return DataObject.db_ascii(new StringBuilder().append("SELECT picture_url FROM ").append("event_category").append(" WHERE serial = ").append(serial()).toString(), null);
  }

  public final SQLiteCursor event_categories(int top_filter_serial) { SQLiteCursor cursor = null;
    try {
      // "1" makes the WHERE clause always true, so -1 selects every category. A filter of 5 gives
      // top_filter_ref=5, which, unlike EventCategory's filter, leaves out NULL references.
      String top_filter_query = "1";
      if (top_filter_serial != -1)
        top_filter_query = new StringBuilder().append("top_filter_ref=").append(top_filter_serial).toString();

      // Ordering by top_category and then name keeps each top category's rows adjacent.
      return (SQLiteCursor)Database.DB.query("SELECT " + "serial" + " AS _id, " + "top_category" + "  " + "FROM" + " event_category " + "WHERE " + top_filter_query + " " + "ORDER BY top_category, name");
    }
    catch (Throwable t)
    {
      Logger.e("EventCategory.event_categories( " + serial() + " )", t.toString());
    }

    return cursor;
  }

  public final int event_categories_types() { int result = 0;
    try {
      // The COUNT query yields a single row; on failure 0 is returned.
      SQLiteCursor cursor = (SQLiteCursor)Database.DB.query("SELECT COUNT(event_type) FROM event_categories_types_link WHERE event_category = " + serial());
      while (cursor.moveToNext()) {
        result = cursor.getInt(0);
      }
      cursor.close();
    }
    catch (Throwable t)
    {
      Logger.e("EventCategory.event_categories_types( " + serial() + " )", t.toString());
    }

    return result;
  }

  public final SQLiteCursor event_categories_top() {
    SQLiteCursor cursor = null;
    try {
      // DISTINCT covers all three columns, so a top category repeats once per distinct
      // top_filter_ref.
      cursor = (SQLiteCursor)Database.DB.query(new StringBuilder().append("SELECT DISTINCT(ec.top_category), (SELECT COUNT(ecc.serial) FROM ").append("event_category").append(" ecc WHERE ec.top_category=ecc.top_category) AS count, top_filter_ref").append(" FROM ").append("event_category").append(" AS ec ORDER BY 1").toString());
    } catch (Throwable t) {
      Logger.e("EventCategory.event_categories_top()", t.toString());
    }

    return cursor;
  }

  public final SQLiteCursor event_categories_name(String top_category) {
    SQLiteCursor cursor = null;
    try {
      // The argument is a LIKE pattern, in which % and _ are wildcards.
      cursor = (SQLiteCursor)Database.DB.query("SELECT name, serial FROM event_category WHERE top_category LIKE ? " + "ORDER BY 1", new String[] { top_category });
    } catch (Throwable t) {
      Logger.e("EventCategory.event_categories_name()", t.toString());
    }

    return cursor;
  }

  public final SQLiteCursor event_categories_serial() {
    SQLiteCursor cursor = null;
    try {
      cursor = (SQLiteCursor)Database.DB.query("SELECT serial FROM event_category");
    } catch (Throwable t) {
      Logger.e("EventCategory.event_categories_serial()", t.toString());
    }

    return cursor;
  }
}
