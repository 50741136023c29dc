/*
 * Models an event category row, and keeps a separate, app-wide set of selected category serials in
 * the default SharedPreferences as a comma-separated string. Instance accessors hydrate name,
 * picture URL and top filter reference once through HYDRATE_QUERY, while description and
 * picture_url query their column on each call. Static helpers build the category list SQL,
 * optionally led by an "all" row, and run it directly or hand it to an SqlCursorLoader. The other
 * methods return raw cursors over the same table and leave closing them to the caller.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.preference.PreferenceManager;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;

public class EventCategory extends DataObject
{
  /**
   * Filled from column 2 of HYDRATE_QUERY.
   */
  private int top_filter_ref_;
  /**
   * Uses DataObject's no-argument constructor, so the object counts as hydrated with serial -1 and
   * never loads a row.
   */
  public EventCategory() {}
  private static final String TAG = "EventCategory";
  private static final String TYPE = "event_category";
  public static final String TABLE_NAME = "event_category";
  /**
   * Hides DataObject.KEY_SERIAL when accessed through this class.
   */
  public static final String KEY_SERIAL = "eventCategorySerial";
  /**
   * The selection methods below spell out this same key as a literal, so the two must change
   * together.
   */
  public static final String PREF_NAME = "com.selbero.azimov.model.EventCategory.SELECTED";
  /**
   * RowQuery.args binds ?1 to the object's serial.
   */
  static final RowQuery HYDRATE_QUERY = new RowQuery("SELECT name, picture_url, top_filter_ref FROM event_category WHERE serial = ?1")
  {
    String signature(DataObject obj)
    {
      return new StringBuffer().append("hydrate( ").append(obj.serial()).append(" )").toString();
    }

    void onRow(DataObject obj, Cursor cursor)
      throws SQLException
    {
      EventCategory event_category = (EventCategory)obj;
      event_category.mName = cursor.getString(0);
      // The picture URL goes through SqliteDB.string with a null default, while the name is read
      // directly.
      event_category.mPicture_url = SqliteDB.string(cursor, 1, null);
      event_category.top_filter_ref_ = cursor.getInt(2);
    }
  };

  /**
   * Returns the new state, true when the serial is now selected. Each call reads and rewrites the
   * whole string: with "3,7" stored, toggling 7 stores "3" and returns false.
   */
  public static boolean toggleSelected(Context context, int serial)
  {
    if (isSelected(context, serial))
    {
      deselect(context, serial);
      return false;
    }
    select(context, serial);
    return true;
  }

  public static void clearSelection(Context context)
  {
    setSelected(context, new ArrayList<Integer>());
  }

  /**
   * Overwrites the whole selection. commit() writes synchronously, and its boolean result is
   * ignored.
   */
  public static void setSelected(Context context, ArrayList<Integer> serialsArr)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    // The format must match what getSelected splits on, which is serials separated by commas.
    String serials = ArrayUtil.joinArrayList(serialsArr, ",");
    editor.putString("com.selbero.azimov.model.EventCategory.SELECTED", serials);
    editor.commit();
  }

  public static void select(Context context, int serial)
  {
    ArrayList<Integer> selected = getSelected(context);
    // The list is written only when the serial is absent, so select never adds a duplicate.
    if (!selected.contains(Integer.valueOf(serial)))
    {
      selected.add(Integer.valueOf(serial));
      setSelected(context, selected);
    }
  }

  public static void deselect(Context context, int serial)
  {
    ArrayList<Integer> selected = getSelected(context);
    if (selected.contains(Integer.valueOf(serial)))
    {
      // Passing an Integer removes the object, not the element at index serial, and only its first
      // occurrence.
      selected.remove(Integer.valueOf(serial));
      setSelected(context, selected);
    }
  }

  public static ArrayList<Integer> getSelected(Context context)
  {
    ArrayList<Integer> selected = new ArrayList<Integer>();
    // A missing preference reads as "", which gives an empty list.
    String serials = PreferenceManager.getDefaultSharedPreferences(context).getString("com.selbero.azimov.model.EventCategory.SELECTED", "");
    if (serials.length() > 0)
    {
      // Integer.valueOf throws NumberFormatException for any non-numeric piece, such as the empty
      // middle piece of "3,,7".
      String[] serialsArr = serials.split(",");
      for (int i = 0; i < serialsArr.length; i++)
        selected.add(Integer.valueOf(serialsArr[i]));
    }

    return selected;
  }

  public static boolean isSelected(Context context, int serial)
  {
    ArrayList<Integer> selected = getSelected(context);
    return selected.contains(Integer.valueOf(serial));
  }

  public EventCategory(int serial)
  {
    super(serial, "event_category");
  }

  final void do_hydrate() {
    HYDRATE_QUERY.run(this);
  }

/**
 * A null lookup becomes "" through the db_ascii default, and an empty name stays empty.
 */
public static String getName(int serial) { return DataObject.db_ascii(new StringBuilder().append("SELECT name FROM ").append("event_category").append(" WHERE serial=").append(serial).toString(), ""); }

  public static boolean isEmpty()
  {
    // A null count falls back to 0, in which case the table is reported empty.
    return DataObject.db_double(new StringBuilder().append("SELECT COUNT(*) FROM ").append("event_category").toString(), Double.valueOf(0.0D)).doubleValue() == 0.0D;
  }

  public final int top_filter_ref()
  {
    hydrate();
    return this.top_filter_ref_;
  }

  public String description()
  {
    return getString("description");
  }

  /**
   * Replaces the hydrated value with a column read made after hydrating, so
   * DataObject.picture(listener) uses this URL. Returns null when the lookup gives null.
   */
  public String picture_url()
  {
    return getString("picture_url");
  }

  public static SQLiteCursor eventCategoriesForSerials(String commaSeparatedSerials)
  {
    // serial is aliased as _id, the column Android cursor adapters expect. The serials go into the
    // IN list exactly as passed, e.g. "3,7".
    return (SQLiteCursor)Database.DB.query("SELECT serial AS _id, name  FROM event_category WHERE serial in (" + commaSeparatedSerials + ")  ORDER BY name");
  }

  public static SqlCursorLoader eventCategoriesCursorLoader(Context context, int top_filter_serial, boolean addAllOption)
  {
    SqlQuery sqlQuery = eventCategoriesQuery(top_filter_serial, addAllOption);
    // eventCategoriesQuery never sets selectionArgs, so the loader receives whatever SqlQuery
    // holds by default.
    return new SqlCursorLoader(context, Database.DB.get_sqlite_database(), sqlQuery.sql, sqlQuery.selectionArgs);
  }

  /**
   * Builds one row per category together with its linked-event count; the LEFT JOIN keeps
   * categories without links at a count of 0. A filter of 5 keeps categories whose top_filter_ref
   * is 5 or NULL, while -1 keeps them all.
   */
  public static SqlQuery eventCategoriesQuery(int top_filter_serial, boolean addAllOption)
  {
    String top_filter_query = "";
    if (top_filter_serial != -1)
      top_filter_query = " WHERE cat.top_filter_ref=" + top_filter_serial + " OR cat.top_filter_ref IS NULL";
    // The "all" row carries _id -1, the count of every event regardless of the filter, the
    // localized "all" label, an empty picture URL and -1 as its sort key. Its five columns line up
    // with the main select for the UNION.
    String allOptionQuery = "SELECT -1 as _id, (SELECT COUNT(serial) FROM event) as num_events, '" + Model.CONTEXT.getString(R.string.all) + "' as name, '' as picture_url, -1";
    StringBuilder sqlBuilder = new StringBuilder().append("SELECT cat.serial as _id, count(links.event) as num_events, cat.name, cat.picture_url, ifnull(cat.sort_order, 0) ").append(" FROM event_category as cat ").append(" LEFT JOIN event_event_category_links as links ON cat.serial = links.event_category ").append(top_filter_query).append(" GROUP BY cat.serial ");

    // ORDER BY 5 sorts on the fifth column, the sort order with NULL taken as 0, then on name.
    // Because it follows the UNION, it orders the combined rows, so the "all" row with key -1
    // comes before any category whose sort order is non-negative.
    String sqlQueryString = sqlBuilder.append("ORDER BY 5 ASC, cat.name ASC").toString();
    SqlQuery sqlQuery = new SqlQuery();
    if (addAllOption)
      sqlQueryString = allOptionQuery + " UNION " + sqlQueryString;

    sqlQuery.sql = sqlQueryString;
    return sqlQuery;
  }

  public static Cursor eventCategoriesCursor(int top_filter_serial, boolean addAllOption)
  {
    Cursor cursor = null;
    try
    {
      SqlQuery sqlQuery = eventCategoriesQuery(top_filter_serial, addAllOption);
      // Any failure is logged and turns into a null cursor.
      cursor = Database.DB.query(sqlQuery.sql);
    }
    catch (Throwable t)
    {
      Logger.e(new StringBuilder().append("EventCategory.eventCategoriesCursor( ").append(top_filter_serial).append(" )").toString(), t.toString());
      cursor = null;
    }

    return cursor;
  }

  public final int event_categories_types()
  {
    int result = 0;
    try
    {
      // The COUNT query yields a single row, so the loop keeps that one value; on failure 0 is
      // returned.
      SQLiteCursor cursor = (SQLiteCursor)Database.DB.query("SELECT COUNT(event_type) FROM event_categories_types_link WHERE event_category = " + serial());
      while (cursor.moveToNext()) {
        result = cursor.getInt(0);
      }
      cursor.close();
    } catch (Throwable t) {
      Logger.e("EventCategory.event_categories_types( " + serial() + " )", t.toString());
    }
    return result;
  }

  public static Cursor event_categories(int top_filter_serial)
  {
    // The "all" row is always included.
    return eventCategoriesCursor(top_filter_serial, true);
  }
  public final SQLiteCursor event_categories_top() { SQLiteCursor cursor = null;
    try {
      // DISTINCT applies to the whole row, so a top category appears once for each distinct
      // top_filter_ref among its categories. count is the number of categories sharing that
      // top_category, and it is 0 for a NULL top_category because NULL never equals NULL.
      cursor = (SQLiteCursor)Database.DB.query(new StringBuilder().append("SELECT DISTINCT(ec.top_category), (SELECT COUNT(ecc.serial) FROM ").append("event_category").append(" ecc WHERE ec.top_category=ecc.top_category) AS count, top_filter_ref").append(" FROM ").append("event_category").append(" AS ec ORDER BY 1").toString());
    } catch (Throwable t) {
      Logger.e("EventCategory.event_categories_top()", t.toString());
    }

    return cursor;
  }

  public final SQLiteCursor event_categories_name(String top_category) {
    SQLiteCursor cursor = null;
    try {
      // top_category is bound as a LIKE pattern, so % and _ inside it act as wildcards.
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

  /**
   * These overrides keep favorites disabled for categories.
   */
  public boolean isFavorite(Context context){ return false; }
  public void removeFavorite(Context context){}
  public void setFavorite(Context context){}
  public boolean invertFavorite(Context context){ return false; }

}
