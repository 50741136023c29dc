/*
 * Reads the database version from row 1 of the info table, loading it lazily through HYDRATE_QUERY
 * when dbVersion() is called.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;

public final class Info extends DataObject {

    static final RowQuery HYDRATE_QUERY = new RowQuery(
            "SELECT db_version FROM info WHERE serial = ?1") {
        @Override
        String signature(DataObject d) {
            return "hydrate( list, " + d.serial() + " )";
        }

        @Override
        void onRow(DataObject d, Cursor cursor) throws SQLException {
            Info info = (Info) d;
            info.mDbVersion = cursor.getInt(0);
        }
    };

    private static final String TYPE = "info";

    int mDbVersion;

    public Info() {
        super(1, TYPE);
    }

    @Override
    final void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    public int dbVersion() {
        // hydrate() fills mDbVersion through onRow, so the field is read only after this call.
        hydrate();
        return mDbVersion;
    }
}
