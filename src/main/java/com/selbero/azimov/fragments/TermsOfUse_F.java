/*
 * Displays the terms-of-use text from the app's assets in a WebView with agree and disagree
 * buttons, and reports the choice to the host activity through OnTermsOfUseListener. Agreeing
 * first records acceptance in the default shared preferences under PREF_TERMSOFUSE_ACCEPTED. Both
 * buttons log an analytics event carrying how many whole seconds passed since the fragment last
 * resumed. fileExists lets callers check for the asset before showing this screen.
 */
package com.selbero.azimov.fragments;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Logger;

import java.io.IOException;

public class TermsOfUse_F extends Azimov_F {

    public static final String TAG = "TermsOfUse_F";
    public static final String PREF_TERMSOFUSE_ACCEPTED = "PREF_TERMSOFUSE_ACCEPTED";
    public static final String termOfUseFileName = "TermsOfUse.txt";
    private OnTermsOfUseListener mListener;
    private long startTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.termsofuse, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement OnTermsOfUseListener, or this cast throws
        // ClassCastException.
        mListener = (OnTermsOfUseListener) getActivity();
        WebView webView = (WebView) getView().findViewById(R.id.webview);
        // The android_asset URL prefix makes the WebView read the file from the application's
        // assets folder.
        webView.loadUrl("file:///android_asset/" + termOfUseFileName);

        Button button_agree = (Button) getView().findViewById(R.id.button_agree);
        button_agree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // save to prefs
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREF_TERMSOFUSE_ACCEPTED, true);
                // commit writes synchronously, so the flag is stored before the listener is told
                // about acceptance.
                editor.commit();

                if (mListener != null) {
                    // Compute time to trigger button
                    int duration = (int) (System.currentTimeMillis() - startTime) / 1000;
                    // Trigger event
                    AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Clicks", "Button", "Terms of Use Accepted", duration);
                    mListener.OnTermsOfUseAccepted();
                }
            }
        });
        Button button_disagree = (Button) getView().findViewById(R.id.button_disagree);
        button_disagree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    // Compute time to trigger button
                    int duration = (int) (System.currentTimeMillis() - startTime) / 1000;
                    // Trigger event
                    AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Clicks", "Button", "Terms of Use Declined", duration);
                    mListener.OnTermsOfUseDeclined();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume, so the durations logged by the buttons cover only the latest
        // visible period; for example 12800 ms since resume divides down to 12 seconds.
        startTime = System.currentTimeMillis();
    }

    public static boolean fileExists() {
        boolean reponse = false;
        // Lists only the top level of the assets folder through the shared Model.CONTEXT and looks
        // for an exact name match; a listing error is logged and reported as false.
        AssetManager assetManager = Model.CONTEXT.getAssets();
        String[] files;
        try {
            files = assetManager.list("");
            for (String name : files) {
                if (name.equals(termOfUseFileName)) {
                    reponse = true;
                }
            }
        } catch (IOException e) {
            Logger.e(TAG + ".fileExists()", e.getMessage());
        }
        return reponse;
    }

    /**
     * Implemented by the hosting activity; when the listener is set, the agree button calls the
     * first method and the disagree button the second.
     */
    public interface OnTermsOfUseListener {

        public void OnTermsOfUseAccepted();

        public void OnTermsOfUseDeclined();
    }
}
