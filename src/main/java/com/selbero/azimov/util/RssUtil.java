/*
 * Loads an RSS feed off the UI thread and reports the outcome to a listener. Callers build the
 * task with a factory method and execute it with the feed URL. onPreExecute signals the start, and
 * doInBackground fills mFeed. onPostExecute then reports finished or failed, depending on whether
 * mFeed was set.
 */
package com.selbero.azimov.util;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSReader;
import org.raltanix.rss.RSSReaderException;

public class RssUtil {

    private static final String LOG_TAG = RssUtil.class.getSimpleName();

    public interface LoadRssFeedListener {
        public void onRssFeedLoadStarted();
        public void onRssFeedLoadFinished(RSSFeed feed);
        public void onRssFeedLoadFailed();
    }

    public static AsyncTask<String, Void, Void> makeLoadRssFeedAsyncTask(LoadRssFeedListener listener) {
        return makeLoadRssFeedAsyncTask(listener, null);
    }

    /**
     * customTags is handed unchanged to RSSReader, and the one-argument overload passes null.
     */
    public static AsyncTask<String, Void, Void> makeLoadRssFeedAsyncTask(LoadRssFeedListener listener, ArrayList<String> customTags) {
        return new LoadRssFeedAsyncTask(listener, customTags);
    }

    private static class LoadRssFeedAsyncTask extends AsyncTask<String, Void, Void> {

        private ArrayList<String> mCustomTags;
        /**
         * Written on the background thread and read in onPostExecute, where AsyncTask makes the
         * write visible.
         */
        private RSSFeed mFeed;
        private LoadRssFeedListener mListener;

        public LoadRssFeedAsyncTask(LoadRssFeedListener listener, ArrayList<String> customTags) {
            mListener = listener;
            mCustomTags = customTags;
        }

        @Override
        protected void onPreExecute() {
            if (mListener != null) {
                mListener.onRssFeedLoadStarted();
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            if (mListener != null) {
                if (mFeed != null) {
                    mListener.onRssFeedLoadFinished(mFeed);
                } else {
                    mListener.onRssFeedLoadFailed();
                }
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            RSSReader reader = new RSSReader(mCustomTags);
            try {
                // Only the first parameter is used, so execute needs at least one URL.
                mFeed = reader.load(params[0]); // feed URL
            } catch (RSSReaderException e) {
                Logger.e("RssUtil", e);
            } catch (Exception e) {
                Logger.e("RssUtil", e);
            } catch (OutOfMemoryError e) {
                Logger.e("RssUtil", e);
            }

            return null;
        }
    }
}
