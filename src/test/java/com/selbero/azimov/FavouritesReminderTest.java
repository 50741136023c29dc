/*
 * Robolectric tests of event reminders. Before each test, a local ContentServer publishes an
 * update that moves event 13 three days ahead and event 14 to yesterday, relative to now; then the
 * app is started. The tests add favourites and set a lead time, either through the favourites
 * screen or through EventFavorites.setReminder. They then check the alarm held by Robolectric's
 * AlarmManager shadow and the notification that alarm fires. They also check that after a boot
 * broadcast the reminders are armed again on the next start. at() builds the timestamp strings,
 * while alarms() and notifications() read the shadows.
 */
package com.selbero.azimov;

import static com.selbero.azimov.FavouritesTest.app;
import static com.selbero.azimov.FavouritesTest.dialog;
import static com.selbero.azimov.FavouritesTest.find;
import static com.selbero.azimov.FavouritesTest.open;
import static com.selbero.azimov.FavouritesTest.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.services.AlarmSetter;

import contentserver.ContentServer;

/** A reminder for a favourite event, and its alarm armed again after a reboot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesReminderTest {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86 400 000; it is a long, so products such as 3 *
     * DAY stay long.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        // the storytelling in three days' time, the torch crossing yesterday, whatever today is
        ContentServer.publishFullUpdate(
                "UPDATE event SET time_start = '" + at(3 * DAY) + "', time_stop = '" + at(3 * DAY + 3600000)
                        + "' WHERE serial = 13",
                "UPDATE event SET time_start = '" + at(-DAY) + "', time_stop = '" + at(-DAY + 3600000)
                        + "' WHERE serial = 14");
        // ready() runs after the publish, so the app starts with these times published.
        ready();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    @Test
    public void reminderAlarmFiresTheNotification() {
        EventFavorites.addEvent(app(), 13);
        Activity favourites = open(new Intent(app(), Favorites_Activity.class));
        View reminder = find(favourites, R.id.reminder);
        // The reminder button opens a list dialog of lead times.
        reminder.performClick();
        shadowOf(dialog()).clickOnItem(2); // 15 minutes before
        Screens.idle(200);
        // A selected reminder button shows that a reminder is set.
        assertTrue(reminder.isSelected());

        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger is start minus lead: for 15 minutes, 15 × 60 000 = 900 000 ms before the
        // start.
        assertEquals(new Event(13).timeStart().getTime() - 15 * 60000, alarm.getTriggerAtMs());

        // fireAlarm sends the alarm's pending intent, and the app answers it with the
        // notification.
        alarms().fireAlarm(alarm);
        Screens.idle(200);
        Notification notification = notifications().get(0);
        assertEquals("Storytelling for children", shadowOf(notification).getContentTitle().toString());
        // The saved intent is what a tap on the notification would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void reminderTimeComesFromTheStartAndTheLead() {
        EventFavorites.addEvent(app(), 13);
        EventFavorites.addEvent(app(), 14);
        Event storytelling = new Event(13);

        // setReminder returns true when it armed an alarm, and the lead in minutes is stored for
        // getReminder.
        assertTrue(EventFavorites.setReminder(app(), storytelling, 60));
        assertEquals(storytelling.timeStart().getTime() - 60 * 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(60, EventFavorites.getReminder(app(), 13));

        // a new lead replaces the alarm; no reminder cancels it
        assertTrue(EventFavorites.setReminder(app(), storytelling, 5));
        // Still one alarm: the 5-minute lead replaced the 60-minute one instead of adding a
        // second.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(storytelling.timeStart().getTime() - 5 * 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // A lead of 0 returns false, removes the alarm and stores 0 as the lead.
        assertFalse(EventFavorites.setReminder(app(), storytelling, 0));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, EventFavorites.getReminder(app(), 13));

        // an event that has started gets none
        assertFalse(EventFavorites.setReminder(app(), new Event(14), 15));
        // Nothing is scheduled for 14, and the cleared alarm of 13 stays gone.
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void rebootArmsTheRemindersAgain() {
        EventFavorites.addEvent(app(), 13);
        EventFavorites.setReminder(app(), new Event(13), 30);
        // Kept so it can be compared with the alarm armed again after the boot.
        long trigger = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        // a reboot loses the alarms
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Cancelling each alarm's operation empties the shadow's schedule, as a reboot would.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            am.cancel(alarm.operation);
        }

        // The boot broadcast sets the fresh-boot flag and posts a notification, and arms no alarm
        // yet, as the check of an empty schedule below shows.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screens.idle(200);
        assertTrue(Prefs.getInstance(app()).get(AlarmSetter.FLAG_FRESH_BOOT, false));
        Notification notification = notifications().get(0);
        assertEquals(app().getString(R.string.favorites_reminder_notif_title),
                shadowOf(notification).getContentTitle().toString());
        assertEquals(0, alarms().getScheduledAlarms().size());

        // the next start of the app arms them again
        ready();
        // The alarm is back at the same trigger, and the fresh-boot flag is cleared.
        assertEquals(trigger, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertFalse(Prefs.getInstance(app()).get(AlarmSetter.FLAG_FRESH_BOOT, true));
    }

    /**
     * Formats now plus fromNow in the default time zone, as "yyyy-MM-dd HH:mm:ss" for the SQL
     * update; for example, 3 * DAY gives the same clock time three days on.
     */
    private static String at(long fromNow) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + fromNow));
    }

    /**
     * This is the shadow of the app's AlarmManager, used to read and fire scheduled alarms.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns every notification the app has posted, read from the NotificationManager shadow.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
