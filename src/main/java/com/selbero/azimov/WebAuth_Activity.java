/*
 * Hosts WebAuth_F under an ActionBar_F. The fragment reports page load progress, which toggles the
 * action bar's activity indicator. When authentication finishes, its values go back to the caller
 * as a RESULT_OK intent and the activity closes.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.WebAuth_F;

public class WebAuth_Activity extends Azimov_Activity implements WebAuth_F.OnProgressChangedListener,
        WebAuth_F.OnWebAuthFinishListener {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.fragments_activity);

        if (savedState == null) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ActionBar_F actionBar_f = new ActionBar_F();
            ft.add(R.id.layout_actionbar, actionBar_f);

            WebAuth_F webview_f = new WebAuth_F();
            webview_f.setArguments(getIntent().getExtras());
            ft.add(R.id.layout, webview_f);

            ft.commit();
        }
    }

    @Override
    public void onProgressChanged(int newProgress) {

        // Acts only when the action bar slot holds an ActionBar_F; values below 100 show the
        // indicator and 100 hides it.
        Fragment layout_actionbar = getSupportFragmentManager().findFragmentById(R.id.layout_actionbar);

        if (layout_actionbar != null && layout_actionbar instanceof ActionBar_F) {

            if (newProgress < 100) {
                ((ActionBar_F) layout_actionbar).showActivityIndicator();
            } else {
                ((ActionBar_F) layout_actionbar).hideActivityIndicator();
            }


        }

    }

    @Override
    public void onWebAuthFinish(Bundle values) {

        // Store the values in the intent and return
        Intent intent = new Intent();
        // The caller receives these values in onActivityResult, and finish must follow setResult
        // for the result to be delivered.
        intent.putExtras(values);
        setResult(RESULT_OK, intent);
        finish();

    }
}
