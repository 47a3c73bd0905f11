/*
 * Runs playlist work on the single background worker thread that IntentService provides: loading a
 * saved playlist from a file, expanding the current playlist with tracks taken from resource
 * string arrays, and saving a playlist to a file. Each step sets a status that is held both in a
 * volatile field and in private shared preferences, so the static queries such as isBusy can
 * answer from any context without a service instance. Results go out as local broadcasts whose
 * actions all start with getActionPrefix, and failures share one error broadcast that carries the
 * status name. The last playlist loaded or expanded is held in a static field that callers read
 * and write through the static accessors. Cancel requests are acted on in onStartCommand on the
 * main thread rather than waiting behind queued work.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time in arrival order, so a LOAD, EXPAND and SAVE sent together run
 * one after another against the same static playlist.
 */
public class Audio364582_PlaylistManager extends IntentService {
        /**
         * Written on the worker thread by setStatus and read on the main thread in onDestroy,
         * hence volatile; broadcastError copies its current name into the error broadcast.
         */
        private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
        /**
         * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it
         * after or before their work.
         */
        private volatile boolean            cancelled;
        /**
         * Replaced by every load and every save, so it always refers to the most recent loader;
         * onDestroy and cancel reach the in-flight one through it.
         */
        private volatile Playlist.PlaylistLoader     loader;
        /**
         * Replaced by each EXPAND; a cancel marks the builder that is current at that moment.
         */
        private volatile Playlist.PlaylistBuilder    expander;
        private android.support.v4.content.LocalBroadcastManager broadcastManager;
        /**
         * Static, so it outlives a single service instance and is what SAVE and EXPAND operate on;
         * set after a successful load or expand.
         */
        private         static Playlist    currentPlaylist;

        /**
         * Every action and broadcast name is this prefix plus a suffix, for example the load
         * action is the prefix followed by "action.LOAD".
         */
        public static String getActionPrefix() {
                return "com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.";
        }

        static Intent createLoadIntent(final Context context, final String filename) {
                Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio364582_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
                // A max age of zero makes loadPlaylist accept a saved playlist of any age, so
                // loads started from here never report STALE.
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
                return intent;
        }

        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        static void setCurrentPlaylist(final Playlist playlist) {
                currentPlaylist = playlist;
        }

        /**
         * Returns UNKNOWN when nothing has been stored yet; a stored value is turned back into the
         * enum by name, so it only matches while the enum names stay the ones setStatus wrote.
         */
        static PlaylistStatus readStatus(final ContextWrapper context) {
                PlaylistStatus stat = PlaylistStatus.UNKNOWN;
                SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager", MODE_PRIVATE);
                if (prefs != null) {
                        if (prefs.contains("STATUS"))
                                stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }

                return stat;
        }

        static boolean isBusy(final ContextWrapper context) {
                PlaylistStatus stat = readStatus(context);
                // LOADING alone does not count as busy; only saving or expanding does.
                return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
        }

        static boolean isExpanding(final ContextWrapper context) {
                PlaylistStatus stat = readStatus(context);
                return (stat == PlaylistStatus.EXPANDING);
        }

        static boolean isLoading(final ContextWrapper context) {
                PlaylistStatus stat = readStatus(context);
                // EXPANDING is counted as loading as well, so isLoading is true through both
                // phases.
                return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
        }

        /**
         * Other methods set status before broadcasting, and broadcastError reads the field, so
         * status must be set first on every error path.
         */
        private void setStatus(final PlaylistStatus stat) {
                status = stat;

                // Persisted so the static status queries can read it
                SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager", MODE_PRIVATE);
                if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                                editor.putString("STATUS", stat.name());
                                // commit writes synchronously, so the new status is already stored
                                // when the broadcast that follows reaches receivers calling
                                // readStatus.
                                editor.commit();
                        }
                }
        }

        public Audio364582_PlaylistManager() {
                // Names the worker thread that runs onHandleIntent.
                super("Audio364582_PlaylistManager");
        }

        @Override
        public void onCreate() {
                super.onCreate();
                // Local broadcasts stay inside this app's process; every result and error is sent
                // through this instance.
                broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // A loader that is pending or running is marked cancelled unless the status is
                // SAVING, so the loader created by savePlaylist is left alone.
                if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null && (expander.isPending() || expander.isRunning()))
                        expander.cancel();
                super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();

                        // LOAD: reads the file named in the intent, then reports loaded, not
                        // loaded, cancelled or error.
                        if ((getActionPrefix() + "action.LOAD").equals(action)) {
                                setStatus(PlaylistStatus.LOADING);
                                String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
                                // The 24 hour default, 86,400,000 ms, applies only when the intent
                                // carries no max age extra.
                                long maxAge = intent.getLongExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // 24 hours
                                if (filename != null && !"".equals(filename)) {
                                        Playlist playlist = loadPlaylist(filename, maxAge);
                                        // Cancellation is checked after loadPlaylist returns,
                                        // through the service flag or either worker's own flag;
                                        // any one of them turns the result into CANCELLED_LOADING
                                        // and an error broadcast.
                                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename, null);
                                        } else {
                                                if (playlist != null) {
                                                        if (playlist != null) {
                                                                Intent broadcastIntent = new Intent();
                                                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                                // The static playlist is replaced before sending, so
                                                                // a receiver that calls getCurrentPlaylist sees the
                                                                // new one.
                                                                currentPlaylist = playlist;
                                                                broadcastIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
                                                                broadcastIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                                                broadcastManager.sendBroadcast(broadcastIntent);
                                                        }
                                                } else {
                                                        Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // The status sent here is whatever loadPlaylist
                                                        // left, such as STALE or NOT_FOUND, which tells
                                                        // receivers why nothing was loaded.
                                                        broadcastIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS", status.name());
                                                        broadcastIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
                                                        broadcastManager.sendBroadcast(broadcastIntent);
                                                }
                                        }
                                } else {
                                        // A missing or empty filename is reported as a loading
                                        // error without touching the file system.
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                }
                        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);

                                // EXPAND works on a snapshot of the static playlist, so a change
                                // to currentPlaylist during the build does not affect this run.
                                final Playlist playlist = currentPlaylist;
                                String          playlistId = null;
                                Playlist        playlistOut = null;
                                if (playlist != null) {
                                        playlistId = playlist.id;
                                        // The four array ids default to 0 when absent; the
                                        // resource lookups below need real string array ids.
                                        int filesId = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", 0);
                                        int titlesId = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", 0);
                                        int descsId = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                        int typesId = intent.getIntExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                        String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
                                        // Saving after the expand happens only when the flag is
                                        // set and the filename is not the empty string.
                                        boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                                        // A cancel that arrived before this intent ran stops the
                                        // expand before any resources are read.
                                        if (cancelled) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlist.id);
                                                return;
                                        } else if (playlist != null) {
                                                Resources resources = getResources();
                                                if (resources != null) {
                                                        // The new builder keeps the playlist's id and folder.
                                                        // The modes are copied below, so expanding does
                                                        // not reset shuffle or repeat.
                                                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                                                        if (expander != null) {
                                                                // The four arrays are handed to addTracks in this
                                                                // order: files, titles, descriptions, track types.
                                                                String[] files = resources.getStringArray(filesId);
                                                                String[] titles = resources.getStringArray(titlesId);
                                                                String[] descriptions = resources.getStringArray(descsId);
                                                                String[] types = resources.getStringArray(typesId);

                                                                Playlist.PlaylistBuilder builder = expander;
                                                                builder.description = playlist.description;
                                                                builder.shuffleMode = playlist.shuffleMode;
                                                                builder.repeatMode = playlist.repeatMode;
                                                                builder.author = playlist.author;

                                                                playlistOut = builder.addTracks(files, titles, descriptions, types).build();
                                                        }
                                                }
                                        }

                                        // The builder can be cancelled from onStartCommand or
                                        // onDestroy while it runs, so its flag is checked after
                                        // build returns.
                                        if (expander != null && expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlistId);
                                        } else if (playlistOut != null) {
                                                setStatus(PlaylistStatus.EXPANDED);
                                                // AudioService receives the playlist read at the
                                                // start of this branch, before currentPlaylist is
                                                // replaced below.
                                                AudioService.onPlaylistExpanded(playlist);
                                                if (playlistOut != null) {
                                                        Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        currentPlaylist = playlistOut;
                                                        broadcastIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID", playlistOut.id);
                                                        broadcastManager.sendBroadcast(broadcastIntent);
                                                }
                                                // The save runs after the expanded broadcast, so
                                                // status moves from EXPANDED to SAVING and then to
                                                // SAVED or ERROR_SAVING.
                                                if (saveAfterExpand)
                                                        savePlaylist(playlistOut, filename);
                                        } else {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, playlistId);
                                        }
                                } else {
                                        // With no current playlist there is nothing to expand; the
                                        // id stays null, so the error broadcast has no playlist
                                        // id.
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, playlistId);
                                }

                        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                                // SAVE always writes the static playlist; savePlaylist turns a
                                // null playlist or empty filename into ERROR_SAVING.
                                setStatus(PlaylistStatus.SAVING);
                                String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
                                savePlaylist(currentPlaylist, filename);
                        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                        }
                }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        final String action = intent.getAction();
                        // Handled here because onHandleIntent processes one intent at a time;
                        // acting on the main thread reaches the work already running instead of
                        // queueing behind it.
                        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                                cancelled = true;
                                if (loader != null)
                                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                if (expander != null)
                                        expander.cancel();
                                // The CANCEL intent is still passed to super below and queued,
                                // where its branch in onHandleIntent does nothing.
                                stopSelf();
                        }
                }
                // Passing every intent to super is what queues it for onHandleIntent.
                return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Returns null when the load is cancelled, fails, is too old, or throws; in the last two
         * cases the status explains why.
         */
        private Playlist loadPlaylist(final String filename, long maxAgeInMilliseconds) {
                Playlist playlist = null;
                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                        try {
                                // The time is taken before the load, so age is measured from when
                                // the request started rather than after reading.
                                long now = System.currentTimeMillis();
                                loader.load(this, filename);
                                if (loader.isCancelled() || loader.hasFailed())
                                        return playlist;
                                // Example: a timestamp 90,000,000 ms before now with a max age of
                                // 86,400,000 gives an age above the limit, so the playlist is
                                // STALE; a timestamp in the future gives a negative age, which is
                                // treated as stale too.
                                long lastSaved_MillisecondsAgo = now - loader.timestamp;
                                // A non-positive max age accepts any saved playlist
                                if (maxAgeInMilliseconds > 0 && (lastSaved_MillisecondsAgo < 0 || lastSaved_MillisecondsAgo > maxAgeInMilliseconds)) {
                                        setStatus(PlaylistStatus.STALE);
                                        return null;
                                }
                                // Status becomes FRESH only after the playlist is built and before
                                // AudioService is told about it.
                                playlist = loader.getPlaylist(this);
                                setStatus(PlaylistStatus.FRESH);
                                AudioService.onPlaylistLoaded(playlist);
                        } catch (FileNotFoundException e) {
                                // A missing file is reported as NOT_FOUND, separate from other
                                // read errors, which become ERROR_LOADING.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        } catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                return playlist;
        }

        /**
         * On success the status becomes SAVED and a saved broadcast is sent; any other outcome
         * falls through to ERROR_SAVING and the error broadcast.
         */
        private void savePlaylist(final Playlist playlist, String filename) {
                if (playlist != null && (filename != null && !"".equals(filename))) {
                        setStatus(PlaylistStatus.SAVING);

                        // The loader field now wraps the playlist being saved; with status SAVING,
                        // onDestroy leaves this loader unmarked.
                        loader = new Playlist.PlaylistLoader(playlist);
                        if (loader == null)
                                return;
                        try {
                                loader.save(this, filename);
                                setStatus(PlaylistStatus.SAVED);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                                // The early return keeps a successful save from reaching the error
                                // steps below.
                                return;
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }

        /**
         * Only non-null filename and playlist id are added, so receivers must treat both extras as
         * optional; the status extra is always present.
         */
        private void broadcastError(final String filename, final String playlistId) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS", status.name());
                if (filename != null)
                        broadcastIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", filename);
                if (playlistId != null)
                        broadcastIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
        }
}
