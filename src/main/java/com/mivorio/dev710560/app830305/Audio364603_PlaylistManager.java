/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step's status is written both to a
 * volatile field and to SharedPreferences, so other components can poll it through the static
 * readStatus helpers without binding. A load reads a file through Playlist.PlaylistLoader, checks
 * its age and publishes the result in the static currentPlaylist. An expand builds a new playlist
 * from that current one plus four string-array resources, and may then save it. A cancel request
 * is handled in onStartCommand on the main thread, which flips the shared cancel state of the
 * loader and builder that the worker thread is using.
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

public class Audio364603_PlaylistManager extends IntentService {
	/**
	 * Actions dispatched in onHandleIntent; ACTION_CANCEL is instead acted on in onStartCommand,
	 * before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.action.SAVE";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; NOT_LOADED
	 * and ERROR carry the status name under EXTRA_STATUS.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A value of 0 turns the staleness check off; when the extra is absent, a load uses a one-day
	 * limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * SharedPreferences file holding the persisted status under STATUS_KEY; getPrefix exposes it
	 * with a trailing dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364603.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel
	 * whichever loader or builder the worker thread currently holds.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance for as long as the process lives; a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audio364603_PlaylistManager() {
		super("Audio364603_PlaylistManager");
	}

	/**
	 * Max age 0 means a file of any age is accepted, unlike the one-day default used when the
	 * extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364603_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the
	 * loader reports cancelled or failed without throwing, status stays LOADING and the caller's
	 * cancel check decides.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// Taken before load, so time spent reading does not count toward the file's age.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					long playlistAgeMs = now - this.playlistStore.timestamp;
					// With maxAgeMs 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
					// the limit, giving STALE and null. A negative age, meaning a timestamp in the
					// future, is also stale.
					if (maxAgeMs > 0 && (playlistAgeMs < 0 || playlistAgeMs > maxAgeMs)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.playlistStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) { 
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads only the persisted value, so it works without a running service; an absent key gives
	 * UNKNOWN, and a stored name that is not a PlaylistStatus constant would make valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist, which is replaced after a successful load or expansion.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Null or empty input fails at once with ERROR_SAVING. Otherwise status becomes SAVED and a
	 * SAVED broadcast is sent, or, after an IOException, ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in playlistStore so a cancel can reach it; onDestroy leaves it alone while status
		// is SAVING.
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		boolean success = false;
		try {
			playlistStore.save(this, filename);
			success = true;
			this.setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		if (!success) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is delivered, so every later broadcast can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is not marked cancelled on destroy; a running or pending builder
		// always is.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored status lets other callers see that a load is running
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default one day = 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Any of the three cancel sources wins, even when a playlist was loaded; the
				// builder check covers one left from an earlier expand in this instance.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so a receiver calling getCurrentPlaylist sees the
						// new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The status name, such as STALE or NOT_FOUND, tells receivers why nothing was
					// loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each id defaults to 0 when absent, which is not a valid resource id, so callers
				// need to supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				Playlist expandedPlaylist = null;
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// Checked after building, because a cancel may arrive on the main thread while
				// expandPlaylist runs.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets ERROR_SAVING if there is no current playlist yet.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus in any component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * The new playlist keeps the id, folder and metadata of the source.
	 * Its tracks come from the four string-array resources.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		// A null Resources returns null, which the caller turns into ERROR_EXPANDING. The builder
		// is stored in a field before use so that a cancel can reach it.
		Resources res = getResources();
		if (res == null) {
			return null;
		}
		this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
		if (this.playlistExpander != null) {
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);
			this.playlistExpander.description = playlist.description;
			this.playlistExpander.author = playlist.author;
			this.playlistExpander.imageUrl = playlist.imageUrl;
			this.playlistExpander.link = playlist.link;
			Playlist expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			return expandedPlaylist;
		}
		else {
			return null;
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first, and every caller here
	 * does. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
