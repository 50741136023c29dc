/*
 * Builds database searches over the event, venue and event_type tables, optionally narrowed to one
 * top_filter_ref. getLoader is the main path: it splits the text on spaces, requires every term in
 * the table's search column, and scores rows with a computed _match_bonus_ so best matches come
 * first. The events, indexes and venues loader methods only pick the table; the deprecated cursor
 * methods run one plain LIKE on the whole text, ordered by name.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.text.TextUtils;

import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;

public class Search {

	private static final String TAG = "Event";


	@Deprecated
	public static SQLiteCursor all(String searchExpression){
		SQLiteCursor c = null;
		try{
			// One bound argument fills every ?1; the middle column ranks events 3, places 2 and
			// indexes 1, so sorting it DESC lists events first. On failure the error is logged and
			// null is returned.
			final String qry = "SELECT event.serial as _id, 3, 'event' FROM event WHERE event.name like ?1 UNION SELECT venue.serial as _id, 2, 'place' FROM venue WHERE venue.name like ?1  UNION SELECT event_type.serial as _id, 1, 'index'  FROM event_type WHERE event_type.name like ?1  ORDER BY 2 DESC";
			c = (SQLiteCursor) Database.DB.query(qry, new String[]{"%" + searchExpression + "%"});

		}catch(Throwable t){
			Logger.e(TAG +".all( " + searchExpression +" )", t.toString());
		}

		return c;

	}
	
	
	private static String selectionFromTopFilter(int topFilterRef){
		
		final String selection;
		// -1 means no top filter; the argument array from the next helper must match, with one
		// value here and two otherwise.
		if (topFilterRef == -1){
			selection = "search LIKE $1";
		}else{
			// top filter!
			selection = "search LIKE $1 AND top_filter_ref = $2";
		}

		return selection;
		
	}
	private static String[]  selectionArgsFromTopFilter(String val, int topFilterRef){
		
		final String[] selectionArgs;
		if (topFilterRef == -1){
			selectionArgs = new String[]{"%" + val + "%"};
		}else{
			// top filter!
			selectionArgs = new String[]{"%" + val + "%", String.valueOf(topFilterRef)};
		}

		return selectionArgs;
		
	}

	
	
	
	public static SqlCursorLoader getLoader(Context c, String val, int topFilterRef, String table){
		SqlCursorLoader loader;
		
		// Empty or null text takes the else branch, whose 0=1 selection gives a loader with no
		// rows.
		if (!TextUtils.isEmpty(val)) {
			
			String  columnName = table + ".search";
			String bonus = "0\n";
			
			String	where = "";
			int boost = 1;
			final String searchString = val;

			final String[] terms = searchString.split(" ");

			// bonus for terms in the expected order
			if (terms.length > 1) {
				// Example: "red barn" becomes the pattern %red%barn%, worth 1 * 10 when both terms
				// occur in that order; single quotes are doubled because terms are written into
				// the SQL text rather than bound.
				String allEsc = TextUtils.join("%", terms).replaceAll("'", "''");
				bonus += String.format(
						"\t+ %1d * %2d * LIKE('%%%3s%%', COALESCE(%4s, '')) /* order match bonus */",
						boost, terms.length * 5, allEsc, columnName);
				bonus += "\n";
			}

			if (where.length() == 0) {
				where += " WHERE (";
				where += "\n\t/* (top) filter */\n\t";
				
				if (topFilterRef == -1){
					where += " 1 ";
				}else{
					where += String.format(" top_filter_ref = %1d ", topFilterRef);
				}
				
				where += "\n) AND (";
				where += "\n\t/* search term matches */\n\t(";
			} else {
				where += " OR\n\t";
			}

			boolean first = true;
			for (String term : terms) {

				// Each term adds 2 if the column starts with it and 1 if any word in it does;
				// SQLite's LIKE(pattern, value) returns 1 or 0, and COALESCE turns a null column
				// into an empty string. For "red barn" the highest score is 10 + 2 + 1 + 2 + 1 =
				// 16.
				String termEsc = term;
				termEsc = termEsc.replaceAll("'", "''");

				// column start bonus
				bonus += String
						.format("\t+ %1d * %2d * LIKE('%s%%', COALESCE(%4s, '')) /* column start bonus */",
								boost, 2, termEsc, columnName);
				bonus += "\n";

				// column word bonus
				bonus += String
						.format("\t+ %1d * %2d * LIKE('%% %s%%', COALESCE(%4s, '')) /* word start bonus */",
								boost, 1, termEsc, columnName);
				bonus += "\n";

				// Terms are joined with AND, so a row is returned only if its search column
				// contains every term.
				if (!first) {
					where += " AND ";
				}

				where += String.format("(%s LIKE '%%%s%%')", columnName,
						termEsc);
				first = false;
			}

			where += ")";

			boost = boost * 10;

			where += "\n)\n";

			bonus	 	+=	"AS _match_bonus_\n";

			// %<s reuses the previous argument, so the table name fills both the id prefix and the
			// literal table column.
			String query = String.format("SELECT %s.serial AS _id, '%<s' AS 'table', ", table);
			query += bonus;
			query += String.format("FROM %s", table);
			// Ties on the bonus go to the shortest name, then subtitle, then description, then
			// lowest serial; at most 500 rows come back.
			query += where;
			query += String
					.format(" ORDER BY _match_bonus_ DESC, LENGTH(%s.name) ASC, LENGTH(%<s.subtitle) ASC, LENGTH(%<s.description) ASC, %<s.serial ASC LIMIT 500",
							table);

			// args stays null because every value is already inside the query text.
			String[] args = null;
			loader = new SqlCursorLoader(c, Database.DB.get_sqlite_database(), query, args);
		}else{
			loader = new SqlCursorLoader(c, Database.DB.get_sqlite_database(), table,
					new String[]{"serial AS _id"}, "0=1", null, "name");
		}
		return loader;

	}
	
	public static SqlCursorLoader eventsLoader(Context c, String val, int topFilterRef){
		return getLoader(c, val, topFilterRef, "event");
	}
	
	
	public static SqlCursorLoader indexesLoader(Context c,String val, int topFilterRef){
		return getLoader(c, val, topFilterRef, "event_type");
	}
	
	public static SqlCursorLoader venuesLoader(Context c, String val, int topFilterRef){
		return getLoader(c, val, topFilterRef, "venue");
	}

	@Deprecated
	public static Cursor indexes( String val, int topFilterRef){
		Cursor c = null;
		try{
			final String selection = selectionFromTopFilter( topFilterRef);
			final String[]selectionArgs = selectionArgsFromTopFilter( val, topFilterRef);
			c = Database.DB.select("event_type", new String[]{"serial AS _id"}, selection, selectionArgs, null, null, "name");
		} catch (Throwable t) {
			Logger.e(TAG + ".indexes( " + val + " )", t.toString());;
		}

		return c;
	}

	@Deprecated
	public static Cursor eventsCursor( String val, int topFilterRef){
		Cursor c = null;
		try{
			final String selection = selectionFromTopFilter( topFilterRef);
			final String[]selectionArgs = selectionArgsFromTopFilter( val, topFilterRef);
			c = Database.DB.select("event", new String[]{"serial AS _id"}, selection, selectionArgs, null, null, "name");
		} catch (Throwable t) {
			Logger.e(TAG + ".events( " + val + " )", t.toString());;
		}

		return c;
	}

	
	@Deprecated
	public static Cursor venues( String val, int topFilterRef){
		Cursor c = null;
		try{

			final String selection = selectionFromTopFilter( topFilterRef);
			final String[]selectionArgs = selectionArgsFromTopFilter( val, topFilterRef);
			c = Database.DB.select("venue", new String[]{"serial AS _id"}, selection, selectionArgs, null, null, "name");
		} catch (Throwable t) {
			Logger.e(TAG + ".venues( " + val + " )", t.toString());
		}

		return c;
	}

}
