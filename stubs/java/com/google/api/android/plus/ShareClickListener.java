/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.ShareClickListener (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. Starts the share button's
 * intent.
 */
package com.google.api.android.plus;

import android.content.ActivityNotFoundException;
import android.util.Log;
import android.view.View;

final class ShareClickListener implements View.OnClickListener {

    private final ShareButton button;

    ShareClickListener(ShareButton button) {
        this.button = button;
    }

    public void onClick(View v) {
        if (button.shareIntent == null) {
            Log.e("ShareButton", "No share intent set.");
            return;
        }
        try {
            button.getContext().startActivity(button.shareIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("ShareButton", "Google+ is not installed.");
        }
    }
}
