/*
 * Keeps the running Application as a process-wide singleton, set in onCreate, and initializes
 * Settings and the UrbanAirship service at startup.
 */
package com.selbero.azimov;

import android.app.Application;

import com.selbero.azimov.services.UrbanAirship;

public class Controller extends Application {
    public static final String TAG = "Controller";
    private static Controller INSTANCE = null;

    /**
     * Throws IllegalStateException if called before onCreate has stored the instance.
     */
    public static Controller getInstance() {
        checkInstance();
        return INSTANCE;
    }

    private static void checkInstance() {
        if (null == INSTANCE)
            throw new IllegalStateException("Application not created yet!");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        INSTANCE = this;

        Settings.initialize(getApplicationContext());

        UrbanAirship.initAirMail(this);
    }
}
