/*
 * Shows an augmented-reality view in an ArchitectView and feeds it GPS fixes plus a JSON data set
 * read from the app's assets. onCreate checks device support, inflates the layout, starts the view
 * and subscribes to GPS updates. onPostCreate then finishes the view setup, registers this
 * activity for URL callbacks and loads the world page followed by its data. The remaining
 * lifecycle callbacks are forwarded to the view. GPS updates stop in onStop and resume in
 * onResume, which also pushes the last known fix so the view has a position before the next update
 * arrives.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.evvivo.architect.ArchitectUrlListener;
import com.evvivo.architect.ArchitectView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AR_Activity extends Azimov_Activity implements ArchitectUrlListener, LocationListener {
	private static final String TAG = AR_Activity.class.getSimpleName();
	private ArchitectView mArView;
	private LocationManager locManager;
	private Location loc;
	
	/**
	 * String to hold the api key to use the ARchitect SDK
	 */
	private static final String apiKey = "YOUR_EVVIVO_API_KEY";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both window changes come before setContentView below, because requestWindowFeature
		// throws once content has been added.
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/*
		 * First checks if the system supports evvivo, this includes to check the
		 * all configuration requirements which are needed
		 */
		if (!ArchitectView.isDeviceSupported(this)) {
			Toast.makeText(this, "minimum requirements not fulfilled", Toast.LENGTH_LONG)
					.show();
			// On an unsupported device the activity finishes without a content view, so mArView
			// stays null; the null checks in the later callbacks cover this case.
			finish();
		} 
		else {
			setContentView(R.layout.ar);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			mArView = (ArchitectView) findViewById(R.id.ar_view);
			// The view can only be started once findViewById has found it in the layout just set.
			mArView.onCreate(apiKey);
			
			locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Zero minimum time and zero minimum distance mean every GPS fix is delivered to
			// onLocationChanged.
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
	}

  @Override
  protected void onStop() {
    super.onStop();
    // GPS updates stop while the activity is not visible, and onResume registers them again.
    locManager.removeUpdates(this);
  }

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		if (mArView != null) {
			mArView.onPostCreate();
		}
		
		// Registering here makes urlWasInvoked receive the URLs that the AR page opens.
		mArView.registerUrlListener(this);

		/*
		 * load the AR world
		 */
		try {
			// loadWorld reads an asset file, so an IOException becomes a toast and a log entry
			// rather than ending the activity.
			this.loadWorld();
		} catch (IOException e) {
			Toast.makeText(this, "Cannot load AR world!", Toast.LENGTH_LONG).show();
			Log.e(TAG, "Failed to load world", e);
		}	
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		mArView.onResume();
		
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		// The last known fix seeds the view at once. It is null if GPS has no fix yet, and then
		// the view waits for onLocationChanged.
		loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc!=null) mArView.setLocation((float)loc.getLatitude(), (float)loc.getLongitude(), loc.getAccuracy(), loc.getTime());
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mArView != null) {
			mArView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mArView != null) {
			mArView.onDestroy();
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		if (mArView != null) {
			mArView.onLowMemory();
		}
	}
	
	@Override
	public boolean urlWasInvoked(final String uriString) {
		// The URL is only logged; returning true reports it as handled.
		Log.d(TAG, "clicked: " + uriString);
		return true;
	}
	
	/**
	 * loads the world from json string
	 */
	private void loadWorld() throws IOException {	
		// The page is loaded first, then the data is passed to it through newData below.
		mArView.load("evvivo/ARchitectBrowser.html");
		
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open("evvivo/export_olymp.json")));
		
		// Lines are appended without separators, so the file's line breaks are dropped and the
		// single-quoted JavaScript string below stays on one line.
		String line = r.readLine();
		while (line!=null) {
			sb.append(line);
			line = r.readLine();
		}
		
		mArView.callJavascript("newData('"+sb.toString()+"');");
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mArView != null) mArView.setLocation((float)location.getLatitude(), (float)location.getLongitude(), location.getAccuracy());		
	}

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	/**
	 * Static helper that starts this activity from any context, with no extras.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, AR_Activity.class);
		context.startActivity(intent);
	}
}
