/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It reports
 * each outcome through local broadcasts. Requests run one at a time. A load stores its result in a
 * static current playlist, and expand and save then work on that playlist. Each step writes its
 * status both to a field and to SharedPreferences, so other components can query it through the
 * static status methods. A cancel request is handled on the main thread in onStartCommand, which
 * sets the volatile fields that the worker checks.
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

public class Audio364576_PlaylistManager extends IntentService
{
	private static final String	PLAYLIST_MANAGER_ACTION_PREFIX = 
			"com.mivorio.dev710560.app830305.Audio364576.PlaylistManager.";
	
	private static final String	PLAYLIST_MANAGER_PREF_FILE_NAME = 
			"com.mivorio.dev710560.app830305.Audio364576.PlaylistManager";
	
	private static final String	PLAYLIST_MANAGER_EXTRA_PREFIX = 
			"com.mivorio.dev710560.app830305.PlaylistManager.extra.";

    private static final String	ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    
    private static final String PLAYLIST_MANAGER_LOADED_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    private static final String PLAYLIST_MANAGER_NOT_LOADED_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String PLAYLIST_MANAGER_EXPANDED_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    private static final String PLAYLIST_MANAGER_SAVED_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * 24 hours (24 × 60 × 60 × 1000 ms). It applies only when a load intent has no max-age extra;
     * createLoadIntent always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. savePlaylist also reuses it to hold the saving loader.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Once set by a cancel request, it stays true for the rest of this service instance.
	 */
	private volatile	boolean	cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared between requests: a load or
	 * expand sets it, and expand and save read it.
	 */
	private static Playlist	currentPlaylist;
	
	public Audio364576_PlaylistManager() 
	{
		super("Audio364576_PlaylistManager");
	}
	
	// ========================================
	// Static members

	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio364576_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet.
	 * valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_NAME, 0);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	// ========================================
	// Non-static members
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// While saving, the loader field holds the saving loader from savePlaylist, and it is left
		// running. A pending or running load loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// IntentService delivers intents here one at a time on its worker thread, so a load,
			// expand and save queued in that order run in that order.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName))
				{
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation can come from the flag set in onStartCommand or from the
					// loader's state. The expander checked here may be left over from an earlier
					// expand in the same service instance.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}				
					else
					{
						if (playlist == null)
						{
							final Intent notFoundIntent = new Intent();
							notFoundIntent.setAction(PLAYLIST_MANAGER_NOT_LOADED_BROADCAST_ACTION);
							notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING. If the loader failed it is ERROR_LOADING.
							notFoundIntent.putExtra(EXTRA_STATUS, status.name());
							notFoundIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notFoundIntent);
						}
						else
						{
							if (playlist != null)
							{
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(PLAYLIST_MANAGER_LOADED_BROADCAST_ACTION);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the current playlist before
								// receivers hear about it, so they can fetch it with
								// getCurrentPlaylist.
								Audio364576_PlaylistManager.setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				final Playlist otherPlaylist = Audio364576_PlaylistManager.getCurrentPlaylist();
				if (otherPlaylist != null)
				{
					final String playlistId = otherPlaylist.id;
					// Missing extras default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAfterExpandFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null name still reads the flag, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(saveAfterExpandFileName) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, otherPlaylist.id);
						return;
					}
					else if (otherPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The builder copies the current playlist's id, folder and metadata;
							// the tracks added here come from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(otherPlaylist.id, otherPlaylist.folder);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.author = otherPlaylist.author;
								expander.imageUrl = otherPlaylist.imageUrl;
								expander.description = otherPlaylist.description;
								expander.link = otherPlaylist.link;
								result = expander
										.addTracks(files, titles, descriptions, types)
										.build();
							}
							else
							{
								result = null;
							}
						} 
						else
						{
							result = null;
						}
					}
					
					// The builder may have been cancelled from the main thread while the tracks
					// were being built. In that case the result is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the playlist as it was before expanding. Only
						// afterwards is the current playlist replaced by the expanded one.
						AudioService.onPlaylistExpanded(otherPlaylist);
						if (result != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_MANAGER_EXPANDED_BROADCAST_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio364576_PlaylistManager.setCurrentPlaylist(result);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so status moves EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(result, saveAfterExpandFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Expanding needs a current playlist from an earlier load. Without one, the
					// error broadcast carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}					
				return;
			}
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the current playlist is. A null playlist or missing file name
				// ends in ERROR_SAVING.
				savePlaylist(Audio364576_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action))
			{
				// The cancel was already acted on in onStartCommand before this intent was queued.
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread, so the work in progress on the worker thread sees the cancel at
		// once rather than after it finishes. The intent is still passed to super and queued.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the file loads and is young enough; otherwise it returns null
	 * and leaves the reason in status. If the loader is cancelled without failing, status stays
	 * LOADING and the caller detects the cancellation.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// A non-positive maximum age accepts a file of any age
				long fileAge = now - loader.timestamp;
				// fileAge >= 0 rejects timestamps later than now. Example: with the 86,400,000 ms
				// default and a file stamped 90,000,000 ms before now, fileAge exceeds the
				// maximum, so status becomes STALE and null is returned.
				if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
				{
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}	
			}
			catch (FileNotFoundException exc)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * The playlist is wrapped in a new loader, which is stored in the loader field and so reached
	 * by the cancel paths. sent becomes true only after save returns, so an IOException or invalid
	 * input falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean sent = false;
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sent = true;
					final Intent saveIntent = new Intent();
					saveIntent.setAction(PLAYLIST_MANAGER_SAVED_BROADCAST_ACTION);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(saveIntent);
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		if (!sent)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Updates the field first, because broadcastError reads it. commit writes synchronously, so
	 * getStatus in other components sees the new value before any broadcast for this step is sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers set the status before calling. The
	 * file name and id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
