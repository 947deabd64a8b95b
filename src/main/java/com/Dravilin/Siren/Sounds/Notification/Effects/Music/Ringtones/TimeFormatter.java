/*
 * Turns a millisecond count into a clock-style string, dropping fractions of a second and printing
 * negative times as 0:00.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        if (millis < 0) {
            millis = 0;
        }
        // For example, 3,725,000 ms is 3725 s, which is 1 hour, (3725/60)%60 = 2 minutes and 5
        // seconds, giving "1:02:05". 65,999 ms gives "1:05".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
