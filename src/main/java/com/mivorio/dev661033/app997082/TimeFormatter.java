package com.mivorio.dev661033.app997082;

/**
 * Formats a time in milliseconds for the player's time labels: m:ss below one hour, h:mm:ss from
 * one hour on. Negative values (unknown) show as 0:00.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        int totalSeconds = ms > 0 ? ms / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
