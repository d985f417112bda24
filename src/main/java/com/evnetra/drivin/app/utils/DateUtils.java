/*
 * Formats and parses dates for display. UTC timestamps are parsed with fixed patterns and shown as
 * a time of day when they fall on today's local date, or as a date otherwise. Most output uses the
 * default locale and time zone, and each call builds its own SimpleDateFormat. Image timestamps
 * prefer a server time stored in SettingsCache over the device clock.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.evnetra.drivin.app.session.SettingsCache;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * General date operations
 * <p/>
 */
public class DateUtils {

	public static String DATE_FORMAT_yyyyMMddTHHmmss = "yyyy-MM-dd'T'HH:mm:ss";
	public static String DATE_FORMAT_yyyyMMddTHHmmssSSSZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateUtils() {

    }

    /**
     * Takes seconds, not milliseconds: the value is multiplied by 1000 before formatting, so 3600
     * means one hour past the epoch, shown in the default time zone.
     */
    public static String formatTime(long seconds) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(seconds * 1000);
    }

    public static String formatTime(Date date) {
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(date.getTime());
    }

    /**
     * Expects a UTC timestamp without fractional seconds and with a literal trailing Z, otherwise
     * ParseException is thrown.
     */
    public static String formatLastMessageChatTime(String time) throws ParseException {
        String dateString = time;

        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        input.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatDateTime(input.parse(dateString));
    }

    public static String formatTimeWithMarker(long timeInMillis) {
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(timeInMillis);
    }

    public static int getHourOfDay(long milli) {
        // "H" gives the unpadded 24-hour hour, so the text parses straight to 0 to 23; getMinute
        // works the same way for 0 to 59.
        return Integer.valueOf(new SimpleDateFormat("H", Locale.getDefault()).format(milli));
    }

    public static int getMinute(long milli) {
        return Integer.valueOf(new SimpleDateFormat("m", Locale.getDefault()).format(milli));
    }

    public static String formatDateTime(Date date) {
        if (isToday(date)) {
            return formatTime(date);
        } else {
            return formatDate(date);
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("MMMM dd", Locale.getDefault()).format(date.getTime());
    }

    /**
     * Compares calendar days in the default time zone by formatting both instants as yyyyMMdd, so
     * a time just before local midnight yesterday is not today.
     */
    public static boolean isToday(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String now = formatter.format(System.currentTimeMillis());
        String toCompare = formatter.format(date.getTime());
        return toCompare.equals(now);
    }

    public static boolean hasSameDate(Date date, Date date2) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String one = formatter.format(date.getTime());
        String two = formatter.format(date2.getTime());
        return one.equals(two);
    }

    public static String formatDateyyyyMMdd(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date.getTime());
    }

    public static String formatDateddMMyyyy(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date.getTime());
    }

	/**
	 * Unlike formatLastMessageChatTime, this pattern requires milliseconds before the Z, and
	 * Locale.US keeps parsing independent of the device locale.
	 */
	public static String formatETATimeUTC(Context context, String time) throws ParseException {
		String dateString = time;
		SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		input.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = input.parse(dateString);
		return isToday(date) ? DateUtils.formatTime(date) : formatDateMMMMddHHmm(date, context);
	}

    /**
     * Format date to 12 MAR 18:32
     */
    public static String formatDateMMMMddHHmm(Date date, Context context) {
        // The month is the short name in the resources' configured locale, uppercased; the day
        // number has no padding, and the time is HH:mm in the default zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        String day_of_month = "" + calendar.get(Calendar.DAY_OF_MONTH);
        String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, context.getResources().getConfiguration().locale).toUpperCase();
        final SimpleDateFormat time_format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        time_format.setTimeZone(TimeZone.getDefault());
        String time = time_format.format(date.getTime());

        return day_of_month + " " + month + " " + time;
    }

    public static String getFormatedDateForImages(Context context) {
        // The GMT calendar only supplies the current instant. The cached server time replaces it
        // when non-zero, and the result is 14 digits in the default time zone.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long dateMillis = c.getTimeInMillis();
        SettingsCache settingsCache = SettingsCache.getCache(context);
        long serverTimeMillis = settingsCache.getServerTime();

        if (serverTimeMillis != 0) {
            dateMillis = serverTimeMillis;
        }
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(dateMillis);
    }

    public static Date getDateFromMillis(long timeMillis) {
        return new Date(timeMillis);
    }

    public static String formatServerTimeFromMillis(Context context, String format) {
        DateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The server time comes from DrivinTimeUtils and is rendered in UTC with the caller's
        // pattern.
        long serverTime = DrivinTimeUtils.getServerTime(context, true);
        return sdf.format(serverTime);
    }

    /**
     * Parses in UTC with the given pattern, adds 30 minutes and returns HH:mm in the default zone,
     * so 10:45 UTC becomes 11:15 UTC shown as local time.
     */
    public static String formatTimeHHssFromTimestampPlus30min(String timestamp, String format, int abbreviate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sdf.parse(timestamp));
        calendar.add(Calendar.MINUTE,30);

        return formatTime(calendar.getTime());
    }

    public static Date getDateFromTimeStamp(String timestamp, String format) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.parse(timestamp);
    }

}
