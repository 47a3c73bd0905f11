package com.mivorio.dev710560.app830305;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback service. It plays the playlist handed to it with setPlaylist, writing the playback
 * state and the current index into that very object, and reports by local broadcast. Screens bind
 * to it and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents. The playlist managers tell it
 * of each freshly loaded or expanded playlist from their worker threads.
 */
public class AudioService extends Service implements AudioFocusListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830305.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830305.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app830305.broadcast.";

    /** Only the bind intent carries it; it is not delivered to onStartCommand. */
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";

    /** Freshly loaded playlists by id, kept for a PLAY intent that names their PLAYLIST_ID. */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /**
     * The position in ms the next prepared track starts at; 0 plays it from the start. A seek
     * made while the track is still preparing lands here. Screens clear it when they hand over.
     */
    public int startIndex;
    /** Set when focus is lost while playing, so playback resumes when focus comes back. */
    private boolean autoStart;

    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private boolean prepared;
    /** The prepared track comes from the network. */
    private boolean streaming;
    private AudioFocusHelper audioFocus;
    private LocalBroadcastManager broadcastManager;
    /** Waits for the manager's load that a PLAY intent for a playlist not held here asked for. */
    private BroadcastReceiver playlistReceiver;

    /** Called on a manager's worker thread after a FRESH load. */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null)
            loadedPlaylists.put(playlist.id, playlist);
    }

    /** Called on a manager's worker thread with the base playlist: the expanded one replaces it. */
    static void onPlaylistExpanded(Playlist base) {
        if (base != null && base.id != null)
            loadedPlaylists.remove(base.id);
    }

    static Playlist getLoadedPlaylist(String id) {
        return id == null ? null : loadedPlaylists.get(id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocus = new AudioFocusHelper(this, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null ? null : intent.getAction());
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            skip(true);
        else if (ACTION_PREVIOUS.equals(action))
            skip(false);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (playlistReceiver != null)
            broadcastManager.unregisterReceiver(playlistReceiver);
        releasePlayer();
        audioFocus.abandonFocus();
        if (playlist != null)
            playlist.playerState = PlaybackState.Stopped;
        super.onDestroy();
    }

    /**
     * A PLAY intent that names a playlist this service does not hold (sent after a download) takes
     * the one its manager last loaded, or has the manager load it and plays once it is loaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist loaded = getLoadedPlaylist(id);
            if (loaded == null) {
                loadAndPlay(intent, id, index);
                return;
            }
            setPlaylist(loaded);
        }
        playTrack(index);
    }

    private void loadAndPlay(Intent intent, final String id, final int index) {
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            setNowPlayingText(title);
        if (playlistReceiver != null)
            broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
        if (loadIntent == null) {
            sendError(getString(R.string.error_playlist_not_loaded));
            return;
        }
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                broadcastManager.unregisterReceiver(this);
                playlistReceiver = null;
                // The manager hands the fresh playlist to onPlaylistLoaded before it broadcasts.
                Playlist loaded = getLoadedPlaylist(id);
                if (loaded == null) {
                    sendError(getString(R.string.error_playlist_not_loaded));
                    return;
                }
                setPlaylist(loaded);
                playTrack(index);
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            sendError(getString(R.string.error_playlist_not_loaded));
        }
    }

    /**
     * Plays the track at index, or the playlist's current track for an index out of range (the
     * first track when there is none). The paused track resumes; the playing one plays on.
     */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (player != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
                resume();
            return;
        }
        prepare(index);
    }

    private void prepare(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title != null ? currentItem.title : currentItem.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A remote file downloaded to the shared cache index plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                String cached = cache != null && cache.exists(currentItem.uri) ? cache.getPath(currentItem.uri) : null;
                streaming = cached == null || !new File(cached).exists();
                if (streaming)
                    player.setDataSource(this, Uri.parse(currentItem.uri));
                else
                    player.setDataSource(cached);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startIndex > 0)
            mp.seekTo(startIndex);
        startIndex = 0;
        if (state == PlaybackState.Paused)
            return;
        resume();
    }

    private void resume() {
        if (!prepared) {
            setState(PlaybackState.Preparing);
            return;
        }
        audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        autoStart = false;
        if (state == PlaybackState.Preparing)
            setState(PlaybackState.Paused);
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        autoStart = false;
        releasePlayer();
        audioFocus.abandonFocus();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Next or previous in play order; at an end of the list (repeat off) nothing changes. */
    private void skip(boolean next) {
        if (playlist == null || playlist.size() == 0)
            return;
        int index = playlist.getCurrentIndex();
        if (next)
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        else
            playlist.previous();
        if (playlist.getCurrentIndex() != index)
            prepare(playlist.getCurrentIndex());
    }

    /**
     * A finished track repeats under ONE_TRACK; otherwise the next one plays, and after the last
     * one playback stops unless ALL_TRACKS starts the list again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() == index && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
                stop();
                return;
            }
        }
        prepare(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        String title = nowPlayingText;
        stop();
        sendError(getString(R.string.error_playing_track, title));
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    @Override
    public void onFocusGained() {
        if (player != null)
            player.setVolume(1f, 1f);
        if (autoStart && state == PlaybackState.Paused)
            resume();
        autoStart = false;
    }

    /** A duckable loss lowers the volume; any other loss pauses until focus comes back. */
    @Override
    public void onFocusLost(boolean canDuck) {
        if (state != PlaybackState.Playing)
            return;
        if (canDuck) {
            player.setVolume(0.2f, 0.2f);
        } else {
            pause();
            autoStart = true;
        }
    }

    private void releasePlayer() {
        if (player != null)
            player.release();
        player = null;
        prepared = false;
    }

    /** Writes the state into the playlist, shows or removes the notification and broadcasts. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
            startForeground(R.id.audio_playback_notification, buildNotification());
        else
            stopForeground(true);
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    /** Tapping it opens the playing screen: a playlist's id is its screen's class name. */
    private Notification buildNotification() {
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        PendingIntent content = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentIntent(content).setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Keeps this very object and writes the playback state into it. */
    public void setPlaylist(Playlist p) {
        if (playlist != null && playlist != p)
            playlist.playerState = PlaybackState.Stopped;
        playlist = p;
        if (p != null)
            p.playerState = state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: it plays or is paused. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The track comes from the network, not from an asset or the cache. */
    public boolean isStreaming() {
        return prepared && streaming;
    }

    /** The track last played; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Before the track is prepared the position is kept in startIndex. */
    public void seekTo(int ms) {
        if (prepared)
            player.seekTo(ms);
        else
            startIndex = ms;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
