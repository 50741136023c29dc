/*
 * Shows the terms-of-use text from the app's assets in a web view and records the user's decision.
 * Agreeing stores true under PREF_TERMSOFUSE_ACCEPTED in the default shared preferences, launches
 * Main and finishes. Disagreeing only finishes, so nothing is stored.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class TermsOfUse_Activity extends Azimov_Activity {
    public static final String TAG = "TermsOfUse_Activity";

    public static final String PREF_TERMSOFUSE_ACCEPTED = "PREF_TERMSOFUSE_ACCEPTED";

    public static final String termOfUseFileName = "TermsOfUse.txt";

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // When the base class reports requiresInit, no layout or listeners are set up and the
        // screen stays empty.
        if (!requiresInit) {
            this.setContentView(R.layout.termsofuse);

            // load Html
            WebView webview = (WebView) this.findViewById(R.id.webview);
            webview.loadUrl("file:///android_asset/" + termOfUseFileName);

            // hide search button
            findViewById(R.id.search).setVisibility(View.GONE);

            // hook agree
            Button button_agree = (Button) this.findViewById(R.id.button_agree);
            button_agree.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TermsOfUse_Activity.this.getBaseContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(PREF_TERMSOFUSE_ACCEPTED, true);
                    // commit() writes synchronously, so the accepted flag is persisted before Main
                    // is launched.
                    editor.commit();

                    Intent intent = new Intent(TermsOfUse_Activity.this.getBaseContext(), Main.class);
                    // If Main is already in the task, CLEAR_TOP removes the activities above it
                    // instead of stacking another Main on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    TermsOfUse_Activity.this.finish();
                }
            });

            // hook disagree
            Button button_disagree = (Button) this.findViewById(R.id.button_disagree);
            button_disagree.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // end activity when not agree
                    TermsOfUse_Activity.this.finish();
                }
            });
        }
    }

}
