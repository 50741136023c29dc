/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.PlusFallbacks (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. What the buttons do when
 * the Google+ app is missing or too old: offer to get it from the Play Store, and show +1 data as
 * UNKNOWN.
 */
package com.google.api.android.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

final class PlusFallbacks {

    private static final Uri MARKET_URI = Uri.parse("market://details?id=com.google.android.apps.plus");

    private PlusFallbacks() {
    }

    /**
     * A request whose intent opens the Google+ app's page in the Play Store.
     */
    static PlusOneRequest fallbackPlusOneRequest() {
        return new PlusOneRequest() {
            @Override
            public Intent getIntent() {
                return new Intent(Intent.ACTION_VIEW, MARKET_URI);
            }
        };
    }

    static BatchFetcher fallbackBatchFetcher(final Set<Uri> uris) {
        return new BatchFetcherImpl(null, null, null, null, uris);
    }

    static ConnectorFactory fallbackConnectorFactory() {
        return new ConnectorFactory() {
            public String getAccountName() {
                return null;
            }
        };
    }

    /**
     * A connector that never connects.
     */
    static Connector fallbackConnector(ConnectorCallbacks cb) {
        return new Connector() {
            private final Set<ConnectorCallbacks> callbacks = new HashSet<ConnectorCallbacks>();

            public void addCallbacks(ConnectorCallbacks callbacks) {
                this.callbacks.add(callbacks);
            }
        };
    }

    static void promptInstall(Activity activity) {
        prompt(activity, "Google+ is needed for +1. Get it from the Play Store?");
    }

    static void promptUpdate(Activity activity) {
        prompt(activity, "+1 needs a newer Google+. Update it from the Play Store?");
    }

    private static void prompt(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, MARKET_URI));
                        } catch (ActivityNotFoundException e) {
                            Log.e("PlusOneButton", "Couldn't find Android Market.");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
