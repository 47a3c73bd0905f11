/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is written to private shared preferences, so static helpers can read
 * it from any context, and each outcome is sent as a local broadcast. Loading reads a stored
 * playlist with a PlaylistLoader and rejects it when it is older than the requested age. Expanding
 * builds a new playlist from the current one plus four string-array resources and may then save
 * it, while saving writes the current playlist. Expand and save read the static currentPlaylist,
 * which a successful load or expand (or setCurrentPlaylist) fills in. A CANCEL intent is caught in
 * onStartCommand, which flags the volatile loader and builder fields that the worker checks.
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

public class Audio364592_PlaylistManager extends IntentService {

	public Audio364592_PlaylistManager() {
		super("Audio364592_PlaylistManager");
	}

	/**
	 * The action and broadcast strings used here begin with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAge > 0, so any
	 * stored playlist is accepted; without this extra onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.action.LOAD", null, context, Audio364592_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, with the matching status set. A
	 * cancelled load that has not failed also returns null but leaves the status at LOADING, so
	 * the caller can record the cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With currentTime 10000 and timestamp 4000 the age is 6000, which exceeds a
					// maxAge of 5000 and marks the file STALE; a timestamp later than currentTime
					// gives a negative age, which is also treated as stale.
					long fileAge = currentTime - loader.timestamp;
					// a stored playlist older than maxAge is not used
					if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Only a completed write returns early after the PLAYLIST_SAVED broadcast. A null playlist, a
	 * null or empty filename, or an IOException all reach ERROR_SAVING and an error broadcast. The
	 * loader field now holds the saving loader, and onDestroy leaves it unflagged while the status
	 * is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent messageIntent = new Intent();
				messageIntent.setAction("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.broadcast.PLAYLIST_SAVED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(messageIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the committed preference rather than the instance field, so static callers see the
	 * status last written by whichever instance ran; returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusText = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			statusValue = PlaylistStatus.valueOf(statusText);
		}
		return statusValue;
	}

	/**
	 * Updates both the volatile field, which broadcasts and onDestroy read, and the preference;
	 * commit() writes synchronously, so the value is stored before the worker moves on.
	 */
	private void setStatus(PlaylistStatus statusArg) {
		status = statusArg;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which failure happened; the filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			messageIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(messageIntent);
	}

	static Playlist getCurrentPlaylist() {
		return
				currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return
				(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusValue = getStatus(context);
		return (statusValue == PlaylistStatus.LOADING
				|| statusValue == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusValue = getStatus(context);
		return (statusValue == PlaylistStatus.SAVING
				|| statusValue == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load or expand that is still running or pending is flagged cancelled, but a loader is not
	 * flagged while the status is SAVING, so a save in progress is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Cancellation is checked before the result, so a cancel flag or a cancelled
					// loader or builder wins over a playlist that was returned.
					Playlist playlist = loadPlaylist(filename, maxAge);
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.broadcast.PLAYLIST_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							messageIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
							messageIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(messageIntent);
						}
					}
					else {
						// Here the playlist is null without any cancellation, and the STATUS extra
						// carries whatever loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
						Intent messageIntent = new Intent();
						messageIntent.setAction("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS", status.name());
						messageIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(messageIntent);
					}
				}
			}
			else if ("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = basePlaylist.id;
					// All four resource ids are expected in the intent; the 0 default is not a
					// valid resource id, and getStringArray throws Resources.NotFoundException for
					// it.
					int filesResId = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean save = false;
					String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
					// A save is only requested when the filename is not empty; savePlaylist still
					// rejects a null filename with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A CANCEL that arrived before this point skips the build, and the return
					// skips the rest of the result handling.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The builder is kept in a field so that onStartCommand and onDestroy
							// can cancel it while addTracks or build is running.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The base playlist's entries are put on the builder before
								// addTracks adds the resource arrays.
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.link = basePlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder takes priority over any playlist it may have produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the base playlist, and currentPlaylist switches to
						// the expanded one only just before the broadcast goes out.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							messageIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(messageIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners learn of the
						// expansion even if the save then fails with ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
				// Saves the static current playlist; if nothing has been loaded or expanded it is
				// null, and the result is ERROR_SAVING.
				savePlaylist(Audio364592_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if ("com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL flags the running
	 * worker at once instead of waiting behind queued work. The CANCEL intent is still passed to
	 * super and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.mivorio.dev710560.app830305.Audio364592.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

	/**
	 * Static, so it is shared by every instance and outlives the service for as long as the
	 * process lives.
	 */
	private static Playlist
			currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

}
