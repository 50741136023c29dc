/*
 * In-app browser. onCreate picks the page URL through a chain of fallbacks and shows it in
 * WebView_F, or in WebViewTwitter_F for twitter.com links, then adds a footer ad and an optional
 * tab bar. The web fragment reports load progress through onProgressChanged, which toggles the
 * base class activity indicators. The static launch methods build the intent extras that onCreate
 * reads.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.WebViewTwitter_F;
import com.selbero.azimov.fragments.WebView_F;

public class WebView_Activity extends Azimov_Activity implements WebView_F.OnProgressChangedListener {

    /**
     * Boolean intent extra; true hides the tab bar footer.
     */
    public static final String EXTRA_HIDEFOOTER = "com.selbero.azimov.WebView_Activity.EXTRA_HIDEFOOTER";


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedState) {

        super.onCreate(savedState);

        if (!super.requiresInit) {
            setupActionBarSherlockWithProgress();
            setContentView(R.layout.fragments_activity);

            if (savedState == null) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (!super.useActionBarSherlock) {
                    ActionBar_F actionBar_f = new ActionBar_F();
                    ft.add(R.id.layout_actionbar, actionBar_f);
                }

                boolean hideFooter = false;
                WebView_F webview_f = new WebView_F();
                Bundle args = null;

                if (getIntent() != null) {

                    Bundle intentExtras = getIntent().getExtras();

                    if (intentExtras != null) {
                        args = intentExtras;
                        // Read with default false, so a missing key leaves the footer visible.
                        hideFooter = intentExtras.getBoolean(EXTRA_HIDEFOOTER, false);


                    }
                }


                if (args == null)
                    args = new Bundle();

                String url = null;

                if (args.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_URL")) {
                    url = getIntent().getExtras().getString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL");
                    if (url.contains("twitter.com")) {
                        webview_f = new WebViewTwitter_F();
                    }
                }

                // Fallback order for an absent or empty URL: the GUIDE_website_url setting, then
                // the web_info_url string resource, then info_info_website_url. The first
                // non-empty one wins, and the final value is written into args.
                if (TextUtils.isEmpty(url)) {
                    url = Settings.getString("GUIDE_website_url");
                }

                if (TextUtils.isEmpty(url)) {
                    url = getResources().getString(R.string.web_info_url);
                }

                if (TextUtils.isEmpty(url)) {
                    url = Settings.getString("info_info_website_url");
                }

                args.putString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", url);
                webview_f.setArguments(args);
                ft.add(R.id.layout, webview_f);

                // The footer ad is added on every fresh start, using the buzz ad tag, whatever the
                // hide flag says.
                FooterAds_F ads_f = new FooterAds_F();
                Bundle argsAds = new Bundle();
                argsAds.putString("KEY_TAG_NAME",
                        Settings.getString("dfp_ad_tag_buzz"));
                ads_f.setArguments(argsAds);
                ft.add(R.id.layout_footer_ads, ads_f);


                if (!super.useActionBarSherlock) {
                    if (!hideFooter) {
                        FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F();
                        mFooterTabbar_f.setArguments(getIntent().getExtras());
                        ft.add(R.id.layout_footer_tabbar, mFooterTabbar_f);

                    }
                }

                ft.commit();
            }
        }
    }

    /**
     * Returns false without adding any ActionBarSherlock menu items.
     */
    @Override
    protected boolean addActionBarSherlockMenu(Menu menu) {
        return false;
    }

    @Override
    public void onProgressChanged(int newProgress) {


        // Any value under 100 counts as still loading; 100 hides the indicators.
        if (newProgress < 100) {
            showActivityIndicator();
        } else {
            hideActivityIndicators();

        }
    }

    /**
     * Adds the title extra only for a non-empty title, so a null or blank title adds no extra.
     */
    public static void launch(Context context, String url, String title) {

            Intent intent = new Intent(context, WebView_Activity.class);
            intent.putExtra("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", url);
            if (!TextUtils.isEmpty(title)){
                intent.putExtra(
						"com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE", title);
            }

            context.startActivity(intent);

    }

    public static void launch(Context context, String url) {
        launch(context, url, null);
    }

}
