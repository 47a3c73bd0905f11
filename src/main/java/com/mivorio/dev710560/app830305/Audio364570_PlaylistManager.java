/*
 * Loads, expands and saves a playlist in the background, and reports each result through local
 * broadcasts. Work arrives as intents that IntentService runs one at a time on a worker thread.
 * CANCEL is caught earlier, in onStartCommand on the main thread, so it can flag the loader or
 * builder while they run. Every step writes a PlaylistStatus both to a field and to
 * SharedPreferences, which lets other components poll it through the static helpers without
 * holding a reference to the service. The last loaded or expanded playlist lives in a static
 * field, and EXPAND and SAVE read it from there.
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

public class Audio364570_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830305.Audio364570.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830305.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Status is stored under this name so that readStatus and the is* helpers can check progress
     * from any ContextWrapper.
     */
    public static final String PREFS_NAME = "com.mivorio.dev710560.app830305.Audio364570.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives service instances. LOAD and EXPAND set it on success, and EXPAND and
     * SAVE both need it already set.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and switch this
     * loader's state to CANCELLED while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only the CANCEL path sets this, and nothing here sets it back to false, so it stays true
     * until this service instance is destroyed.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any playlist that loads without
     * error is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364570_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or a missing file, and sets the matching
     * status for each except cancellation. The caller tells these apart through
     * loader.isCancelled() and the status field.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Age is measured from the start of this call. Example: with the 86400000 ms
                // default, a playlist loaded 25 hours earlier is STALE and no playlist is
                // returned. A negative age, meaning timestamp is in the future, also counts as
                // stale unless maxAgeMillis is 0 or less.
                final long ticks = System.currentTimeMillis();
                loader.load(this, filename);
                // Status is left as LOADING here. onHandleIntent notices the cancelled loader and
                // reports CANCELLED_LOADING.
                if (loader.isCancelled())
                    return playlist;

                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                final long age = ticks - loader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                {
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before the LOADED broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or an empty or null filename fails at once with ERROR_SAVING and an error
     * broadcast, and no file is touched.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves this loader running, so a save is not cut
        // short when the service stops.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio364570_PlaylistManager.EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes the preference synchronously, so the stored status is up to date before any
     * broadcast that follows it.
     */
    private void setStatus(final PlaylistStatus playlistStatus)
    {
        status = playlistStatus;

        // Update status preference.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(PREF_STATUS, playlistStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when the key has never been written. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
        {
            String playlistStatus = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(playlistStatus);
        }

        return s;
    }

    /**
     * The current status name travels with the error, so receivers can tell a cancellation from a
     * failure.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so callers need no service
     * instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audio364570_PlaylistManager()
    {
        super("Audio364570_PlaylistManager");
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts even while
     * onHandleIntent is busy with other work. stopSelf() then ends the service, and onDestroy
     * cancels any loader or builder that is still pending or running. The CANCEL intent is still
     * passed to super and can reach the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (Audio364570_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled. Every broadcast in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader doing a save is skipped here, so destruction only cancels loads.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (Audio364570_PlaylistManager.ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(Audio364570_PlaylistManager.EXTRA_FILENAME);
            // With no extra, the maximum age is 86400000 ms, one day. createLoadIntent always
            // passes 0 instead.
            final long maxAge = intent.getLongExtra(Audio364570_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist.
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked three ways: the flag set by CANCEL, the loader's own state,
            // and a builder left over from an earlier EXPAND on this instance. Any one of them
            // ends the request with CANCELLED_LOADING.
            if (!cancelled)
            {
                if (loader != null && loader.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result means STALE, NOT_FOUND or ERROR_LOADING. The status extra tells
                // the receiver which one.
                if (playlist == null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction(Audio364570_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(Audio364570_PlaylistManager.EXTRA_STATUS, status.name());
                    intent1.putExtra(Audio364570_PlaylistManager.EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent1);
                }
                else
                {
                    if (playlist != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction(Audio364570_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save in static var.
                        currentPlaylist = playlist;

                        intent1.putExtra(Audio364570_PlaylistManager.EXTRA_FILENAME, filename);
                        intent1.putExtra(Audio364570_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intent1);
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (Audio364570_PlaylistManager.ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Takes a local copy of the static field, so the base playlist cannot change under the
            // build.
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = basePlaylist.id;

            // All four IDs must be supplied. The default 0 is not a valid resource ID, and
            // Resources.getStringArray throws Resources.NotFoundException for an ID it cannot
            // find.
            final int filesResId = intent.getIntExtra(Audio364570_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Audio364570_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Audio364570_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Audio364570_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Audio364570_PlaylistManager.EXTRA_FILENAME);
            // Saving needs the flag and a non-empty filename. A missing filename is null and
            // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audio364570_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (basePlaylist != null)
            {
                final Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in a field so CANCEL can stop the build while addTracks and build
                    // run.
                    expander = new Playlist.PlaylistBuilder(playlistId, basePlaylist.folder);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.imageUrl = basePlaylist.imageUrl;
                        expander.description = basePlaylist.description;
                        expander.author = basePlaylist.author;
                        expander.link = basePlaylist.link;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled build reports
            // CANCELLED_EXPANDING even if build() returned a playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(basePlaylist);

                if (expandedPlaylist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction(Audio364570_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static field is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the expanded playlist.
                    currentPlaylist = expandedPlaylist;

                    intent1.putExtra(Audio364570_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(intent1);
                }

                // The save runs only after the EXPANDED broadcast. Status then moves from EXPANDED
                // to SAVING, and on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        }
        else if (Audio364570_PlaylistManager.ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(Audio364570_PlaylistManager.EXTRA_FILENAME);
            // Saves whatever playlist the static field holds. If LOAD or EXPAND has not set one,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (Audio364570_PlaylistManager.ACTION_CANCEL.equals(action))
        {

        }
    }
}
