/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a saved playlist file
 * and rejects it when it is older than a given age. An expand rebuilds the shared current playlist
 * with tracks from four string-array resources and can then save it, while a save writes the
 * current playlist to a file. Each job records its status both in a field and in shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read progress from any
 * context. Cancel intents are caught in onStartCommand, ahead of the queue, and mark the running
 * loader or builder cancelled.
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

public class Audio364591_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names are built from this prefix, while the extra keys use their
	 * own fixed strings.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev710560.app830305.Audio364591.PlaylistManager."; };

	/**
	 * Key under which setStatus stores the status enum name and readStatus reads it back.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Only Day is used, as the default maximum playlist age for a load intent without that extra:
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long Minute = 60 * 1000;
	private static final long Hour = 60 * Minute;
	private static final long Day = 24 * Hour;

	// Constants
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Static, so the playlist outlives each service instance: a load or expand stores it, and a
	 * later expand or save, possibly in a new instance, reads it.
	 */
	private static Playlist currentPlaylist;

	// Variables
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio364591_PlaylistManager() {
		super("Audio364591_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as no age limit, unlike the one-day
	 * default applied when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364591_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
	 * or failed; the status field tells these cases apart for the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
        PlaylistStatus resultStatus;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {

			try {
				// The clock is read before loading, so the age compares the file's saved timestamp
				// with the moment the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMilliSecs = now - loader.timestamp;
					// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit, so the result is STALE and null. A negative
					// age, meaning a future timestamp, also counts as stale, and a limit of 0 or
					// less skips the check.
					if (maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from other I/O errors,
                // and listeners receive it in the NOT_LOADED broadcast's status extra.
                resultStatus = PlaylistStatus.NOT_FOUND;
                setStatus(resultStatus);
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(resultStatus);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364591.PlaylistManager", 0);

		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio364591_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Sends the SAVED broadcast only after the write succeeds. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean writeOK = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save loader, which it leaves
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					writeOK = true;
                    setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!writeOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830305.Audio364591.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

	/**
	 * Carries the current status so receivers can tell which step failed; the filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, because an expand may end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get an instance of the broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is under way, while a
		// running or pending builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		String action;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {				
				// Try to load the saved playlist from disk
                setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * Day);
				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// The cancel flag from onStartCommand, or a cancelled loader or builder,
					// overrides any result and is reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers
							// reacting to LOADED can start an expand or save on it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String currentPlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename other than the empty string;
					// savePlaylist then rejects a null filename.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								
								// The builder keeps the current playlist's id and folder and
								// copies its description, author, image URL and link, so only the
								// tracks come from the resources.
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
									expandedPlaylist = expander
											.addTracks(files, titles, descriptions, trackTypes)
											.build(); 
								}
							}
						}
					}

					// A cancel that arrived during the build takes precedence over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before listeners hear
							// about it.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// When a save follows, SAVED or ERROR_SAVING becomes the final stored
						// status instead of EXPANDED.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {				
                // savePlaylist sets SAVING again when its inputs are valid and otherwise
                // overwrites it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {				
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so it can flag the job the worker thread
		// is running now. The intent is still passed to super and queued, and stopSelf stops the
		// service, which leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
