/*
 * WebView subclass whose onKeyDown turns Back into page-history navigation, with a public flag
 * that lets other code switch this off.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * WebView whose Back key goes back through the page history while backEnabled is set and there
 * is a page to go back to; otherwise Back is left to the activity.
 */
public class CustomWebView extends WebView {

    /**
     * Public and mutable so a host can toggle it at any time; it is read on every key press.
     */
    public boolean backEnabled = true;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backEnabled && canGoBack()) {
            goBack();
            // Returning true consumes the key, so the activity does not also act on Back.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
