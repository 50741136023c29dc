/*
 * Loads banner ads from the advertising_banners table as Ad objects that read their own row lazily
 * through hydrate(). Provider.init fills one list of ads, shuffles their indices once, and next()
 * then hands ads out in that order, starting over when it reaches the end. The static helpers turn
 * the banner timing settings from seconds into milliseconds, so a banner shows for one duration
 * and then hides for the rest of each frequency period.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;

import com.selbero.azimov.Settings;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

public final class Ad extends DataObject {

    /**
     * Returns an Ad for every row whose ad_type matches "banner"; it returns an empty list, never
     * null, when the cursor is null or the query throws.
     */
    static public ArrayList<Ad> whatsonBanners() {
        ArrayList<Ad> list;
        try {
            String query = "select serial from advertising_banners where ad_type like ?1";
            Cursor curs = Database.DB.query(query, new String[]{"banner"});
            if (curs != null) {
                list = new ArrayList<Ad>();
                while (curs.moveToNext()) {
                    int s = curs.getInt(0);

                    Ad b = new Ad(s);
                    list.add(b);
                }
                curs.close();

                return list;
            }
        }
        catch (Throwable x) {
            Logger.e("Ad.sponsors()", x.toString());
        }

        list = new ArrayList<Ad>();
        return list;
    }


    /**
     * Give out ads in a random order that is fixed once init has run, so every ad is shown once
     * before any ad repeats.
     */
    public static class Provider {
        /* package */ static final ArrayQuery ADS_QUERY
                = new ArrayQuery("SELECT serial FROM advertising_banners") {
                        @Override String signature(DataObject o)
                            { return "AdvertisingBanner.ads()"; }

                        @Override String[] args(DataObject o)
                            { return null; }

                        // Each row is added to the list of the shared PROVIDER instance, not to
                        // the Provider on which init was called.
                        @Override DataObject onRow(DataObject o, Cursor c) throws SQLException {
                            Ad ad = new Ad(c.getInt(0));
                            PROVIDER.ads_.addElement(ad);
                            return ad;
                        }
                    };

        private final Vector<Ad> ads_
                = new Vector<Ad>();

        private int[] order_;
        private int   nth_;

        /**
         * ads_ is never cleared, so a second call adds the rows again and shuffles over the longer
         * list.
         */
        public void init() {
            ADS_QUERY.run(null);
            final int    N = ads_.size();
            final Vector<Integer> order = new Vector<Integer>(N);

            int i;
            for (i = 0; i < N; ++i)
                order.addElement(Integer.valueOf(i));

            // random permutation of the ad indices
            order_ = new int[N];
            final Random rand = new Random();
            // Picks a random index from those still left and removes it, so each index appears
            // exactly once; for N=3, m=1 takes 1, leaving [0,2], and so on.
            for (i = 0; i < N; ++i) {
                final int m = rand.nextInt(order.size());
                order_[i] = order.elementAt(m).intValue();
                order.removeElementAt(m);
            }
        }

        /**
         * Returns null when there are no ads; otherwise it steps through order_ and wraps, e.g.
         * with N=3, nth_ goes 0,1,2 and then back to 0.
         */
        public Ad next() {
            Ad ad = null;
            int N = ads_.size();
            if (N == 0) {
            }
            else {
                if (nth_ >= N)
                    nth_ = 0;
                int     ord_i = order_[nth_++];
                ad = ads_.elementAt(ord_i);
            }
            return ad;
        }

    }

    public static Provider PROVIDER = new Provider();

    public Ad(int serial) {
        super(serial, TYPE);
    }

    @Override final void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    public String url_link() {
        hydrate();
        return url_link_;
    }

    public final Date time_start() {
        hydrate();
        return time_start_;
    }

    public final Date time_stop() {
        hydrate();
        return time_stop_;
    }

    /**
     * Both ends are inclusive, so an ad counts as on at exactly its start time or its stop time.
     */
    public final boolean is_on(long now) {
        hydrate();
        return time_start_.getTime() <= now && time_stop_.getTime() >= now;
    }

    /**
     * The hydrate query reads no color column, so this returns whatever color_ holds, which is 0
     * by default for an int field.
     */
    public final int color() {
        hydrate();
        return color_;
    }

    public static int getBannerAdDurationMs() {
        return Settings.getInt("info_banner_ad_duration_secs", 5) * 1000;
    }

    public static int getBannerAdFrequencyMs() {
        return Settings.getInt("info_banner_ad_frequency_secs", 60) * 1000;
    }

    /**
     * With the defaults of 60 s and 5 s, this gives 60000 - 5000 = 55000 ms hidden per cycle.
     */
    public static int getBannerAdHideDurationMs() {
        return getBannerAdFrequencyMs() - getBannerAdDurationMs();
    }

    /**
     * Queries the database on every call rather than using hydrated fields, and returns "" when no
     * text is found.
     */
    public String text() {
        return db_utf8("SELECT text FROM advertising_banners WHERE serial = " + serial(), "");
    }

    @Override
    public String picture_url() {
        // Only a non-null result is cached, so a missing URL is looked up again on each call.
        if (mPicture_url == null) {
            mPicture_url = getString("picture_url");
        }
        return mPicture_url;
    }


    public Bitmap picture() {
        // With no URL, the image is read from the row's picture column; otherwise picture(null) is
        // used.
        return picture_url() == null ? getImage("picture") : picture(null);
    }
    
    
    String mText;
    String mSponsor;

    /* package */ String   url_link_;
    /* package */ Date     time_start_;
    /* package */ Date     time_stop_;
    /* package */ int      color_;
    /* package */ Double   gps_lat_;
    /* package */ Double   gps_long_;

    public static final String TAG = "Ad";
    private static final String TYPE = "advertising_banners";

    private static final RowQuery HYDRATE_QUERY
            = new RowQuery("SELECT text, sponsor, link_url, time_start, time_stop, gps_lat, gps_long "
                         + " FROM advertising_banners WHERE serial = ?1") {
                    @Override String signature(DataObject o)
                        { return new StringBuffer("hydrate( ").append(o.serial()).append(" )").toString(); }

                    // Columns are read by position and must stay in the SELECT order; the text
                    // column goes into mName and link_url goes into url_link_.
                    @Override void onRow(DataObject o, Cursor c) throws SQLException {
                        final Ad ad = (Ad)o;
                        int i = 0;
                        ad.mName         = SqliteDB.utf8(c, i++);
                        ad.mSponsor      = SqliteDB.utf8(c, i++);
                        ad.url_link_  = SqliteDB.utf8(c, i++);
                        ad.time_start_   = SqliteDB.datetime(c, i++);
                        ad.time_stop_    = SqliteDB.datetime(c, i++);
                        ad.gps_lat_   = SqliteDB.doubleObj(c, i++);
                        ad.gps_long_  = SqliteDB.doubleObj(c, i++);
                    }
                };

    /**
     * Loads the picture column at resource priority with no placeholder bitmap.
     */
    static final PictureQuery PICTURE_QUERY
            = new PictureQuery("SELECT picture FROM advertising_banners WHERE serial = ?1", null, HttpQueue.PRIORITY_RESOURCE) {
                    @Override Bitmap placeholder(DataObject o, final FileCache.Listener listener)
                        { return null; }

                };
}
