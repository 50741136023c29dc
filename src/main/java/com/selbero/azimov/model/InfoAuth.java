/*
 * Holds the service keys and secrets stored in row 1 of the info_auth table. do_hydrate runs
 * HYDRATE_QUERY, whose onRow copies the columns into private fields. facebook_app_id is read
 * separately on first request and cached.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;

public class InfoAuth extends DataObject {

    private static final String TYPE = "info_auth";

    static final RowQuery HYDRATE_QUERY = new RowQuery(
            "SELECT facebook_key, facebook_secret, twitter_key_android, twitter_secret_android, gowalla_key, gowalla_secret, google_key FROM info_auth WHERE serial = $1") {

        @Override
        String signature(DataObject d) {
            return "hydrate( list, " + d.serial() + " )";
        }

        @Override
        void onRow(DataObject d, Cursor cursor) throws SQLException {
            InfoAuth auth = (InfoAuth) d;
            // The post-increment index walks the columns in SELECT order, so adding or reordering
            // a column in the query must be mirrored here.
            int i = 0;
            auth.facebook_key = cursor.getString(i++);
            auth.facebook_secret = cursor.getString(i++);
            auth.twitter_key = cursor.getString(i++);
            auth.twitter_secret = cursor.getString(i++);
            auth.gowalla_key = cursor.getString(i++);
            auth.gowalla_secret = cursor.getString(i++);
            auth.google_key = cursor.getString(i++);

        }
    };

    // Cached data from hydrate
    private String facebook_key;
    private String facebook_secret;
    private String twitter_key;
    private String twitter_secret;
    private String gowalla_key;
    private String gowalla_secret;
    private String google_key;

    private String facebook_app_id;

    public InfoAuth() {
        super(1, TYPE);
    }

    @Override
    final void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    /**
     * These accessors return fields set only by hydration and do not call hydrate() themselves;
     * until it has run they hold null.
     */
    public String facebook_key() {
        return facebook_key;
    }

    public String facebook_secret() {
        return facebook_secret;
    }

    public String facebook_app_id() {
        // Fetched once through getString and then cached; a null result is not cached, so the next
        // call fetches it again.
        if (facebook_app_id == null) {
            facebook_app_id = getString("facebook_app_id");
        }
        return facebook_app_id;
    }

    public String twitter_key() {
        return twitter_key;
    }

    public String twitter_secret() {
        return twitter_secret;
    }
}
