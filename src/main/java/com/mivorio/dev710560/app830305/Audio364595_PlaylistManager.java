/*
 * Runs playlist work on the IntentService worker thread, one request at a time. LOAD reads a saved
 * playlist file, EXPAND fills the shared playlist's tracks from four string-array resources, and
 * SAVE writes the shared playlist to a file. Each step records a PlaylistStatus in both the
 * volatile field and SharedPreferences, so the static helpers can report progress to any component
 * that has a Context. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. CANCEL is handled in onStartCommand on the main thread, which flags the loader and
 * builder that the worker checks.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364595_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by broadcastError. The static readers see the
     * persisted copy in preferences instead.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark the current loader
     * cancelled while the worker uses it. loadPlaylist and savePlaylist each replace it with a
     * fresh loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND and kept afterwards, so later cancel checks in this instance still see
     * the last builder.
     */
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * A process-wide playlist passed between requests. A successful LOAD or EXPAND replaces it,
     * and EXPAND and SAVE read it. It starts null, so an EXPAND before any load ends in
     * ERROR_EXPANDING.
     */
    private static Playlist sharedPlaylist;

    /**
     * Once set by a CANCEL intent it stays true for the rest of this instance, which stopSelf then
     * ends.
     */
    private volatile boolean cancelled;

    public Audio364595_PlaylistManager() {
        // The name passed to IntentService labels its worker thread. UNKNOWN exists only in memory
        // until the first setStatus writes preferences.
        super(Audio364595_PlaylistManager.class.getSimpleName());
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with max age 0, which loadPlaylist treats as no staleness limit.
     */
    static Intent createLoadIntent(Context context, String string) {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.action.LOAD", null, context, Audio364595_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", string);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. On null, the status says why: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed loader leaves LOADING in place for onHandleIntent to
     * judge.
     */
    private Playlist loadPlaylist(String string, long l) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            block6: {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                long l2 = System.currentTimeMillis();
                this.loader.load(this, string);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    return playlist;
                }
                // the saved file is stale when a positive max age is given and its age lies outside it
                long l3 = l2 - this.loader.timestamp;
                // Example: with a max age of 1000 ms and a file written 1500 ms earlier, l3 is
                // 1500, so the file is STALE. A timestamp later than now gives a negative l3 and
                // is stale too, while a max age of 0 skips the test.
                if (l <= 0 || (l3 >= 0 && l3 <= l)) break block6;
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist2 = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in the shared field
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist2);
            playlist = playlist2;
        }
        catch (FileNotFoundException fileNotFoundException) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus from the same private preferences file, or
     * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored text
     * names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager", 0);
        if (sharedPreferences != null) {
            playlistStatus = sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
        }
        return playlistStatus;
    }

    /**
     * Each of these three helpers makes one preference read and compares it against the listed
     * states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio364595_PlaylistManager.readStatus(contextWrapper);
        boolean bl = playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
        return bl;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio364595_PlaylistManager.readStatus(contextWrapper);
        boolean bl = playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
        return bl;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean bl = Audio364595_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        return bl;
    }

    /**
     * Action, broadcast and preference names in this class begin with this prefix; the extra keys
     * use a shorter one without the Audio364595 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.";
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE will use.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * On success sets SAVED and sends a PLAYLIST_SAVED broadcast; on failure sets ERROR_SAVING and
     * sends an error broadcast. A null playlist or a null or empty filename fails before any
     * write.
     */
    private void savePlaylist(Playlist playlist, String string) {
        if (playlist == null || string == null || "".equals(string)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(string, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets onDestroy see this save, and the SAVING status keeps
        // onDestroy from marking it cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, string);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", string);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(string, null);
            return;
        }
    }

    /**
     * commit writes synchronously on the worker, so preference readers in this process see the new
     * status before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must run first. The filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String string, String string2) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS", this.status.name());
        if (string != null) {
            intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", string);
        }
        if (string2 != null) {
            intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID", string2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ready before onHandleIntent runs, because onCreate is called first;
        // LocalBroadcastManager keeps these broadcasts inside the app.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String string = intent.getAction();
        if ("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.action.LOAD".equals(string)) {
            this.setStatus(PlaylistStatus.LOADING);
            String string2 = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
            // A missing extra means one day (86400000 ms); createLoadIntent sets 0 instead.
            long l = intent.getLongExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (string2 == null || "".equals(string2)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(string2, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(string2, l);
            // Any of three signals counts: the flag set by a CANCEL intent, a cancelled loader, or
            // a cancelled builder left from an earlier EXPAND in this instance.
            if ((this.cancelled) || this.loader != null && this.loader.isCancelled() || this.builder != null && this.builder.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(string2, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    sharedPlaylist = playlist;
                    intent2.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", string2);
                    intent2.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                }
                return;
            }
            // Reached when loading returned null without cancellation; the status extra tells
            // receivers why, for example STALE or NOT_FOUND.
            Intent intent3 = new Intent();
            intent3.setAction("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent3.addCategory("android.intent.category.DEFAULT");
            intent3.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS", this.status.name());
            intent3.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", string2);
            this.broadcastManager.sendBroadcast(intent3);
            return;
        }
        if ("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.action.EXPAND".equals(string)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio364595_PlaylistManager.sharedPlaylist;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String string3 = playlist.id;
            // Each id defaults to 0 and goes straight to getStringArray, so callers must supply
            // all four resource ids.
            int n = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", 0);
            int n2 = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", 0);
            int n3 = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int n4 = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String string4 = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING. For example, a true flag with filename "" gives false, so no save
            // runs.
            boolean bl = !"".equals(string4) && intent.getBooleanExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                    if (this.builder != null) {
                        String[] arrstring = resources.getStringArray(n);
                        String[] arrstring2 = resources.getStringArray(n2);
                        String[] arrstring3 = resources.getStringArray(n3);
                        String[] arrstring4 = resources.getStringArray(n4);
                        Playlist.PlaylistBuilder playlistBuilder = this.builder;
                        // Copies the source playlist's metadata so the built playlist keeps it
                        // alongside the new tracks.
                        playlistBuilder.description = playlist.description;
                        playlistBuilder.imageUrl = playlist.imageUrl;
                        playlistBuilder.author = playlist.author;
                        playlistBuilder.link = playlist.link;
                        expanded = playlistBuilder.addTracks(arrstring, arrstring2, arrstring3, arrstring4).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
            // Checked after build, so a cancel arriving from the main thread during addTracks or
            // build discards the result.
            if (this.builder != null && this.builder.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, string3);
                return;
            }
            if (expanded != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion; the shared field
                // gets the expanded one just below.
                AudioService.onPlaylistExpanded(playlist);
                if (expanded != null) {
                    Intent intent4 = new Intent();
                    intent4.setAction("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent4.addCategory("android.intent.category.DEFAULT");
                    sharedPlaylist = expanded;
                    intent4.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(intent4);
                }
                // Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
                // before the status moves to SAVING or SAVED.
                if (bl) {
                    this.savePlaylist(expanded, string4);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, string3);
            }
            return;
        }
        if ("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.action.SAVE".equals(string)) {
            // Uses whatever the shared field holds; savePlaylist turns a null playlist into
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio364595_PlaylistManager.sharedPlaylist;
            String string5 = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, string5);
            return;
        }
        "com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.action.CANCEL".equals(string);
    }

    @Override
    public void onDestroy() {
        // Runs when the service stops, including after stopSelf from CANCEL. A running or pending
        // loader is marked cancelled unless the status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int n, int n2) {
        if (intent == null) {
            return super.onStartCommand(intent, n, n2);
        }
        if ("com.mivorio.dev710560.app830305.Audio364595.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent still passes to super and is queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, n, n2);
    }

}
