/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step as a status kept both in a field and in SharedPreferences, and sends result broadcasts
 * through LocalBroadcastManager. onHandleIntent chooses the work by action: LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the static current playlist
 * from four resource string arrays with Playlist.PlaylistBuilder and may then save it, and SAVE
 * writes the current playlist. The static helpers read the stored status, so other components can
 * query progress. A cancel request is acted on in onStartCommand on the main thread, which sets
 * flags and cancel states that the worker checks after each load or build.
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

public class Audio364575_PlaylistManager extends IntentService {
	/**
	 * Extra keys; EXTRA_FILENAME is used both in request intents and in result broadcasts, while
	 * EXTRA_STATUS and EXTRA_PLAYLIST_ID are only put on broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS";
	/**
	 * Request actions; LOAD, EXPAND and SAVE do their work in onHandleIntent, and CANCEL does its
	 * work in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.action.EXPAND";
	/**
	 * Broadcast actions, each sent through the local broadcaster with CATEGORY_DEFAULT added.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.broadcast.ERROR";
    /**
     * Written by the worker thread and read on the main thread in onDestroy; volatile makes each
     * write visible there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each request replaces these with new objects; volatile lets onStartCommand and onDestroy on
     * the main thread see the one the worker is using, so they can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE work on it, and other
     * components read or replace it through the static accessors.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    
/**
 * The name is given to the IntentService worker thread.
 */
public Audio364575_PlaylistManager() {
    	super("Audio364575_PlaylistManager");
    }
    
    /**
     * Creates an Intent that asks the PlaylistManager to load the given playlist file.
     */
    static Intent createLoadIntent(Context c, String filename) {
    	// A max age of 0L makes loadPlaylist accept a file of any age; without this extra,
    	// onHandleIntent would apply its one-day default.
    	final Intent intent = new Intent(c, Audio364575_PlaylistManager.class);
    	intent.setAction(ACTION_LOAD);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns the loaded playlist only if the load was neither cancelled nor failed and the file
     * is young enough; in every other case it returns null and leaves the reason in the status.
     * For example, with maxAge 3,600,000 and a timestamp two hours before now, the age is
     * 7,200,000, which is more than maxAge, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// Taken before load, so the age is measured from the start of the load.
    			final long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			// If the loader is cancelled, the status stays LOADING; if it has failed, the status
    			// becomes ERROR_LOADING. In both cases null is returned.
    			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    				// If the timestamp lies in the future, the age is negative, and that is
    				// treated as STALE whenever maxAge is positive.
    				final long playlistAge = now - playlistLoader.timestamp;
    				// A maxAge of zero or less accepts a playlist of any age.
    				if (maxAge <= 0L || (playlistAge >= 0L && playlistAge <= maxAge)) {
        				result = playlistLoader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService is given the playlist here, before the caller broadcasts
        				// PLAYLIST_LOADED.
        				AudioService.onPlaylistLoaded(result);
        			}
        			else 
        				setStatus(PlaylistStatus.STALE);
    			}
    			else if (!playlistLoader.isCancelled())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    		catch (FileNotFoundException e) {
    			// This catch must come before the IOException one, because Java rejects a catch
    			// for a subclass placed after its superclass.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return result;
    }
       
    /**
     * Reads the status that setStatus committed, so it works from any component even after the
     * service has stopped. It returns UNKNOWN if the key is absent, and valueOf throws if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364575.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		        status = PlaylistStatus.valueOf(statusName);  
			}
		}
		return status;
    }
    
    public static String getPrefsName() {
    	return "com.mivorio.dev710560.app830305.Audio364575.PlaylistManager.";
    }
    	
    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * If the playlist is null or the URI is null or empty, it fails with ERROR_SAVING at once; the
     * error broadcast then has no filename extra when fileUri is null. Otherwise the playlist is
     * wrapped in a new loader that replaces playlistLoader, and the SAVING status makes onDestroy
     * leave that loader alone.
     */
    private void savePlaylist(Playlist playlist, String fileUri) {
    	if (playlist == null || fileUri == null || "".equals(fileUri)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileUri, null);
    	}
    	else {    	  
	    	setStatus(PlaylistStatus.SAVING);
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader != null) {
	        	try {
					playlistLoader.save(this, fileUri);
					// SAVED is committed before the broadcast, so a receiver that calls getStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);
		        	// Broadcast an Intent to signal that the Playlist has been saved.
		        	final Intent intent = new Intent();
		    		intent.setAction(PLAYLIST_SAVED);
		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		intent.putExtra(EXTRA_FILENAME, fileUri);
		    		broadcaster.sendBroadcast(intent);
				} 
	        	catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileUri, null);
				}
	        }
    	}
    }
    
    /**
     * commit() writes the preference at once, so getStatus in another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830305.Audio364575.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Receivers learn the failure kind from the status extra, so each caller sets the status
     * before calling this; a null argument leaves its extra out.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
    }

    /**
     * Helper methods that <strong>Activities</strong> and <strong>Services</strong>
     * can use to discover information about the PlaylistManager.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers go by the stored status, so they report the last state written, even one left
     * behind by a service that stopped in the middle of a request.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	final PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	final PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
        
    @Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any broadcast; IntentService calls onCreate before it
		// delivers any intent to onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop loading and expanding work that is still running; a save is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		// The expander is cancelled whatever the status, because a build can still be running on
		// the worker thread.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) and applies only
				// when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				final Playlist loadedPlaylist;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel outranks a load that
					// succeeded and the result is reported as CANCELLED_LOADING. The expander left
					// over from an earlier EXPAND is checked too.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						// Broadcast an Intent to signal to the current Activity 
						// (if there is one registered for the broadcast) that
						// the Playlist has been loaded.
						final Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only when a load succeeds.
						currentPlaylist = loadedPlaylist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
			    	else {
				    	// Broadcast an Intent to signal to the current Activity (if there is 
			    		// one registered for the broadcast) that the Playlist has not been loaded.
			    		final Intent i = new Intent();
			    		i.setAction(PLAYLIST_NOT_LOADED);
			    		i.addCategory(Intent.CATEGORY_DEFAULT);
			    		// This is the status loadPlaylist left: STALE, NOT_FOUND or
			    		// ERROR_LOADING.
			    		i.putExtra(EXTRA_STATUS, status.name());
			    		i.putExtra(EXTRA_FILENAME, filename);
			    		broadcaster.sendBroadcast(i);
			    	}
				}
				else {
					// A null or empty filename fails without the loader ever being created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Taking a local copy keeps the expansion on one playlist even if
	        	// setCurrentPlaylist replaces the static one meanwhile.
	        	final Playlist playlist = currentPlaylist;
	        	if (playlist != null) {
		        	final String playlistId = playlist.id;
		        	// A missing extra gives 0, so the caller must supply all four resource ids for
		        	// getStringArray to succeed.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename passes this test; saving then reaches savePlaylist, which
		        	// reports ERROR_SAVING for the null URI.
		        	final boolean saveAfterExpanding = (!"".equals(filename) && 
		        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        	Playlist expanded = null;
		        	// When a cancel arrived before the build starts, this returns before any
		        	// expander or resource is touched.
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
		        		return;
		        	}
		        	else if (playlist != null) {
		        		final Resources res = getResources();
		        		if (res != null) {
		        			// The new builder keeps the old id and folder, takes the four metadata
		        			// fields below from the old playlist and gets its tracks only from the
		        			// resource arrays.
		        			playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
		        			if (playlistExpander != null) {
		        				final String[] files = res.getStringArray(filesResId);
		            			final String[] titles = res.getStringArray(titlesResId);
		            			final String[] descriptions = res.getStringArray(descriptionsResId);
		            			final String[] trackTypes = res.getStringArray(trackTypesResId);
		            			playlistExpander.shuffleMode = playlist.shuffleMode;
		    					playlistExpander.description = playlist.description;
		            			playlistExpander.repeatMode = playlist.repeatMode;
		            			playlistExpander.author = playlist.author;
		            			expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
		        	}
		        	// A build cancelled from the main thread is reported as cancelled even if
		        	// build() returned a playlist.
		        	if (playlistExpander != null && playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
		        	}
		        	else if (expanded != null) {
		        		setStatus(PlaylistStatus.EXPANDED);

		        		// Drop the cached tracks of the playlist that was expanded.
		        		AudioService.onPlaylistExpanded(playlist);
		        		
		        		if (expanded != null) {
		        			// Broadcast an Intent to signal to the current Activity 
		        			// (if there is one registered for the broadcast) that
		        			// the Playlist has been expanded.
		        			final Intent i = new Intent();
		        			i.setAction(PLAYLIST_EXPANDED);
		        			i.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The expanded playlist becomes the shared one before any save, so
		        			// later SAVE requests write the expanded version.
		        			currentPlaylist = expanded;
		        			i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		        			broadcaster.sendBroadcast(i);
		        		}
		        		
		        		// Saving happens after the EXPANDED broadcast, so the status moves on to
		        		// SAVING and then to SAVED or ERROR_SAVING.
		        		if (saveAfterExpanding)
		        			savePlaylist(expanded, filename);
		        	}
		    		else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
		    		}
	        	}
	        	else {
	        		// Without a current playlist there is no id to report, so neither extra is
	        		// sent.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	// savePlaylist sets SAVING again itself, or sets ERROR_SAVING at once if there is
	        	// no current playlist or filename.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand.
	        }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
		        cancelled = true;
		        if (playlistLoader != null)
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        	
	        	if (playlistExpander != null)
	        		playlistExpander.cancel();
		        this.stopSelf();
			}
		}
    	// Every intent, cancel included, is passed on to IntentService, which queues it for
    	// onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
}
