/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each step writes a status to SharedPreferences, so other
 * components can read it through the static helpers without binding to the service. A loaded or
 * expanded playlist is kept in a static field that later expand and save requests use as their
 * input, so an expand or save needs an earlier load or expand. Cancel requests arrive in
 * onStartCommand on the main thread and set volatile flags that the worker checks.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app830305.Playlist.PlaylistBuilder;
import com.mivorio.dev710560.app830305.Playlist.PlaylistLoader;
import com.mivorio.dev710560.app830305.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364586_PlaylistManager extends IntentService {
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Shared by the action names and broadcast names, so a receiver can build any broadcast name
	 * from this prefix.
	 */
	public static String getPlaylistPrefix()
	{
		return "com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.";
	}
	
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364586.PlaylistManager";

	/**
	 * Action names select the branch in onHandleIntent; ACTION_CANCEL is also checked in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = getPlaylistPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPlaylistPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPlaylistPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getPlaylistPrefix() + "action.SAVE";

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";

	//Errors
	public static final String BROADCAST_ERROR = getPlaylistPrefix() + "broadcast.ERROR";

	//Load broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = getPlaylistPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPlaylistPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	//Expand broadcasts
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPlaylistPrefix() + "broadcast.PLAYLIST_EXPANDED";

	//Save broadcasts
	public static final String BROADCAST_PLAYLIST_SAVED = getPlaylistPrefix() + "broadcast.PLAYLIST_SAVED";

	//Statuses
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while the worker thread reads them in onHandleIntent.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	
	/**
	 * Set only by a cancel request; load and expand check it after their work finishes or before
	 * it starts.
	 */
	private volatile boolean cancelled;
	

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364586_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Static, so it outlives this service instance; expand and save read it as their source
	 * playlist.
	 */
	private static Playlist currentPlaylist;

	public Audio364586_PlaylistManager() {
		super("Audio364586_PlaylistManager");
	}

	/**
	 * Returns null on cancel, failure, staleness or an exception, and in each case the reason is
	 * left in status for the caller's broadcast. Example: startTime 10000, timestamp 4000, maxAge
	 * 5000 gives age 6000, so the playlist is marked STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long startTime;
				startTime = System.currentTimeMillis();
				loader.load(this, filename);

				// A failed or cancelled load returns without changing status, so it stays LOADING.
				if (loader.isCancelled() || loader.hasFailed() == true) {
					return playlist;
				} else {
					// A positive maximum age rejects saved playlists that are too old
					long age = startTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				// The playlist is built only after the age check passes, and the audio service is
				// told before onHandleIntent broadcasts.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
        		AudioService.onPlaylistLoaded(playlist);				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context even when this service is not
	 * running; UNKNOWN means nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a PlaylistStatus constant name.
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist _playlist) {
		currentPlaylist = _playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Writes through a PlaylistLoader built around the playlist; a null playlist or a null or
	 * empty filename gives ERROR_SAVING plus an error broadcast with no write attempted.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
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
			// SAVED is sent only after save returns without an IOException.
			localBroadcastManager.sendBroadcast(broadcastIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so tearing down the service does not cut off a
		// save in progress.
		if ((status != PlaylistStatus.SAVING) && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs one queued intent at a time on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to 86400000 ms, which is 24 hours;
				// createLoadIntent always sends 0.
				Long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel sends an error
					// broadcast even if a playlist was loaded.
					if (cancelled == true || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Status here tells receivers why loading failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed or was cancelled
						// without an exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion keeps the source playlist's id, folder and metadata and takes its
				// tracks from four string-array resources named by the intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Saved before the builder runs so error broadcasts can name the source playlist.
				String playlistId = source.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test, so a true save flag then
				// reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				Playlist playlist = null;
				if (cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						builder = new PlaylistBuilder(source.id,
								source.folder);
						if (builder != null) {
							String[] files = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// Metadata is carried over from the source, and only the tracks
							// come from resources.
							builder.description = source.description;
							builder.author = source.author;
							builder.imageUrl = source.imageUrl;
							builder.link = source.link;
							playlist = builder
									.addTracks(files, titles,
											descriptions,
											trackTypes).build();
						}
					}
				}
				
				// Checked after build because a cancel can arrive while the builder runs; a
				// builder cancelled during the build gives CANCELLED_EXPANDING even if a playlist
				// came back.
				if (builder == null || !builder.isCancelled()) {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
            			AudioService.onPlaylistExpanded(source);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so receivers get EXPANDED and
						// then SAVED or an error as separate broadcasts.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Keeps the in-memory status for broadcasts and stores the same value under "STATUS" for
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences prefs;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", _status.name());
				// commit writes synchronously, so getStatus on another thread sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Always includes the current status name; the filename and playlist id are added only when
	 * present.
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
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * load or expand is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// The cancel intent is still passed to super and queued afterward, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
