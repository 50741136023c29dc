/*
 * Helpers shared by the screen tests. They start activities with Robolectric, follow the chain of
 * screens each one launches, and let background threads run in real time while the main looper
 * drains. They also read, tap or check text on the laid-out windows. The usual order is device,
 * then start or launch, then follow, with idle between interactions so posted work reaches the
 * views. freshProcess resets static app state, and assertReadable and savePng inspect the window
 * as drawn at the test's screen size.
 */
package com.selbero.azimov;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Test helper: starts activities as Android does and follows the ones they start. */
public final class Screens {

    private Screens() {
    }

    /** Starts the launcher as the launcher icon does, and follows it to the screen it settles on. */
    public static Activity launch() {
        device();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Loader.class.getName());
        // firstStart deals with the edition choice on the splash before follow takes over, with 20
        // s allowed after each screen start.
        return follow(firstStart(start(main)), 20000);
    }

    /**
     * On the splash, a user with no edition stored yet waits for the choices (logo 1.5 s, then two
     * 0.5 s fades) and taps Continue: the default edition.
     */
    public static Activity firstStart(Activity loader) {
        View choices = loader.findViewById(R.id.splash_db_selector_layout);
        // The wait is skipped when the layout has no choice view or an edition id is already
        // stored.
        if (choices != null && !Prefs.getInstance(loader).contains("multievent_pid")) {
            long end = System.currentTimeMillis() + 10000;
            // idleFor advances the looper's clock 100 ms at a time, so the timed logo and fades,
            // 2.5 s in all, play out in about 25 passes; the loop gives up after 10 s of real
            // time.
            while (!choices.isShown() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                idle(20);
            }
            loader.findViewById(R.id.splash_continue_btn).performClick();
        }
        return loader;
    }

    /** Starts the app as a first-time user does: launcher, terms of use agreed, first screen. */
    public static Activity home() {
        Activity activity = launch();
        View agree = activity.findViewById(R.id.button_agree);
        // The agree button is looked for only once; when it is shown, the tap starts the next
        // screen, which follow picks up.
        if (agree != null && agree.isShown()) {
            agree.performClick();
            activity = follow(activity, 20000);
        }
        return activity;
    }

    /** A fresh app process: the app's statics that an earlier test of the class set don't count. */
    public static void freshProcess() throws Exception {
        Model.CONTEXT = null;
        for (Class<?> c : new Class<?>[] {Prefs.class, PrefsCache.class}) {
            // Both classes keep a static field named sPrefs, which is set to null by reflection;
            // if the field is missing, getDeclaredField throws NoSuchFieldException.
            Field f = c.getDeclaredField("sPrefs");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The phone the app runs on: a mounted SD card with room to spare. */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stats are a block count, free blocks and available blocks, so half of the card is
        // free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
    }

    public static Activity start(Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible, so its
        // views are laid out before the caller reads them.
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only explicit intents work here, because the class comes from the intent's component
            // name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, in real time so that background work can answer, until the activity starts another. */
    public static Activity follow(Activity activity, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle(100);
            // The shadow queues each startActivity call; taking the next one and starting it
            // follows the app from screen to screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = start(next);
                // Each new screen gets a fresh timeout, so a long chain is not cut short by the
                // total time.
                end = System.currentTimeMillis() + timeoutMillis;
            } else if (activity.isFinishing()) {
                break;
            }
        }
        return activity;
    }

    /** Lets background threads work for the given time while the main looper runs what they post. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while drains the looper at least once even for 0 ms, and the 20 ms sleeps leave
        // the CPU to background threads between drains.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // A last drain runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a person sees on the screen, top to bottom, then those of a dialog over it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is read, and only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The shown text view with this text, or null. */
    public static TextView shown(View view, String text) {
        // Invisible or gone branches are skipped, so only text a person could see is found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // its plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = shown(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Fails unless a person can read the text on the screen as laid out: in the window with room
     * for its first word, in a colour that stands out (contrast 4.5:1) from the solid colour behind it.
     */
    public static void assertReadable(Activity activity, String text) {
        idle(100);
        TextView view = shown(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" not on the screen: " + texts(activity));
        }
        Rect seen = new Rect();
        // The width of the first word in the view's own paint, the least room the text needs in
        // order to be read.
        float word = view.getPaint().measureText(text.split(" ")[0]);
        // The visible part must be at least as wide as the first word, capped at half the window
        // width; in a 720 px window, for example, the need never exceeds 360 px.
        if (!view.getGlobalVisibleRect(seen) || seen.width() < Math.min(word, view.getRootView().getWidth() / 2)) {
            throw new AssertionError("\"" + text + "\" has no room: " + seen);
        }
        View behind = view;
        // Climbs to the nearest view with a ColorDrawable background whose alpha is not zero; any
        // other background, such as an image, is passed over.
        while (!(behind.getBackground() instanceof ColorDrawable) || ((ColorDrawable) behind.getBackground()).getAlpha() == 0) {
            if (!(behind.getParent() instanceof View)) {
                throw new AssertionError("\"" + text + "\" has no solid colour behind it");
            }
            behind = (View) behind.getParent();
        }
        double a = luminance(view.getCurrentTextColor());
        double b = luminance(((ColorDrawable) behind.getBackground()).getColor());
        // The contrast ratio puts the lighter luminance over the darker, each plus 0.05: black on
        // white gives 1.05 / 0.05 = 21, and anything under 4.5 fails.
        if ((Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05) < 4.5) {
            throw new AssertionError("\"" + text + "\" hardly stands out: " + Integer.toHexString(view.getCurrentTextColor())
                    + " on " + Integer.toHexString(((ColorDrawable) behind.getBackground()).getColor()));
        }
    }

    private static double luminance(int color) {
        double l = 0;
        int[] parts = {Color.red(color), Color.green(color), Color.blue(color)};
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double c = parts[i] / 255.0;
            // Each channel is made linear (a straight segment for low values, a 2.4 power curve
            // above it) and weighted most toward green, so white gives 1.0 and black gives 0.
            l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    /** A finger taps the screen where the text shows. */
    public static void tap(Activity activity, String text) {
        idle(100);
        View root = activity.getWindow().getDecorView();
        TextView view = shown(root, text);
        Rect seen = new Rect();
        if (view == null || !view.getGlobalVisibleRect(seen)) {
            throw new AssertionError("\"" + text + "\" not on the screen: " + texts(activity));
        }
        long t = SystemClock.uptimeMillis();
        // Touches go to the decor view at the centre of the text's visible rectangle, so a view
        // lying on top receives them, as on a phone.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seen.centerX(), seen.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, seen.centerX(), seen.centerY(), 0));
        // idleFor moves the looper clock 300 ms ahead, letting click and press delays run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Draws the activity's window, as laid out on the test's screen, into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        idle(500); // lists fill their rows after the layout
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size in pixels, so the window must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
