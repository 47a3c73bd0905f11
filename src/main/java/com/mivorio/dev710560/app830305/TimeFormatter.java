package com.mivorio.dev710560.app830305;

import java.util.Locale;

/** Formats a playback time for the player's time views. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 75000 gives "1:15"; an unknown (negative) time gives "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
