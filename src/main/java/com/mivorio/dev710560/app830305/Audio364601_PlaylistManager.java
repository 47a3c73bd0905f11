/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast. Each step is also recorded as a PlaylistStatus in
 * shared preferences, so other components can poll progress through getStatus. A successful load
 * or expand stores its result in the static sharedPlaylist, which later expand and save requests
 * read; expanding or saving therefore needs an earlier successful load. Cancel intents are caught
 * in onStartCommand on the main thread and set volatile flags and loader or builder state, which
 * the worker thread checks between steps.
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

public class Audio364601_PlaylistManager extends IntentService {
	/**
	 * This preferences file holds only the status name under PREF_STATUS, so any ContextWrapper
	 * can read the status, not just the running service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364601.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = Audio364601_PlaylistManager.getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = Audio364601_PlaylistManager.getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = Audio364601_PlaylistManager.getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = Audio364601_PlaylistManager.getPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
		Audio364601_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
		Audio364601_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
		Audio364601_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
		Audio364601_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR_ACTION =
		Audio364601_PlaylistManager.getPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * In-memory copy of the last status passed to setStatus. Broadcasts read it, so it must be set
	 * before broadcastError is called. It is volatile because onStartCommand and onDestroy run on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here clears this flag, so after one cancel every later load or expand handled by
	 * this service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expand, or through setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it requires maxAge > 0), so a
	 * saved playlist of any age is accepted. Load intents without this extra default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio364601_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws for a string that is not a
	 * constant name, but setStatus only ever writes enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.";
	}
	
	public Audio364601_PlaylistManager() {
		super("Audio364601_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here because this runs on the main thread as soon as the intent
			// arrives, while onHandleIntent may still be busy with an earlier request. The cancel
			// intent is still passed to super and queued, but onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// After stopSelf, onDestroy also cancels any loader or builder that is still
				// pending or running, unless a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(Audio364601_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist newPlaylist = null;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The result is discarded if any of three sources shows cancellation: the
					// service flag, the loader's own state, or an expander cancelled during an
					// earlier expand. A discarded load is reported as CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers that call getSharedPlaylist see the new playlist.
								sharedPlaylist = newPlaylist;
								responseIntent.putExtra(EXTRA_FILENAME, filename);
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
						} else {
							// The status extra carries the reason recorded by loadPlaylist, such
							// as STALE, NOT_FOUND or ERROR_LOADING.
							final Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							responseIntent.putExtra(EXTRA_STATUS, status.name());
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Snapshot of the shared playlist. If nothing is loaded, the request is reported
				// as ERROR_EXPANDING with no filename or id.
				final Playlist oldPlaylist = sharedPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					// The caller must supply all four array resource ids. A missing extra reads as
					// 0, and getStringArray throws Resources.NotFoundException for an id that
					// names no array.
					final int filesResId = workIntent.getIntExtra(Audio364601_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = workIntent.getIntExtra(Audio364601_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = workIntent.getIntExtra(
							Audio364601_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = workIntent.getIntExtra(
							Audio364601_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = workIntent.getStringExtra(Audio364601_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test because !"".equals(null) is true;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						workIntent.getBooleanExtra(Audio364601_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before building starts ends the request here, without
					// touching the shared playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the old playlist's id and folder and copies
								// its metadata, so the expanded playlist replaces the old one
								// under the same id.
								playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = oldPlaylist.description;
									playlistExpander.imageUrl = oldPlaylist.imageUrl;
									playlistExpander.author = oldPlaylist.author;
									playlistExpander.link = oldPlaylist.link;
									final Playlist.PlaylistBuilder builder =
											playlistExpander.addTracks(files, titles, descriptions, trackTypes);
									newPlaylist = builder.build();
								}
							}
						}
					}
					
					// Checked after build because onStartCommand or onDestroy can cancel the
					// builder from the main thread while addTracks or build is running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the old playlist, before sharedPlaylist is swapped
						// below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							final Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = newPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						// The save runs within the same request, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist currently holds; if nothing is loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = sharedPlaylist;
				final String filename = workIntent.getStringExtra(Audio364601_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// While saving, playlistLoader is the saving loader created in savePlaylist, so it is not
		// cancelled here. Only a loader that is pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() ||
			playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				final long currentTimeinMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns null and leaves the status as LOADING; a failed load
				// returns null with ERROR_LOADING.
				if (playlistLoader.isCancelled())
					; // Work has been canceled.
				else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else {
					final long loadedTimeinMilliseconds = playlistLoader.timestamp;
					final long ageInMilliseconds = currentTimeinMilliseconds - loadedTimeinMilliseconds;
					// A negative age (a timestamp in the future) also counts as stale. Example:
					// with the one-day default of 86400000 ms, data saved 90000000 ms ago gives
					// STALE and null.
					if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 ||
						ageInMilliseconds > maxAgeInMilliseconds))
						setStatus(PlaylistStatus.STALE);
					else {
						// Only a fresh load returns a playlist and notifies AudioService.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Both a null playlist and a null or empty filename fall through to the ERROR_SAVING
		// broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(responseIntent);
				// Returning here skips the error report below, which an IOException falls through
				// to.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is the in-memory status, so callers set it first. The filename and playlist
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR_ACTION);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(responseIntent);
	}
}
