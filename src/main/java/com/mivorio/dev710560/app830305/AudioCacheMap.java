package com.mivorio.dev710560.app830305;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An audio cache index: the CacheItem of each URL. The saver and the updater read it on their
 * own threads, so the entries are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /** The folder cached files go to, set by AudioCacheService.onCreate. */
    private static String directory = "";

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheCallbacks.CacheLoadListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public static String getDirectory() {
        return directory;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return key != null && this.items.containsKey(key);
    }

    /** True when the entry's file has been downloaded. */
    public boolean exists(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The path of the entry's file. A string that is no key is taken as a path already (the
     * screens pass a CacheItem's fileName).
     */
    public String getPath(String s) {
        CacheItem item = s != null ? this.items.get(s) : null;
        return item != null ? item.fileName : s;
    }

    public void setPath(String url, String path) {
        itemFor(url).fileName = path;
    }

    /** A file in the cache folder named after the URL, prefixed by its hash so names stay apart. */
    public String generatePath(String url) {
        return new File(directory, Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null)).getPath();
    }

    public CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        itemFor(url).state = state;
        if (this.statusListener != null)
            this.statusListener.onItemLoaded(url, state);
    }

    public void setDownloaded(String url, boolean downloaded) {
        itemFor(url).downloaded = downloaded;
    }

    public void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    /** Takes in the other map's entries; where both hold a URL, the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        this.items.putAll(other.items);
    }
}
