/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it back to a file, one queued intent at a time on its
 * worker thread. Each step records a status in a private SharedPreferences file, so the static
 * query methods can read it from any ContextWrapper. Results go out as local broadcasts that carry
 * the file name, playlist id or status name. The loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE intents use. CANCEL is caught in onStartCommand on the main
 * thread so it can reach a load or expansion that is already running.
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

public class Audio364583_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names build on this prefix, which getActionPrefix also returns to
     * callers.
     */
    private static final String PREFIX = "com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX + "action";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    /**
     * Extra keys use their own prefix, separate from the action and broadcast names.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830305.PlaylistManager.extra";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String STATUS = EXTRA_PREFIX + ".STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand sets this, and only to true, so once set every later intent handled by
     * this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
     * read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is shared by every later EXPAND
     * and SAVE intent.
     */
    private static Playlist currentPlaylist;

    public Audio364583_PlaylistManager()
    {
        super("Audio364583_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364583_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    /**
     * Returns the loaded playlist only when the load finished without cancel or failure and passed
     * the age check; otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	PlaylistStatus status;
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null)
        {
            try
            {
                // Time is taken before loading, so the file age is measured against when the
                // request started, not when reading ended.
                long beforeLoad = System.currentTimeMillis();
                this.store.load(this, filename);
                
                if (!this.store.isCancelled() && !this.store.hasFailed()) 
                {
	                long fileAge = beforeLoad - this.store.timestamp;
	                // A positive limit turns the age check on; a timestamp in the future gives a
	                // negative age and also counts as stale. For example, with a limit of 1000 and
	                // an age of 1500 the status becomes STALE and null is returned.
	                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
	                {
	                    this.setStatus(PlaylistStatus.STALE);
	                }
	                else
	                {
	                    // AudioService is told about the new playlist here, before onHandleIntent
	                    // broadcasts the loaded event.
	                    playlist = this.store.getPlaylist(this);
	                    this.setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file gets its own status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
            	status = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
                this.setStatus(status);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it works from any context, even when no instance of this
     * service exists.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return Audio364583_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers see a busy state during expansion as well.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
    	PlaylistStatus status = Audio364583_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper wrapper)
    {
    	PlaylistStatus status = Audio364583_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Null or empty arguments, or an IOException while writing, leave failed true, which sets
     * ERROR_SAVING and broadcasts an error with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean failed = true;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store == null)
            {
                return;
            }
            try
            {
                // failed is cleared only after save returns, so an exception skips both the SAVED
                // status and the saved broadcast.
                this.store.save(this, filename);
                failed = false;
                this.setStatus(PlaylistStatus.SAVED);
                Intent local = new Intent();
                local.setAction(Audio364583_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                local.addCategory("android.intent.category.DEFAULT");
                local.putExtra(Audio364583_PlaylistManager.FILENAME, filename);
                this.broadcastManager.sendBroadcast(local);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (failed)
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * getStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus option)
    {
        this.status = option;
        // Mode 0 is MODE_PRIVATE, the same file and mode that getStatus reads.
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager", 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", option.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so every caller sets the error status
     * first; file and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFile, String playlistId)
    {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory("android.intent.category.DEFAULT");
        in.putExtra(STATUS, this.status.name());
        if (playlistFile != null)
        {
            in.putExtra(FILENAME, playlistFile);
        }
        if (playlistId != null)
        {
            in.putExtra(PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(in);
    }
    
    /**
     * Falls back to UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * May be null until a LOAD has succeeded or setCurrentPlaylist has been called.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio364583_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	Audio364583_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every result and error is sent through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone so it can finish; a loader that is still running or
        // pending is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isRunning() || this.store.isPending()))
        {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            Intent broadcastIntent;
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any checks, so isLoading is true even for a request
                // that is then rejected for a missing file name.
                this.setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra(FILENAME);
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent always
                // passes 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (playlistFile != null && !"".equals(playlistFile))
                {
                    Playlist playlist = this.loadPlaylist(playlistFile, maxAgeMillis);
                    // The cancel flag, loader state and expander state are each checked, because a
                    // CANCEL from onStartCommand can set any of them while loadPlaylist runs.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFile, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced only on a successful load, so a
                            // failed load keeps the previous one.
                            Audio364583_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, playlistFile);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Sent for a null result that was not cancelled, such as STALE, NOT_FOUND
                        // or ERROR_LOADING; the status extra tells receivers which.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio364583_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra(Audio364583_PlaylistManager.STATUS, this.status.name());
                        broadcastIntent.putExtra(FILENAME, playlistFile);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // An empty or missing file name cannot be loaded, so it is reported at once as
                    // a loading error.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFile, null);
                    return;
                }
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist kept by an earlier LOAD; with none, it ends in
                // ERROR_EXPANDING with no id.
                Playlist currentPlaylist = Audio364583_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    boolean saveAfterExpanding = false;
                    Playlist playlist = currentPlaylist;
                    String playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFile = intent.getStringExtra(FILENAME);
                    // Saving needs both the flag and a name that is not empty; a missing name
                    // passes this check and is then rejected in savePlaylist with ERROR_SAVING.
                    if (!"".equals(savePlaylistFile) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false))
                    {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The builder gets the id and folder, plus author, image, link and
                            // description copied below, so the built playlist keeps them alongside
                            // the new tracks.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (this.expander != null)
                            {
                                // The four resource-id extras must name valid string-array
                                // resources, since each is looked up directly; they default to 0.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.link = playlist.link;
                                this.expander.description = playlist.description;
                                // The four arrays go to the builder together, and the built
                                // playlist replaces the local reference.
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                    // Checked after building, since a cancel from the main thread may stop the
                    // builder partway.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist held before expansion, because the
                        // static field is replaced only a few lines later.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            Audio364583_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same intent, so its status follows EXPANDED, and a
                        // save failure does not undo the expanded broadcast.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(playlist, savePlaylistFile);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here before savePlaylist checks its arguments, so even a save that
                // fails at once passes through it.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio364583_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME));
            }
            else
            {
                // Cancellation is handled in onStartCommand.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would not see the intent until the current work ended.
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.store != null)
                {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander that is still running.
                this.stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // leads to no further work.
        return super.onStartCommand(intent, flags, startId);
    }
}
