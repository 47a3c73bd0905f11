package com.mivorio.dev710560.app830305;

/** One entry of an audio cache index: where the file of a URL is kept and what state it is in */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The local path of the cached file, "" until one is set. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public int progress;

    /** Stands for a missing entry; it is shared, so it is never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
