/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, extending the
 * current playlist with tracks from string-array resources, and saving it to a file. The playlist
 * in use is kept in a static field, so it outlives a single service instance and other classes can
 * read or replace it. Each status change is stored both in a field and in SharedPreferences, which
 * the static helpers read. Results go out as local broadcasts carrying the filename, playlist id
 * or status name. A cancel intent is handled on the main thread in onStartCommand, so it can stop
 * the loader or builder that the worker thread is running.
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

public class Audio364577_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * always matches the value last written to preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by load and save, which each replace it; onStartCommand and onDestroy may mark it
	 * CANCELLED from the main thread while it runs.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and stays set for this service instance, so a later expand or
	 * load handled by it also reports cancellation.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio364577_PlaylistManager() {
        super("Audio364577_PlaylistManager");
    }

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, replacing the 24-hour default
	 * that onHandleIntent uses when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364577_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled or fails, the cache is stale, the file is missing or
	 * an IOException occurs. Example: with a max age of 86,400,000 ms and a file timestamp
	 * 90,000,000 ms old, the age exceeds the limit, so the status is STALE and the result is null.
	 * A negative age, meaning a timestamp in the future, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		boolean loadedCurrentPlaylist = false;
		
    	fileHandler = new Playlist.PlaylistLoader();
    	if (fileHandler != null) {
			try {
               	// The time is taken before load runs, so time spent loading does not count toward
               	// the file's age.
               	long currentTime = System.currentTimeMillis();
               	fileHandler.load(this, filename);
               	// If the loader was cancelled or failed, neither branch runs: the result stays
               	// null and the status stays LOADING, as set by the caller.
               	if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
               		if (maxAgeMillisecs > 0) {
               			long ageMillisecs = currentTime - fileHandler.timestamp;
               			if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
               				// Playlist cache is stale
               				setStatus(PlaylistStatus.STALE);
               				playlist = null;
               			} else
               				loadedCurrentPlaylist = true;
               		} else
               			loadedCurrentPlaylist = true;
               	}

           		if (loadedCurrentPlaylist) {
	               	playlist = fileHandler.getPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                // Send the loaded playlist to the AudioService
	                AudioService.onPlaylistLoaded(playlist);
           		}
			} catch (FileNotFoundException e) {
           		// This must come before the IOException clause because FileNotFoundException is a
           		// subclass; otherwise a missing file would be reported as ERROR_LOADING.
           		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
           		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
	}
	
	/**
	 * Reads the status saved by setStatus, so it works without a running service instance; it
	 * returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private static final String ACTION_BASE = "com.mivorio.dev710560.app830305.Audio364577.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    
    /**
     * Returns the same text as ACTION_BASE followed by a dot, which is how every ACTION_ constant
     * begins.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev710560.app830305.Audio364577.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    public static final String EXTRA_BASE = "com.mivorio.dev710560.app830305.PlaylistManager";
    static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";		// milliseconds old
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    
    public static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    
    /**
     * Also the preferences file name; mode 0 in getSharedPreferences is MODE_PRIVATE.
     */
    static final String PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364577.PlaylistManager";
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading here, so isLoading is true whenever isExpanding is.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING also counts as saving, since an expand can go on to save.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
        // Every broadcast depends on this manager; IntentService calls onCreate before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// What state are we in?
    	if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
	    	// A running or pending loader is marked cancelled unless the status is SAVING, so a
	    	// save in progress is not interrupted here.
	    	fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
	    	expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// Intents run one at a time on the worker thread, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 24 hours (86,400,000 ms).
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null filename gives an error broadcast with no filename extra; an empty one is
				// passed through as "".
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins even over a playlist that loaded successfully; this
					// includes a builder left cancelled by an earlier expand.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
						// We seem to have got cancelled!
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Notify anybody interested in this event
		            		Intent intentOut = new Intent();
		            		intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
		            		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The current playlist is replaced only after a successful load, just
		            		// before receivers are told.
		            		currentPlaylist = playlist;
		            		intentOut.putExtra(EXTRA_FILENAME, filename);
		            		intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(intentOut);
						}
					} else {
						// Report that the playlist could not be loaded
	            		Intent intentOut = new Intent();
	            		intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
	            		// ERROR_LOADING, or still LOADING when the loader failed or was cancelled.
	            		intentOut.putExtra(EXTRA_STATUS, status.name());
	            		intentOut.putExtra(EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(intentOut);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist an earlier load or setCurrentPlaylist
				// stored.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					if (cancelled) {
						// We seem to have got cancelled!
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the source playlist's id and folder and copies its
							// metadata below, then appends tracks from four parallel resource
							// arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								String[] extends_files = res.getStringArray(filesResId);
								String[] extends_titles = res.getStringArray(titlesResId);
								String[] extends_descriptions = res.getStringArray(descriptionsResId);
								String[] extends_track_types = res.getStringArray(trackTypesResId);

								// Generate the new/extended playlist
		            			expander.description = playlist.description;
		            			expander.author = playlist.author;
		            			expander.imageUrl = playlist.imageUrl;
		            			expander.link = playlist.link;
	            				newPlaylist = expander.addTracks(extends_files, extends_titles, extends_descriptions, extends_track_types).build();
							}
						}
					}
					
					// Checked again after building, because a cancel from onStartCommand can
					// arrive while addTracks or build is running.
					if (expander != null && expander.isCancelled()) {
						// We seem to have got cancelled!
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
        				if (newPlaylist != null) {
		            		setStatus(PlaylistStatus.EXPANDED);
		            		// Let the AudioService know the playlist was expanded
		            		AudioService.onPlaylistExpanded(playlist);
		            		// Notify anybody interested in this event
		            		if (newPlaylist != null) {
			            		Intent intentOut = new Intent();
			            		intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
			            		// The current playlist is set before the broadcast, so a receiver
			            		// calling getCurrentPlaylist sees the extended one.
			            		currentPlaylist = newPlaylist;
			            		intentOut.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		        				broadcastManager.sendBroadcast(intentOut);
		            		}
        					
							// The status then moves from EXPANDED to SAVING, and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
        				} else {
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        				broadcastError(null, playlistId);
						}
					}
				}

        	} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename leads to ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);

        	} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches a loader or
			// builder that is busy on the worker thread. The intent is still passed to super
			// below, and is ignored when onHandleIntent reaches it.
			if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (fileHandler != null)
		        	fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a new loader around the playlist and writes it to the file. Any invalid argument or
	 * IOException leaves saved false, which yields ERROR_SAVING and an error broadcast that
	 * includes the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	fileHandler = new Playlist.PlaylistLoader(playlist);
        	if (fileHandler != null) {
				try {
					fileHandler.save(this, filename);
	            	saved = true;
	                setStatus(PlaylistStatus.SAVED);
	                Intent intentOut = new Intent();
	        		intentOut.setAction(BROADCAST_PLAYLIST_SAVED);
	        		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
	        		intentOut.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(intentOut);
				} catch (IOException e) {
					e.printStackTrace();
	            }
        	}
    	}

        if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            // Notify anybody interested in this event
    		broadcastError(filename, null);
        }
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}
    
    /**
     * The status extra is read when this is called, so each caller sets the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intentOut = new Intent();
		intentOut.setAction(BROADCAST_ERROR);
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		intentOut.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intentOut.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intentOut.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intentOut);
    }
}
