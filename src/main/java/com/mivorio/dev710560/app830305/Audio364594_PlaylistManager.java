/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * work by intent action and reporting each outcome through in-process broadcasts. Every step
 * records a PlaylistStatus in a field and in a private preferences file, so the static helpers can
 * tell other components what the service is doing. The playlist from the last successful load or
 * expand is kept in a static field, and expand and save act on that playlist, so a load must
 * succeed first. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * active loader or builder; the worker checks those flags after loading or building.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364594_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile makes each
     * write visible there. It stays UNKNOWN until the first setStatus, and broadcastError sends
     * its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand handlers once
     * their work returns.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist.
     * It is replaced only when a load or expand succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest expand, kept so it can be cancelled. It is not cleared afterwards, so
     * the load path also checks its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio364594_PlaylistManager() {
        super(Audio364594_PlaylistManager.class.getSimpleName());
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts here because an expand saves its result when EXTRA_SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio364594_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio364594_PlaylistManager.class);
        intent.putExtra(Audio364594_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio364594_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return "com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.";
    }

    private static final String STATUS_PREF = "STATUS";
    /**
     * Drops the prefix's trailing dot to get the preferences file name.
     */
    private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
     * text that is not a constant name, and setStatus avoids this by storing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler sends through this, so it has to exist before onHandleIntent runs. Local
        // broadcasts reach only receivers in this app's process.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. A load, an expand and a
     * save queued together therefore run in that order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlistToLoad;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist from the given file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is one day: 1000 * 60 * 60 * 24 = 86,400,000
                // ms.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    playlistToLoad = loadPlaylist(filename, maxAgeInMillis);
                    // Any of the three cancel signals reports CANCELLED_LOADING, even when a
                    // playlist was read, and leaves currentPlaylist unchanged.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If playlist was loaded, broadcast that fact, otherwise, broadcast SOMETHING
                // else or calling activity will never know!
                if (playlistToLoad != null) {
                    Intent broadcastIntent;
                    if (playlistToLoad != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Remember the loaded playlist
                        currentPlaylist = playlistToLoad;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast the failure-to-load event
                    Intent broadcastIntent = new Intent();
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                playlistToLoad = null;
                // Takes one snapshot of the shared playlist, so every later step works on the same
                // object even if setCurrentPlaylist runs in the meantime.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Expand the playlist's tracks into full items
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns off saving here. A null filename still lets the
                    // flag through, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before tracks are added, so a cancel arriving
                            // during addTracks or build can reach it.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // The builder only receives the id and folder, so these fields are
                                // carried over by hand.
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.link = oldPlaylist.link;
                                playlistToLoad = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Checked before the result, so a cancel during building wins even if build
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlistToLoad != null) {
                    // EXPANDED is stored before the audio service is told and before the
                    // broadcast, so readStatus already reports it to anyone reacting. The audio
                    // service gets oldPlaylist, because currentPlaylist is replaced only
                    // afterwards.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let the audio service pick up the expanded playlist
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    // Broadcast the expanded event
                    if (playlistToLoad != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Remember the expanded playlist
                        currentPlaylist = playlistToLoad;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this worker thread after the expanded broadcast, so the
                    // status moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlistToLoad, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, even while the worker is busy, so a
     * running job can be cancelled only here. The cancel intent is still passed to super and
     * queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel any loading or saving in progress
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel any expanding in progress
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks for the service to stop even with intents still
                // queued. onDestroy then cancels any work still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error;
     * each case except loader failure and cancellation sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        long now;
        long ageOfPlaylistInMillis;
        Playlist loadedPlaylist = null;
        // Load the playlist from the given file
            loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // Did we cancel while loading?
                if (loader.isCancelled() || loader.hasFailed()) {
                    return loadedPlaylist;
                }
                // Example with the one-day default: a timestamp 7,200,000 ms old is under
                // 86,400,000, so the playlist is FRESH. An age of 90,000,000 ms, or a negative age
                // from a timestamp in the future, gives STALE.
                ageOfPlaylistInMillis = now - loader.timestamp;
                // If max age is 0, skip staleness check
                if (maxAgeInMillis > 0 && (ageOfPlaylistInMillis < 0
                        || ageOfPlaylistInMillis > maxAgeInMillis)) {
                    loadedPlaylist = null;
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                } else {
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                // Let the audio service pick up the loaded playlist
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                // Must be caught before IOException, its superclass, or the code would not
                // compile. The separate status lets receivers of the not-loaded broadcast tell a
                // missing file from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Rejects a missing playlist or filename up front with ERROR_SAVING. Otherwise it wraps the
     * playlist in a new loader stored in the shared field, replacing the load's loader, so a
     * cancel now targets the save.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it, so callers must call this before
     * broadcasting. commit writes synchronously, so readStatus sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save status via Android's "preference files" tool to persist across app restarts
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(STATUS_PREF, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * The status is always included; the filename and playlist id are added only when non-null, so
     * receivers must handle them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    { currentPlaylist = playlist; }

    /**
     * Only a loader or builder that is still pending or running gets flagged; finished ones are
     * left as they are.
     */
    @Override
    public void onDestroy() {
        // If the saving thread is using the same playlist object, don't disturb it.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            // Cancel any loading or saving in progress
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any expanding in progress
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
