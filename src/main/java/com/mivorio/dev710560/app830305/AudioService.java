package com.mivorio.dev710560.app830305;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback service. The playlist managers tell it of each freshly loaded or expanded playlist
 * from their worker threads.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Freshly loaded playlists by id, kept for a PLAY intent that names their PLAYLIST_ID. */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /** Called on a manager's worker thread after a FRESH load. */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null)
            loadedPlaylists.put(playlist.id, playlist);
    }

    /** Called on a manager's worker thread with the base playlist: the expanded one replaces it. */
    static void onPlaylistExpanded(Playlist base) {
        if (base != null && base.id != null)
            loadedPlaylists.remove(base.id);
    }

    static Playlist getLoadedPlaylist(String id) {
        return id == null ? null : loadedPlaylists.get(id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
