/*
 * Turns a millisecond count into a clock-style duration string.
 */
package com.alvera;

import java.util.Locale;

/** Formats a time in ms as m:ss, or h:mm:ss from one hour on; 0 or less gives 0:00. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        // For 3725000 ms: 3725 s, hours 1, minutes 62 % 60 = 2, giving 1:02:05. Locale.US keeps
        // ASCII digits.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
