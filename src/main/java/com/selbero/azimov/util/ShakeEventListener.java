/*
 * Turns accelerometer readings into shake callbacks by counting strong movements within a window.
 * The window restarts when two movements are too far apart or the burst runs too long. The
 * counters persist on the instance between sensor events.
 */
package com.selbero.azimov.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports a shake: several strong movements within a short time.
 */
public class ShakeEventListener implements SensorEventListener {

    /** Acceleration beyond gravity (m/s^2) that counts as a movement. */
    private static final float MIN_FORCE = 6f;

    /** Movements needed for a shake. */
    private static final int MIN_MOVEMENTS = 3;

    /** Longest pause (ms) between two movements of one shake. */
    private static final long MAX_PAUSE = 300;

    /** Longest duration (ms) of one shake. */
    private static final long MAX_DURATION = 1000;

    public interface OnShakeListener {
        public void onShake();
    }

    private OnShakeListener mShakeListener;
    private long mFirstMovementTime;
    private long mLastMovementTime;
    private int mMovementCount;

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The magnitude of the acceleration minus gravity, taken as absolute, so both sharp pushes
        // and near free fall count; a device at rest reads about 0.
        float force = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        if (force < MIN_FORCE) {
            return;
        }
        long now = System.currentTimeMillis();
        // A new shake starts on the first movement, after a gap over MAX_PAUSE, or once the burst
        // is older than MAX_DURATION. Movements at 0, 200 and 400 ms fire; at 0, 200 and 550 ms
        // the third restarts the count at 1.
        if (mMovementCount == 0 || now - mLastMovementTime > MAX_PAUSE
                || now - mFirstMovementTime > MAX_DURATION) {
            mFirstMovementTime = now;
            mMovementCount = 0;
        }
        mLastMovementTime = now;
        mMovementCount++;
        if (mMovementCount >= MIN_MOVEMENTS) {
            // Reset before the callback, so following movements build a new shake instead of
            // firing on every event.
            mMovementCount = 0;
            if (mShakeListener != null) {
                mShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
