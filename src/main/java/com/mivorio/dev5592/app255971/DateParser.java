package com.mivorio.dev5592.app255971;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds write (RFC 822 in RSS, ISO 8601 in Atom) and writes the current
 * date in the first of those forms.
 */
public final class DateParser {

    private static final String[] FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
    };

    private DateParser() {
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat(FORMATS[0], Locale.US).format(new Date());
    }

    /**
     * Returns null when the text is in none of the known forms.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(format, Locale.US).parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
