/*
 * Resolves dotted paths inside parsed JSON, and wraps a feed download in an AsyncTask. resolveJson
 * walks from a JSONObject one step at a time, taking an object key, an array index or a key/value
 * filter on array elements. The loader task calls the listener's started callback on the UI thread
 * and then downloads and parses the feed in the background through Util.openUrl. Back on the UI
 * thread it reports either the parsed object or a failure.
 */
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

    private static final java.util.regex.Pattern MATCH_STEP = java.util.regex.Pattern.compile("(\\w+)\\[(\\w+)='([^']*)'\\]");

    /**
     * Follows a dot-separated path through objects and arrays (array steps are indexes), e.g.
     * "data.items.0.title". A step name[key='value'] takes the first element of array name whose
     * key has that value, e.g. "link[type='text/html'].href". Gives null when a step is missing
     * or the path is null (no such field asked for); an empty path gives the object.
     */
    public static Object resolveJson(JSONObject json, String path) {
        Object current = json;
        if (path == null) {
            return null;
        }
        if (path.length() == 0) {
            return current;
        }
        for (String step : path.split("\\.")) {
            java.util.regex.Matcher match = MATCH_STEP.matcher(step);
            // A filter step is only tried while the current value is an object; on an array the
            // step is read as an index instead.
            if (current instanceof JSONObject && match.matches()) {
                JSONArray array = ((JSONObject) current).optJSONArray(match.group(1));
                // Cleared before the search, so a missing array or no matching element leaves
                // null, and the next step then returns null.
                current = null;
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject element = array.optJSONObject(i);
                    // optString with a null fallback means an element lacking the key never
                    // matches; values are compared as text, so a numeric 5 matches '5'.
                    if (element != null && match.group(3).equals(element.optString(match.group(2), null))) {
                        current = element;
                        break;
                    }
                }
            } else if (current instanceof JSONObject) {
                current = ((JSONObject) current).opt(step);
            } else if (current instanceof JSONArray) {
                try {
                    // opt gives null for an out-of-range index, e.g. "items.7" on a three-element
                    // array; a non-numeric step ends the walk at once.
                    current = ((JSONArray) current).opt(Integer.parseInt(step));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        // A field explicitly set to JSON null is reported like a missing one.
        return current == JSONObject.NULL ? null : current;
    }

    /**
     * The task takes the feed URL as its single parameter.
     */
    public static AsyncTask<String, Void, JSONObject> makeLoadJsonFeedAsyncTask(OnJsonFeedListener listener) {
        return new LoadJsonFeedAsyncTask(listener);
    }

    private static class LoadJsonFeedAsyncTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * May be null; the download still runs but nothing is reported.
         */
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
                // The body must be a JSON object at the top level; an array or any network error
                // throws, is logged, and ends as a null result.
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
