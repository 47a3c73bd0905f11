/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents.
 * onHandleIntent handles the first three one at a time on a worker thread, while onStartCommand
 * acts on CANCEL at once by flagging the current loader and builder. A successful load stores its
 * playlist in a static field that later EXPAND and SAVE requests read, so a load must come first.
 * Each step writes its status to a field and to shared preferences, which lets the static helpers
 * report progress without a service instance.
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

public class Audio364588_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * The worker thread writes this through setStatus, and the main thread reads it in onDestroy,
     * hence volatile. Broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * onStartCommand sets this on the main thread when a CANCEL intent arrives, and the worker
     * checks it between the steps of a load or an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader the worker used last: a new one for each load, and one wrapping the
     * playlist for each save. This lets a cancel or onDestroy reach the operation in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist outlives both single requests and the service instance. A successful
     * load or expansion sets it, as does setLoadedPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;

    public static final String ACTION_PREFIX = "com.mivorio.dev710560.app830305.Audio364588.PlaylistManager.";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /*
     * Shared Prefs
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364588.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /*
     * Actions
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
     * Broadcasts
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830305.PlaylistManager.";


    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only EXPAND reads this; when true, the expanded playlist is saved right after its broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";


    public Audio364588_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio364588_PlaylistManager");
    }

    /*
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero makes loadPlaylist accept the file however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Called on creating the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a field because every broadcast, from onHandleIntent, savePlaylist and
        // broadcastError, goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Loads the specified playlist; returns null if it is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long currentCacheMaxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age measures the stored timestamp against the
                // moment the request began.
                final long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A load that is cancelled or fails without throwing leaves the playlist null and
                // does not change the status, which stays LOADING as set by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long receivedTime = loader.timestamp;
                    long cacheAge = loadStartTime - receivedTime;
                    // Zero or less skips the age test. Otherwise, with a timestamp of 1,000,000
                    // and a start time of 1,600,000, the age is 600,000 ms, which passes under the
                    // one-day default of 86,400,000 ms. A timestamp later than the start gives a
                    // negative age and is marked STALE.
                    if (currentCacheMaxAgeMillis <= 0 || (cacheAge >= 0 && cacheAge <= currentCacheMaxAgeMillis)) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Notify that the playlist is now fresh
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader so that a cancel or onDestroy during the save reaches
            // this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename extra is left out of the error broadcast when the filename is null.
            broadcastError(filename, null);
        }
    }

    /**
     * Called when each intent is received and start is called.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to one day, 86,400,000 ms;
                // createLoadIntent always passes 0 instead.
                final long currentCacheMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadingPlaylist = loadPlaylist(filename, currentCacheMaxAgeMillis);

                    // Check if loading was cancelled
                    if (cancelled ||
                            ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadingPlaylist != null) {
                        if (loadingPlaylist != null) {
                            // Callback with the playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored statically before the broadcast goes out, so receivers
                            // calling getLoadedPlaylist find it; the broadcast itself carries only
                            // the filename and the playlist id.
                            loadedPlaylist = loadingPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadingPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader stopped without an
                        // exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // Could not start loading because no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or from setLoadedPlaylist.
                // With none, it reports ERROR_EXPANDING without filename or id.
                Playlist contentPlaylist = loadedPlaylist;
                if (contentPlaylist != null) {
                    String contentPlaylistId = contentPlaylist.id;
                    // Each of these extras names one of this app's string-array resources, and the
                    // four arrays are passed together to addTracks below.
                    int contentFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int contentTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int contentDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int contentTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes the empty-string test, and savePlaylist then
                    // reports ERROR_SAVING for it.
                    boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Check if expanding was cancelled before it started
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contentPlaylist.id);
                        return;
                    } else if (contentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the loaded playlist with the tracks from the app resources
                            this.expander = new Playlist.PlaylistBuilder(contentPlaylist.id, contentPlaylist.folder);
                            if (expander != null) {
                                String[] srcFiles = resources.getStringArray(contentFilesId);
                                String[] srcTitles = resources.getStringArray(contentTitlesId);
                                String[] srcDescriptions = resources.getStringArray(contentDescriptionsId);
                                String[] srcTypes = resources.getStringArray(contentTypesId);
                                expander.description = contentPlaylist.description;
                                expander.link = contentPlaylist.link;
                                expander.author = contentPlaylist.author;
                                expander.imageUrl = contentPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(srcFiles, srcTitles, srcDescriptions, srcTypes).build();
                            }
                        }
                    }

                    // Check if was cancelled whilst expanding
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contentPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Playlist contentPlaylistCopy = contentPlaylist;
                        // AudioService gets the playlist as it was before expansion, while the
                        // static field and the broadcast get the expanded one.
                        AudioService.onPlaylistExpanded(contentPlaylistCopy);
                        if (expandedPlaylist != null) {
                            // Callback with the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Store the expanded playlist
                        if (savePlaylist) {
                            // The save runs on the same worker thread, and its result goes out as
                            // its own SAVED or ERROR broadcast.
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, contentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this point; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they are delivered, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // and builder while the worker is still busy with them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or builder that is
                // still pending or running.
                stopSelf();
            }
        }
        // The call to super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first, and commit writes synchronously, so a readStatus call made right
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus state) {
        status = state;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, state.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Stored text always comes from setStatus
     * through name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusText = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request will use, without a
     * LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist;}

    /**
     * Sends the current status with whichever of filename and playlist id are not null, so
     * receivers can tell which request failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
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
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        // EXPANDING also counts as loading here, since expansion changes the loaded playlist.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so the save can finish; otherwise a
        // pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
}
