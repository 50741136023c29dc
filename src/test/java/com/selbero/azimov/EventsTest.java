/*
 * Shared base of the events tests: it starts and stops the content server around each test and
 * gives the tests their moves through the app. whatsOn and reach launch the app and follow each
 * started activity, agreeing to the terms on the way, until What's on shows. open and next start
 * one screen and wait for it. click, pickDay and dragMin act as a user would. texts, find and
 * findView read the view tree. Every move ends with an idle so that loaders finish before the next
 * step.
 */
package com.selbero.azimov;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.selbero.azimov.model.Model;

import contentserver.ContentServer;

/** Base of the events tests: the content stand-in, the launch to What's on and the user's moves. */
public abstract class EventsTest {

    @Before
    public void startServer() throws Exception {
        // The server must be running before any test launches the app, since the model loads from
        // it.
        ContentServer.start(ContentServer.PORT);
        // Each test launches a fresh app: the model is set up again from the content server.
        Model.CONTEXT = null;
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Launcher, terms of use agreed, What's on with its list loaded. */
    static Activity whatsOn() {
        Screens.device();
        // An explicit launcher intent to Loader, the same one the home screen sends.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Loader.class.getName());
        // firstStart handles the first-run screen before reach follows the chain to What's on.
        return reach(Screens.firstStart(Screens.start(main)), Events_ListToday_Activity.class);
    }

    /** Follows the activities started from the given one until one of the given class shows, then lets it load. */
    static Activity reach(Activity activity, Class<? extends Activity> target) {
        // The loop is limited to 30 s of wall-clock time. When time runs out, the loop just ends
        // and whatever activity it reached is returned.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Screens.idle(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only explicit intents are followed; an intent without a component is dropped and the
            // loop keeps going.
            if (next != null && next.getComponent() != null) {
                activity = Screens.start(next);
                continue;
            }
            View agree = activity.findViewById(R.id.button_agree);
            // The terms screen can show its agree button at any step, so it is looked for on every
            // pass.
            if (agree != null && agree.isShown()) {
                agree.performClick();
            } else if (target.isInstance(activity) && !activity.isFinishing()) {
                break;
            }
        }
        Screens.idle(1500);
        return activity;
    }

    /** Starts a screen directly (as the resource class arrays do): it sets up the model itself, then restarts. */
    static Activity open(Class<? extends Activity> screen, android.os.Bundle extras) {
        Screens.device();
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        Activity activity = Screens.start(intent);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the directly started screen to finish. next then opens the restart
        // it queued, and throws if none was started.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Screens.idle(100);
        }
        return next(activity);
    }

    /** Drags the lower thumb of a range seek bar to the value, as a finger does. */
    static void dragMin(com.selbero.azimov.view.RangeSeekBar<Integer> bar, int min, int max, int value) {
        // The track starts 12 dp in from each edge. At density 2 on a bar 400 px wide, r = 24 and
        // width = 352, so dragging from 4 to 18 on the 4 to 27 scale moves x from 24 to 24 + 352 ×
        // 14 / 23 ≈ 238.
        float r = 12 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - 2 * r;
        float from = r + width * (bar.getSelectedMinValue() - min) / (float) (max - min);
        float to = r + width * (value - min) / (float) (max - min);
        float y = bar.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // Down, move and up must be sent in that order, with rising event times, for the bar to
        // treat them as one drag.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, to, y, 0));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity the given one started last, started and loaded. */
    static Activity next(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call does
        // not see the same start again.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity started from " + activity.getClass().getSimpleName());
        }
        Activity started = Screens.start(next);
        Screens.idle(1500);
        return started;
    }

    static List<String> texts(Activity activity) {
        return Screens.texts(activity);
    }

    /** Opens the day list of the day selector and picks the day at the index (0 = first festival day). */
    static void pickDay(Activity activity, int index) {
        activity.findViewById(R.id.day_date_btn).performClick();
        // The day list opens as an AlertDialog, and the latest one shown is taken to be it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        Screens.idle(1500);
    }

    /** Clicks the view showing the text, or its closest clickable parent (a list row). */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" not on screen: " + texts(activity));
        }
        // Climbs to the first ancestor with a click listener, stopping at a ListView row. For text
        // inside a row, the TextView's parent is the row, whose parent is the ListView, so the row
        // is clicked.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof ListView)
                && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // Rows without their own listener are clicked through the ListView, so its item click
        // listener receives the position and id.
        if (view.getParent() instanceof ListView && !view.hasOnClickListeners()) {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        Screens.idle(1500);
    }

    /** The texts shown in one view (e.g. a page of a pager). */
    static List<String> texts(View view) {
        List<String> texts = new java.util.ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden or gone views are skipped with all their children, so text in other tabs or
        // collapsed parts is not collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass counts, including buttons and edit fields; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static View find(View view, String text) {
        // Delegates to Screens.shown, so click and the width check use the same matching rule as
        // Screens.
        return Screens.shown(view, text);
    }
}
