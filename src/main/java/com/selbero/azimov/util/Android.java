/*
 * Stateless static helpers grouped by kind. Most intent builders go through start(), which wraps
 * the intent in a chooser titled by the caller unless told not to. sendSms starts its intent
 * directly, and openWebsite chooses between the browser path and WebView_Activity. Lookups by name
 * resolve against the app's own package through Controller.getInstance(), and fragment creation
 * builds on the class lookup. Enlarging a touch area waits until after layout by posting the
 * measuring to the larger view.
 */
package com.selbero.azimov.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import com.google.android.maps.GeoPoint;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.WebView_Activity;
import com.selbero.azimov.fragments.WebView_F;

import java.util.UUID;

/**
 * Android helpers: intents to other apps, unit conversion, lookups by name, keyboard and touch
 * areas.
 */
public class Android {

    // ---- Intents

    /**
     * Opens the url in a browser, letting the user pick the app under the given title.
     */
    public static void browserIntent(Context context, String url, String title) {
        // Always goes through the chooser, so the user is asked each time even if a default
        // browser is set.
        browserIntent(context, url, title, true);
    }

    /**
     * Opens the url in a browser; with useChooser false the default app opens it directly.
     */
    public static void browserIntent(Context context, String url, String title, boolean useChooser) {
        // Uri.parse does no checking. With useChooser false and no app that can open the url,
        // startActivity throws ActivityNotFoundException, and nothing here catches it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        start(context, intent, title, useChooser);
    }

    public static void youtubeIntent(Context context, String url, String title) {
        // A plain ACTION_VIEW on the url, so the chooser offers every app that handles it,
        // browsers included.
        browserIntent(context, url, title);
    }

    public static void videoIntent(Context context, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType is needed because setData and setType each clear the other. The MIME type
        // limits the chooser to video players.
        intent.setDataAndType(Uri.parse(url), "video/*");
        start(context, intent, title, true);
    }

    public static void mp3Intent(Context context, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // As for video, data and type are set together; the type limits the choice to audio
        // players.
        intent.setDataAndType(Uri.parse(url), "audio/mp3");
        start(context, intent, title, true);
    }

    public static void dialIntent(Context context, String phone, String title) {
        // ACTION_DIAL only fills in the dialler and does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        start(context, intent, title, true);
    }

    /**
     * Opens the SMS composer with the body; the number may be null.
     */
    public static void sendSms(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The messaging type, together with the "address" and "sms_body" extras, targets a
        // messaging app. It is started without a chooser, so if no app matches, startActivity
        // throws.
        intent.setType("vnd.android-dir/mms-sms");
        if (number != null) {
            intent.putExtra("address", number);
        }
        intent.putExtra("sms_body", body);
        context.startActivity(intent);
    }

    /**
     * Opens an e-mail composer; the recipients, subject and body may be null.
     */
    public static void email(Context context, String[] to, String subject, String body, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 limits the chooser to mail apps rather than every app that can send text.
        intent.setType("message/rfc822");
        if (to != null) {
            // EXTRA_EMAIL is given the whole array of recipients.
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        start(context, intent, title, true);
    }

    /**
     * Opens this app's page in the market app.
     */
    public static void playStore(Context context, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        start(context, intent, title, true);
    }

    /**
     * Shows the point, labelled, in a maps app.
     */
    public static void gmapsCenterIntent(Context context, GeoPoint point, String label, String title) {
        String latLon = latLon(point);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + latLon + "?q=" + latLon + "(" + Uri.encode(label) + ")"));
        start(context, intent, title, true);
    }

    /**
     * Asks a maps app for directions to the point.
     */
    public static void gmapsDirectionsIntent(Context context, GeoPoint point, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + latLon(point)));
        start(context, intent, title, true);
    }

    /**
     * Starts turn-by-turn navigation to the point.
     */
    public static void gmapsNavigationIntent(Context context, GeoPoint point, String label, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + latLon(point)));
        start(context, intent, title, true);
    }

    /**
     * Opens the MapQuest mobile web map at the point, labelled.
     */
    public static void mapquestMapWebpageMobile(Context context, GeoPoint point, String label, String title) {
        // The label is encoded so spaces or parentheses in it do not break the query.
        browserIntent(context, "http://m.mapquest.com/maps?q=" + latLon(point) + "(" + Uri.encode(label) + ")", title);
    }

    private static String latLon(GeoPoint point) {
        // GeoPoint stores microdegrees. Dividing by the double 1E6 gives degrees, so 52500000
        // becomes 52.5.
        return (point.getLatitudeE6() / 1E6) + "," + (point.getLongitudeE6() / 1E6);
    }

    private static void start(Context context, Intent intent, String title, boolean useChooser) {
        // With the chooser the user picks every time, and title is shown as its heading.
        context.startActivity(useChooser ? Intent.createChooser(intent, title) : intent);
    }

    /**
     * Opens a web page: in a browser when external (after asking, when prompt is set), else in
     * the app's web screen.
     */
    public static void openWebsite(Context context, String url, String title, boolean external, boolean prompt) {
        // Defaults to no post data, with going back allowed.
        openWebsite(context, url, title, external, prompt, null, true);
    }

    /**
     * As {@link #openWebsite(Context, String, String, boolean, boolean)}; the in-app web screen
     * posts postData (when not null) and allows going back in its history when canGoBack is set.
     */
    public static void openWebsite(final Context context, final String url, final String title, boolean external,
            boolean prompt, String postData, boolean canGoBack) {
        if (external) {
            if (prompt) {
                // Showing the dialog needs a context that can show windows, such as an Activity.
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(R.string.open_in_browser_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                browserIntent(context, url, title);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            } else {
                browserIntent(context, url, title);
            }
        } else {
            Intent intent = new Intent(context, WebView_Activity.class);
            intent.putExtra(WebView_F.EXTRA_URL, url);
            // canGoBack is always sent. postData is added only when present, so otherwise the
            // extra is absent rather than null.
            intent.putExtra(WebView_F.EXTRA_CANGOBACK, canGoBack);
            if (postData != null) {
                intent.putExtra(WebView_F.EXTRA_POSTDATA, postData);
            }
            context.startActivity(intent);
        }
    }

    // ---- Units

    public static int dpToPixel(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values. Example: 3
        // dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pixelToDp(Context context, int pixel) {
        // Same rounding the other way: 5 px at density 1.5 gives 3.33 + 0.5, truncated to 3.
        return (int) (pixel / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---- Lookups by name

    /**
     * The id of this app's resource of the given type ("drawable", "id", ...) and name; 0 when
     * there is none.
     */
    public static int getResourceId(String type, String name) {
        // Uses the application instance so callers need no context. Only resources of this app's
        // package are found.
        Context context = Controller.getInstance();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The class of the fully qualified name; null when there is none (or no name).
     */
    public static Class<?> getClassFromString(String className) {
        if (className == null) {
            return null;
        }
        try {
            // Class.forName also initialises the class, which runs its static initialisers.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Logger.e("Android.getClassFromString", "Class not found: " + className);
            return null;
        }
    }

    /**
     * A new instance of the named Fragment class (a bare class name is one of the app's fragments
     * package, as AzimovFragment_Activity.launch passes it); null when it can't be made.
     */
    public static Fragment getFragmentFromString(String className) {
        try {
            // Example: "Example_F" becomes "com.selbero.azimov.fragments.Example_F". Any name
            // containing a dot is used as given.
            if (className.indexOf('.') < 0) {
                className = "com.selbero.azimov.fragments." + className;
            }
            // A null name, a missing class (null from the lookup), a class that is not a Fragment
            // or one without an accessible no-argument constructor all throw into the catch and
            // end as null.
            return (Fragment) getClassFromString(className).newInstance();
        } catch (Exception e) {
            Logger.e("Android.getFragmentFromString", e);
            return null;
        }
    }

    // ---- Device and build

    public static boolean isDebugBuild(Context context) {
        // FLAG_DEBUGGABLE mirrors the manifest's debuggable setting, which debug builds turn on.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A UUID string derived from the device's ANDROID_ID, the same on every call.
     */
    public static String deviceUniqueId(Context context) {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // A name-based UUID hashed from the id's bytes, so the same id always gives the same UUID.
        // A null ANDROID_ID is hashed as the text "null".
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
    }

    // ---- Views

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard however it was shown. The token can be that of any view in the
        // window.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Enlarges the view's touch area by size pixels on each side, within its parent.
     */
    public static void touchDelegate(View view, int size) {
        // The parent is cast to View; a parent that is not a View throws ClassCastException.
        touchDelegate(view, (View) view.getParent(), size);
    }

    public static void touchDelegate(View view, ViewParent ancestor, int size) {
        touchDelegate(view, (View) ancestor, size);
    }

    /**
     * Enlarges the view's touch area by size pixels on each side; touches on the other view
     * (usually an ancestor) within that area go to the view.
     */
    public static void touchDelegate(final View view, final View other, final int size) {
        // Posted so it runs after layout, when positions and sizes are known. Measuring at call
        // time would give zero sizes for a view that has not been laid out yet.
        other.post(new Runnable() {
            public void run() {
                int[] viewLocation = new int[2];
                int[] otherLocation = new int[2];
                view.getLocationInWindow(viewLocation);
                other.getLocationInWindow(otherLocation);
                // The delegate rectangle is in the other view's coordinates, so window positions
                // are subtracted. A view at window (100,200) inside another at (20,50) gives left
                // 80 and top 150.
                int left = viewLocation[0] - otherLocation[0];
                int top = viewLocation[1] - otherLocation[1];
                Rect area = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
                // A negative inset grows the rectangle. Size 10 turns 80,150,180,190 into
                // 70,140,190,200.
                area.inset(-size, -size);
                // A view holds only one TouchDelegate, so each call replaces any delegate set on
                // other before.
                other.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }
}
