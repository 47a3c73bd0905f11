package com.mivorio.dev710560.app830305;

/** Provides access to playback options */
public final class PlaybackFlags {
    public static boolean isFlagSet(int flags) {
        // Tests only bit 3 (value 8). All other bits are ignored.
        return (flags & 8) != 0;
    }
}
