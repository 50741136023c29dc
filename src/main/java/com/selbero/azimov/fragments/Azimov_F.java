/*
 * Base fragment that reports itself to analytics when its activity is created and records that it
 * has paused. It forwards activity-indicator and progress calls to the host activity or to
 * AzimovHelper_F. It can also restart its host activity without animation. The indicator calls
 * need the host to be an Azimov_Activity, and every method that uses getActivity() expects the
 * fragment to be attached.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragment;
import com.selbero.azimov.Azimov_Activity;

/**
 * 
 * Base class for our Fragments.
 *
 */
public abstract class Azimov_F extends SherlockFragment implements AzimovHelper_F.helper {
    /**
     * Created with no arguments, so it binds to the Looper of the thread that builds the fragment;
     * it is handed to the helper on each progress update.
     */
    private Handler mHandler = new Handler();
    /**
     * Set to true by onPause and never reset here, so subclasses can tell that the fragment has
     * been paused at least once.
     */
    protected boolean hasPaused = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs on every activity creation, including each time the system recreates the activity,
        // so one screen can be tracked more than once.
        analyticsTrack();
    }

    @Override
    public void onPause() {
        super.onPause();
        hasPaused = true;
    }
    
    @Override
    public void analyticsTrack() {
        // Uses the runtime class, so each subclass reports its own simple name, for example
        // "Dashboard_F", not "Azimov_F".
        AzimovHelper_F.analyticsTrack(getActivity(), this.getClass().getSimpleName());
    }

    /**
     * Relaunches the host with its own intent, then finishes the current instance; getActivity()
     * is used without a null check, so the fragment must be attached.
     */
    public void recreate() {
        final Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // overridePendingTransition exists from API level 5, so older platforms skip it; passing
        // (0, 0) turns off the opening transition.
        if (Build.VERSION.SDK_INT >= 5) {
            OverridePendingTransition.invoke(getActivity());
        }
        getActivity().finish();
        // Called a second time after finish() so the closing transition is also turned off.
        if (Build.VERSION.SDK_INT >= 5) {
            OverridePendingTransition.invoke(getActivity());
        }
    }

    @Override
    public void showActivityIndicator() {
        showActivityIndicators(1);
    }

    @Override
    public void showActivityIndicators(int nbIndicators) {
        // nbIndicators is not passed on; the host shows a single indicator whatever count is
        // given, and nothing is shown once the host is detached or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((Azimov_Activity) getActivity()).showActivityIndicator();
        }
    }

    @Override
    public void hideActivityIndicator() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((Azimov_Activity) getActivity()).hideActivityIndicator();
        }
    }

    @Override
    public void setSupportProgress(long progress, long contentLength) {
    	// Passes the Handler created with the fragment so the helper can post its updates through
    	// it.
    	AzimovHelper_F.setSupportProgress(getActivity(), mHandler, progress, contentLength);
    } 

    private static final class OverridePendingTransition {
        static void invoke(Activity activity) {
            activity.overridePendingTransition(0, 0);
        }
    }

}
