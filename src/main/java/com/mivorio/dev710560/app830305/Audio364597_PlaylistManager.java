/*
 * Loads, expands and saves playlists as an IntentService, handling one queued intent at a time on
 * its worker thread and reporting each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: a load goes through loadPlaylist and stores the result in the static
 * currentPlaylist; an expand builds a new playlist from currentPlaylist plus four string-array
 * resources and may save it afterwards; a save writes currentPlaylist to a file. Each step records
 * a PlaylistStatus in the volatile field and in private SharedPreferences, so other components can
 * query it through getStatus and the is... helpers without binding. Cancel intents are handled in
 * onStartCommand, which runs on the main thread before the intent is queued, flags the running
 * loader or expander and stops the service; onDestroy does similar cleanup.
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

public class Audio364597_PlaylistManager extends IntentService
{
    /**
     * Prefix shared by the action and broadcast names below and returned by getPackagePrefix.
     */
    public static final String PACKAGE_PREFIX =
            "com.mivorio.dev710560.app830305.Audio364597.PlaylistManager.";
    /**
     * Name of the private preferences file where setStatus keeps the last status under the key
     * "STATUS"; getStatus reads it from any ContextWrapper.
     */
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev710560.app830305.Audio364597.PlaylistManager";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830305.PlaylistManager.extra.";
    /**
     * LOAD, EXPAND and SAVE are handled on the worker thread in onHandleIntent; CANCEL takes
     * effect in onStartCommand and reaches the worker as a no-op.
     */
    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    /**
     * LOADED carries the filename and playlist id, while NOT_LOADED carries the status name and
     * filename so a receiver can tell why nothing loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failure and cancellation, with EXTRA_STATUS always set and a filename or
     * playlist id only when the caller knows one.
     */
    static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When the extra is missing, onHandleIntent uses one day; zero or a negative value turns the
     * age check in loadPlaylist off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Resource ids for the four string arrays that ACTION_EXPAND reads; a missing extra is read as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps the preferences copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every handler path sends through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save; kept in a field so onStartCommand and onDestroy can
     * reach the running loader from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by ACTION_CANCEL in onStartCommand; checked after a load returns and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance; written by a successful load, a successful
     * expansion or setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio364597_PlaylistManager()
    {
        super("Audio364597_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which skips the staleness check in loadPlaylist, so a file of any
     * age is accepted, unlike an intent without the extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio364597_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(Audio364597_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before any work so isLoadingOrExpanding reports the load at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge;
                // defaults to one day
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, whether or not it
                    // produced a playlist, so a playlist loaded just before a cancel is dropped.
                    boolean cancellation = cancelled || (playlistLoader != null &&
                            playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled());
                    if (cancellation)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null playlist here carries the status loadPlaylist left, for example
                        // NOT_FOUND for a missing file or STALE for an old one, into the
                        // NOT_LOADED broadcast.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on the static currentPlaylist, so an earlier load or
                // setCurrentPlaylist must have supplied one; otherwise the error broadcast carries
                // neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistExpanded = null;
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null)
                {
                    // Captured now so the error broadcasts after the build can still name the
                    // playlist.
                    String playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only the service-wide flag is checked here; a cancel that arrives during the
                    // build shows up later through the expander's own state.
                    boolean cancellation = cancelled;
                    if (cancellation)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Returns at once, leaving status at CANCELLED_EXPANDING and
                        // currentPlaylist unchanged.
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so onStartCommand and onDestroy can cancel this
                            // expander; it gets only id and folder, hence the metadata copied below.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                                    playlistToExpand.folder);
                            if (playlistExpander != null)
                            {
                                // The four arrays are looked up by the ids from the intent and
                                // handed to addTracks together; build then yields the expanded
                                // playlist.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.link = playlistToExpand.link;
                                playlistExpanded = (playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes)).build();
                            }
                        }
                    }
                    // Interruption is checked before success, so a build that finished after a
                    // cancel is still reported as cancelled and not stored.
                    boolean expanderInterrupted = playlistExpander != null && playlistExpander.isCancelled();
                    boolean expanderSuccess = playlistExpanded != null;
                    if (expanderInterrupted)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanderSuccess)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist that was expanded, before
                        // currentPlaylist is replaced by the result.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlistExpanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before the optional save, so
                            // receivers and savePlaylist see the expanded version.
                            currentPlaylist = playlistExpanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlistExpanded, filename);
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
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If currentPlaylist is null or the filename is null or empty, savePlaylist turns
                // this into ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Stores a new loader in the shared field so a cancel can reach it, and returns null on
     * cancellation, loader failure, a stale, missing or unreadable file; cancellation and loader
     * failure leave the status unchanged, so it stays LOADING here.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeInMilliSecs)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load starts, so the file age is measured from when loading began.
                long currentTimeInMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    return result;
                }
                // Example: with a one-day maximum of 86400000 and a file stamped 90000000 ms
                // before the start, the age 90000000 exceeds the limit and the result is STALE and
                // null.
                long fileAgeInMilliSecs = currentTimeInMilliSecs - playlistLoader.timestamp;
                // a positive maximum age rejects files that are too old or dated in the future
                if (maxFileAgeInMilliSecs > 0 &&
                        (fileAgeInMilliSecs < 0 || fileAgeInMilliSecs > maxFileAgeInMilliSecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is built only after the age check passes, so a stale file is not
                // turned into a Playlist.
                result = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the load here, before onHandleIntent checks for
                // cancellation and broadcasts.
                AudioService.onPlaylistLoaded(result);
                return result;
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of IOException because it is a subclass, so a missing file reports
                // NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so once this returns, getStatus called from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("STATUS", newStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Reads the stored status name and maps it back to the enum, so it works without a running
     * service; an empty store yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    result.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Both states count as busy for callers that must not start a new save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first, as each caller
     * in this class does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A successful save broadcasts SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader so onStartCommand can cancel it, while onDestroy leaves it
            // alone as long as status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Lets other code supply a playlist for a later expand or save without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getPackagePrefix()
    {
        return PACKAGE_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every handler path sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stops unfinished loader work unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // Cancels by setting the state directly; loadPlaylist checks isCancelled after load
            // returns and gives back null.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Since && binds tighter than ||, this reads as (non-null and pending) or (non-null and
        // running).
        if (playlistExpander != null && playlistExpander.isPending() || playlistExpander != null && playlistExpander.isRunning())
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach work already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stopping the service may leave intents still queued behind the current one
            // unhandled.
            stopSelf();
        }
        // The superclass queues the intent, the cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
