/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the loaded playlist with tracks taken from resource string arrays, and
 * saves a playlist. Each outcome is reported as a LocalBroadcastManager broadcast. The current
 * status is written to private shared preferences so the static helpers can read progress without
 * a service instance. A loaded or expanded result goes into the static currentPlaylist, and the
 * expand and save actions read it from there, so they depend on an earlier load or
 * setCurrentPlaylist. Cancel intents are handled on the main thread in onStartCommand by setting
 * volatile flags that the worker thread checks after each step.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app830305.Playlist.PlaylistBuilder;
import com.mivorio.dev710560.app830305.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio364598_PlaylistManager extends IntentService
{
    // Constants

    public static String getActionPrefix() { return "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager."; }
    /**
     * onHandleIntent dispatches on these action strings; CANCEL is also acted on in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast strings, so receivers must use
     * these exact constants.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name that was current when a failure broadcast was built.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";

    /**
     * The status is kept under OBJECT_KEY in this private preferences file, so it outlives the
     * service instance and can be read by getStatus.
     */
    private static final String SHARED_PREFERENCES_FILE = "com.mivorio.dev710560.app830305.Audio364598.PlaylistManager";
    private static final String OBJECT_KEY = "STATUS";

    // Fields

    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it here, and
     * onDestroy reads it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    /**
     * Static, so the playlist is shared by every instance of this service in the process and stays
     * set after the service stops.
     */
    private static Playlist currentPlaylist;

    // Public things

    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        // With nothing stored yet, UNKNOWN is returned; a stored value is always written by
        // setStatus from name(), so valueOf can map it back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(OBJECT_KEY)) status = PlaylistStatus.valueOf(prefs.getString(OBJECT_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Reads the persisted status, so it reflects the last value written, including one left behind
     * if the service stopped mid-operation.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so any readable file is
     * accepted as FRESH whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364598_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The name is given to the worker thread that IntentService creates.
     */
    public Audio364598_PlaylistManager() { super("Audio364598_PlaylistManager"); }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast goes through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
         // Command to cancel a playlist load
         if (intent != null) {
             final String action = intent.getAction();
             // onStartCommand runs on the main thread while onHandleIntent may be busy on the
             // worker thread, so cancelling here reaches work already running rather than waiting
             // in the queue behind it.
             if (ACTION_CANCEL.equals(action)) {
                 cancelled = true;
                 if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
                 // builder may still hold the builder from an earlier expand handled by this
                 // instance.
                 if (builder != null) builder.cancel();
                 // stopSelf asks the service to stop; onDestroy also cancels a loader or builder
                 // that is still running or pending.
                 stopSelf();
             }
         }
         // The cancel intent is still queued by super, and onHandleIntent later ignores it in its
         // empty branch.
         return super.onStartCommand(intent, flags, startId);
 }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Command to load a playlist
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 1000 * 3600 * 24 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24);
                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after the load returns, since cancellation can come from the flag,
                    // the loader state or a builder left from an earlier expand.
                    if(cancelled || (loader != null && loader.isCancelled()) || (this.builder != null && builder.isCancelled())) {
                        // Loading was cancelled so broadcast that result
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist == null) {
                            // Broadcast failure
                            Intent answer = new Intent();
                            answer.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            answer.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            answer.putExtra(EXTRA_STATUS, status.name());
                            answer.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(answer);
                        }
                        else {
                            if (playlist != null) {
                                // Broadcast success
                                Intent answer = new Intent();
                                answer.setAction(BROADCAST_PLAYLIST_LOADED);
                                answer.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                answer.putExtra(EXTRA_FILENAME, filename);
                                answer.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(answer);
                            }
                        }
                }
            }

            // Command to expand a playlist (must be loaded first)
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is written even when no playlist is loaded; that case then ends as
                // ERROR_EXPANDING below.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // All four ids must be supplied: with the default 0, getStringArray throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off; a missing filename gives true, and
                    // savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
                    boolean saveEnabled = !"".equals(filename);
                    boolean thenSave = saveEnabled && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before building starts skips the resource reads and
                    // the builder entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if(res != null)
                        {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it.
                            // Id and folder come from the constructor, and the remaining metadata is
                            // copied below.
                            this.builder = new PlaylistBuilder(playlist.id, playlist.folder);
                            if(builder != null)
                            {
                                // Each array is looked up by the id passed in the intent, and
                                // addTracks receives all four.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.author = playlist.author;
                                builder.imageUrl = playlist.imageUrl;
                                builder.link = playlist.link;
                                builder.description = playlist.description;
                                PlaylistBuilder pb = builder.addTracks(files, titles, descriptions, trackTypes);
                                expandedPlaylist =  pb.build();
                            }
                        }
                    }

                    // A builder cancellation takes precedence over a finished result, so a
                    // playlist built just before the cancel is dropped.
                    if((builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the playlist as loaded, before currentPlaylist is replaced
                            // with the expanded one below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                // Broadcast success
                                Intent answer = new Intent();
                                answer.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                answer.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                answer.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(answer);
                            }

                            // Saving goes through the same path as ACTION_SAVE, so the status
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            if (thenSave) savePlaylist(expandedPlaylist, filename);
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Command to save the playlist.
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            // Cancelling is handled in onStartCommand
            else if(ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when it is fresh; otherwise it returns null and leaves STALE,
     * NOT_FOUND or ERROR_LOADING as the status, or LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy can set its
        // state to CANCELLED while load runs.
        this.loader = new PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with the one-day limit and a timestamp two days old, age is
                    // 172,800,000 > 86,400,000, so STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called only for a fresh result, before the LOADED broadcast is sent.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the write and goes straight to
        // the error branch below.
        boolean broadcastError = playlist == null || filename == null || "".equals(filename);

        if(!broadcastError)
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a cancel during saving targets this loader; onDestroy leaves
            // it alone while the status is SAVING.
            this.loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast success
                    Intent answer = new Intent();
                    answer.setAction(BROADCAST_PLAYLIST_SAVED);
                    answer.addCategory(Intent.CATEGORY_DEFAULT);
                    answer.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(answer);
                    broadcastError = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError = true;
                }
            }
            else {
                return;
            }
        }

        // Reached both for invalid input and for an IOException from save.
        if(broadcastError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so by the time a broadcast follows,
     * getStatus in other components already returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(OBJECT_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status first for it to appear in the
     * EXTRA_STATUS extra.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent answer = new Intent();
        answer.setAction(BROADCAST_ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) answer.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) answer.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a write in progress can finish; a loader
        // that is loading and still running or pending is marked CANCELLED.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if(builder != null && (builder.isRunning() || builder.isPending()))builder.cancel();

        super.onDestroy();
    }


}
