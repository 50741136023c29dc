/*
 * Downloads JSON from a URL in the background and turns a repeating array in it into list items.
 * setData starts an AsyncTask whose background step fetches the text with a GET and passes it to
 * parseJson. parseJson follows reference paths through JsonUtil.resolveJson to pick each item's
 * icon URL, title, subtitle and optional link. Back on the UI thread, a non-empty result replaces
 * the adapter's items through setItems. A failed or empty result only notifies the optional
 * JsonEmptyListener.
 */
package com.selbero.azimov.adapter;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.util.JsonUtil;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays JSON Data from a URL in a list
 *
 */
public class JsonUrlAdapter extends ShowMoreAdapter {

    private static final String LOG_TAG = JsonUrlAdapter.class.getSimpleName();

    public JsonUrlAdapter() {
    }

    public JsonUrlAdapter(int showMoreIconResId, int showMoreTitleResId, int showMoreSubTitleResId) {
        super(showMoreIconResId,showMoreTitleResId,showMoreSubTitleResId);
    }

    public JsonUrlAdapter(int showMoreIconResId, int showMoreTitleResId, int showMoreSubTitleResId, int maxCountToDisplayWhenCollapsed, int countOpenNewScreenIfGreater){
        super(showMoreIconResId, showMoreTitleResId, showMoreSubTitleResId, maxCountToDisplayWhenCollapsed, countOpenNewScreenIfGreater);
    }

    /**
     * The reference arguments are paths for JsonUtil.resolveJson: repeatingEntryRef locates the
     * array, and the others are resolved inside each array element. jsonEmptyListener may be null.
     */
    public void setData(final String url, final String repeatingEntryRef, final String iconRef,
                        final String titleRef, final String subtitleRef, final String linkRef, final JsonEmptyListener jsonEmptyListener) {
        new AsyncTask<String, Void, List<LineBarItem>>() {

            @Override
            protected List<LineBarItem> doInBackground(String... params) {
                // response stays null when any of the caught exceptions occurs, and onPostExecute
                // treats that the same as an empty list.
                List<LineBarItem> response = null;
                try {
                    String data = Util.openUrl(params[0], "GET", null);
                    response = parseJson(data, repeatingEntryRef, iconRef, titleRef, subtitleRef, linkRef);
                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "malformed url " + params[0], e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "downloading " + params[0], e);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "parsing " + params[0], e);
                } catch (ClassCastException e) {
                    Log.e(LOG_TAG, "parsing " + params[0], e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(List<LineBarItem> response) {
                // The current items are kept when the result is null or empty; only the listener
                // is told.
                if (response != null && !response.isEmpty()) {
                    setItems(response);
                } else {
                    // remove header or footer if needed
                    if (jsonEmptyListener != null) {
                        jsonEmptyListener.onJsonEmpty();
                    }
                }
            };

        }.execute(url);
    }

    private List<LineBarItem> parseJson(String response, String repeatingItemRef, String iconRef,
                                        String titleRef, String subtitleRef, String linkRef) throws JSONException {
        JSONObject json = new JSONObject(response);
        Object jsonItems = JsonUtil.resolveJson(json, repeatingItemRef);
        // A missing path or a value that is not an array yields an empty list, which the caller
        // reports as empty.
        if (!(jsonItems instanceof JSONArray)) {
            Log.w(LOG_TAG, "not an array:" + repeatingItemRef);
            return Collections.emptyList();
        }
        JSONArray jsonArray = (JSONArray) jsonItems;
        List<LineBarItem> items = new ArrayList<LineBarAdapter.LineBarItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            LineBarItem lbItem = new LineBarItem();
            // getJSONObject throws JSONException when an array entry is not an object, which
            // aborts parsing of the whole response.
            JSONObject o = jsonArray.getJSONObject(i);
            // The resolved values are cast to String, so a non-string value at these paths throws
            // ClassCastException, which the caller's background task catches.
            lbItem.iconUrl = (String)JsonUtil.resolveJson(o, iconRef);
            lbItem.title = (String)JsonUtil.resolveJson(o, titleRef);
            lbItem.subtitle = (String)JsonUtil.resolveJson(o, subtitleRef);
            // An empty or null linkRef leaves link null for every item.
            if (!TextUtils.isEmpty(linkRef)) {
                lbItem.link = (String)JsonUtil.resolveJson(o, linkRef);
            }
            items.add(lbItem);
        }
        return items;
    }

    /**
     * Called on the UI thread from onPostExecute when the download fails or yields no items.
     */
    public static interface JsonEmptyListener {
        public void onJsonEmpty();
    }

}
