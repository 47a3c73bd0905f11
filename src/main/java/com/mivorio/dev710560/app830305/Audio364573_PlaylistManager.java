/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. A load reads a named file and accepts it only if the
 * file's timestamp is within the requested age. An expand builds a new playlist from the current
 * one plus four string-array resources, and can save it afterwards. A save writes the current
 * playlist to a file. The playlist in use is a static field shared across the process, and every
 * status change is kept in a volatile field and also committed to private shared preferences,
 * where getStatus reads it back. Cancel requests arrive in onStartCommand on the main thread and
 * reach the worker through volatile flags on the service and on the active loader or builder.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app830305.Playlist.PlaylistBuilder;
import com.mivorio.dev710560.app830305.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364573_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every result and error is sent through it, so only receivers registered in
     * this process get them.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_BASE = "com.mivorio.dev710560.app830305.Audio364573.PlaylistManager.";
    private static final String EXTRA_BASE = "com.mivorio.dev710560.app830305.PlaylistManager.extra.";

    private static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_STATUS  = EXTRA_BASE + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_FILES_RES_ID  = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364573.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Broadcast actions are also built on ACTION_BASE, so one startsWith check on this prefix
     * matches both requests and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Replaced after a successful load or expand, and read as the source for expand and save
     * requests.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set by this instance; broadcasts report this copy, while
     * getStatus reads the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a cancel request and read on the worker thread after a load
     * and before an expand; volatile so the worker sees the write.
     */
    private volatile boolean cancelled;
    /**
     * Loader and builder are kept in fields so onStartCommand and onDestroy can cancel them from
     * the main thread while the worker uses them.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored text matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand request may save its result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio364573_PlaylistManager() {
        super("Audio364573_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio364573_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check when loading
        long maxLoadAgeMillis = 0;
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxLoadAgeMillis);
        return result;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled; otherwise a pending or running load is
        // cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning())
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because IntentService queues requests behind the one in progress; this code
        // runs at once and flags the running loader or builder.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0 instead.
                final long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (((1000 * 60) * 60) * 24));
                // A null or empty filename fails at once with ERROR_LOADING, and a null one leaves
                // the error broadcast without a filename.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxLoadAge);
                    // The result is used only if no cancel was seen on the service, on this
                    // loader, or on a builder left from an earlier expand.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled())
                            && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(result);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                // With no current playlist there is nothing to expand; the error carries neither a
                // filename nor a playlist id.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourcePlaylistId = sourcePlaylist.id;
                // All four ids must be supplied: an absent one defaults to 0, and
                // getStringArray(0) throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs the flag and a filename that is not empty; a null filename passes
                // this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is given the source playlist's id and folder, and the lines
                        // below copy its author, image, description and link onto it.
                        playlistExpander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                        if (playlistExpander != null) {
                            String[] tracks = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.link = sourcePlaylist.link;
                            result = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a build cancelled part way reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(result);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Runs in the same request on the worker thread, moving status from EXPANDED
                    // through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, or no filename was given,
                // the result is ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean broadcastError = false;
        // A null playlist or a null or empty filename skips the write and reports ERROR_SAVING
        // with whatever filename was given.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            broadcastError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field; onDestroy leaves it alone while status is SAVING, but a
            // cancel request still marks it cancelled.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError = true;
                }
            }
        }
        if (broadcastError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS comes from the in-memory status, so each caller calls setStatus first, as every
     * call here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit writes to storage before returning, which is acceptable because this runs
                // on the worker thread.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxLoadAge) {
        Playlist result = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                final long nowMs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMs = nowMs - playlistLoader.timestamp;
                    // E.g. maxLoadAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE and
                    // a null result; a timestamp in the future is stale too, and a negative limit
                    // accepts any age.
                    if ((maxLoadAge > 0) && ((ageMs < 0) || (ageMs > maxLoadAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the handler stores it as current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
}
