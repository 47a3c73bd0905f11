/*
 * Runs Audio364570_PlaylistManager on the test thread: each test builds a fresh service, calls
 * onHandleIntent with a LOAD, EXPAND, SAVE or CANCEL intent, then idles the main looper so the
 * manager's local broadcasts reach the receiver set up in listen. Results come from the recorded
 * broadcasts, the status readStatus takes from the manager's shared preferences, the static
 * current playlist and the JSON file in the app's files dir. The static current playlist is shared
 * across tests, so listen resets it to null, and expand() sets one before every EXPAND.
 */
package com.mivorio.dev710560.app830305;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio364570's manager, driven by intents as its screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Requests append action.NAME and results append broadcast.NAME to this prefix; lastAction
     * strips it.
     */
    private static final String ACTION = "com.mivorio.dev710560.app830305.Audio364570.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev710560.app830305.PlaylistManager.extra.";
    private static final String FILE = "Audio364570_playlist.json";
    private static final String ID = "com.mivorio.dev710560.app830305.Audio364570";
    private static final String KEY = "Audio364570/playlist_830305_710560_364570";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(ACTION + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clears the current playlist a previous test left behind, so a SAVE or LOAD here starts
        // with none.
        Audio364570_PlaylistManager.setCurrentPlaylist(null);
    }

    private Audio364570_PlaylistManager manager() {
        // A new instance per call, so a CANCEL sent to one manager does not carry over to the
        // next.
        return Robolectric.buildService(Audio364570_PlaylistManager.class).create().get();
    }

    private void handle(Audio364570_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so they only reach the receiver after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS is how old the file's timestamp may be before LOAD reports it STALE; 0
        // turns that check off, as the stale-file cases show.
        return new Intent(ACTION + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = ID;
        Audio364570_PlaylistManager.setCurrentPlaylist(builder.build());
        return new Intent(ACTION + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio364570_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio364570_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio364570_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio364570_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String lastAction() {
        return last().getAction().substring(ACTION.length());
    }

    private File file() {
        return new File(app.getFilesDir(), FILE);
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes the expanded playlist through EXPAND and returns the file's JSON. */
    private JSONObject expandedFile() throws Exception {
        handle(manager(), expand());
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesTheFileThatLoadReadsBack() throws Exception {
        handle(manager(), expand());
        // EXPANDED comes first and carries the playlist id; SAVED is the last broadcast.
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(ACTION.length()));
        assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("broadcast.PLAYLIST_SAVED", lastAction());
        assertEquals(PlaylistStatus.SAVED, Audio364570_PlaylistManager.readStatus(app));
        Playlist expanded = Audio364570_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        // The expanded playlist takes its folder from the builder's key.
        assertEquals(KEY, expanded.folder);
        assertEquals("tone_1.ogg", expanded.getItem(0).uri);
        assertTrue(expanded.getItem(3).trackType.isLive());

        // Clearing the current playlist proves the LOAD below reads the file rather than reusing
        // the expanded one.
        Audio364570_PlaylistManager.setCurrentPlaylist(null);
        handle(manager(), load(DAY));
        Playlist loaded = Audio364570_PlaylistManager.getCurrentPlaylist();
        assertEquals("High tone", loaded.getItem(1).title);
        assertEquals(KEY, loaded.folder);
        // The loaded playlist keeps the track order of the expanded one.
        assertTrue(loaded.hasSameOrder(expanded));
    }

    @Test
    public void loadOfAFreshFileBroadcastsLoadedAndHandsThePlaylistToTheService() throws Exception {
        expandedFile();
        // Registers the playlist with the service so that a later LOAD can hand it over by id.
        AudioService.onPlaylistExpanded(Audio364570_PlaylistManager.getCurrentPlaylist());
        broadcasts.clear();
        handle(manager(), load(DAY));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());
        assertEquals(ID, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, Audio364570_PlaylistManager.readStatus(app));
        // The service receives the very object the manager loaded, not a copy.
        assertSame(Audio364570_PlaylistManager.getCurrentPlaylist(), AudioService.getLoadedPlaylist(ID));
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        JSONObject json = expandedFile();
        long written = json.getLong("timestamp");
        // json.put changes one shared object, and each case writes the file before loading it. Two
        // days old with a one-day limit is STALE, the same age with limit 0 is FRESH, a timestamp
        // an hour in the future is STALE, truncated JSON is ERROR_LOADING, and a deleted file is
        // NOT_FOUND.
        Object[][] cases = {
            {json.put("timestamp", written - 2 * DAY).toString(), DAY, PlaylistStatus.STALE},
            {json.put("timestamp", written - 2 * DAY).toString(), 0L, PlaylistStatus.FRESH},
            {json.put("timestamp", System.currentTimeMillis() + 3600000L).toString(), DAY, PlaylistStatus.STALE},
            {"{\"timestamp\": 1, \"items\": [", DAY, PlaylistStatus.ERROR_LOADING},
            {null, DAY, PlaylistStatus.NOT_FOUND},
        };
        for (Object[] c : cases) {
            // Case order matters: the delete needs the file the earlier cases wrote.
            if (c[0] == null)
                assertTrue(file().delete());
            else
                write((String) c[0]);
            handle(manager(), load((Long) c[1]));
            PlaylistStatus want = (PlaylistStatus) c[2];
            assertEquals(want, Audio364570_PlaylistManager.readStatus(app));
            if (want != PlaylistStatus.FRESH) {
                assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
                // Each failed load broadcasts NOT_LOADED with the status name in STATUS.
                assertEquals(want.name(), last().getStringExtra(EXTRA + "STATUS"));
            }
        }
    }

    @Test
    public void saveWithNoPlaylistIsAnError() {
        // No current playlist is set, since listen cleared it.
        handle(manager(), new Intent(ACTION + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio364570_PlaylistManager.readStatus(app));
        assertEquals("broadcast.ERROR", lastAction());
        // A failed SAVE leaves no file behind.
        assertFalse(file().exists());
    }

    @Test
    public void cancelDuringALoadOrAnExpandReportsItCancelledOnce() throws Exception {
        expandedFile();
        Audio364570_PlaylistManager manager = manager();
        // CANCEL goes through onStartCommand before the LOAD is handled.
        manager.onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 1);
        Audio364570_PlaylistManager.setCurrentPlaylist(null);
        handle(manager, load(DAY));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio364570_PlaylistManager.readStatus(app));
        assertEquals("broadcast.ERROR", lastAction());
        // A cancelled load leaves no current playlist.
        assertNull(Audio364570_PlaylistManager.getCurrentPlaylist());

        manager = manager();
        manager.onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 1);
        broadcasts.clear();
        handle(manager, expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio364570_PlaylistManager.readStatus(app));
        // The cancelled expand sends exactly one broadcast, with no EXPANDED or SAVED alongside
        // it.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // With no status stored, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio364570_PlaylistManager.readStatus(app));
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // commit writes synchronously, so readStatus sees the new value on the next line.
            app.getSharedPreferences(Audio364570_PlaylistManager.PREFS_NAME, 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, Audio364570_PlaylistManager.readStatus(app));
            // LOADING and EXPANDING count as loading-or-expanding; SAVING and EXPANDING count as
            // saving-or-expanding; only EXPANDING counts as expanding.
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, Audio364570_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, Audio364570_PlaylistManager.isSavingOrExpanding(app));
            assertEquals(status == PlaylistStatus.EXPANDING, Audio364570_PlaylistManager.isExpanding(app));
        }
    }
}
