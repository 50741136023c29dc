/*
 * Pairs a raw SQL string with its selection arguments, both null until set.
 */
package com.selbero.azimov.util;

public class SqlQuery {
	public String sql = null;
	public String[] selectionArgs = null;
}
