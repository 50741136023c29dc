/*
 * Shows a WebViewScavenger_F web screen. After the parent's onCreate has run, it sets the layout
 * again and adds an action bar, the scavenger web fragment and, unless the intent asks to hide it,
 * the tab bar footer. The page URL comes from the intent; failing that, it comes from a string
 * resource and then from a Settings value.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.WebViewScavenger_F;

public class WebViewScavenger_Activity extends WebView_Activity {


    @Override
    protected void onCreate(Bundle savedState) {

        super.onCreate(savedState);

        if (!super.requiresInit) {
            setContentView(R.layout.fragments_activity);

            if (savedState == null) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ActionBar_F actionBar_f = new ActionBar_F();
                ft.add(R.id.layout_actionbar, actionBar_f);

                boolean hideFooter = false;
                WebViewScavenger_F webview_f = new WebViewScavenger_F();
                Bundle args = null;

                if (getIntent() != null) {

                    Bundle intentExtras = getIntent().getExtras();

                    if (intentExtras != null) {
                        args = intentExtras;
                        // Unlike the parent, the footer flag is read only when the key exists.
                        if (intentExtras.containsKey(EXTRA_HIDEFOOTER))
                            hideFooter = intentExtras.getBoolean(EXTRA_HIDEFOOTER);

                    }
                }


                if (args == null)
                    args = new Bundle();

                String url = null;

                if (args.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_URL"))
                    url = getIntent().getExtras().getString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL");

                // The fallback runs only when the extra is absent or null, so an empty URL from
                // the intent is kept. The string resource is tried before the
                // info_info_website_url setting, and the chosen URL is written back into args so
                // the fragment finds the key.
                if (url == null) {
                    url = getResources().getString(R.string.web_info_url);
                    if (TextUtils.isEmpty(url)) {
                        url = Settings.getString("info_info_website_url");
                    }
                    args.putString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", url);
                }
                webview_f.setArguments(args);
                ft.add(R.id.layout, webview_f);

                if (!hideFooter) {
                    FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F();
                    mFooterTabbar_f.setArguments(getIntent().getExtras());
                    ft.add(R.id.layout_footer_tabbar, mFooterTabbar_f);

                }

                ft.commit();
            }
        }
    }


}
