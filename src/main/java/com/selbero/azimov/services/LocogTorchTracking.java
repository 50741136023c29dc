/*
 * On each broadcast, reads the tracking URL from settings; an empty setting does nothing.
 * Otherwise an AsyncTask fetches the feed off the main thread and parses the JSON. It keeps the
 * position only if the fix is younger than the configured expiration, measured against the time
 * the fetch returned. The result intent is always sent, with the coordinates in E6 form only when
 * a fresh position exists.
 */
package com.selbero.azimov.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Broadcast receiver that fetches the torch location from the tracking server
 * and broadcasts it to the map.
 */
public class LocogTorchTracking extends BroadcastReceiver
{
  private static final String LOG_TAG = "LocogTorchTracking";
  public static final String EXTRA_TORCH_LAT_E6 = "EXTRA_TORCH_LAT_E6";
  public static final String EXTRA_TORCH_LONG_E6 = "EXTRA_TORCH_LONG_E6";

  @Override
  public void onReceive(final Context context, Intent intent)
  {
    final String trackingSystemUrl = Settings.getString("CONFIG_torch_tracking_url", "");
    if (!TextUtils.isEmpty(trackingSystemUrl))
    {
      AsyncTask<String, Void, GeoPoint> torchTask = new AsyncTask<String, Void, GeoPoint>()
      {
        @Override
        protected GeoPoint doInBackground(String... urls)
        {
          GeoPoint torchLocation = null;
          try
          {
            Pair<String, Long> result = Util.openUrlWithServerDate(urls[0], "GET", null);
            // An empty body, or a body containing "Feed disabled", leaves the location null.
            if (!TextUtils.isEmpty(result.first) && !result.first.contains("Feed disabled"))
            {
              JSONObject jsonObject = new JSONObject(result.first);
              // The setting is in seconds and the default is 300, which gives 300000 ms.
              int expiration = Settings.getInt("CONFIG_torch_tracking_expiration", 5 * 60) * 1000;
              String timeLastFixString = jsonObject.getString("time_last_fix");
              SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              // The fix time is read as UTC, so it lines up with the millisecond time it is
              // compared against.
              sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

              Date timeLastFix = sdf.parse(timeLastFixString);
              // Age is the fetch time minus the fix time. A fix 200 s old gives 200000, which is
              // under the default 300000 ms, so it is accepted.
              if (result.second - timeLastFix.getTime() < expiration)
              {
                double latitude = jsonObject.getDouble("latitude");
                double longitude = jsonObject.getDouble("longitude");
                torchLocation = new GeoPoint(latitude, longitude);
              }
            }
          }
          catch (MalformedURLException e)
          {
            Log.e(LOG_TAG, "malformed url " + urls[0], e);
          }
          catch (IOException e)
          {
            Log.e(LOG_TAG, "downloading " + urls[0], e);
          }
          catch (JSONException e)
          {
            Log.e(LOG_TAG, "parsing " + urls[0], e);
          }
          catch (ParseException e)
          {
            Log.e(LOG_TAG, "parsing date" + urls[0], e);
          }
          // Null after any caught error, a disabled feed or a stale fix.
          return torchLocation;
        }

        @Override
        protected void onPostExecute(GeoPoint geoPoint)
        {
          // Runs on the main thread once the background fetch has finished.
          if (context != null)
          {
            // notify the map about the torch location change
            Intent intentCallback = new Intent("com.selbero.azimov.fragments.AzimovMap_F.TORCH_POSITION_CHANGED_INTENT");
            // With no position, the intent goes out without coordinate extras.
            if (geoPoint != null)
            {
              // Sent as integer degrees times one million.
              intentCallback.putExtra(EXTRA_TORCH_LAT_E6, geoPoint.getLatitudeE6());
              intentCallback.putExtra(EXTRA_TORCH_LONG_E6, geoPoint.getLongitudeE6());
            }
            context.sendBroadcast(intentCallback);
          }
        }
      };
      // The URL arrives as urls[0] in doInBackground.
      torchTask.execute(trackingSystemUrl);
    }
  }
}
