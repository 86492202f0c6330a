package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative time gives "0:00".
     */
    public static String formatTime(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    /**
     * Fills a template with two %s places, the bytes done and the total, as short sizes ("1.2 MB").
     */
    public static String formatProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills a template with one %s place, the bytes done, as a short size.
     */
    public static String formatProgressBytes(Context context, long done, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, done));
    }

    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
