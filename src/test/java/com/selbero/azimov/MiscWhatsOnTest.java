package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.view.AdGallery;
import com.selbero.azimov.view.DaySelector;

import net.hockeyapp.android.CrashManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;

/** The rate-this-app prompt, crash reporting and ads on What's on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MiscWhatsOnTest.ShadowCrashManager.class)
public class MiscWhatsOnTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        Screens.freshProcess(); // the rate-prompt tests keep their install time in Prefs
        ShadowCrashManager.registered.clear();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    // ---- helpers for the Misc tests

    /** As when Android starts the app's process: the model is not initialised yet (Robolectric keeps app statics). */
    static void freshProcess() {
        Model.CONTEXT = null;
    }

    static Intent whatsOnIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), Events_ListToday_Activity.class);
    }

    /** Opens What's on, the first screen: its first start fetches the content and starts it again. */
    static Activity whatsOn() {
        Screens.device();
        return Screens.follow(Screens.start(whatsOnIntent()), 3000);
    }

    /** Opens What's on and picks the day of the festival as the day selector does. */
    static Activity whatsOn(int dayOfDecember) {
        whatsOn();
        DaySelector.setSelectedDay(RuntimeEnvironment.getApplication(),
                DateUtil.midnight(new GregorianCalendar(2026, 11, dayOfDecember, 12, 0).getTime()));
        return Screens.follow(Screens.start(whatsOnIntent()), 3000);
    }

    /** Opens the options menu as the menu key does and taps the item with the title. */
    static void clickMenu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** The intent a chooser started by the activity offers. */
    static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The banner gallery, the list's first row: during the festival the list opens on the next event, so it is scrolled up. */
    static AdGallery gallery(Activity activity) {
        ((ListView) activity.findViewById(android.R.id.list)).setSelection(0);
        Screens.idle(200);
        return EventsTest.findView(activity.getWindow().getDecorView(), AdGallery.class);
    }

    /** Records the registrations the app makes with the crash-report library. */
    @Implements(CrashManager.class)
    public static class ShadowCrashManager {
        static final List<String> registered = new ArrayList<String>();

        @Implementation
        protected static void register(Context context, String serverUrl, String appIdentifier) {
            registered.add(serverUrl + " " + appIdentifier);
        }
    }

    // ---- ads

    @Test
    public void whatsOnShowsTheSponsorBannersAndTheFooterAdStaysHidden() {
        Activity activity = whatsOn();

        AdGallery gallery = gallery(activity);
        for (int i = 0; i < 150 && gallery.getChildCount() < 2; i++) {
            Screens.idle(100); // the banner pictures arrive from the stand-in
        }
        assertEquals(2, gallery.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertNotNull(((ImageView) gallery.getChildAt(i)).getDrawable());
        }
        assertTrue(ContentServer.requests().contains("/files/images/banner.png"));
        // The ad service (pubads.g.doubleclick.net) can't be reached: the footer banner stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());

        View shown = gallery.getCurrentView();
        shown.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String[] sponsors = {"ferry", "bakery"};
        assertEquals(ContentServer.root() + "files/sponsors/" + sponsors[(Integer) shown.getTag()] + ".html",
                page.getDataString());
    }

    @Test
    public void aBannerWithoutLinkOpensNothing() {
        ContentServer.publishFullUpdate("UPDATE advertising_banners SET link_url = ''");
        Activity activity = whatsOn();

        AdGallery gallery = gallery(activity);
        gallery.getCurrentView().performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- rate-this-app prompt

    @Test
    public void ratePromptComesOnceAfterFourDays() {
        whatsOn();
        Prefs prefs = Prefs.getInstance(RuntimeEnvironment.getApplication());
        // The first visit only notes the install time.
        long installed = prefs.get("rate_app_install_time", 0L);
        assertTrue(System.currentTimeMillis() - installed < DAY);
        // (the download's progress dialog was the last dialog so far)
        ShadowAlertDialog.reset();

        prefs.put("rate_app_install_time", System.currentTimeMillis() - 3 * DAY);
        Screens.start(whatsOnIntent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.put("rate_app_install_time", System.currentTimeMillis() - 5 * DAY);
        Activity activity = Screens.start(whatsOnIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screens.texts(activity).contains("Do you enjoy this app? Would you like to rate it?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        assertEquals("market://details?id=com.brateto.joinin", chosen(activity).getDataString());

        ShadowAlertDialog.reset();
        Screens.start(whatsOnIntent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratePromptWaitsAMonthWhenSetTo30Days() {
        // 30 days in milliseconds is more than an int holds.
        ContentServer.publishFullUpdate("INSERT INTO settings (name, value) VALUES ('CONFIG_days_before_rate_request', '30')");
        whatsOn();
        ShadowAlertDialog.reset();

        Prefs.getInstance(RuntimeEnvironment.getApplication())
                .put("rate_app_install_time", System.currentTimeMillis() - 5 * DAY);
        Screens.start(whatsOnIntent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- crash reporting

    @Test
    public void whatsOnRegistersForCrashReports() {
        whatsOn();
        assertTrue(ShadowCrashManager.registered.contains(
                "https://rink.hockeyapp.net/ " + RuntimeEnvironment.getApplication().getString(R.string.hockeyapp_id)));
    }

    @Test
    public void anEmptyCrashReportIdRegistersNothing() {
        ContentServer.publishFullUpdate("INSERT INTO settings (name, value, default_value) VALUES ('hockeyapp_id', '', NULL)");
        Activity activity = whatsOn();
        assertFalse(activity.isFinishing());
        assertEquals(0, ShadowCrashManager.registered.size());
    }
}
