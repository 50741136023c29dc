package com.selbero.azimov.util;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers: path lookup and an AsyncTask that loads a JSON feed and reports to a listener.
 */
public class JsonUtil {

    public interface OnJsonFeedListener {
        public void onJsonFeedLoadStarted();
        public void onJsonFeedLoadFinished(JSONObject result);
        public void onJsonFeedLoadFailed();
    }

    /**
     * Follows a dot-separated path through objects and arrays (array steps are indexes), e.g.
     * "data.items.0.title". Gives null when a step is missing; an empty path gives the object.
     */
    public static Object resolveJson(JSONObject json, String path) {
        Object current = json;
        if (path == null || path.length() == 0) {
            return current;
        }
        for (String step : path.split("\\.")) {
            if (current instanceof JSONObject) {
                current = ((JSONObject) current).opt(step);
            } else if (current instanceof JSONArray) {
                try {
                    current = ((JSONArray) current).opt(Integer.parseInt(step));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return current == JSONObject.NULL ? null : current;
    }

    /**
     * The task takes the feed URL as its single parameter.
     */
    public static AsyncTask<String, Void, JSONObject> makeLoadJsonFeedAsyncTask(OnJsonFeedListener listener) {
        return new LoadJsonFeedAsyncTask(listener);
    }

    private static class LoadJsonFeedAsyncTask extends AsyncTask<String, Void, JSONObject> {

        private final OnJsonFeedListener mListener;

        public LoadJsonFeedAsyncTask(OnJsonFeedListener listener) {
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (mListener != null) {
                mListener.onJsonFeedLoadStarted();
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                return new JSONObject(Util.openUrl(params[0], "GET", null));
            } catch (Exception e) {
                Logger.e("JsonUtil", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (mListener != null) {
                // Any failure leaves the result null, which is reported as a failed load.
                if (result != null) {
                    mListener.onJsonFeedLoadFinished(result);
                } else {
                    mListener.onJsonFeedLoadFailed();
                }
            }
        }
    }
}
