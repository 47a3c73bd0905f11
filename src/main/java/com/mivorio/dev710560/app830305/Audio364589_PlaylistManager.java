/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static query methods can tell from
 * any context whether a load, expansion or save is under way. A successful load sets the shared
 * static current playlist. An expand request builds a new playlist from resource string arrays on
 * top of that current playlist and can save it afterwards, while a save request writes the current
 * playlist to a file. Cancel requests are acted on in onStartCommand as they arrive rather than
 * when their turn in the queue comes, so they can flag the load or expand task the worker thread
 * is busy with.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Helper methods are provided for starting and status.
 */
public class Audio364589_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead and ignored
     * when it reaches the queue.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.action.LOAD";
    /**
     * Actions of the local broadcasts sent back to in-process receivers when a request ends.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.ERROR";

    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always puts 0 there,
     * which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =  86400000L; // one day

    /**
     * Ids of string-array resources read with getIntExtra, default 0, which an expand request
     * turns into tracks.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";

    /**
     * Honoured only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file that holds the last recorded status under KEY_STATUS; updateStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and other components in the process can read it
     * through getCurrentPlaylist; load and expand replace it, save reads it.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read by broadcastError and by onDestroy on the main thread;
     * updateStatus mirrors every change to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these tasks from the main thread while
     * the worker thread is using them; savePlaylist also reuses loadTask to write files.
     */
    private volatile Playlist.PlaylistLoader loadTask = null;
    private volatile Playlist.PlaylistBuilder expandTask = null;

    /**
     * Set by a cancel request and checked after a load returns and before an expansion reads its
     * resources.
     */
    private volatile boolean cancelled = false;

    public static String getPreferencesName() {
        return "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.";
    }

    /**
     * Creates an {@link Intent} that invokes the load action for the specified file.
     *
     * @param context the context to use for creating the {@link Intent}
     * @param filename The filename to load
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364589_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, because the age
        // check needs a positive limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the file on the worker thread and returns the playlist only when loading succeeded and
     * the file is new enough. Every other path returns null, after recording STALE, NOT_FOUND or
     * ERROR_LOADING, or with the status left as LOADING when the loader reports it was cancelled
     * or failed.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillisecs) {
        Playlist returnValue = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before loading, so the file's age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loadTask.load(this, loadFilename);
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                } else {
                    long playlistLastModifiedAt = loadTask.timestamp;
                    long age = now - playlistLastModifiedAt;
                    // A limit of 0 or less disables the check. Example: with a limit of 86400000
                    // and a timestamp 90000000 ms before now, the age 90000000 is over the limit,
                    // so the status becomes STALE and null is returned. A timestamp in the future
                    // gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        returnValue = loadTask.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    /**
     * Returns the status updateStatus last committed, or UNKNOWN when none is stored. The stored
     * text must be a PlaylistStatus name or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            returnValue = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built around it. A null playlist, or a null or empty
     * filename, records ERROR_SAVING and sends an error broadcast without touching any file.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in loadTask, which is why onDestroy checks for the SAVING status before marking
            // loadTask cancelled.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, saveFilename);
                    // SAVED is recorded before the broadcast, so a receiver that calls readStatus
                    // sees the finished state.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveFilename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller goes on to
     * broadcast and readStatus elsewhere can already see it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra holds the current status, so callers record the failure status first;
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the other status queries, it reads preferences and not the service field, so it works
     * with any context and without a running service.
     */
    @SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper context) {
        boolean returnValue = false;
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case EXPANDING: {
                returnValue = true;
                break;
            }
            default:
                returnValue = false;
                break;
        }
        return returnValue;
    }

    /**
     * True while a load or an expansion is recorded as running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean returnValue = false;
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case LOADING:
            case EXPANDING: {
                returnValue = true;
                break;
            }
            default:
                returnValue = false;
                break;
        }
        return returnValue;
    }

    /**
     * True while a save or an expansion is recorded as running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean returnValue = false;
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case SAVING:
            case EXPANDING: {
                returnValue = true;
                break;
            }
            default:
                returnValue = false;
                break;
        }
        return returnValue;
    }

    public Audio364589_PlaylistManager() {
        super("Audio364589_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and its helpers send every result through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is writing a file, so only a loader that is
        // loading gets marked cancelled; the expander is cancelled whenever it is pending or
        // running.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus(PlaylistStatus.LOADING);
                String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (loadFilename != null && !"".equals(loadFilename)) {
                    Playlist playlist = loadPlaylist(loadFilename, maxAgeMillisecs);
                    // Cancellation outranks any result, so a playlist loaded just before a cancel
                    // is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || ((loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast, so receivers that call
                        // getCurrentPlaylist get this playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds on the playlist already current; without one it ends as
                // ERROR_EXPANDING with no id in the broadcast.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getCurrentPlaylist();
                Playlist playlistToProcess = null;
                String loadedPlaylistId = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // Each id falls back to 0 when its extra is missing, so callers must send all
                    // four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set a save is
                    // still attempted and ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request before any resource
                    // arrays are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and folder of the loaded playlist, so the
                            // expanded playlist keeps that id.
                            expandTask = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.folder);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist copies the author, image, description and link
                                // of the loaded one and gets the tracks from the four arrays.
                                expandTask.author = loadedPlaylist.author;
                                expandTask.imageUrl = loadedPlaylist.imageUrl;
                                expandTask.description = loadedPlaylist.description;
                                expandTask.link = loadedPlaylist.link;
                                playlistToProcess = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building outranks a built playlist, which is then discarded.
                    if (expandTask != null && expandTask.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlistToProcess != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (playlistToProcess != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so receivers read the expanded
                            // playlist.
                            setCurrentPlaylist(playlistToProcess);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToProcess.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs inside the same request, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistToProcess, saveFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; when none is loaded, savePlaylist records
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel reaches the task the worker is busy with instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stops the service after flagging the tasks; onDestroy then runs its own cancel
                // checks too.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
