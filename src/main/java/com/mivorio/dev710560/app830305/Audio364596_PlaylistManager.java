/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by intents whose actions and extras are the constants declared here. Results go out as
 * local broadcasts, and the playlist from the last successful load or expand is kept in a static
 * field that other classes read through getCurrentPlaylist. Each step also records its status in
 * shared preferences, so the static isLoading, isSaving and isExpanding helpers can check progress
 * from any context. Cancel intents are intercepted in onStartCommand on the main thread, which
 * sets flags that the worker thread checks between steps.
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

public class Audio364596_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830305.PlaylistManager.extra.";

    private static final String PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364596.PlaylistManager";
    
	/**
	 * ACTION_PREFIX is a compile-time constant, so getActionPrefix already returns it while these
	 * static fields are being initialised.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Static, so it outlives any one service instance. It is replaced only after a load or expand
	 * succeeds.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * fileTask holds the loader during a load and the saver during a save. Both tasks are volatile
	 * so that onStartCommand and onDestroy on the main thread see the task the worker thread is
	 * running and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader fileTask = null;
	private volatile Playlist.PlaylistBuilder expandTask = null;
	private volatile boolean cancelled = false;
	
	public Audio364596_PlaylistManager() {
		super("Audio364596_PlaylistManager");
	}
	
	
	/*
	 * Methods to support IntentService
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


    @Override
    public void onDestroy() {
    	// During SAVING, fileTask is the saver created in savePlaylist, so it is left to finish.
    	// Only a pending or running load is marked cancelled.
    	if ((status != PlaylistStatus.SAVING) && (fileTask != null)) {
    		if (fileTask.isPending() || fileTask.isRunning()) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) expandTask.cancel();
        super.onDestroy();
    }
    

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		Playlist newPlaylist = null;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is one day, 1000*60*60*24 = 86,400,000 ms. A value of 0 turns off the
			// age check in loadPlaylist.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
			Playlist playlist = null;
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAge);

			// This is checked after the load returns, so a cancel that arrives during the load
			// reports CANCELLED_LOADING even if the file was read. In that case currentPlaylist
			// stays unchanged.
			if ((cancelled) || 
				((fileTask != null) && fileTask.isCancelled()) ||
				((expandTask != null) && expandTask.isCancelled())) 
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING. It stays LOADING when the loader itself was cancelled or failed,
			// because loadPlaylist returns null without setting a status in that case.
			if (playlist == null) {
				Intent broadcast= new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					Intent broadcast= new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
			return;

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			// The original is read into a local once, so later writes to the static field cannot
			// swap it out in the middle of the expand.
			Playlist orig = currentPlaylist;
			if (orig == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = orig.id;

			Resources res = null;

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, and !"".equals(null) is true. If the boolean extra is
			// set, savePlaylist then receives null and reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, orig.id);
				return;
			} else if (orig != null) {
				res = getResources();
				if (res != null) {
					// The builder reuses the original id and folder and, below, its metadata. The
					// tracks it gets come only from the four string-array resources named by the
					// intent.
					this.expandTask = new Playlist.PlaylistBuilder(orig.id, orig.folder);
					if (this.expandTask != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expandTask.description = orig.description;
						expandTask.author = orig.author;
						expandTask.imageUrl = orig.imageUrl;
						expandTask.link = orig.link;

						newPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// The builder may have been cancelled from the main thread while it was adding tracks.
			// Any playlist it built is then thrown away and is not published.
			if ((this.expandTask != null) && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The original playlist is passed here, before currentPlaylist is replaced by the
				// expanded one.
				AudioService.onPlaylistExpanded(orig);
				
				if (newPlaylist != null) {
					Intent broadcast= new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				
				// The save runs on this same worker thread after the expanded broadcast has been
				// sent, so listeners hear of the expansion before the save result.
				if (saveAfter) savePlaylist(newPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			return;

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// Saves whatever is current when this intent is handled. If nothing has been loaded or
			// expanded, the value is null and savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

			return;

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}

	}

	/**
	 * Returns the playlist only when the file loads, the loader was neither cancelled nor failed,
	 * and the file's timestamp is within maxAgeMillis. Otherwise it returns null and records the
	 * reason in the status where there is one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		this.fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null) {
			return null;
		}

		try {
			// The time is taken before the load, so the time spent reading the file does not count
			// towards the file's age.
			final long currentTime = System.currentTimeMillis();
			fileTask.load(this, filename);
			if (fileTask.isCancelled() || fileTask.hasFailed()) {
				return null;
			}
			final long fileAgeMillis = currentTime - fileTask.timestamp;
			// Example with the default maxAge: a file written 90,000,000 ms ago gives 90,000,000 >
			// 86,400,000, so it is STALE. A timestamp in the future gives a negative age, which is
			// also treated as STALE.
			if ((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = fileTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;

		} catch (FileNotFoundException fileNotFound) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}


	/*
	 * Methods to set status
	 */
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		 // The status is read from preferences rather than from the field, so callers without a
		 // reference to the running service still see the last recorded state.
		 SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, 0);
		 if (prefs != null && prefs.contains("STATUS")) {
			 String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			 return PlaylistStatus.valueOf(status);
		 }
		 return PlaylistStatus.UNKNOWN;
	 }
	
		
	/**
	 * The field is updated first so that broadcasts built on this thread use the new status.
	 * commit() writes synchronously, so a getStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	
	/*
	 * Methods to send status messages
	 */
	
	private void broadcastError(String filename, String playlistId) {
		// The filename and playlist id are attached only when they are non-null, so receivers
		// should check for the extras before reading them.
		Intent broadcast= new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	
	/*
	 * Other Methods
	 */
	
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || 
			(filename == null) ||
			("".equals(filename))) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set again here because this method is also reached from an expand, where the
		// status was EXPANDED.
		setStatus(PlaylistStatus.SAVING);

		// This replaces the field with a saver, which is why onDestroy skips cancelling fileTask
		// while the status is SAVING.
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null) {
			return;
		}

		try {
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Notify listeners of the result
			Intent broadcast= new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(broadcast);

			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364596_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, so a load started through this helper
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while onHandleIntent is still busy with earlier work. The cancel intent
			// is still passed to super and queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null)  {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
			
		}

		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts here as well as in isLoading, because an expand can end in a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.EXPANDING));
	}
	
}
