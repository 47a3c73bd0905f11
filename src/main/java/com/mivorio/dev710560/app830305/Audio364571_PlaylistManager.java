/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a status name to private shared
 * preferences that other components can poll through the static status helpers. A load reads a
 * file with a PlaylistLoader and rejects it as stale when it is older than a maximum age. An
 * expand rebuilds the current playlist from four string-array resources with a PlaylistBuilder and
 * can go on to save it, while a save writes the current playlist through a loader. Cancel requests
 * arrive on the main thread in onStartCommand and mark the volatile loader, builder and flag,
 * which the worker checks after its long steps.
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

/** Manages loading, expanding (creating a playlist from resource string arrays), and saving a playlist
 * in a background IntentService. Results are reported as local broadcasts, and the current status is
 * kept in shared preferences.
 */
public class Audio364571_PlaylistManager extends IntentService {
    /**
     * Replaced on each load and each save, and read from the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * service instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name, so it must be updated before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The currently loaded playlist.
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; applies only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24h

    public Audio364571_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio364571_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets the max age to 0, and loadPlaylist only checks age when the limit is above zero, so
     * files built through this intent are never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio364571_PlaylistManager.class);
        intent.setAction(Audio364571_PlaylistManager.ACTION_LOAD);
        intent.putExtra(Audio364571_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio364571_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or an I/O error. Cancel and plain failure set no
     * status here, leaving whatever the caller set before.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before the load, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // Loading cancelled.
                } else if (loader.hasFailed()) {
                    // Loading failed.
                } else {
                    long ageMillis = now - loader.timestamp;
                    // Example with the 24h default: a timestamp 30h old gives ageMillis
                    // 108,000,000, above 86,400,000, so STALE; a timestamp in the future gives a
                    // negative age and is also stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // The loaded file is too old.
                        errorStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader field, so while saving the loader is left alone and the write
        // is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The state is written directly; the worker sees it through isCancelled once load
                // returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio364571_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // pending work.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets the 24h default; one made by createLoadIntent
                // carries 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel during loading wins
                // over any result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
	            	if (playlist != null) {
		            	// Send a broadcast to all listening activities and services.
		            	Intent doneIntent = new Intent();
		                doneIntent.setAction(Audio364571_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Stored before the broadcast is sent, so receivers that call
		                // getCurrentPlaylist see the new playlist.
		                setCurrentPlaylist(playlist);
		                doneIntent.putExtra(Audio364571_PlaylistManager.EXTRA_FILENAME, filename);
		                doneIntent.putExtra(Audio364571_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(doneIntent);
	            	}
            	} else {
            		// Send a broadcast to all listening activities and services indicating that the playlist was not loaded.
	            	Intent doneIntent = new Intent();
	                doneIntent.setAction(Audio364571_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries the status name so receivers can tell STALE or NOT_FOUND apart from
	                // other outcomes.
	                doneIntent.putExtra(Audio364571_PlaylistManager.EXTRA_STATUS, status.name());
	                doneIntent.putExtra(Audio364571_PlaylistManager.EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(doneIntent);
            	}
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding needs an already loaded playlist; without one it fails with
                // ERROR_EXPANDING and an error broadcast carrying no filename or id.
                Playlist oldPlaylist = getCurrentPlaylist();
                String playlistId;
                boolean saveAfterExpanding = false;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each id defaults to 0 when absent and is later passed to getStringArray, so
                    // callers must supply valid string-array resource ids.
                    int filesResId = intent.getIntExtra(Audio364571_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio364571_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio364571_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio364571_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio364571_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename is null, which passes this check; the save flag is then
                    // read, and savePlaylist rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Audio364571_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The rebuilt playlist keeps the old id and folder, and the lines
                            // below copy over the old description, image URL, author and link.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.link = oldPlaylist.link;
                                playlist = expander.addTracks(files, titles, descriptions,
                                                      trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after build returns, so a cancel that arrived during addTracks or build
                // produces a cancellation broadcast and no result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
	            	if (playlist != null) {
	            		// Send a broadcast to all listening activities and services.
		            	Intent doneIntent = new Intent();
		                doneIntent.setAction(Audio364571_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                setCurrentPlaylist(playlist);
		                doneIntent.putExtra(Audio364571_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(doneIntent);
	            	}
                    if (saveAfterExpanding) {
                        // Runs inline on the worker thread, so the saved or error broadcast
                        // follows the expanded broadcast for the same intent.
                        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current now; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
            else if(ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Each path ends with one broadcast: success returns early after PLAYLIST_SAVED; a null
     * playlist, an empty or null filename, or an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Builds a loader around the playlist for writing; being in the loader field,
            // onStartCommand can still mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(Audio364571_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(Audio364571_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(doneIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns readStatus in another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // This preferences name and the key must match those read in readStatus.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager", Audio364571_PlaylistManager.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(Audio364571_PlaylistManager.BROADCAST_ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so every caller calls setStatus first to report the right error.
        doneIntent.putExtra(Audio364571_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            doneIntent.putExtra(Audio364571_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            doneIntent.putExtra(Audio364571_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(doneIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored names come only from setStatus, so valueOf gets a name that exists in
                // PlaylistStatus.
                storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return storedStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component without a handle to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus  == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.";
    }

    /**
     * getActionPrefix returns a constant literal, so these fields get the full prefix even though
     * they are declared after it.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions and are private, so other classes can
     * only build intents that use them through createLoadIntent.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
