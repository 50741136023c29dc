/*
 * Loads a list of images from a JSON or RSS feed in the background and shows their thumbnails in a
 * grid; tapping a cell opens the full-screen gallery at that position. onActivityCreated sets up
 * the grid and adapter, shows the activity indicator and starts loader 0 with the fragment
 * arguments, which carry the feed URL and type. The loader picks parseFeedJson or parseFeedRss by
 * type. onLoadFinished then hands the list to the adapter and hides the indicator. Either parser
 * returns null on failure, in which case the adapter keeps its current images.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selbero.azimov.GalleryPreview_Activity;
import com.selbero.azimov.LocogGalleryImage_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.UrlImageAdapter;
import com.selbero.azimov.model.Image;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltanix.rss.MediaThumbnail;
import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;
import org.raltanix.rss.RSSReader;
import org.raltanix.rss.RSSReaderException;

public class LocogGalleryPreview_F extends Azimov_F implements LoaderManager.LoaderCallbacks<List<Image>> {

  /**
   * Argument keys read by the loader; the arguments must hold the feed URL and one of the
   * GalleryPreview_Activity feed types under them.
   */
  public static final String EXTRA_FEED_URL =
      "com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_URL";

  public static final String EXTRA_FEED_TYPE =
      "com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_TYPE";

  private static final String LOG_TAG = LocogGalleryPreview_F.class.getSimpleName();

  private GridView mGridView;
  private UrlImageAdapter mAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_gallery_preview, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    initGrid();

    Bundle args = getArguments();
    showActivityIndicator();
    // initGrid runs first so that mAdapter exists by the time onLoadFinished populates it.
    getLoaderManager().initLoader(0, args, this);
  }

  private void initGrid() {
    mAdapter = new UrlImageAdapter(getActivity(), R.layout.gallery_item_square);
    mGridView = (GridView) getView().findViewById(R.id.thumbsGridView);
    mGridView.setAdapter(mAdapter);
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Image image = (Image) parent.getItemAtPosition(position);
        // Cells without a big image URL ignore taps; otherwise the gallery opens at the tapped
        // position with the adapter's full image list.
        if (!TextUtils.isEmpty(image.getBigUrl())) {
          LocogGalleryImage_Activity.launch(getActivity(), position, mAdapter.getImages());
        }
      }
    });
  }

  @Override
  public Loader<List<Image>> onCreateLoader(int id, final Bundle args) {
    AsyncTaskLoader<List<Image>> loader =
        new AsyncTaskLoader<List<Image>>(getActivity().getApplicationContext()) {

          // Kept across starts so that a restarted loader redelivers the last list instead of
          // downloading it again.
          private List<Image> result = null;

          @Override
          public List<Image> loadInBackground() {
            String url = args.getString(LocogGalleryPreview_F.EXTRA_FEED_URL);
            int type = args.getInt(LocogGalleryPreview_F.EXTRA_FEED_TYPE);
            switch (type) {
              case GalleryPreview_Activity.TYPE_FEED_JSON:
                result = parseFeedJson(url);
                break;
              case GalleryPreview_Activity.TYPE_FEED_RSS:
                result = parseFeedRss(url);
                break;
              default:
                break;
            }
            return result;
          }

          @Override
          protected void onStartLoading() {
            if (result != null) {
              deliverResult(result);
            } else {
              forceLoad();
            }
          }
        };
    return loader;
  }

  private List<Image> parseFeedJson(String url) {
    try {
      JSONArray array = new JSONArray(Util.openUrl(url, "GET", null));
      // Parse JSON
      ArrayList<Image> list = new ArrayList<Image>();
      for (int i = 0; i < array.length(); i++) {
        JSONObject o = array.getJSONObject(i);
        JSONArray images = o.getJSONArray("images");
        // Only the first entry of each object's images array is used; an object with an empty
        // array throws, and the whole feed then yields null.
        JSONObject image = images.getJSONObject(0);
        String tweetNoTags = o.getString("tweet_notags");
        String screen_name = o.getString("screen_name");
        tweetNoTags = tweetNoTags.replaceAll("http://t\\.co/\\w{8}", "");
        String desc = "<b>@" + screen_name + ":</b> " + tweetNoTags;
        list.add(new Image(image.getString("small"), image.getString("large"), desc));
      }
      return list;
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Failed to parse json from:" + url, e);
    } catch (MalformedURLException e) {
      Log.e(LOG_TAG, "Malformed Url:" + url, e);
    } catch (IOException e) {
      Log.e(LOG_TAG, "Failed to download json from:" + url, e);
    } catch (Throwable t) {
      Log.e(LOG_TAG, "Failed to download json from:" + url, t);
    }
    return null;
  }

  private List<Image> parseFeedRss(String url) {
    try {
      ArrayList<Image> result = new ArrayList<Image>();
      RSSReader reader = new RSSReader();
      RSSFeed feed = reader.load(url);
      for (RSSItem item : feed.getItems()) {
        List<MediaThumbnail> thumbnails = item.getThumbnails();
        // An item without thumbnails throws here, which ends the loop through the Throwable catch
        // and returns null for the whole feed.
        String thumbUrl = thumbnails.get(0).getUrl().toString();
        String desc = item.getDescription();

        String bigUrl = null;
        // The big URL is cut from the description starting just past title=" (7 characters, hence
        // the + 7); if the closing "><img src= marker is absent, indexOf gives -1, substring
        // throws, the exception is ignored and the thumbnail URL is used instead.
        try {
          // avoid index out of bounds exception
          bigUrl = desc.substring(desc.indexOf("title=\"") + 7, desc.indexOf("\"><img src="));
        } catch (Exception e) {
        }
        if (bigUrl == null) {
          bigUrl = thumbUrl;
        }

        // The description is replaced by the bold item title, so the feed's own description HTML
        // is never shown.
        desc = "<b>" + item.getTitle() + "</b>";
        result.add(new Image(thumbUrl, bigUrl, desc));
      }
      return result;
    } catch (RSSReaderException e) {
      Log.e(LOG_TAG, "Failed to parse rss from:" + url, e);
    } catch (Throwable t) {
      Log.e(LOG_TAG, "Failed to download rss from:" + url, t);
    }
    return null;
  }

  @Override
  public void onLoadFinished(Loader<List<Image>> listLoader, List<Image> data) {
    // The indicator is hidden even when data is null, so a failed load leaves the grid unchanged
    // with the indicator gone.
    populate(data);
    ((GalleryPreview_Activity) getActivity()).hideActivityIndicator();
  }

  public void loadRecent() {
  }

  public void loadPopular() {
  }

  public void refresh() {
  }

  private void populate(List<Image> data) {
    if (data != null) {
      // Populate adapter with new data
      mAdapter.setImages(data);
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }
}
