/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, picking the job
 * from the action string of each incoming intent. Each step records its progress as a
 * PlaylistStatus, both in a volatile field and in a private SharedPreferences file, so static
 * helpers such as getStatus and isLoading can read it from any ContextWrapper without a service
 * instance. Results reach the app as local broadcasts (loaded, not loaded, expanded, saved,
 * error). A loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * requests read. A CANCEL intent is caught in onStartCommand, before it is queued, so it can flag
 * work already running on the worker thread.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364572_PlaylistManager extends IntentService {
	
	/**
	 * Shared root for both the request actions and the BROADCAST_ACTION_* values; getActionPrefix
	 * exposes it so receivers can match on it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830305." + "Audio364572" + ".PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * The four *_RES_ID extras carry string-array resource ids read by EXPAND; each defaults to 0
	 * when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Key under which setStatus stores the enum name and getStatus parses it back with valueOf.
	 */
	private static final String PROPERTY_STATUS = "STATUS";
	
	/**
	 * broadcastError copies this field into EXTRA_STATUS, so every path sets the status before
	 * sending an error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand runs on the main thread and touches these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only set, to true, by a CANCEL intent; checked after a load returns and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance; set by a successful load, a successful
	 * expansion, or setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio364572_PlaylistManager() {
		super("Audio364572_PlaylistManager");
	}

	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test requires
	 * maxAgeMillisecs > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364572_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// no age limit
		return intent;
	}
	
	// Load playlist from file, abandoning early if cancelled, and returning null if playlist is older than maxAgeMillisecs
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING; // Assume error, set properly below
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age compares the file's stored timestamp with the
				// moment loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure no status is written here, so the stored status stays
				// LOADING and null is returned.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or error, do nothing
				} else {
					// Example: now 100,000,000 and timestamp 10,000,000 give age 90,000,000, more
					// than the 86,400,000 daily default, so STALE. A negative age, from a
					// timestamp in the future, is stale too.
					long age = now - loader.timestamp;
					if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
						// Playlist too old
						newStatus = PlaylistStatus.STALE;
						setStatus(newStatus);
					} else {
						playlist = loader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
						// AudioService hears of the playlist here; onHandleIntent stores it in
						// loadedPlaylist and broadcasts afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported by onHandleIntent through the NOT_LOADED broadcast,
				// not as an error.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // Default
		
		// Same file name and mode 0 (MODE_PRIVATE) as setStatus; both must match for the status to
		// be shared.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager", 0);
		if (preferences != null) {
			if (preferences.contains(PROPERTY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(preferences.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, because an expansion can end in a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename is reported as ERROR_SAVING with no
		// attempt to write.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved; onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				// The saved broadcast carries only the filename, not the playlist id.
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PROPERTY_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must cope with either
	 * extra missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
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
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast path can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Loads are cancelled on teardown unless a save is under way; an expansion is cancelled in
		// every case.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading, but allow saves to continue
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 hours applies only when the extra is absent; createLoadIntent always supplies
				// 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	// Default is 24 hours
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled, set the status and return
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
						// Not cancelled, but playlist failed to load, gone stale, or not found
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds STALE, NOT_FOUND, ERROR_LOADING or LOADING, according
						// to the path loadPlaylist took, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {	// playlist != null
						// Playlist is good
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getLoadedPlaylist
							// sees the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				// Expansion works on whatever an earlier load or setLoadedPlaylist left in the
				// static field.
				Playlist playlist = Audio364572_PlaylistManager.getLoadedPlaylist();
				if (playlist == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					
					// Expand playlist
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag set and a filename that is not empty; a null filename passes
					// this test but savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist expandedPlaylist = null;
					// Checked only once, before the builder exists; cancels that arrive later act
					// through expander.cancel().
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id and folder, copies its
							// metadata, then adds tracks from four parallel string arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder takes precedence over a null result when choosing the
					// outcome.
					if ((expander != null) && (expander.isCancelled())) {
						// Expanding was cancelled
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						// Expanding failed for some other reason
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} else {
						// Expanding successful
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						AudioService.onPlaylistExpanded(playlist);
						broadcastLoad: {
							if (expandedPlaylist == null) break broadcastLoad;
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before receivers are
							// told.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				status = PlaylistStatus.SAVING;
				setStatus(status);
				// Without a prior load, expansion or setLoadedPlaylist this is null, and
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = Audio364572_PlaylistManager.getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Save playlist
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, while a job may be running on the worker
        // thread; this is what lets CANCEL reach it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
				cancelled = true;
				// Writes the loader state directly, which the load in progress sees through
				// isCancelled.
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// Stop loading
				if (expander != null) expander.cancel();	// Stop expanding
				stopSelf();
        }
        // CANCEL intents are still queued; onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }
}
