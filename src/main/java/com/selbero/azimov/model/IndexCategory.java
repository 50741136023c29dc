package com.selbero.azimov.model;

/**
 * Lookups for event_type_category rows; it has no hydrated fields, so do_hydrate does nothing.
 */
public class IndexCategory extends DataObject {

    public static final String TABLE_NAME = "event_type_category";

    @Override
    void do_hydrate() {
    }

    /**
     * Get the name for a serial of an index category.
     *
     * @param serial
     */

    public static String getName(int serial) {

        // Returns an empty string when no category has this serial.
        return db_ascii("SELECT name FROM " + TABLE_NAME + " WHERE serial=" + serial, "");
    }

}
