/*
 * Keeps the ordered column expressions of a raw query in one array. That array both builds the
 * SELECT list and maps a requested name back to a cursor position, so an index from index() always
 * matches the order that columnsSql() wrote. Lookups try progressively looser matches and stop at
 * the first hit.
 */
package com.selbero.azimov.util;

import android.text.TextUtils;

/**
 * The column list of a raw SQL query, in cursor order. A column is given as "table.column",
 * optionally followed by an alias ("event.serial _id"); index() finds it by the whole text, by its
 * alias or bare column name, or by the text without the alias, else by the column name alone.
 */
public class Projection {

    private final String[] mColumns;

    public Projection(String... columns) {
        mColumns = columns;
    }

    /**
     * The columns for a SELECT clause: "event.name, event.time_start, ...".
     */
    public String columnsSql() {
        return TextUtils.join(", ", mColumns);
    }

    public String[] columnsSqlArray() {
        // Returns the internal array itself, so changing its elements alters later SQL and
        // lookups.
        return mColumns;
    }

    /**
     * Cursor index of the column; the first match counts; -1 if there is none.
     */
    public int index(String column) {
        for (int i = 0; i < mColumns.length; i++) {
            if (mColumns[i].equals(column)) {
                return i;
            }
        }
        for (int i = 0; i < mColumns.length; i++) {
            // Second pass, by result name, e.g. "_id" finds "event.serial _id".
            if (resultName(mColumns[i]).equals(column)) {
                return i;
            }
        }
        for (int i = 0; i < mColumns.length; i++) {
            // Third pass, by the text before the alias, e.g. "event.serial" finds "event.serial
            // _id".
            if (mColumns[i].trim().split(" ")[0].equals(column)) {
                return i;
            }
        }
        // the same column of another table ("event.detail_color_theme" in a venue query, as the
        // details fragments shared by events and venues ask)
        for (int i = 0; i < mColumns.length; i++) {
            if (resultName(mColumns[i]).equals(resultName(column))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The name a column has in the result: its alias, else the part after the table prefix.
     */
    private static String resultName(String column) {
        String name = column.trim();
        // The text after the last space is the alias. Without a space, the table prefix is cut at
        // the last dot, e.g. "venue.name" gives "name". A name with no dot is kept whole, because
        // lastIndexOf then returns -1.
        int space = name.lastIndexOf(' ');
        if (space >= 0) {
            return name.substring(space + 1);
        }
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
