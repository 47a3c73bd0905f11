/*
 * Drives AudioService under Robolectric, with the shadow media player standing in for the device.
 * setUp registers every tone and remote track with that player, records each local broadcast the
 * service sends, and takes the service instance out of the binder it returns. Each test hands the
 * playlist over, sends command intents straight to onStartCommand, and advances the main looper's
 * clock so that preparation and track completion happen on cue. Assertions then read the recorded
 * broadcasts, the service's getters, and the playerState and current index the service writes into
 * the shared playlist.
 */
package com.mivorio.dev710560.app830305;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService through its binder and the intents the screens send, with Robolectric's media player as the device. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ID = "com.mivorio.dev710560.app830305.Audio364570";
    private static final String KEY = "Audio364570/playlist_830305_710560_364570";
    private static final String FILE = "Audio364570_playlist.json";
    private static final String REMOTE = "http://127.0.0.1:8765/files/song_1.ogg";
    private static final String LIVE = "http://127.0.0.1:8765/live";
    /**
     * Prefix for intent extras: keys are built by appending a name such as TRACK_INDEX, STATE or
     * ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.mivorio.dev710560.app830305.extra.";
    /**
     * Prefix for the service's broadcast actions: setUp and last append names such as
     * STATE_CHANGED.
     */
    private static final String BROADCAST = "com.mivorio.dev710560.app830305.broadcast.";
    /** Each track lasts 2 s and is prepared 100 ms after prepareAsync. */
    private static final int DURATION = 2000;
    private static final int PREPARATION = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order and never cleared within a test, so states() returns the full
     * history since setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The device knows the two asset tones by their place in the package, and the two remote tracks.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[] {"tone_1.ogg", "tone_2.ogg"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(KEY + "/" + tone);
            // Only the offset goes into the key, so the descriptor can be closed right after
            // registering.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), info());
            afd.close();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(REMOTE)), info());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(LIVE)), info());

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + name);
        // An intent's categories must all appear in the filter, so DEFAULT is listed to let
        // broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent bind = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // onBind returns a ServiceBinder whose serviceRef leads back to the instance; tests call
        // that instance directly, as a bound screen would.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceRef.get();
        // A fresh playlist per test, so a repeat mode or index set in one test never leaks into
        // the next.
        playlist = build();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static ShadowMediaPlayer.MediaInfo info() {
        return new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION);
    }

    private Playlist build() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = KEY;
        builder.id = ID;
        // The tests rely on this playlist's four tracks: index 1 is titled "High tone", index 2 is
        // the remote "Remote song" and index 3 is a stream.
        return builder.fromResources(app, R.array.Audio364570_track_files, R.array.Audio364570_track_titles,
                R.array.Audio364570_track_descriptions, R.array.Audio364570_track_types).build();
    }

    /** The hand-over every screen makes. */
    private void handOver() {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        // With autoStart off and startIndex 0, each test picks the track itself through play or a
        // PLAY intent.
        service.setAutoStart(false);
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs only work already due, so posted broadcasts arrive but the 100 ms
        // preparation has not finished yet.
        idle(0);
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    /** Plays the track and lets the device prepare it. */
    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        // Advancing by PREPARATION lets the shadow player finish preparing, so states() reads
        // Preparing then Playing.
        idle(PREPARATION);
    }

    private static void idle(int ms) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED"))
                states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    /**
     * Scans from the newest entry, so it returns the latest broadcast of that name, or null if
     * none came.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + name))
                return broadcasts.get(i);
        }
        return null;
    }

    @Test
    public void playsTheTrackOfTheHandedPlaylistWithANotificationThatOpensItsScreen() {
        handOver();
        play(1);
        // Exactly two states: the hand-over alone broadcasts no state change.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertSame(playlist, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("High tone", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent of the notification's content PendingIntent is what a tap would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap targets the class named by the playlist id and is marked fromNotification.
        assertEquals(ID, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesOnPlayAndStopReleasesTheTrack() {
        handOver();
        play(0);
        // Plays 500 ms of the 2000 ms track before pausing.
        idle(500);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        idle(500);
        send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 0));
        // The 500 ms idled while paused does not move the position, and a PLAY for the same index
        // resumes at 500 instead of restarting.
        assertEquals(500, service.getPosition());
        send(service.getStopAction());
        // The resume broadcasts Playing without a second Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop no track is held, and the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void aPauseWhilePreparingKeepsTheTrackFromStarting() {
        handOver();
        send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 0));
        // The pause is sent before the 100 ms preparation has ended.
        send(service.getPauseAction());
        idle(PREPARATION);
        // Finishing preparation does not override the pause.
        assertTrue(service.isPaused());
        assertFalse(service.isPlaying());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        handOver();
        play(0);
        send(service.getPrevAction());
        assertEquals(0, playlist.getCurrentIndex());
        // Previous at index 0 with repeat off neither moves nor broadcasts a state, so the count
        // stays at two.
        assertEquals(2, states().size());
        send(service.getNextAction());
        idle(PREPARATION);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("High tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction());
        // ONE_TRACK does not hold an explicit next on the same track.
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getNextAction());
        send(service.getNextAction());
        // At the last index a second next stays at 3, because ONE_TRACK does not wrap.
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        // ALL_TRACKS wraps next from 3 to 0 and, below, previous from 0 to 3.
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPrevAction());
        idle(PREPARATION);
        assertEquals(3, playlist.getCurrentIndex());
        // Track 3 is the stream, so the service reports streaming once it is prepared.
        assertTrue(service.isStreaming());
    }

    @Test
    public void aFinishedTrackRepeatsUnderOneTrackAndTheLastOneStopsWithRepeatOff() {
        handOver();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(2);
        // Timeline: prepared at 100 ms, finished at 2100 ms, replayed and prepared again by 2200
        // ms, which this idle reaches.
        idle(DURATION + PREPARATION);
        assertEquals(2, playlist.getCurrentIndex());
        // Under ONE_TRACK the same index is prepared again, so the states repeat.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 2 finishes at 4200 ms and track 3 is prepared by 4300 ms.
        idle(DURATION + PREPARATION);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(DURATION);
        // Track 3 ends at 6300 ms, and with repeat off the last track ends in Stopped.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        idle(DURATION + PREPARATION);
        // Under ALL_TRACKS the end of the last track moves on to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePositionAndASeekWhilePreparingStartsTheTrackThere() {
        handOver();
        play(0);
        service.seekTo(1500);
        idle(0);
        // The seek is reported with a POSITION_CHANGED broadcast carrying SEEK_POSITION.
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(1500, service.getPosition());

        send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 1));
        // The seek arrives before track 1 has finished preparing; once prepared, the track starts
        // at 700.
        service.seekTo(700);
        idle(PREPARATION);
        assertEquals(700, service.getPosition());
        // A PLAY with a track index leaves the startIndex set at hand-over untouched.
        assertEquals(0, service.startIndex);
    }

    @Test
    public void aDataSourceThatFailsGivesError() {
        // Setting the remote source makes the shadow player throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(REMOTE)), new IOException());
        handOver();
        play(2);
        // The error message is built from the failing track's title.
        assertEquals("Unable to play Remote song", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void losingAudioFocusPausesUntilItComesBack() {
        handOver();
        play(0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the service's latest focus request is called directly to simulate the
        // system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        // Regaining focus after a transient loss resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playAfterADownloadLoadsAPlaylistTheServiceDoesNotHoldThroughItsManager() throws IOException {
        // Writes the playlist file the manager's LOAD will read.
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        // The service is given the playlist as it would be after an expand.
        AudioService.onPlaylistExpanded(playlist);
        Intent load = Audio364570_PlaylistManager.createLoadIntent(app, FILE);
        Intent intent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio364570_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Remote song")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // There is no hand-over, so the service has only the ids, title and load PendingIntent in
        // this intent.
        send(intent);
        // The title from the intent is shown before the playlist arrives.
        assertEquals("Remote song", service.getNowPlayingText());

        // The service fires the load PendingIntent, which appears here as a started service
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Robolectric.buildService(Audio364570_PlaylistManager.class).create().get().onHandleIntent(started);
        // idle(0) delivers the manager's result to the service; only then does preparation begin,
        // and the next idle finishes it.
        idle(0);
        idle(PREPARATION);
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }
}
