package com.mivorio.dev710560.app830305;

/**
 * A live stream's status as the stream server's SHOUTcast /7.html page gives it:
 * current listeners, status (non-zero: on the air), peak, max, unique listeners, bitrate and
 * song title. empty() is one shared instance that callers compare with ==.
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance for "no status". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing now; "" when the server gives none, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
