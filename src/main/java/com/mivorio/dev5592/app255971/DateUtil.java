package com.mivorio.dev5592.app255971;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps of the feed items, written in UTC from the largest field down so that their text
 * order is their time order.
 */
public final class DateUtil {

    private DateUtil() {
    }

    public static String currentTimestamp() {
        return format(new Date());
    }

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
