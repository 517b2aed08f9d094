package com.dralazo.passclip.local.Utilties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. Every time value taken or returned here is epoch seconds.
 */
public final class TimeUtil {

    private static final String DEFAULT_PATTERN = "yyyy/MM/dd HH:mm";

    /**
     * @return the current time in epoch seconds
     */
    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * @param seconds  epoch seconds
     * @param pattern  SimpleDateFormat pattern
     * @param timeZone time zone id, e.g. "UTC"
     */
    public static String format(long seconds, String pattern, String timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        return formatter.format(new Date(seconds * 1000L));
    }

    /**
     * Date and time in the device's time zone, as "yyyy/MM/dd HH:mm".
     */
    public static String formatDefault(long seconds) {
        return formatWithPattern(seconds, DEFAULT_PATTERN);
    }

    /**
     * Formats in the device's time zone.
     */
    public static String formatWithPattern(long seconds, String pattern) {
        return format(seconds, pattern, TimeZone.getDefault().getID());
    }

    /**
     * Reads a time in the device's time zone.
     *
     * @return epoch seconds, or 0 when the text does not match the pattern
     */
    public static long parseTime(String raw, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(raw).getTime() / 1000L;
        } catch (ParseException e) {
            return 0;
        }
    }
}
