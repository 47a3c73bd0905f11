/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with
 * the intent action choosing the work and extras carrying a filename, string-array resource ids,
 * an age limit and a save flag. Each request records its progress as a PlaylistStatus, both in a
 * field and in shared preferences, so other components can query it through the static helpers
 * without binding to the service. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved, or an error carrying the status name). A successful load or expand stores its
 * playlist in a static field, which later expand and save requests read as their input, so one of
 * them must run first. A cancel intent is acted on in onStartCommand, before it is queued, by
 * flagging the running loader or expander.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio364599_PlaylistManager extends IntentService {

    /**
     * All request and broadcast actions below are built on this prefix, which getActionPrefix
     * hands out so receivers can match the broadcast actions; extras use the separate prefix on
     * the next line.
     */
    private static final String ACTIONS_PREFIX = "com.mivorio.dev710560.app830305.Audio364599.PlaylistManager.";
    private static final String EXTRAS_PREFIX = "com.mivorio.dev710560.app830305.PlaylistManager.";

    /**
     * Request actions, dispatched in onHandleIntent; CANCEL is also acted on immediately in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";

    /**
     * Broadcast actions, sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";

    /**
     * FILENAME is read from requests and also echoed back on the loaded, not-loaded, saved and
     * error broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Age limit in milliseconds; zero or a negative value turns the staleness check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";

    /**
     * The status is persisted here as the enum constant name, in a private preferences file.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev710560.app830305.Audio364599.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    /**
     * Static, so it outlives any one service instance; set by a successful load or expand, or by
     * setCurrentPlaylist, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

    // For loading/saving playlist
    private volatile Playlist.PlaylistLoader loader;

    // For expanding playlist
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing clears it, so once set it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any request reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The name given to the worker thread.
     */
    public Audio364599_PlaylistManager() {
        super("Audio364599_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so a load started this way accepts a saved file
     * of any age; without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished and the data is fresh; then the status
     * becomes FRESH and AudioService is told. Stale data, a missing file or an I/O error set their
     * own status and return null; a cancelled or failed loader returns null with the status left
     * as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Kept in the field rather than a local so onDestroy and onStartCommand can cancel the
        // load in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist playlist = null;
        try {
            // The time is taken before loading, so age is measured from when the request started,
            // not from when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms before now, age
                // is 172800000, which exceeds the limit, so the result is STALE and null is
                // returned; a timestamp later than now gives a negative age and is also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException r) {
            // A missing file is reported as NOT_FOUND rather than an error; the caller passes this
            // status on in the not-loaded broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException r) {
            // Any other read failure becomes ERROR_LOADING, again with a null result.
            r.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Reads the persisted status, so it reports the last value written by any instance even when
     * the service is not running; it is UNKNOWN only when nothing was ever stored. The stored
     * string must be a PlaylistStatus constant name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets callers supply the playlist that a later expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes SAVING, then SAVED with a saved broadcast, or
     * ERROR_SAVING with an error broadcast if writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename))  {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

        // Replaces the field so onDestroy sees this loader; while the status is SAVING, onDestroy
        // leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
			// Status is written before the broadcast so a receiver that queries getStatus sees
			// SAVED.
			setStatus(PlaylistStatus.SAVED);
			
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(ACTION_PLAYLIST_SAVED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intentBroadcast);
            
        } catch (IOException r) {
			r.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a getStatus
     * call made right after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers compare only the persisted status, so they reflect whichever request last
     * wrote it.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this process, matching the receivers the broadcast actions
        // are meant for.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown a pending or running load is marked cancelled, except while the status is
        // SAVING, so a save through the same loader is not cut short; an active expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null 
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * The error broadcast always carries the current status name, which tells receivers which
     * failure or cancellation happened; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests arrive one at a time on the worker thread, so only one load, expand or save
        // runs per instance at any moment.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra defaults to 86400000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails before any loader is created, so the loader field
                // keeps whatever an earlier request left there.
                if (filename == null || "".equals(filename)) {
                // If no filename, send error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked through the flag and through the loader and expander
                    // states; the expander left over from an earlier expand request is checked as
                    // well.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // If not cancelled...

                        if (playlist != null) {

                            // If the playlist was loaded, send success broadcast
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intentBroadcast);
                            }
                        } else {
                            // If the playlist was not loaded, send not-loaded broadcast
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                            // the loader reported failure without throwing.
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intentBroadcast);
                        }

                    } else {
                        // Overwrites whatever status loadPlaylist set, so receivers see the
                        // cancellation rather than the load result.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Mark the playlist as expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Local variable to hold the expanded playlist
                Playlist playlist = null;

                // The current playlist is the source of the expansion
                Playlist sourcePlaylist = currentPlaylist;

                // Captured up front so every error broadcast below can name the source playlist.
                final String playlistId = sourcePlaylist != null ? sourcePlaylist.id : null;

                if (sourcePlaylist == null) {
                    // If the playlist is null, we've got an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    // Missing ids default to 0, which is not a valid resource id, so all four must
                    // be supplied as string-array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty-string filename turns saving off here; a null filename still
                    // lets saving run, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;

                    // A cancel received before this request began stops it before any resources
                    // are read.
                    if (cancelled) {
                        // If we've been cancelled, just send an error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else if (sourcePlaylist != null) {

                        // Grab the resources
                        Resources resources = getResources();
                        // If resources are unavailable, playlist stays null and the request ends
                        // below as ERROR_EXPANDING.
                        if (resources != null) {

                            // Set up the expander with the id and base folder of the source playlist
                            expander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id,
                                    sourcePlaylist.folder);

                            if (expander != null) {
                                // Grab the values from the resources
                                String[] files = resources.getStringArray(filesResId);
                                // The four arrays are passed to addTracks together, which pairs
                                // them into tracks.
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Pass some basic information about the source playlist to the expander (expanded playlist)
                                expander.author = sourcePlaylist.author;
                                // The expanded playlist inherits the source's author, description,
                                // image and shuffle mode; its id and folder came from the
                                // constructor.
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;

                                // Build and create the expanded playlist
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after building because a cancel arriving during the build only marks
                    // the expander, and the build can still return a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // If we've been cancelled, just send an error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        // We got an expanded playlist...
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service about the source playlist
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Send success broadcast
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on the expanded playlist is the current one, so a
                            // following save or expand works on it, not on the source.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentBroadcast);
                        }

                        // If we're saving after expanding...
                        if (saveAfterExpanding)
                            // ...do it
                            savePlaylist(playlist, filename);

                    } else {
                        // If there's no expanded playlist, we've got an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when resources were unavailable or the builder produced no
                        // playlist.
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
            // Mark the playlist as saving
                setStatus(PlaylistStatus.SAVING);

                // Grab the playlist we're going to save and the filename
                Playlist playlist = currentPlaylist;
                // Saves the current static playlist, whichever load, expand or setCurrentPlaylist
                // call set it last.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save it
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel - do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running instead of waiting its turn behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still active.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
