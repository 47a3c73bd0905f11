/*
 * Runs one audio playlist screen: it builds or loads the playlist, binds AudioService for playback
 * and AudioCacheService for downloads, and keeps the controls, seek bar and list rows in step with
 * both. Playback news arrives as local broadcasts handled by AudioServiceReceiver, while
 * PlaylistManagerReceiver takes the answers to LOAD, EXPAND and SAVE intents sent to
 * Audio364596_PlaylistManager. onStart binds the services and registers the receivers; onStop
 * saves an expandable playlist, cancels the cache scan, unbinds and unregisters. The row context
 * menu drives track info dialogs, sound setting, sharing, playback and downloads.
 */
package com.mivorio.dev710560.app830305;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.AndroidException;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for the rows, which is why refreshAdapter passes this three times to
 * PlaylistAdapter.
 */
public class Audio364596 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Registered in onStart for the cache DOWNLOADED and DELETED broadcasts; either one reruns the
     * cache scan, since a file may have appeared or gone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            runCacheSync();
        }
    }

    /**
     * Starts a CacheSyncTask in place of any one still running.
     */
    private void runCacheSync() {
        // Only the newest scan should touch the list: AsyncTask calls onCancelled instead of
        // onPostExecute for a cancelled task, and the old loop stops at its next isCancelled
        // check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because onPreExecute reads owner.playlist on this
        // (main) thread to copy the items.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Handles the playback broadcasts registered in onStart and turns them into seek bar, time,
     * title, button and blinker changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also false while audioService is unbound, so broadcasts that arrive before
            // onServiceConnected, or that concern another playlist, are dropped.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name outside PlaybackState
                // and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state_name)) {
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, and the bar and current time start again from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Paused is the only state that starts the blinker; every other state stops it
                    // and leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it holds real text, so the no-track
                        // placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so each one is bound again against the
                // new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as seek bar progress and, formatted by
                    // TimeFormatter, as the current time; a missing extra reads as 0.
                    int seek_position = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setTimeCurrent(TimeFormatter.format(seek_position));
                }
            } else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track_title_text = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A real text that arrives
                // while the service is stopped is blanked, unless the title is currently null or
                // the no-track text, in which case it is shown.
                if ((track_title_text == null) || (track_title_text.length() == 0)) {
                    track_title_text = getString(R.string.no_track);
                } else if (
                    (audioService != null)
                    && (audioService.getState() == AudioService.PlaybackState.Stopped)
                ) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track_title_text = "";
                    }
                }
                setTrackTitle(track_title_text);
            } else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
                String error_message = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title as it was.
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Takes the manager's answers. LOADED and EXPANDED adopt the manager's current playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR only matters for a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean is_loaded = "com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (is_loaded) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: the service is handed the new list only when it had none or was on this
                // screen's list.
                boolean needs_refresh = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences and copied onto the adopted list, so the stored
                // shuffle and repeat choice replaces whatever the loaded list carried.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist current_playlist = Audio364596_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves this screen's list, adapter and indicators
                // untouched.
                if (current_playlist != null) {
                    playlist = current_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list, now carrying the preference modes, back to FILENAME
                    // through a SAVE request.
                    savePlaylist();
                    if (needs_refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                    // refreshPlaybackState never starts the blinker, so a list that is paused in
                    // the service starts flashing here.
                    if (
                        (audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)
                    ) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED or ERROR follows.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED but without savePlaylist, since the EXPAND request
                // already carries SAVE_AFTER_EXPANDING, and without the playback refresh and
                // blinker restart.
                boolean needs_refresh = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist current_playlist = Audio364596_PlaylistManager.getCurrentPlaylist();
                if (current_playlist != null) {
                    playlist = current_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needs_refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list was adopted, so the spinner started by expandPlaylist
                // stops either way.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant, and valueOf throws for any other name.
                // Only ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                // started.
                String error_string = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
                if (error_string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error_string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop together with the other three receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean is_done = "com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET".equals(action);
            if (is_done) {
            } else if ("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set by runCacheSync before execute; every phase reaches the activity's services,
         * playlist and views through it.
         */
        Audio364596 owner;
        // Taken on the main thread in onPreExecute, so the scan works on a fixed copy of the list.
        private AudioItem[] items;
        /**
         * Whether the copied playlist matches the service's playlist, decided once in onPreExecute
         * so the whole background pass uses one answer.
         */
        private boolean isPlayingPlaylist;
        @Override protected final void onPreExecute() {
            Playlist playlist = owner.playlist;
            // With no playlist, items stays null, and doInBackground skips the scan and reports no
            // change.
            if (playlist != null) {
                items = new AudioItem[playlist.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = playlist.getItem(i);
                }
                isPlayingPlaylist = (owner.audioService != null)
                    && playlist.matches(owner.audioService.getPlaylist());
            }
        }
        /**
         * Runs on a worker thread. It walks the copied items and reconciles each cache entry's
         * downloaded flag and state with the file on disk and with what the service is doing,
         * through setDownloaded, setStatus and downloadSimple. The result is true when any change
         * should redraw the list.
         */
        @Override protected final Object doInBackground(Object[] params) {
            boolean needs_refresh = false;
            if ((items != null) && (owner.audioCacheService != null)) {
                // Network state is read once for the whole pass, so every item is judged against
                // the same answer.
                boolean has_wifi = NetworkState.isWifi();
                boolean has_network = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean is_playing_playlist = isPlayingPlaylist;
                    // When another playlist is playing, current_item is AudioItem.empty(); since
                    // is_playing_playlist is false then, no row is treated as current in the state
                    // rules below.
                    AudioItem current_item = (is_playing_playlist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int n = items.length;
                    for (int i = 0; i < n; i++) {
                        // Checked before each item, so a cancelled scan stops after at most one
                        // more item.
                        if (isCancelled())
                            break;
                        AudioItem item = items[i];
                        if (item != null) {
                            String uri = item.uri;
                            boolean is_current_item = item.sameAs(current_item);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache_item = owner.audioCacheService.getCacheItem(uri);
                                // A downloaded entry keeps its flag only while isWifi is true and
                                // its cached file exists; for example, an entry whose file was
                                // deleted, or any entry off Wi-Fi, loses the flag.
                                if (cache_item.downloaded) {
                                    boolean is_good = has_wifi && owner.isCachedFile(cache_item.fileName);
                                    if (!is_good) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needs_refresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState cache_state = cache_item.state;
                                    // An entry left in DOWNLOADED state without the flag is marked
                                    // downloaded when the same test passes and reset to NONE
                                    // otherwise; both ways the list is redrawn.
                                    if (cache_state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean is_good = has_wifi && owner.isCachedFile(cache_item.fileName);
                                        if (is_good) {
                                            owner.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needs_refresh = true;
                                    }
                                }
                                CacheItem.CacheState cache_state = cache_item.state;
                                // QUEUED entries start downloading only with a network and only
                                // for remote items that are not live streams, the same test the
                                // context menu uses for its download entries.
                                if (has_network && (cache_state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.trackType.isLive()) {
                                        owner.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if (cache_state == CacheItem.CacheState.PLAYING) {
                                    if (!is_playing_playlist || !is_current_item) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needs_refresh = true;
                                    }
                                } else if (cache_state == CacheItem.CacheState.STREAMING) {
                                    if (!is_playing_playlist || !is_current_item) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needs_refresh = true;
                                    }
                                }
                            }
                            // Runs whether or not the item was found in the cache. The current row
                            // gets STREAMING or PLAYING while the service plays and PAUSED while
                            // it is paused, and every such pass asks for a redraw; a stopped
                            // service changes nothing here.
                            if (is_playing_playlist && is_current_item) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needs_refresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needs_refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, by the
                    // same rules as above; queued downloads and playing states are left as they
                    // are.
                    int n = items.length;
                    for (int i = 0; i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = items[i];
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache_item = owner.audioCacheService.getCacheItem(uri);
                                if (cache_item.downloaded) {
                                    boolean is_good = has_wifi && owner.isCachedFile(cache_item.fileName);
                                    if (!is_good) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needs_refresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState cache_state = cache_item.state;
                                    if (cache_state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean is_good = has_wifi && owner.isCachedFile(cache_item.fileName);
                                        if (is_good) {
                                            owner.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needs_refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(needs_refresh);
        }
        @Override protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                // The boolean from doInBackground decides whether every row is redrawn; a view or
                // adapter that is missing skips the redraw.
                boolean needs_refresh = ((Boolean) result);
                if (needs_refresh && (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override protected final void onCancelled() {
        }
    }

    /**
     * Text for the track info dialog: onPrepareDialog shows it and onSaveInstanceState saves it
     * under the TrackInfo keys. infoGenre fills the year section and is saved as TrackInfoYear,
     * infoComment fills the Shoutcast section and infoPath the description.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Scroll offset of the dialog's scroll view: saved while the dialog is up, applied by a posted
     * scrollTo, and reset to 0 for each newly fetched dialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been created once.
     */
    private View trackInfoView;
	/**
	 * The list this screen shows. It is replaced by the manager's playlist on LOADED or EXPANDED,
	 * and by the service's own instance in onServiceConnected when the two match.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in serviceConnection and cleared in onDestroy; most code checks it for
	 * null because clicks and broadcasts can come before binding completes.
	 */
	private AudioService audioService;
	/**
	 * True when the resource arrays describe a list the manager must expand; it chooses loading
	 * through the manager over building in place, and onStop and onRestart act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding marks a bind in flight so
	 * onStart and playTrack do not bind twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Takes bindService's return value in onStart and true on connection; onStop unbinds the cache
     * service only when it is set.
     */
    private boolean cacheBound;
    private CacheCallbacks cacheHelper;
	/**
	 * All four receivers go through this manager, so they hear only broadcasts sent inside the app
	 * process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The scan started by runCacheSync; kept so a newer scan or onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Play and pause buttons are looked up in onCreate and again lazily by updatePlayPauseButtons
     * when still null.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Dropped in onStop and looked up again by refreshPlaybackState and resetProgress.
     */
    private SeekBar seekBar;

    // Makes the current time flash while playback is paused.
	private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the current time and the next
                // one shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * True while the track info dialog has data to show; saved as ShowingTrackInfo and cleared by
	 * the dialog's OK button or by cancelling it.
	 */
	boolean trackInfoReady;
	/**
	 * The item whose info the progress dialog is fetching; it is parcelled into the saved state so
	 * a recreated activity can start the fetch again.
	 */
	AudioItem gettingTrackInfo;
    /**
     * The running fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    Cancelable trackInfoTask;
	/**
	 * Compared with a live item's URI by isNewHtml; when they are equal, onPrepareDialog skips the
	 * station fetch and shows empty station info. Saved under LastBad7Html.
	 */
	volatile String lastErrorMessage;
	private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when there is no title view; several checks
     * compare it with the no-track string, and it is saved as StatusText.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * refreshProgressRunning records a spinner requested before the menu item existed;
     * refreshActionReady decides whether the menu keeps its refresh item. Both are saved with the
     * instance state.
     */
    private boolean refreshProgressRunning;
    private boolean refreshActionReady;

	private static boolean sharingEnabled = true;
    /**
     * Each flag gates both the matching context menu entry and its branch in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareMenuVisible = true;
    /**
     * Passed as is to ActivityNames.getName when a share has no other text.
     */
    int shareTitleResId = -1;
	private boolean playFirstPending;
    /**
     * Row from the AutoPlayTrack intent extra, -1 for none. It and playFirstPending are consumed
     * once, by refreshAdapter or onServiceConnected, whichever first finds both playlist and
     * service.
     */
    private int autoPlayTrack = -1;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	private boolean configRetained;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQ_CODE_SET_RING_ACTIVITY = 50;
    /**
     * File the playlist manager loads from and saves to for this screen.
     */
    private static final String FILENAME = "Audio364596_playlist.json";
    /**
     * Set when a sound request starts and reset to -1 when it ends or is refused.
     * pendingRequestCode holds one of the PERMISSION_REQUEST codes and pendingRingtoneType the row
     * position.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int toolbarColor;
    /**
     * Tints for the controls and indicators until applyToolbarColors replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int displayRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Storage permission request codes, one per sound type, so onRequestPermissionsResult and
     * requestStoragePermission know which sound to set.
     */
    private final static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static MivorioActivity.ParentChecker parentChecker =
        new MivorioActivity.ParentChecker();

    /**
     * Maps a RingtoneManager type to its label for the toasts in setRingtone; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtone_type) {
        int resId = 0;

        switch (ringtone_type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtone_type);
        }
        return getString(resId);
    }

    /**
     * First step when write-settings is missing: the request code and row are parked in the
     * pending fields and a dialog explains the need. OK opens the system settings screen, whose
     * result returns to onActivityResult; Cancel, back or any other button clears the pending
     * fields.
     */
    private void requestWriteSettingsPermission(int ringtone_type, int position) {
        final int NEGATIVE_BUTTON = DialogInterface.BUTTON_NEGATIVE;
        final int POSITIVE_BUTTON = DialogInterface.BUTTON_POSITIVE;

        pendingRequestCode = ringtone_type;
        pendingRingtoneType = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case NEGATIVE_BUTTON:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case POSITIVE_BUTTON:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open for this application.
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                            startActivityForResult(intent, REQ_CODE_SET_RING_ACTIVITY);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Storage step of setting a sound. When WRITE_EXTERNAL_STORAGE is already granted, setRingtone
     * runs at once and the pending fields are cleared; otherwise the system prompt, sometimes
     * preceded by an explanation, ends in onRequestPermissionsResult, which uses the parked row.
     */
    private void requestStoragePermission(int request_code, int position) {
        final int NEGATIVE_BUTTON = DialogInterface.BUTTON_NEGATIVE;
        final int POSITIVE_BUTTON = DialogInterface.BUTTON_POSITIVE;

        pendingRequestCode = request_code;
        pendingRingtoneType = position;
        int permission_check = ContextCompat.checkSelfPermission(
          this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (permission_check != PackageManager.PERMISSION_GRANTED) {
            boolean show_permission_rationale =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
            // When the user has declined before, the explanation dialog comes first and only its
            // OK goes on to the system prompt.
            if (show_permission_rationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case NEGATIVE_BUTTON:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case POSITIVE_BUTTON:
                                    ActivityCompat.requestPermissions(
                                        Audio364596.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    Audio364596.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request_code
                );
            }
        } else {
            // For example, request_code 2 sets the row at position as notification sound. An
            // unknown code sets nothing but still clears the pending fields.
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (request_code) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, ringtoneType);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, ringtoneType);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Below API level M there is no runtime write-settings grant to check, so the result is true.
     */
    private boolean canWriteSettings() {
        int sdk_version = android.os.Build.VERSION.SDK_INT;
        boolean can_write_settings = true;
        if (sdk_version >= android.os.Build.VERSION_CODES.M) {
            can_write_settings = android.provider.Settings.System.canWrite(Audio364596.this);
        }
        return can_write_settings;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancel_listener instead.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancel_listener
    ) {
        android.support.v7.app.AlertDialog.Builder dlg_builder =
            new android.support.v7.app.AlertDialog.Builder(Audio364596.this);
        dlg_builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancel_listener);
        android.support.v7.app.AlertDialog dialog = dlg_builder.create();
        dialog.show();
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ALL_TRACKS the repeat icon in primaryColor, and
     * ONE_TRACK the repeat-one icon in primaryColor. A missing indicator view is skipped.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
        ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            int tint_color = secondaryColor;
            switch (repeat_mode) {
                case OFF:
                    tint_color = secondaryColor;
                    repeat_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    tint_color = primaryColor;
                    repeat_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(ThemeUtils.resolveColor(Audio364596.this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    tint_color = primaryColor;
                    repeat_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    repeat_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    // The default case returns early because it has already applied its own
                    // filter.
                    return;
            }
            repeat_indicator.setColorFilter(tint_color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with secondaryColor; SHUFFLE keeps the
     * current icon and retints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
        ImageButton shuffle_indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            int tint_color = secondaryColor;
            switch (shuffle_mode) {
                case SEQUENTIAL:
                    tint_color = secondaryColor;
                    shuffle_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    tint_color = primaryColor;
                    break;
                default:
                    shuffle_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle_indicator.setColorFilter(tint_color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, this playlist and the indicator, and stores its name under
     * REPEAT_MODE, where getRepeatMode reads it back. commit writes synchronously. A null or empty
     * message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }
        updateRepeatIndicator(repeat_mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling on SHUFFLE, and
     * stores its name under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audio_service_playlist = null;
        if (audioService != null) {
            audio_service_playlist = audioService.getPlaylist();
        }
        if (audio_service_playlist != null) {
            audio_service_playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only when hasSameOrder says its order
                // differs from the list just shuffled above; with no local playlist it is always
                // shuffled.
                boolean is_same = (playlist != null ? audio_service_playlist.hasSameOrder(playlist) : false);
                if (!is_same) {
                    audio_service_playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle_mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the type once every check
     * passes: external storage mounted, a playlist, a valid row and a non-live item. Each failed
     * check shows a long toast instead.
     */
    private void setRingtone(int position, int ringtone_type) {
        boolean has_external_storage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!has_external_storage) {
            Toast toast = Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtone_type)),
                Toast.LENGTH_LONG);
            toast.show();
        } else if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            if (item != null) {
                if (!item.trackType.isLive()) {
                    boolean using_gsm = isNotGsmPhone();
                    // using_gsm holds isNotGsmPhone(), true when the device has a phone radio. A
                    // ring tone needs it; notification and alarm sounds skip the check, and a ring
                    // tone without it gets the unable_to_set_ringtone_on_wifi toast.
                    if (using_gsm ||  (ringtone_type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                        startService(i);
                    } else {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtone_type)),
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A primary_color of -1 means none given: primaryColor then comes from the toolbar theme's
     * text colour, and keeps its old value if the theme attribute is missing. secondaryColor is
     * derived from primaryColor through the same theme, or equals it. Buttons, title and times
     * take primaryColor, the two indicators secondaryColor.
     */
    private void applyToolbarColors(int primary_color) {
        int col = primary_color;
        if (col == -1) {
            int resId = ThemeUtils.resolveThemeAttr(Audio364596.this, R.attr.toolbar_theme);
            if (resId != 0) {
                android.content.res.Resources.Theme theme = ThemeUtils.getTheme(this, resId);
                int theme_color = ThemeUtils.getTextColor(theme);
                primaryColor = theme_color;
            }
        } else {
            primaryColor = col;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveThemeAttr(Audio364596.this, R.attr.toolbar_theme);
        if (resId != 0) {
            android.content.res.Resources.Theme theme = ThemeUtils.getTheme(this, resId);
            secondaryColor = ThemeUtils.getSecondaryColor(theme, primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

	/**
	 * Share text for a row. A titled item becomes the title followed by its non-empty album,
	 * artist and year in brackets, then the URI for remote items; for example title Song, artist
	 * A, year 1999 gives Song (A, 1999). Without a title only the URI is used. The result goes
	 * through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String now_playing_text = "";
		if (item != null) {
			String title = item.title;
			boolean has_title = !(title == null || title.length() == 0);
            if (has_title) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
                boolean has_album = (album != null && album.length() > 0);
                boolean has_artist = (artist != null && artist.length() > 0);
                boolean has_year = (year != null && year.length() > 0);
				// nn counts the extra parts; with none, no brackets are added at all.
				int nn = (has_album ? 1 : 0) + (has_artist ? 1 : 0) + (has_year ? 1 : 0);
				if (nn > 0) {
                    title = title + " (";
					if (has_album) {
						title = title + album;
						if (has_artist) {
							title = title + ", " + artist;
						}
						if (has_year) {
							title = title + ", " + year;
						}
					} else if (has_artist) {
						title = title + artist;
						if (has_year) {
							title = title + ", " + year;
						}
					} else if (has_year) {
						title = title + year;
					}
					title = title + ")";
				}
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                now_playing_text = title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					now_playing_text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, now_playing_text);
	}

    /**
     * True only when the service is bound and holds a playlist that matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same_playlist = audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
        return same_playlist;
    }

	/**
	 * Puts a new playlist carrying only this screen's key, source, id and modes into the manager's
	 * current slot, then asks the manager to fill it from the four track resource arrays and save
	 * it to FILENAME afterwards. The answer is PLAYLIST_EXPANDED or ERROR, and the refresh spinner
	 * runs until then.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio364596_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio364596/playlist_830305_710560_364596";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio364596_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio364596_track_files);
        intent.putExtra(
                "com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio364596_track_titles);
        intent.putExtra(
                "com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio364596_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio364596_track_types);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void updatePlayPauseButtons(boolean is_playing) {
        // Exactly one of play and pause is shown: pause only when is_playing is true and the
        // service holds this playlist.
        boolean has_track = is_playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (has_track) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (has_track) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Creates the PlaylistAdapter on first use or gives the existing one the current playlist,
	 * scrolls to the listIndex stored by savePlaylistState, then consumes a pending auto-play. The
	 * requested row starts only when the service is stopped, or paused on another playlist; either
	 * way the request is dropped afterwards.
	 */
	void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                Audio364596.this,
                Audio364596.this,
                Audio364596.this,
                playlist,
                R.layout.audio_list_row_audio364596));
        } else {
            // The adapter is always a PlaylistAdapter, since this method is the one that sets it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}
		if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean same_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
		}
    }

	/**
	 * With Shoutcast info, the song title goes under the item title after a blank line, and
	 * status, listener counts and bitrate follow one per line. Artist, album and genre are always
	 * cleared here, so the dialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast_metadata = "";
        String newline = System.getProperty("line.separator");
		// ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
		// info.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String title = info.getSongTitle();
			// For example, item title Station and song title Song give Station, two line
			// separators, then Song; an empty song title leaves just Station.
			if (title.length() > 0) {
				title = item.title + newline + newline + title;
			} else {
				title = item.title;
			}
			infoTitle = title;
			// Any non-zero status counts as online.
			int status = info.status;
			shoutcast_metadata = getString(
				(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			shoutcast_metadata = shoutcast_metadata + newline;
			shoutcast_metadata = shoutcast_metadata + getString(
				R.string.metadata_current_listeners,
				info.currentListeners,
				info.uniqueListeners);
			shoutcast_metadata = shoutcast_metadata + newline;
			shoutcast_metadata = shoutcast_metadata + getString(
				R.string.metadata_peak_listeners,
				info.peakListeners);
            shoutcast_metadata = shoutcast_metadata + newline;
			shoutcast_metadata = shoutcast_metadata + getString(
				R.string.metadata_max_listeners,
				info.maxListeners);
			shoutcast_metadata = shoutcast_metadata + newline;
			shoutcast_metadata = shoutcast_metadata + getString(
				R.string.metadata_bitrate,
				info.bitrate);
		} else {
			infoTitle = item.title;
		}
		infoComment = shoutcast_metadata;
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoPath = item.description;
	}

	/**
	 * Also called from onPrepareDialog with ShoutcastInfo.empty(). The fetch bookkeeping is
	 * cleared at once, while the dialog swap is posted to the main-thread handler, so it runs
	 * after the current callback even when the caller is on another thread.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					// Each newly fetched dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					trackInfoReady = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

    /**
     * A null URI counts as already seen, so it never triggers a station fetch.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastErrorMessage);
    }

    /**
     * Asks the manager to load FILENAME, passing max_age_in_millisecs as the MAX_AGE_MILLISECS
     * extra; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0
     * when it restores a dialog or fetch.
     */
    private void loadPlaylist(long max_age_in_millisecs) {
		Intent intent = new Intent(
			"com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.action.LOAD",
			null,
			this,
			Audio364596_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_in_millisecs);
		startService(intent);
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. With this playlist in the
     * service and a track loaded, the bar's max is the duration and its progress the position,
     * with -1 shown as 0:00. Without this playlist the controls are reset, the title becomes
     * no-track and the rows are redrawn. Nothing happens without a seek bar in the layout.
     */
    private void refreshPlaybackState() {
        // Looked up on every call because onStop drops seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it is
                    // the no-track text, so an error title set from a broadcast stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time_current = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time_current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(time_current);
                    position = audioService.getDuration();
                    String time_total = (position != -1 ? TimeFormatter.format(position) : "0:00");
                    setTimeTotal(time_total);
                    if (audioService.isPlaying()) {
                        // The first tick comes after 1000 ms; progressTicker then reposts itself
                        // while the service keeps playing.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only a drag by the user seeks, and only when this playlist is the service's; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setTimeCurrent(time);
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Hands new_playlist to the service after carrying over the current track. When the service
	 * holds a different list that still matches new_playlist, its index is kept if it still points
	 * at the playing item; otherwise that item is searched in new_playlist by identity, then by
	 * URI. The service's state is copied into playerState. A non-matching service list returns
	 * early and keeps its own list.
	 */
	private void syncPlaylist(Playlist new_playlist) {
		if ((audioService != null) && (new_playlist != null)) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.checkState();
				// Both callers set playlist to new_playlist before calling, so this compares the
				// service's list with the new list.
				if (!service_playlist.isEqualTo(playlist)) {
                    if (!service_playlist.matches(new_playlist)) {
                        return;
                    }
                    int current_track_index = service_playlist.getCurrentIndex();
                    // For example, if the service's index is 3 but row 3 no longer holds the
                    // playing item, the item is searched for and, when found at 5, index 5 becomes
                    // new_playlist's current one; an index that isValidIndex rejects is not
                    // applied.
                    if ((current_track_index == -1)
                        || !AudioItem.areSame(service_playlist.getItem(current_track_index), audioService.getCurrentItem())
                    ) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            current_track_index = new_playlist.indexOf(item);
                            if (current_track_index == -1) {
                                current_track_index = new_playlist.indexOfUri(item.uri);
                            }
                        } else {
                            current_track_index = -1;
                        }
                    }
                    if (new_playlist.isValidIndex(current_track_index)) {
                        new_playlist.setCurrentIndex(current_track_index);
                    }
                }
                new_playlist.playerState = audioService.getState();
            }
			// Every hand-over of a playlist to the service in this class is followed by resetting
			// startIndex to 0.
			audioService.setPlaylist(new_playlist);
			audioService.startIndex = 0;
        }
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getAnalyticsEventName() {
        String activityName = "Audio".toLowerCase();
		return (activityName + "_event");
	}

	/**
	 * Makes position current here, gives this list to the service and starts its play action with
	 * TRACK_INDEX position. The item is read through the adapter, so nothing plays before
	 * refreshAdapter has created it. If the service is not bound, the same intent also binds it
	 * and onServiceConnected refreshes the controls; otherwise they refresh at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
                serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	/**
	 * One short toast is reused, so quick mode changes update the same toast; null and empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(
					this,
					"",
					Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
	}

	/**
	 * statusText is stored before the view lookup, so the text is kept for later checks and for
	 * saving even when the layout has no title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The total time view is looked up once and cached; a layout without it is skipped.
     */
    private void setTimeTotal(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Cached in currentTimeView, which the blinker and stopBlinking also use.
     */
    private void setTimeCurrent(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Puts the bar and current time back to zero; the total time and title are left alone.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

	/**
	 * The manager takes the list to save from its shared current playlist, so it is set just
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.action.SAVE",
			null,
			this,
			Audio364596_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", FILENAME);
		Audio364596_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    // Without a menu item yet, the animation is started once the menu is created.
	private void startRefreshAnimation() {
		boolean has_menu_item = (refreshMenuItem != null);
		if (has_menu_item) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		// refreshProgressRunning stays true only when there was no menu item, and
		// onCreateOptionsMenu starts the spinner then.
		refreshProgressRunning = !has_menu_item;
	}

	/**
	 * Clears the pending flag too, so a later menu creation does not start the spinner again.
	 */
	private void stopRefreshAnimation() {
		boolean has_menu_item = (refreshMenuItem != null);
		if (has_menu_item) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshProgressRunning = false;
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the per-activity
	 * preferences that hold listIndex and the player state.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * With prefs available, the stored PLAYLIST_MODE name decides, SEQUENTIAL when none is stored,
	 * and valueOf throws for a stored name that is no ShuffleMode. The playlist, the service and
	 * SEQUENTIAL are tried in that order only when no mode was read.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle_mode = null;
        Playlist.ShuffleMode default_mode = Playlist.ShuffleMode.SEQUENTIAL;
		SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            shuffle_mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", default_mode.name()));
        }
        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                shuffle_mode = default_mode;
            }
        }
		return shuffle_mode;
	}

	/**
	 * Same order as getShuffleMode, with REPEAT_MODE and OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat_mode = null;
        Playlist.RepeatMode default_mode = Playlist.RepeatMode.OFF;
		SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeat_mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", default_mode.name()));
        }
        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else if (audioService != null) {
                repeat_mode = audioService.getRepeatMode();
            } else {
                repeat_mode = default_mode;
            }
        }

		return repeat_mode;
	}

	/**
	 * Stores the first fully visible row as listIndex, or 0 when none is fully visible, and
	 * refreshAdapter scrolls back to it. Player state and current track are stored too when there
	 * is a playlist. Without a layout manager nothing is saved.
	 */
	private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name());
                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True unless the device reports that it has no phone radio.
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also gives true.
        return (telephonyManager == null)
            || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Called from the cache scan's worker thread. The cache service maps the file name to a path
     * and the file must exist; an unbound service or a null or empty name gives false.
     */
    private boolean isCachedFile(String file_path) {
        boolean in_cache = false;

        if ((audioCacheService != null)
            && (file_path != null)
            && (file_path.length() > 0)
        ) {
            File file = new File(audioCacheService.getCachedPath(file_path));
            in_cache = file.exists();
        }
        return in_cache;
    }

    private void startBlinking() {
        // Each call goes to blinker.start even when it is already running; what that does is up to
        // PeriodicRunner.
        if (blinker != null) {
            blinker.start();
        }
    }

	/**
	 * Leaves the time visible after the blinker stops, since a tick may have hidden it. Before
	 * currentTimeView is looked up nothing can have been hidden, so nothing is done.
	 */
	void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Copies the service's position to the bar and current time every 1000 ms while playing,
     * showing 0:00 for -1. It stops rescheduling once the service stops playing, and stops at once
     * without a seek bar or service.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

	/**
	 * Return from the write-settings screen. If the permission is now granted and a request is
	 * parked, it goes on to the storage step; otherwise the parked request is dropped. The result
	 * code is not read, since canWriteSettings tells the outcome.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_CODE_SET_RING_ACTIVITY:
				if (canWriteSettings()) {
                    if (!(pendingRequestCode == -1) && !(pendingRingtoneType == -1)) {
                        requestStoragePermission(
                                pendingRequestCode,
                                pendingRingtoneType
                        );
                    }
				} else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint() {
    }

	@Override public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play always hands this screen's list to the service and asks for its current
					// index, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					intent.putExtra(
						"com.mivorio.dev710560.app830305.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
                }
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
                }
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
                }
				break;
			case R.id.prev:
				// When the service is on another list, prev and next only move this list's current
				// index and redraw rows; nothing plays.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();
					// A tap toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
					// state.
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
			break;
			case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeat_mode = getRepeatMode();
					// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
					// naming the new mode.
					switch (repeat_mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
					}
				}
			break;
        }
	}

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected splits again. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneAllowed && isNotGsmPhone()) {
                int group_id = MENU_ITEM_GROUP_RINGTONE;
                menu.add(
                    group_id,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                int group_id = MENU_ITEM_GROUP_NOTIFICATION_SOUND;
                menu.add(
                    group_id,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                int group_id = MENU_ITEM_GROUP_ALARM_SOUND;
                menu.add(
                    group_id,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                int group_id = MENU_ITEM_GROUP_SHARE;
                menu.add(
                    group_id,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
            // The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
            menu.add(MENU_ITEM_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            // Pause, stop and restart appear only for the row the service is on in this playlist.
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(MENU_ITEM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_ITEM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_ITEM_GROUP_REPLAY, position, 0, R.string.audio_context_menu_restart);
            }
            // Download entries are offered for remote items that are not live streams.
            if ((item != null) && item.isRemote() && !item.trackType.isLive()) {
                menu.add(MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_ITEM_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_ITEM_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_ITEM_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Negative positions are ignored; others play at once.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364596_activity_title);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; primary_color goes on to
     * applyToolbarColors, where -1 means take it from the theme.
     */
    @Override protected void onToolbarSwatchReady(int swatch_color, int primary_color) {
        if (swatch_color != -1) {
            toolbarColor = swatch_color;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primary_color);
    }

	/**
	 * Inflates the music controls, wires the buttons, restores dialog and refresh state from a
	 * saved bundle, then either asks the manager for the playlist or builds it at once from
	 * resources. When the manager is already loading, nothing is requested and
	 * PlaylistManagerReceiver takes the result after onStart.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364596_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource (R.layout.music_controls);
			// With -1 the inflated layout keeps its own root id instead of taking one from the
			// stub.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility (View.GONE);
			}
		}
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restore;
        if (savedInstanceState != null) {
			// restore becomes true when a track info dialog was shown or a fetch was under way;
			// either makes loadPlaylist get 0 below instead of the one-day value.
			restore = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoReady = restore;
			this.lastErrorMessage = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) restore = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			// Read from TrackInfoYear into infoGenre, matching the key onSaveInstanceState uses,
			// so the year section survives recreation.
			infoGenre = savedInstanceState.getString("TrackInfoYear");
			infoComment = savedInstanceState.getString("TrackInfoShoutcast");
			infoPath = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
            restore = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		playFirstPending = false;
		// When the manager is still loading, its broadcast is awaited instead of sending a second
		// request.
		if (!Audio364596_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio364596_track_types,
				R.array.Audio364596_track_files);
			if (playlistExpandable) {
				refreshActionReady = true;
				boolean is_new = (!trackInfoReady && !restore);
                // A fresh start accepts a saved playlist up to one day old.
                loadPlaylist(is_new ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio364596/playlist_830305_710560_364596";
				builder = builder.fromResources(
					this,
					R.array.Audio364596_track_files,
					R.array.Audio364596_track_titles,
					R.array.Audio364596_track_descriptions,
					R.array.Audio364596_track_types
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
				playlist = builder.build();
				// refreshAdapter can start an auto-play only if the service is already bound;
				// otherwise onServiceConnected does it.
				refreshAdapter();
			}
		} else {
			// After a restore, playlistExpandable and refreshActionReady were already read from
			// the bundle above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					Audio364596.this,
					R.array.Audio364596_track_types,
					R.array.Audio364596_track_files);
				refreshActionReady = playlistExpandable;
			}
			// Restarts the spinner for an EXPAND the manager is still running.
			if (Audio364596_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
 		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours come from the theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
	}

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
 		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and clears the fetch state so no fetch outlives the activity;
	 * unbinding already happened in onStop.
	 */
	@Override protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override protected void onPause() {
		super.onPause();
		// Saves the scroll row on every pause, so refreshAdapter can scroll back to it.
		savePlaylistState();
        configRetained = false;
	}

    @Override protected void onResume() {
		super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs before each showing. For the track info dialog it sets the title, using the no-title
     * text when empty, and shows each section only when its text is non-empty. For the progress
     * dialog it starts the fetch for gettingTrackInfo.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // onCreateDialog has always run before this for the same id, so trackInfoView is
                // set unless the data is not ready.
                if (trackInfoReady && (trackInfoView != null)) {
                    TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = "";
                        if ((infoTitle != null) && (infoTitle.length() > 0)) {
                            title = infoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((infoGenre != null) && (infoGenre.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(infoGenre);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoComment != null) && (infoComment.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoComment);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((infoPath != null) && (infoPath.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(infoPath);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The offset is applied by posting, after the dialog's layout, so the
                            // saved scroll position is restored.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = gettingTrackInfo;
                // With no item to fetch, for example after a restore without a saved item, the
                // progress dialog is removed, with the unable-to-get-track-info toast, on the next
                // loop pass instead of inside onPrepareDialog.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio364596TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                // A live item's info is fetched once per URI. A failure with code -3 or -1 stores
                // the URI in lastErrorMessage, so later requests go straight to the empty info.
                if (item.trackType.isLive()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        RemoteInfoTask.ResultListener listener = new Audio364596StationInfoListener(this, item);
                        RemoteInfoTask remote_task = new RemoteInfoTask(listener);
                        trackInfoTask = remote_task;
                        remote_task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                    break;
                }
                // Non-live items are read for tags: assets through MetadataTask on a file
                // descriptor, anything else through RemoteInfoLoader on the URI, both reporting to
                // Audio364596TagInfoListener.
                gettingTrackInfo = item;
                InfoListener listener = new Audio364596TagInfoListener(this, item);
                if (item.isAsset()) {
                    MetadataTask metadata_task = new MetadataTask(listener);
                    trackInfoTask = metadata_task;
                    try {
                        String filename = item.uri;
                        // Asset paths are relative to the playlist folder when it is set; for
                        // example folder music and URI a.mp3 open music/a.mp3.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null)
                                && !"".equals(folder)
                        ) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets()
                                .openFd(filename);
                        metadata_task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio364596TrackInfoShowRunnable(this, item));
                        }
                    }
                } else {
                    RemoteInfoLoader loader = new RemoteInfoLoader(listener);
                    trackInfoTask = loader;
                    loader.execute(new String[]{item.uri});
                }
                break;
        }
	}

	/**
	 * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
	 * are checked.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				menuItem = subMenu.findItem(
					(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
		        if (menuItem != null) {
					menuItem.setChecked(true);
		        }
			}
	    }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
    					id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
    					id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
    					id = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(id);
		        if (menuItem != null) {
					menuItem.setChecked(true);
		        }
			}
	    }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialogs are created once per id until removeDialog. The track info view is inflated here and
	 * kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackInfoReady = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoReady = false;
							}
						})
					.create();

			break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds it afresh; with no task running it is only cancelled.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Saves what onCreate reads back. The scroll offset is stored only while the dialog is up;
	 * otherwise the bundle lacks it and onCreate falls back to 0.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastErrorMessage);
		outState.putBoolean("ShowingTrackInfo", trackInfoReady);
		if (trackInfoReady && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoGenre);
		outState.putString("TrackInfoShoutcast", infoComment);
		outState.putString("TrackInfoDescription", infoPath);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
		outState.putBoolean("NeedRefreshAction", refreshActionReady);
 		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected(item);
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected(item);
            // Share text prefers the service's now-playing text plus the remote URI, then the text
            // built from this list's current item, then the activity name.
            case R.id.share:
                String now_playing_text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null)
                        && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))
                    ) {
                        now_playing_text = getString(R.string.listening_to, title);
                    }
                    AudioItem item_to_share = audioService.getCurrentItem();
                    if ((item_to_share != null) && item_to_share.isRemote()) {
                        if (now_playing_text.length() > 0) {
                            now_playing_text += " ";
                        }
                        now_playing_text += item_to_share.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem current_item = playlist.getCurrentItem();
                    now_playing_text = buildNowPlayingText(current_item);
                }

                if (now_playing_text.length() == 0) {
                    now_playing_text = getString(
                        R.string.listening_to,
                        ActivityNames.getName(this, shareTitleResId)
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, now_playing_text);
                startActivity(shareIntent);
				return true;
            // Saves the scroll row first, since the expanded list reaches refreshAdapter, which
            // scrolls back to listIndex.
            case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
				return true;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only with a playlist; otherwise the base class
				// gets them.
				boolean success = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				return success || super.onOptionsItemSelected(item);
			case R.id.repeat_mode_single:
				success = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				return success || super.onOptionsItemSelected(item);
			case R.id.repeat_mode_all:
				success = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				return success || super.onOptionsItemSelected(item);
			default:
		        return (super.onOptionsItemSelected(item) || false);
        }
	}

    /**
     * For an expandable list, the manager's last status picks the next step: EXPANDED expands
     * again, SAVED reloads with the one-day limit, and any other status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
 			AdManager.resume();
			PlaylistStatus playlistStatus = Audio364596_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds AudioService unless bound or binding, binds the cache service, registers the four
	 * receivers and refreshes the controls. The receiver fields double as registration flags, so a
	 * repeated start registers nothing twice.
	 */
	@Override protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
			Intent intent = new Intent(
				"com.mivorio.dev710560.app830305.audio.action.START",
				null,
				this,
				AudioService.class
			);
            intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
        // cacheConnection runs the first cache scan once this bind completes.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev710560.app830305.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
		if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev710560.app830305.Audio364596.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Without a service this shows the idle controls; onServiceConnected refreshes them again.
		refreshPlaybackState();
    }

	/**
	 * Saves an expandable list unless a save is running, cancels the cache scan, unbinds both
	 * services and unregisters every receiver. The cached title view and seek bar are dropped, so
	 * the next refresh looks them up again.
	 */
	@Override protected void onStop() {
		super.onStop();
        if (playlistExpandable && !Audio364596_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight is unbound as well.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
    }

    /**
     * Removes share when shareMenuVisible is false and refresh unless refreshActionReady. A
     * spinner requested before the menu existed starts now that the refresh item is known.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionReady) {
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);
            if (refreshProgressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets the sound for the parked row when the first result is granted; a denial does nothing.
     * The parked fields are cleared for every code, including codes passed to the base class.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        int ringtone_type;
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    ringtone_type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingRingtoneType, ringtone_type);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    ringtone_type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingRingtoneType, ringtone_type);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    ringtone_type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingRingtoneType, ringtone_type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Splits the entry again: item id is the row, group id the action. An id of -1 goes to the
     * base class, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
			case MENU_ITEM_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem info_item = playlist.getItem(position);
					if (info_item != null) {
						if (info_item.trackType.isLive()) {
							gettingTrackInfo = info_item;
							// Showing the progress dialog starts the fetch through
							// onPrepareDialog.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						} else {
							gettingTrackInfo = info_item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
                break;
			case MENU_ITEM_GROUP_RINGTONE:
                if (!ringtoneAllowed)
                    break;

                // Setting a sound takes up to two grants, write-settings first and then storage;
                // each may return through a dialog or a system screen before setRingtone runs.
                if (canWriteSettings()) {
                    requestStoragePermission(
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                            position
                    );
                } else {
                    requestWriteSettingsPermission(
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                            position
                    );
                }
				break;
			case MENU_ITEM_GROUP_NOTIFICATION_SOUND:
                if (!notificationAllowed)
                    break;

                if (canWriteSettings()) {
                    requestStoragePermission(
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                            position
                    );
                } else {
                    requestWriteSettingsPermission(
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                            position
                    );
                }
				break;
			case MENU_ITEM_GROUP_ALARM_SOUND:
                if (!alarmAllowed)
                    break;

                if (canWriteSettings()) {
                    requestStoragePermission(
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                            position
                    );
                } else {
                    requestWriteSettingsPermission(
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                            position
                    );
                }
				break;
			case MENU_ITEM_GROUP_SHARE: {
                if (!shareAllowed)
                    break;

				Intent intent = null;
				if (playlist != null) {
					AudioItem share_item = playlist.getItem(position);
					if (share_item != null) {
						String nowPlayingText = buildNowPlayingText(share_item);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(
								R.string.listening_to,
									ActivityNames.getName(this, shareTitleResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
					    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    }
                } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
                }
				break;
            }
            // Queues a download whose completion plays the row through a PendingIntent; the play
            // intent also carries the manager's LOAD intent for FILENAME as a second
            // PendingIntent. Only remote, non-live rows are handled.
            case MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY: {
                if (this.playlist == null)
                    break;
                AudioItem play_item = playlist.getItem(position);
                if ((play_item == null) || !play_item.isRemote() || play_item.trackType.isLive())
                    break;
                // Each PendingIntent gets its own request code from IdGenerator.
                // PendingIntent.getService returns an existing intent when the code and an equal
                // intent match, so shared codes would merge them.
                int request_code = IdGenerator.next();
                String title = play_item.title;
                Intent play_intent = new Intent(
                        "com.mivorio.dev710560.app830305.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                play_intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", position);
                play_intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    play_intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", playlist.id);
                }
                play_intent.putExtra(
                        "com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio364596_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                    play_intent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", title);
                }
                Intent load_intent = Audio364596_PlaylistManager.createLoadIntent(this, FILENAME);
                play_intent.putExtra(
                        "com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
                PendingIntent play_pending_intent = PendingIntent.getService(this, request_code, play_intent, 0);
                if (play_pending_intent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // Without a bound cache service, a DOWNLOAD intent starts it with the autoplay
                // flag and play intent as extras.
                if (audioCacheService != null) {
                    audioCacheService.download(play_item.uri, false, true, play_pending_intent);
                } else {
                    Intent download_intent = new Intent(
                            "com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    download_intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", play_item.uri);
                    download_intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                    download_intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", play_pending_intent);
                    startService(download_intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_ITEM_GROUP_DOWNLOAD: {
                if (this.playlist == null)
                    break;
                AudioItem dl_item = playlist.getItem(position);
                if ((dl_item != null) && dl_item.isRemote() && !dl_item.trackType.isLive()) {
                    if ((audioCacheService != null)) {
                        audioCacheService.downloadSimple(dl_item.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", dl_item.uri);
                        intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_ITEM_GROUP_CANCEL_DOWNLOAD: {
                if ((playlist == null) || (audioCacheService == null))
                    break;
                AudioItem cancel_item = playlist.getItem(position);
                if (cancel_item != null) {
                    audioCacheService.cancelDownload(cancel_item.uri);
                }
                break;
            }
            case MENU_ITEM_GROUP_PLAY:
            case MENU_ITEM_GROUP_PLAY_NOW:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_ITEM_GROUP_PAUSE:
                // Pause and stop act only on the row the service is on in this playlist; any other
                // row is ignored.
                if ((audioService == null) || (playlist == null))
                    break;
                if (!playlist.matches(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(position)
                ) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(pauseIntent);
                break;
            case MENU_ITEM_GROUP_STOP:
                if ((audioService == null) || (playlist == null))
                    break;
                if (!playlist.matches(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(position)
                ) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(stopIntent);
                break;
            // For the service's current row the service seeks to 0; in both cases the cached
            // progress for the row's URI is reset to 0 and rows are redrawn, which needs the cache
            // service.
            case MENU_ITEM_GROUP_REPLAY: {
                if ((audioService == null) || (playlist == null))
                    break;
                boolean same_playlist = playlist.matches(audioService.getPlaylist());
                boolean is_playing = (same_playlist && playlist.isCurrentIndex(position));
                if (is_playing) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                }
                if (audioCacheService != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
			    break;
            }
            case MENU_ITEM_GROUP_DELETE: {
                if (playlist == null)
                    break;
                AudioItem delete_item = playlist.getItem(position);
                if (delete_item != null) {
                    // Without a bound cache service the delete goes as a DELETE intent with the
                    // row's URI.
                    if ((audioCacheService != null)) {
                        audioCacheService.deleteCached(delete_item.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev710560.app830305.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", delete_item.uri);
                        startService(intent);
                    }
                }
				break;
            }
            default:
			    return super.onContextItemSelected(item);
        }
		return true;
    }

    /**
     * Group ids for the context menu actions; each entry's item id holds the row position.
     */
    private static final int MENU_ITEM_GROUP_TRACK_INFO = 6;
	private static final int MENU_ITEM_GROUP_RINGTONE = 1;
	private static final int MENU_ITEM_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_GROUP_ALARM_SOUND = 3;
	private static final int MENU_ITEM_GROUP_SHARE = 4;
	private static final int MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_GROUP_DOWNLOAD = 12;
	private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_GROUP_PLAY = 14;
	private static final int MENU_ITEM_GROUP_PLAY_NOW = 15;
	private static final int MENU_ITEM_GROUP_PAUSE = 16;
	private static final int MENU_ITEM_GROUP_STOP = 17;
	private static final int MENU_ITEM_GROUP_REPLAY = 18;
	private static final int MENU_ITEM_GROUP_DELETE = 19;
    /**
     * On connect it takes the service from the binder, refreshes the controls and restarts the
     * blinker for a paused list. A non-empty service list that matches this one is adopted, so
     * screen and service share one object; an empty or missing one is replaced by this playlist; a
     * non-matching one is left alone. A pending auto-play then starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through ServiceBinder.serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
			if ((playlist != null) && (audioService != null)) {
				Playlist audio_service_playlist = audioService.getPlaylist();
                if ((audio_service_playlist != null) && (audio_service_playlist.size() != 0)) {
					if (playlist.matches(audio_service_playlist)) {
                    	playlist = audio_service_playlist;
		                audioService.startIndex = 0;
		                audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
		                    adapter.setPlaylist(audio_service_playlist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
		            audioService.startIndex = 0;
	                audioService.setAutoStart(false);
				}
                // Unlike refreshAdapter, this plays the pending row without checking whether the
                // service is busy with another list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
			}
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only serviceBound changes; audioService keeps its last value.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Loads this screen's cache file into the cache service before the first scan, so the scan's
     * hasItem lookups see its entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.loadCache("Audio364596_cache.dat");
            runCacheSync();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            cacheHelper = null;
        }
    };
}
