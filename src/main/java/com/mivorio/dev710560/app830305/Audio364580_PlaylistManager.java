/*
 * Runs playlist load, expand and save requests one at a time as an Android IntentService, and
 * reports each outcome to other components through local broadcasts. Callers build intents with
 * the ACTION_ and EXTRA_ constants, and onHandleIntent dispatches them on the worker thread to
 * loadPlaylist, the expansion branch or savePlaylist. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can query progress from any Context. The playlist produced by a load or
 * expansion is held in a static field that later expand and save requests read, so a successful
 * load must come first. Cancellation arrives through onStartCommand on the main thread, which
 * flags the running loader or builder directly instead of waiting behind queued work.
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

/**
 * Queued intents are handled in sequence on one IntentService background thread, while
 * onStartCommand and onDestroy run on the main thread; the status, cancel flag, loader and builder
 * are volatile because both threads touch them.
 */
public class Audio364580_PlaylistManager extends IntentService {

    // Name of the SharedPreferences file that holds the current status
    private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev710560.app830305.Audio364580.PlaylistManager";

    // Intent action names
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.";

    /*package*/ static final String ACTION_LOAD_PLAYLIST = (ACTION_PREFIX + "action.LOAD");
    /*package*/ static final String ACTION_EXPAND_PLAYLIST = (ACTION_PREFIX + "action.EXPAND");
    /*package*/ static final String ACTION_SAVE_PLAYLIST = (ACTION_PREFIX + "action.SAVE");
    /*package*/ static final String ACTION_CANCEL_PLAYLIST = (ACTION_PREFIX + "action.CANCEL");

    // Extra data that can be passed to the intent service
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830305.PlaylistManager.extra.";

    /*package*/ static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
    /*package*/ static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
    /*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
    /*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
    /*package*/ static final String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");
    /*package*/ static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
    /*package*/ static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
    /*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");

    /*package*/ static final String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");

    // Intent action names for local broadcasts
    private static final String BROADCAST_PREFIX = (ACTION_PREFIX + "broadcast.");

    /*package*/ static final String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
    /*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    /*package*/ static final String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    /*package*/ static final String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
    /*package*/ static final String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");

    public Audio364580_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio364580_PlaylistManager");
    }

    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service. A max age of 0 disables the staleness check in
        // loadPlaylist, so any saved playlist is accepted; an intent without this extra falls back
        // to 24 hours in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio364580_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Mirrors the value last written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it to tell receivers why a request ended.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current load or save, replaced on each one, so onStartCommand and onDestroy
     * can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder for the current expansion, kept so a cancel request or onDestroy can call cancel()
     * on it while it runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Assigned in onCreate; every outcome is sent through it, so the broadcasts stay inside the
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Loads a playlist from the given file, unless it is older than maxAgeMs (when maxAgeMs > 0).
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist=null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore!=null) {
            try {
                long now=System.currentTimeMillis();

                playlistStore.load(this, filename);

                // A cancelled or failed load sets no status here, so whatever the caller set,
                // LOADING in onHandleIntent, remains and null is returned.
                if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
                    long loadedMillis=playlistStore.timestamp;
                    long age=(now - loadedMillis);

                    // With maxAgeMs 86,400,000 and a file stamped 2 hours before now, age is
                    // 7,200,000 and the playlist is FRESH; a stamp 25 hours old, or later than now
                    // so age is negative, gives STALE and null. A maxAgeMs of 0 or less skips the
                    // check.
                    if ((maxAgeMs <= 0) || ((age >= 0) && (age <= maxAgeMs))) {
                        playlist=playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Keep the playlist cached in the Service for share across components.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than an error; this catch must
                // precede the IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*package*/ static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status persisted by setStatus, so it works from any component even when the
        // service is not running; UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status=PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            String statusString=sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored text to be an exact constant name, which holds because
            // setStatus writes status.name().
            status= PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Most recently loaded or expanded playlist, kept in memory.
    private static Playlist loadedPlaylist=null;

    /*package*/ static void setLoadedPlaylist(Playlist playlist) {
        // Overwrites the shared playlist; the expand and save branches of onHandleIntent use
        // whatever was set last.
        loadedPlaylist=playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false when the playlist is null, the filename is null or empty, or save throws,
        // and each of those cases ends in ERROR_SAVING plus an error broadcast.
        boolean saved=false;

        if (playlist!=null)
        {
            if ((filename!=null) && (!"".equals(filename)))
            {
                setStatus(PlaylistStatus.SAVING);

                playlistStore = new Playlist.PlaylistLoader(playlist);

                if (playlistStore!=null) {
                    try {
                        playlistStore.save(this, filename);
                        saved = true;
                        // SAVED is written before the broadcast so a receiver calling getStatus
                        // already sees the final state.
                        setStatus(PlaylistStatus.SAVED);

                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_SAVED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                    catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is updated first, then the name is persisted; commit writes
        // synchronously, so the value is stored before the handler moves on.
        this.status=status;

        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
        if (sharedPreferences!=null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor!=null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent msg=new Intent();

        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, for example CANCELLED_LOADING or
        // ERROR_EXPANDING, so a single error action covers every kind of failure.
        msg.putExtra(EXTRA_STATUS, status.name());

        if (filename!=null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId!=null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(msg);
    }

    /*package*/ static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /*package*/ static boolean isExpanding(ContextWrapper context) {
        return getStatus(context)== PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Answers from the last persisted status rather than by asking a running service instance.
        PlaylistStatus status=getStatus(context);
        return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=getStatus(context);
        return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because the broadcast helpers and onHandleIntent all send through it.
        broadcastManager =android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Shouldn't kill the service right in the middle of saving a playlist.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && ((playlistStore.isPending()) ||
                (playlistStore.isRunning()))) {
            // Cancellation is signalled by setting the loader's state field directly, the same way
            // onStartCommand does.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander!=null) {
            if ((expander.isRunning()) ||
                    (expander.isPending())) {
                // Only a builder that is still running or pending is cancelled.
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before any work so other components can see the request in
                // progress.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit is 86,400,000 ms, that is 24 hours.
                long maxAgeMs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist=loadPlaylist(filename, maxAgeMs);

                    // Any cancel flag wins over the result, so a playlist that finished loading
                    // just as a cancel arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent msg = new Intent();

                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so a receiver calling getLoadedPlaylist
                            // gets this playlist.
                            setLoadedPlaylist(playlist);

                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        // Reached whenever loadPlaylist returned null without cancellation, such
                        // as STALE, NOT_FOUND or ERROR_LOADING; EXTRA_STATUS carries whatever
                        // status loadPlaylist left.
                        Intent msg = new Intent();

                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist kept by an earlier load or expansion; with none,
                // the request ends in ERROR_EXPANDING with no id in the broadcast.
                Playlist originalPlaylist=loadedPlaylist;
                Playlist targetPlaylist=null;

                if (originalPlaylist!=null) {
                    String targetPlaylistId=originalPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // If filename is null, "".equals(null) is false, so the boolean extra alone
                    // decides and savePlaylist then fails on the null name; an empty filename
                    // always disables saving.
                    boolean saveAfterExpanding=(!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist!=null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            // The builder keeps the original id and folder, and the lines below
                            // copy its descriptive fields, so the expanded playlist takes the
                            // original's place under the same id.
                            expander =new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);

                            if (expander !=null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.link = originalPlaylist.link;
                                targetPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built while the
                    // builder was cancelled is dropped.
                    if ((expander!=null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, targetPlaylistId);
                    } else {
                        if (targetPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist held before expansion, since
                            // loadedPlaylist is replaced only a few lines later.
                            AudioService.onPlaylistExpanded(originalPlaylist);

                            if (targetPlaylist != null) {
                                Intent msg = new Intent();

                                msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);

                                setLoadedPlaylist(targetPlaylist);

                                msg.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);

                                broadcastManager.sendBroadcast(msg);
                            }

                            // Saving runs after the EXPANDED broadcast, so receivers may see
                            // EXPANDED followed by SAVED or by an error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(targetPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, targetPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist the last load or expansion stored; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent because queued intents run one at a time,
            // so a cancel queued behind a running load would be seen only after that load
            // finished.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled=true;

                if (playlistStore!=null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander!=null) {
                    expander.cancel();
                }

                // Requests the service stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }

        // super still enqueues the intent, a cancel included, which then reaches onHandleIntent
        // and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
