package com.selbero.azimov.util;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers. Database date-times are UTC text in the form "yyyy-MM-dd HH:mm:ss";
 * days are counted in the festival time zone (setting CONFIG_default_timezone).
 */
public class DateUtil {

    private static final String ISO_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static TimeZone sFestivalTimeZone;
    private static TimeZone sDefaultTimeZone;

    /**
     * Parses a UTC date-time such as "2012-07-27 19:00:00"; null when it can't be parsed.
     */
    public static Date datetime_from_iso(String iso) {
        try {
            return utcIsoFormat().parse(iso);
        } catch (ParseException e) {
            Logger.e("DateUtil.datetime_from_iso", "Not a date-time: " + iso);
            return null;
        }
    }

    public static String datetime_to_iso(Date date) {
        return utcIsoFormat().format(date);
    }

    public static String getDatetimeAsUtcIsoString(Date date) {
        return utcIsoFormat().format(date);
    }

    private static DateFormat utcIsoFormat() {
        DateFormat iso = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso;
    }

    /**
     * Start of the festival-time-zone day holding the date.
     */
    public static Date midnight(Date date) {
        Calendar c = Calendar.getInstance(getFestivalTimeZone());
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The date moved the given number of calendar days forward or back (festival time zone).
     */
    public static Date changeDay(Date date, boolean forward, int days) {
        Calendar c = Calendar.getInstance(getFestivalTimeZone());
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, forward ? days : -days);
        return c.getTime();
    }

    public static long getMillisecondsFromDays(Integer days) {
        return days * 24L * 60 * 60 * 1000;
    }

    /**
     * Whether now lies between the two dates (start included), both given in the pattern and
     * read in the festival time zone; false if one can't be parsed.
     */
    public static boolean isTodayBetween(String start, String end, String pattern) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        fmt.setTimeZone(getFestivalTimeZone());
        try {
            Date now = new Date();
            return !now.before(fmt.parse(start)) && now.before(fmt.parse(end));
        } catch (ParseException e) {
            Logger.e("DateUtil.isTodayBetween", e);
            return false;
        }
    }

    public static synchronized TimeZone getFestivalTimeZone() {
        if (sFestivalTimeZone == null) {
            sFestivalTimeZone = TimeZone.getTimeZone(Settings.getString("CONFIG_default_timezone"));
        }
        return sFestivalTimeZone;
    }

    /** The device's time zone. */
    public static synchronized TimeZone getDefaultTimeZone() {
        if (sDefaultTimeZone == null) {
            sDefaultTimeZone = TimeZone.getDefault();
        }
        return sDefaultTimeZone;
    }

    /**
     * Forgets the cached time zones, so they are read again (device zone and festival setting).
     */
    public static synchronized void refreshDefaultTimeZoneCache() {
        sDefaultTimeZone = null;
        sFestivalTimeZone = null;
    }

    public static int getDefaultTimeZoneRawOffset() {
        return getDefaultTimeZone().getRawOffset();
    }

    public static int getFestivalTimeZoneRawOffset() {
        return getFestivalTimeZone().getRawOffset();
    }

    /**
     * Short name of the device time zone now, e.g. "BST".
     */
    public static String getDeviceTimeZoneShort() {
        TimeZone tz = getDefaultTimeZone();
        return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
    }

    /**
     * The short day name and a space (e.g. "Sat ") of the date in the second zone when it falls
     * on another calendar day there than in the first; otherwise "".
     */
    public static String getDay2IfDifferentBetweenTimezones(Date date, TimeZone tz1, TimeZone tz2) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(tz1);
        String day1 = day.format(date);
        day.setTimeZone(tz2);
        if (day1.equals(day.format(date))) {
            return "";
        }
        SimpleDateFormat name = new SimpleDateFormat("EEE ");
        name.setTimeZone(tz2);
        return name.format(date);
    }

    private static boolean use24Hour(Context context) {
        return Settings.getBoolean("CONFIG_force_time_24_hours", false)
                || android.text.format.DateFormat.is24HourFormat(context);
    }

    private static DateFormat customFormat(Context context, int patternId, TimeZone tz) {
        SimpleDateFormat fmt = new SimpleDateFormat(context.getString(patternId));
        fmt.setTimeZone(tz);
        return fmt;
    }

    public static DateFormat getCustomTimeFormat(Context context, TimeZone tz) {
        return customFormat(context, use24Hour(context) ? R.string.event_list_time_format_24
                : R.string.event_list_time_format_12, tz);
    }

    public static DateFormat getCustomDatetimeFormat(Context context, TimeZone tz) {
        return customFormat(context, use24Hour(context) ? R.string.event_list_datetime_format_24
                : R.string.event_list_datetime_format_12, tz);
    }

    public static DateFormat getCustomDaytimeFormat(Context context, TimeZone tz) {
        return customFormat(context, R.string.event_list_daytime_format, tz);
    }

    public static DateFormat getCustomDateFormat(Context context, TimeZone tz) {
        return customFormat(context, R.string.event_list_date_format, tz);
    }

    public static DateFormat getCustomDayFormat(Context context, TimeZone tz) {
        return customFormat(context, R.string.event_list_day_format, tz);
    }
}
