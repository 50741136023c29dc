/*
 * Stand-in for the ARchitect SDK view com.evvivo.architect.ArchitectView (a renamed Wikitude
 * ARchitect SDK, not published): written from this app's calls. The SDK's native OpenGL ES renderer
 * (PVRShell) and camera preview cannot run here, so this view shows nothing: it keeps the state
 * the activity gives it (API key, loaded world, JavaScript calls, location, URL listener) and uses
 * no PVRShell, PVRShellView or ContextInterface.
 */
package com.evvivo.architect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;

public class ArchitectView extends FrameLayout {

    private String mApiKey;
    private boolean mResumed;
    private String mWorldUrl;
    private final ArrayList<String> mJavascriptCalls = new ArrayList<String>();
    private float mLatitude;
    private float mLongitude;
    private float mAccuracy;
    private long mLocationTime;
    private ArchitectUrlListener mUrlListener;

    public ArchitectView(Context context) {
        super(context);
    }

    public ArchitectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the device has what AR needs: a back camera, a compass, an accelerometer and GPS.
     */
    public static boolean isDeviceSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
                && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
                && pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public void onCreate(String apiKey) {
        mApiKey = apiKey;
    }

    public void onPostCreate() {
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public void onDestroy() {
        mResumed = false;
        mUrlListener = null;
        mJavascriptCalls.clear();
    }

    public void onLowMemory() {
    }

    public void registerUrlListener(ArchitectUrlListener listener) {
        mUrlListener = listener;
    }

    /**
     * Loads the AR world: an asset path or a URL.
     */
    public void load(String url) throws IOException {
        mWorldUrl = url;
        mJavascriptCalls.clear();
    }

    public void callJavascript(String js) {
        mJavascriptCalls.add(js);
    }

    public void setLocation(float lat, float lon, float accuracy) {
        setLocation(lat, lon, accuracy, System.currentTimeMillis());
    }

    public void setLocation(float lat, float lon, float accuracy, long time) {
        mLatitude = lat;
        mLongitude = lon;
        mAccuracy = accuracy;
        mLocationTime = time;
    }
}
