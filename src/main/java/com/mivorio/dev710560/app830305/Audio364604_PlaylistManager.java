/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * from a named file, expanding the loaded playlist with tracks read from string-array resources,
 * and saving it back to a file. Each result goes out as a local broadcast. Each step's status is
 * kept in a volatile field and also written to SharedPreferences, so the static helpers can read
 * it from other components. The loaded playlist sits in a static field, so expand and save work on
 * whatever an earlier load or expand left there. A cancel request is caught in onStartCommand on
 * the main thread, which sets flags that the worker checks after each step.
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

/**
 * Asynchronously loads and/or manages the state of a playlist
 */
public class Audio364604_PlaylistManager extends IntentService {

    // IntentService can be started with these actions:
    private static final String action_prefix = "com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.action.";
    private static final String ACTION_LOAD = action_prefix + "LOAD";
    private static final String ACTION_EXPAND = action_prefix + "EXPAND";
    private static final String ACTION_SAVE = action_prefix + "SAVE";
    private static final String ACTION_CANCEL = action_prefix + "CANCEL";

    /**
     * Shared across service instances for the life of the process. A successful load or expand
     * sets it, and expand and save read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Used when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours
    /**
     * Written by onStartCommand on the main thread and read by the worker thread. Nothing resets
     * it to false, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Both objects are stored in fields before they run, so onStartCommand and onDestroy can mark
     * them cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Latest status, also persisted by setStatus. broadcastError and the not-loaded broadcast send
     * its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    // Local broadcasts sent by this service:
    public static final String broadcast_prefix = "com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = broadcast_prefix + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = broadcast_prefix + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = broadcast_prefix + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcast_prefix + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = broadcast_prefix + "ERROR";

    // data added to the Intent for these actions:
    public static final String extra_prefix = "com.mivorio.dev710560.app830305.PlaylistManager.extra.";
    /**
     * A value of zero or less turns off the age check, because loadPlaylist tests maxAge > 0. If
     * the extra is missing, DEFAULT_MAX_AGE_MILLISECS applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = extra_prefix + "MAX_AGE_MILLISECS"; // Long
    public static final String EXTRA_FILENAME = extra_prefix + "FILENAME"; // String
    /**
     * All four resource-id extras read as 0 when they are absent.
     */
    public static final String EXTRA_FILES_RES_ID = extra_prefix + "FILES_RES_ID"; // int
    public static final String EXTRA_TITLES_RES_ID = extra_prefix + "TITLES_RES_ID"; // int
    public static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + "DESCRIPTIONS_RES_ID"; // int
    public static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + "TRACK_TYPES_RES_ID"; // int
    public static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + "SAVE_AFTER_EXPANDING"; // boolean
    // extras added to the broadcast Intents
    public static final String EXTRA_STATUS = extra_prefix + "STATUS"; // String
    public static final String EXTRA_PLAYLIST_ID = extra_prefix + "PLAYLIST_ID"; // String
    /**
     * Private preferences file that holds only the status name under PREFS_STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364604.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    public Audio364604_PlaylistManager() {
        super("Audio364604_PlaylistManager");
    }

    /**
     * Builds the only action intent exposed here. Any file timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364604_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 disables the age check
        return intent;
    }

    /**
     * Stores the playlist in the static field before sending, so receivers that call
     * getLoadedPlaylist see the new one. The playlist must be non-null because its id is read.
     */
    private static void broadcastLoaded(LocalBroadcastManager broadcastManager, String filename,
                                        Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file stale, misses the file or
     * hits an IOException, with the status set to match. The cancel and failure branches leave the
     * status at LOADING. Example: maxAge 86,400,000 and a file stamped 100,000,000 ms before the
     * start give fileAge 100,000,000, which is over maxAge, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            if (playlistLoader != null) {
                // The time is captured before loading, so age is measured from when the load
                // began. A timestamp later than this gives a negative age, which also counts as
                // stale.
                long loadStartMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader != null && playlistLoader.isCancelled()) {
                    // cancelled
                } else if (playlistLoader != null && playlistLoader.hasFailed()) {
                    // error loading
                } else {
                    long fileAge = loadStartMilliSecs - playlistLoader.timestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist that was actually
                        // built.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. setStatus writes only enum names, so
     * valueOf gets back a constant it wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
            localStatus = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return localStatus;
    }

    /**
     * Returns the shared prefix without the trailing "action." segment that action_prefix adds.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader held in playlistLoader. While
     * status is SAVING, onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean hasErrorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                hasErrorSaving = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!hasErrorSaving) {
                // playlist saved, notify activity
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
        }
        // Reached for invalid input and for an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the value is on disk before the next step. This lets
     * readStatus in another component see it right away.
     */
    private void setStatus(PlaylistStatus localStatus) {
        status = localStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREFS_STATUS_KEY, localStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The reason is the status current at call time, so callers set the status first. Filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every handler path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled during SAVING, so a save in progress is not cut short
        // when the service stops.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action sets its first status before doing any work, so readers see the job as
        // started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a 24-hour limit. createLoadIntent always passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist loaded just as cancel
                // arrived is reported as CANCELLED_LOADING rather than as loaded. An expander
                // cancelled earlier in this instance also counts.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastLoaded(broadcastManager, filename, playlist);
                } else {
                    // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader reported failure.
                    Intent intnt = new Intent();
                    intnt.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intnt.addCategory(Intent.CATEGORY_DEFAULT);
                    intnt.putExtra(EXTRA_STATUS, status.name());
                    intnt.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intnt);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                boolean saveAfterExpanding = false;
                String filename;
                Playlist playlist = null;
                // This local shadows the static field and keeps the playlist as it was before
                // expansion.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        Resources resources = loadedPlaylist != null ? getResources() : null;
                        if (resources != null) {
                            // The builder takes the loaded playlist's id and folder, then the
                            // copied metadata, then tracks from the four resource arrays.
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                playlistExpander.link = loadedPlaylist.link;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // As with loading, a cancel wins over a built result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion. The static
                    // field is replaced with the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (playlist != null) {
                        Intent intnt = new Intent();
                        intnt.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intnt.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(playlist);
                        intnt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intnt);
                    }
                    if (saveAfterExpanding) {
                        // Status then moves from EXPANDED to SAVING, and finally to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here so that even invalid input shows SAVING before savePlaylist replaces it
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL intent therefore takes effect
     * while the worker is still busy, instead of waiting behind the current job. After that,
     * stopSelf leads to onDestroy, which cancels again. Because cancelled is never cleared, any
     * later LOAD or EXPAND handled by this same instance reports cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
