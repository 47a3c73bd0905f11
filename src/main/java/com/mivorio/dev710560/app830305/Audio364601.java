/*
 * Drives an audio playlist screen. It builds the playlist straight from resource arrays, or has a
 * playlist manager service load, expand and save it as a JSON file. It shows the playlist in a
 * RecyclerView and forwards play, pause, stop, next and previous to a bound AudioService through
 * intents. A second bound service, AudioCacheService, keeps per-track download states, and a
 * CacheSyncTask reconciles them with the playback state and the files on disk, then redraws the
 * list. Local broadcasts from the player, cache, ringtone and playlist services reach receivers
 * registered in onStart and removed in onStop, so the screen reacts only while started.
 * Context-menu actions set a track as a system sound after write-settings and storage permission
 * steps, share it, fetch its info into a dialog, or manage its download; shuffle and repeat modes
 * persist in a private preferences file.
 */
package com.mivorio.dev710560.app830305;

import android.Manifest;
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
import android.os.Build;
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

public class Audio364601 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Index passed to ActivityNames.getName to build the fallback share text when neither the
     * service nor the playlist yields a now-playing string.
     */
    int activityIndex = -1;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the SharedPreferences file that getPrefs opens; it holds the REPEAT_MODE and
     * PLAYLIST_MODE entries. It is a different store from getPreferences(MODE_PRIVATE), which
     * savePosition and refreshList use.
     */
    private static final String SETTINGS_FILE = "com.mivorio.dev710560.app830305.AudioActivity";

    /**
     * Intent extra read in onCreate: the track index to start once both the playlist and the
     * service are ready, with -1 meaning none.
     */
    static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * The keys below name the entries onSaveInstanceState writes and onCreate reads back. Each
     * must be used identically in both places, or a recreated activity loses the track-info dialog
     * contents, the refresh state or the status text.
     */
    private static final String BAD_7HTML_HASH_KEY = "LastBad7Html";
    private static final String WEBLINK_URL_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String PROGRESS_ACTION_KEY = "StartProgressWhenActionReady";
    /**
     * These three keys go to the activity's own preferences in savePosition, not to the
     * instance-state bundle; refreshList reads LIST_INDEX_KEY back to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * The item whose info is being fetched. It is non-null while the progress dialog's fetch is in
     * flight and is saved as a parcelable, so onCreate can tell a fetch was interrupted.
     */
    AudioItem gettingTrackInfo = null;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * every result path sets it back to null.
     */
    Cancelable pendingTask = null;
    /**
     * Volatile because RemoteInfoTask's onError callback writes it and isNewUrl reads it, possibly
     * from different threads; it holds the last live-stream URL whose status lookup failed.
     */
    volatile String lastBadUrl = null;

    private Playlist currentPlaylist = null;
    /**
     * Track index to auto-play, copied from EXTRA_AUTO_PLAY_TRACK. refreshList and the player
     * connection each reset it to -1 after acting on it, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True when Playlist.isExpandable says the resource arrays need the manager's expansion. The
     * playlist then goes through load, expand and save, the refresh action appears, and onStop and
     * onRestart persist or reload it.
     */
    private boolean playlistExpandable = false;
    /**
     * When set, refreshList and the player connection start track 0 if the service is idle; each
     * clears it after one check.
     */
    private boolean playFirstTrack = false;

    /**
     * The three sound request codes double as the runtime-permission request codes, so
     * onRequestPermissionsResult knows which kind of sound to set from the code alone.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult does not mistake it for a permission result.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and re-applied in
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY = 0;
    /**
     * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo = false;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a real title is shown.
     */
    private String statusText = null;

    /**
     * Sound type and list position remembered while permission dialogs and the settings screen are
     * up; -1 in both means nothing is pending, and every completion or refusal resets them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState
     * can reach its child views.
     */
    private View trackInfoView = null;

    /**
     * Texts for the track-info dialog, filled by applyTrackInfo or the metadata callback.
     * onPrepareDialog hides a section whose string is null or empty.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;

    protected LinearLayoutManager layoutManager = null;

    /**
     * The refresh item from the options menu, or null when the menu has not been created yet or
     * the refresh action was removed.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu starts
     * the animation once the item is available. It is saved across recreation.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Keeps the refresh menu item only for expandable playlists; onCreateOptionsMenu removes it
     * otherwise.
     */
    private boolean needRefreshAction = false;

    /**
     * Views looked up lazily on first use. onStop and playTrack null trackTitleView and seekBar so
     * they are found again and the title is refreshed.
     */
    private TextView trackTitleView = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    protected RecyclerView listView = null;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bound player service. playerConnection sets it and onDestroy clears it; most callers check
     * it for null first.
     */
    private AudioService service = null;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance = false;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls. applyColors in onCreate and onToolbarSwatchReady replaces
     * these initial values.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true after the player connection is up. bindPending is true from the
     * bindService call on, so onStart does not bind twice. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Flags gating the ringtone, notification, alarm and share context-menu entries and their
     * handlers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * Current phase of the paused-time blink, flipped on each blinkRunner tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted by
     * the background info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Background color from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;

    private CacheCallbacks cacheCallbacks = null;
    /**
     * Holds bindService's return value, so onStop unbinds the cache connection only when the bind
     * was accepted.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService = null;

    /**
     * At most one cache sync runs; runCacheSync cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask = null;
    private AudioCacheServiceReceiver cacheReceiver = null;

    /**
     * Builds the analytics event name from the activity type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that brings the cache service's per-track states in line with file presence,
     * network and playback, then redraws the list if anything changed. Its activity field must be
     * set before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio364601 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Copies the playlist and service into locals, so one pass works on the same objects
            // even if the activity swaps its fields meanwhile.
            Playlist playlist = activity.currentPlaylist;
            AudioService svc = activity.service;
            boolean dirty = false;
            // Without a playlist or a bound cache service there is nothing to reconcile; dirty
            // stays false and onPostExecute leaves the list alone.
            if (playlist != null && activity.cacheService != null) {
                // Network state is sampled once per pass and used for every item.
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                if (svc != null) {
                    // When the service plays another playlist, a placeholder item from
                    // AudioItem.empty() stands in for the current item, and the current-item
                    // branches below are skipped because playingThisPlaylist is false.
                    boolean playingThisPlaylist = playlist.matches(
                            svc.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? svc.getCurrentItem()
                            : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled on each item, so a newer sync started by
                    // runCacheSync stops this one early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);
                            // Only tracks the cache service already knows are reconciled; unknown
                            // URLs are skipped.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A downloaded entry stays downloaded only while on Wi-Fi with its
                                // file present. Otherwise it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean pinned = wifi && activity.isCachedFile(cacheItem.fileName);
                                    if (!pinned) {
                                        activity.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = wifi && activity.isCachedFile(cacheItem.fileName);
                                    if (available) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // A queued remote, non-live track is handed to downloadSimple when
                                // online. A track still marked PLAYING or STREAMING that is not
                                // the service's current item of this playlist is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLive()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current item of this playlist gets its live status:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player sets nothing here.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (svc.isPlaying()) {
                                    if (svc.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (svc.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player only the downloaded-state reconciliation runs; no
                    // playback status is touched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean pinned = wifi && activity.isCachedFile(cacheItem.fileName);
                                    if (!pinned) {
                                        activity.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = wifi && activity.isCachedFile(cacheItem.fileName);
                                    if (available) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null && activity.cacheService == null) {
            }
            // The result is boxed as a Boolean, and onPostExecute casts it back.
            return new Boolean(dirty);
        }

        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. The whole list is redrawn only when something changed and the
         * task was not cancelled in the meantime.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty.booleanValue() && activity.listView != null) {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces
     * currentPlaylist and is merged with the service's state; a missing file triggers expansion;
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the old one. It is also true when the service has no playlist yet.
                boolean playingThisPlaylist = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().matches(currentPlaylist));
                // Modes come from the preferences and overwrite whatever the loaded playlist
                // carried, so the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio364601_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current index and player state into the
                    // new playlist. The list and indicators are then redrawn, and the playlist is
                    // saved back through the manager.
                    mergePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playingThisPlaylist) {
                        // The service gets the very same object, so its index changes show up in
                        // this list.
                        service.setPlaylist(currentPlaylist);
                        service.startIndex = 0;
                    }
                    updateControls();
                    // When the service is paused on this playlist, the blink on the time display
                    // is restarted.
                    if (service == null || !isPlayingThisPlaylist() ||
                            service.getState() != AudioService.PlaybackState.Paused) {
                    } else {
                        if (blinkRunner != null)
                            blinkRunner.start();
                    }
                }
            } else if ("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // expandPlaylist also asks the manager to save afterwards.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for PLAYLIST_LOADED, except no save is sent, since the expand
                // request already asked the manager to save. The refresh animation stops even when
                // no playlist arrived.
                boolean playingThisPlaylist = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio364601_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        service.setPlaylist(currentPlaylist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name it does not know. ERROR_EXPANDING stops the
                // animation and falls through to the return shared with the other errors.
                String status = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
        }
    }

    private AudioServiceReceiver serviceReceiver = null;

    private SetRingtoneReceiver ringtoneReceiver = null;

    /**
     * Receives the ringtone service's success and error broadcasts; neither action changes any
     * state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver = null;

    /**
     * Asks the manager to load Audio364601_playlist.json with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent pmIntent = new Intent("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.action.LOAD", null,
                this, Audio364601_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364601_playlist.json");
        pmIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(pmIntent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager and has it saved
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio364601_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio364601/playlist_830305_710560_364601";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        // The playlist shell, with key, id and modes, is handed over through the manager's static
        // shared slot, not the intent, so it is set before the service is started.
        Audio364601_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        pmIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364601_track_files);
        pmIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364601_track_titles);
        pmIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364601_track_descriptions);
        pmIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364601_track_types);
        pmIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364601_playlist.json");
        pmIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        startRefreshAnimation();
    }

    /**
     * Saves currentPlaylist to the JSON file; like expand, it passes the playlist through the
     * shared slot before starting the service.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.action.SAVE",
                null, this, Audio364601_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364601_playlist.json");
        Audio364601_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(pmIntent);
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant, checked with
     * Settings.System.canWrite; older releases allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as capable, so only a device reporting PHONE_TYPE_NONE
     * loses the ringtone option.
     */
    private boolean isCellularCapable() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        Audio364601 activity = this;

        int stringId;

        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return activity.getString(stringId);
    }

    /**
     * Second step of setting a sound: type is a PERMISSIONS_REQUEST_SET_* code. Without storage
     * permission it stores the request and asks, and onRequestPermissionsResult finishes the job.
     * With permission it maps the code to a RingtoneManager type, calls setAsSound and clears the
     * pending pair.
     */
    private void requestSetAsSound(int type, int position) {
        Audio364601 activity = this;
        activity.pendingType = type;
        activity.pendingPosition = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the system advises it. Its OK button requests
            // the permission with pendingType as the request code; cancel or dismiss drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio364601.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No rationale needed: request directly, using the sound code as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        int whichType;

        // Example: PERMISSIONS_REQUEST_SET_ALARM_SOUND (3) becomes RingtoneManager.TYPE_ALARM. An
        // unknown code sets nothing but still clears the pending pair below.
        switch (type) {
        case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
            whichType = RingtoneManager.TYPE_ALARM;
            activity.setAsSound(position, whichType);
            break;

        case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
            whichType = RingtoneManager.TYPE_NOTIFICATION;
            activity.setAsSound(position, whichType);
            break;

        case PERMISSIONS_REQUEST_SET_RINGTONE:
            whichType = RingtoneManager.TYPE_RINGTONE;
            activity.setAsSound(position, whichType);
            break;

        default:
            break;
        }

        activity.pendingType = -1;
        activity.pendingPosition = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not live,
     * and ringtone only on a telephony-capable device. Each failure shows a toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and reports
     * back by broadcast.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            item = currentPlaylist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then obtains the playlist.
     * If the manager is still busy from an earlier instance its result is awaited; expandable
     * playlists are loaded through the manager; fixed ones are built at once from resources.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoPending = false;

        setToolbarTitle(R.string.Audio364601_activity_title);

        // The music controls are inflated from a stub. With NO_ID the inflated root keeps the id
        // from its own layout, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        // Looked up after the stub is inflated, since findViewById sees only views already in the
        // hierarchy.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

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

        // The audio_main layout must contain the recycler, because this and later code dereference
        // listView without a check.
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // trackInfoPending marks that the dialog was showing or a fetch was running; it makes
            // the load below ignore any saved playlist age.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(BAD_7HTML_HASH_KEY);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(WEBLINK_URL_KEY);
            if (gettingTrackInfo != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_ACTION_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index comes from the launching intent on every create, including
            // recreation.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;

        // A load or expansion started by an earlier instance is still running, so none is started;
        // its broadcast reaches the receiver registered in onStart. Expandability is computed only
        // on a fresh start, because otherwise it was restored above.
        if (Audio364601_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364601_track_types, R.array.Audio364601_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio364601_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364601_track_types, R.array.Audio364601_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist: 86400000 ms (24 hours) normally, 0 when
                // track-info state is being restored.
                long maxAgeMilliseconds = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Fixed playlist: built at once from the resource arrays with the stored modes,
                // and shown without the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio364601/playlist_830305_710560_364601";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio364601_track_files,
                        R.array.Audio364601_track_titles,
                        R.array.Audio364601_track_descriptions,
                        R.array.Audio364601_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyColors to take the text color from the toolbar theme.
        applyColors(-1);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364601_activity_title);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored shuffle
     * and repeat modes.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action when showShare is set,
     * and refresh is kept only for expandable playlists. A refresh animation asked for before the
     * menu existed starts here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu. Items not marked processed, including both shuffle entries and
     * repeat entries with no playlist, are also passed to the superclass, and its answer is
     * returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Audio364601 activity = this;
        Playlist playlist = activity.currentPlaylist;
        AudioService svc = activity.service;
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.share:
                {
                    // Share text: the service's now-playing text wrapped in listening_to, plus the
                    // URI for a remote item, or else the playlist's current item, or else the
                    // activity's name. Example: text "Song" for a remote item gives the
                    // listening_to string around "Song", a space, then the URI.
                    String nowPlayingText = "";

                    if (svc != null && svc.hasTrack()) {
                        String nowPlaying = svc.getNowPlayingText();

                        if (nowPlaying != null && nowPlaying.length() > 0 &&
                                !(nowPlaying.equals(activity.getString(R.string.no_track)))) {
                            nowPlayingText = activity.getString(R.string.listening_to,
                                    nowPlaying);
                        }
                        AudioItem item1 = svc.getCurrentItem();

                        if (item1 != null && item1.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += item1.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(currentItem);
                    }

                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = activity.getString(R.string.listening_to,
                                ActivityNames.getName(activity, activityIndex));
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    activity.startActivity(sendIntent);
                    processed = true;
                }
                break;

            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(activity, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Stop goes to the service as its stop action; without a bound service nothing
            // happens, yet the item still counts as handled.
            case R.id.stop:
                if (svc != null) {
                    Intent stopIntent = new Intent(svc.getStopAction(),
                            null, activity, svc.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                activity.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                activity.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    activity.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    activity.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    activity.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // Saves the list position first, so the rebuilt list can scroll back, then re-expands
            // the playlist from resources.
            case R.id.refresh:
                activity.savePosition();
                activity.expandPlaylist();
                String eventName = getEventName();
                String activityType = activity.getActivityTitleForAnalytics();
                processed = true;
                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Called when the toolbar swatch is known; -1 means no main color was found. The controls bar
     * takes the main color, and the icons are re-tinted with the action bar text color.
     */
    @Override
    protected void onToolbarSwatchReady(int mainTextColor, int actionBarTextColor) {
        if (mainTextColor != -1) {
            toolbarColor = mainTextColor;

            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }

        applyColors(actionBarTextColor);
    }

    /**
     * Handles the control buttons. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; shuffle toggles.
     * Next and previous go to the service when it plays this playlist; otherwise they only move
     * the local playlist's index and redraw the list.
     */
    public void onClick(View view) {
        Intent playIntent;
        String eventName;
        String activityType;

        if (view != null) {
            AudioService svc = this.service;

            switch (view.getId()) {
                case R.id.indicator_repeat:
                    if (getRepeatMode() == Playlist.RepeatMode.OFF) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    } else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    } else {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.next:
                    // isPlayingThisPlaylist being true also guarantees svc is non-null here.
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(svc.getNextAction(),
                                null, this, svc.getClass());
                        startService(nextIntent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = this.listView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.pause:
                    if (svc != null) {
                        Intent pauseIntent = new Intent(svc.getPauseAction(),
                                null, this, svc.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (svc != null) {
                        Intent stopIntent = new Intent(svc.getStopAction(),
                                null, this, svc.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.play:
                    if (this.service != null) {
                        // The service first receives this playlist, then the play action with the
                        // playlist's current index; PLAYER_TYPE 0 is sent as is. Without a bound
                        // service the button does nothing.
                        this.service.setPlaylist(currentPlaylist);
                        this.service.startIndex = 0;
                        playIntent = new Intent(this.service.getPlayAction(),
                                null, this, this.service.getClass());
                        int index = 0;
                        if (currentPlaylist != null)
                            index = currentPlaylist.getCurrentIndex();
                        playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        eventName = getEventName();
                        activityType = getActivityTitleForAnalytics();

                        break;
                    } else {
                        break;
                    }

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(svc.getPrevAction(),
                                null, this, svc.getClass());
                        startService(prevIntent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();

                            RecyclerView.Adapter adapter = this.listView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Builds the managed dialogs. The activity caches each one by id until removeDialog, while
     * onPrepareDialog runs on every showDialog to fill the info view or start a fetch.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, clears the request and
                        // removes the dialog, so the next request builds a fresh one. With no task
                        // running the cancel only dismisses it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog it fills each section and hides the heading, line and text of any empty
     * one. For the progress dialog it starts the fetch that fits the item: shoutcast info for live
     * streams, embedded metadata for assets, remote metadata otherwise.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        View albumTextView;
        View shoutcastTextView;
        View descriptionHeading;
        View descriptionBar;
        View descriptionTextView;
        View artistHeading;
        View artistBar;
        View albumHeading;
        View albumBar;
        View yearHeading;
        View yearBar;
        View yearView;
        View shoutcastHeading;
        View shoutcastBar;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while the dialog should be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title is replaced by the track_has_no_title text.
                    if (titleTextView != null)
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    artistBar = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistBar != null)
                            artistBar.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistBar != null)
                            artistBar.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    albumBar = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumBar != null)
                            albumBar.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            ((TextView) albumTextView).setText(trackInfoAlbum);
                            ((TextView) albumTextView).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumBar != null)
                            albumBar.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    yearBar = trackInfoView.findViewById(R.id.year_line);
                    yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearBar != null)
                            yearBar.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            ((TextView) yearView).setText(trackInfoYear);
                            ((TextView) yearView).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearBar != null)
                            yearBar.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastBar != null)
                            shoutcastBar.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            ((TextView) shoutcastTextView).setText(trackInfoShoutcast);
                            ((TextView) shoutcastTextView).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastBar != null)
                            shoutcastBar.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    descriptionBar = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionBar != null)
                            descriptionBar.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            ((TextView) descriptionTextView).setText(trackInfoDescription);
                            ((TextView) descriptionTextView).setVisibility(View.VISIBLE);

                            // The saved scroll offset is posted so it runs after the dialog lays
                            // out its new text; before layout there is no height to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionBar != null)
                            descriptionBar.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        // A URL that failed last time skips the network and goes straight to the
                        // empty-info branch below.
                        if (isNewUrl(item.uri)) {
                            gettingTrackInfo = item;
                            RemoteInfoTask.ResultListener callback = new RemoteInfoTask.ResultListener() {
                                public void onResult(ShoutcastInfo info) {
                                    // A null result becomes the empty info, so showTrackInfo
                                    // always receives a non-null value.
                                    if (info == null) {
                                        info = ShoutcastInfo.empty();
                                    }
                                    showTrackInfo(item, info);
                                }

                                public void onError(String url, int code) {
                                    // A status page that is no status line (-1, -3) records the
                                    // URL as failed, so the next request skips the network.
                                    if (code == -1 || code == -3) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // The URL failed before; show the item without stream details
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        InfoListener callback = new InfoListener() {
                            // The metadata callback clears the request at once and posts the
                            // dialog swap to the handler, so views are touched only on the UI
                            // thread.
                            public void onTrackInfo(final TrackInfo metadata) {
                                pendingTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            // Missing metadata leaves album, artist and year
                                            // empty, which hides those sections; the title and
                                            // description come from the playlist item.
                                            trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                            trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                            trackInfoYear = (metadata != null) ? metadata.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            try {
                                String filename = item.uri;
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;

                                // Asset paths are prefixed with the playlist folder. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the request is dropped, the
                                // progress dialog removed and an error toast shown.
                                e.printStackTrace();
                                pendingTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio364601.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoLoader task = new RemoteInfoLoader(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // The dialog was shown without an item, so it is removed and an error toast
                    // shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio364601.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True only for a non-null URL that differs from the last failed one.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !(url.equals(lastBadUrl));
    }

    /**
     * Turns stream info into dialog texts. Only the exact instance returned by
     * ShoutcastInfo.empty(), or null, counts as no info. Example: item "Radio" and song "Tune"
     * give the title "Radio", two line separators, "Tune".
     */
    private void applyTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String lineSep = System.getProperty("line.separator");

        boolean not_empty = (info != null) && (info == ShoutcastInfo.empty() ? false : true);

        if (not_empty) {
            // The stream's song title goes under the title after a blank line. A non-zero status is
            // shown as online.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The first shoutcast line is online for any non-zero status, offline for 0, then come
            // listener counts, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = (info.status != 0)
                    ? (getString(R.string.metadata_status_online) + lineSep)
                    : (getString(R.string.metadata_status_offline) + lineSep);

            trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSep + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream info carries no album, artist or year, so those sections stay hidden; the
        // description comes from the playlist item.
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the request at once, then posts the switch from the progress dialog to the filled
     * info dialog, since the result may arrive off the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio364601.this.applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is played.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        String eventName = getEventName();
        String activityType = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // No menu entries at all for an invalid index or a missing playlist.
        if (currentPlaylist == null ||
                !currentPlaylist.isValidIndex(index)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id picks the action in onContextItemSelected, and the item id carries the
            // track index.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs the ringtoneAllowed flag and a telephony-capable device;
        // notification, alarm and share need only their flags.
        if (ringtoneAllowed && isCellularCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
        menu.add(14, index, 0, R.string.audio_context_menu_play);
        // Pause, stop and restart are offered only on the row the service is currently playing
        // from this playlist.
        if (isPlayingThisPlaylist() && currentPlaylist.isCurrentIndex(index)) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
        // Download entries only for remote tracks that are not live streams.
        if (item != null && item.isRemote() && !item.trackType.isLive()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * The item id is the track index and the group id selects the action, as set up in
     * onCreateItemContextMenu. Groups 1 to 3 go through the write-settings step first when it is
     * not granted, then the storage permission step.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Audio364601 activity = this;

        int intentId = R.string.error_no_playlist;
        int index = item.getItemId();

        // An item id of -1 means the entry did not come from the track menu, so the superclass
        // handles it.
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneAllowed)
                    break;
                if (canWriteSettings())
                    requestSetAsSound(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                else
                    requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                break;

            case 2:
                if (!notificationAllowed)
                    break;
                if (canWriteSettings())
                    requestSetAsSound(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                else
                    requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                break;

            case 3:
                if (!alarmAllowed)
                    break;
                if (canWriteSettings())
                    requestSetAsSound(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                else
                    requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                break;

            // Track info starts by remembering the item and showing the progress dialog;
            // onPrepareDialog starts the fetch.
            case 6:
                if (this.currentPlaylist != null) {
                    AudioItem selected = this.currentPlaylist.getItem(index);
                    if (selected != null) {
                        selected.trackType.isLive();
                        activity.gettingTrackInfo = selected;
                        activity.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Shares the chosen track's text, falling back to the activity name for empty text. A
            // missing item or playlist shows an error toast instead.
            case 4: {
                Intent shareIntent = null;

                if (!shareAllowed)
                    break;

                Playlist playlist = activity.currentPlaylist;
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        String nowPlayingText = activity.getNowPlayingText(selected);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = activity.getString(R.string.listening_to,
                                    ActivityNames.getName(activity, activityIndex));
                        }

                        shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        intentId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(activity, intentId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, intentId, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    activity.startActivity(shareIntent);
                    break;
                }
                break;
            }

            case 14:
            case 15:
                activity.playTrack(index);
                break;

            // Pause acts only when this row is the service's current track; otherwise the menu
            // event is consumed without effect.
            case 16: {
                if (!this.isPlayingThisPlaylist() || !this.currentPlaylist.isCurrentIndex(index)) {
                    return true;
                }
                AudioService svc = activity.service;
                svc.startIndex = 0;
                svc.setAutoStart(false);

                Intent pauseIntent = new Intent(svc.getPauseAction(),
                        null, activity, svc.getClass());
                startService(pauseIntent);
                return true;
            }

            case 17: {
                if (!this.isPlayingThisPlaylist() || !this.currentPlaylist.isCurrentIndex(index)) {
                    return true;
                }
                AudioService svc = activity.service;
                svc.startIndex = 0;
                svc.setAutoStart(false);

                Intent stopIntent = new Intent(svc.getStopAction(),
                        null, activity, svc.getClass());
                startService(stopIntent);
                return true;
            }

            // Restart on the current row seeks the service to 0 and zeroes the cached progress. On
            // any other row only the cached progress is zeroed, and only when the cache service is
            // bound.
            case 18: {
                if (activity.service == null || this.currentPlaylist == null) {
                    return true;
                }
                boolean restarted = false;
                if (this.isPlayingThisPlaylist() && this.currentPlaylist.isCurrentIndex(index)) {
                    activity.service.startIndex = 0;
                    activity.service.setAutoStart(false);
                    activity.service.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                    }
                    restarted = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                    restarted = true;
                }
                if (restarted) {
                    RecyclerView.Adapter adapter = activity.listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Download and play: the play request is packed into a PendingIntent that the cache
            // service fires after the download. It carries the index, the playlist id, the manager
            // prefix, the title and a PendingIntent to reload the playlist.
            case 11: {
                if (this.currentPlaylist == null) {
                    return true;
                }
                AudioItem audioItem = this.currentPlaylist.getItem(index);
                if (audioItem == null || !audioItem.isRemote() || audioItem.trackType.isLive()) {
                    return true;
                }

                // A fresh request code from IdGenerator keeps PendingIntent.getService from
                // matching an existing PendingIntent for the same service, which would keep that
                // one's old extras under flags 0.
                int requestCode = IdGenerator.next();

                String title = audioItem.title;
                Intent autoPlayIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY",
                        null, activity, AudioService.class);
                autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", index);
                autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);

                Playlist playlist = this.currentPlaylist;
                if (playlist != null) {
                    autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", playlist.id);
                }
                autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX", Audio364601_PlaylistManager.getPrefix());
                if (title != null && !(title.isEmpty())) {
                    autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", title);
                }
                Intent loadIntent = Audio364601_PlaylistManager.createLoadIntent(this, "Audio364601_playlist.json");
                autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                        IdGenerator.next(),
                        loadIntent,
                        0));
                PendingIntent intentService = PendingIntent.getService(this, requestCode,
                        autoPlayIntent, 0);
                if (intentService == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                // When bound, the cache service is called directly; otherwise the same request is
                // sent as a DOWNLOAD intent with AUTOPLAY and the PendingIntent.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, intentService);
                    break;
                } else {
                    Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI",
                            audioItem.uri);
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT",
                            intentService);
                    startService(intent);
                    break;
                }
            }

            // Plain download. It uses the bound cache service when available, or a DOWNLOAD intent
            // with AUTOPLAY false; live and local tracks are ignored.
            case 12: {
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadSimple(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            // Deletes a cached download, either directly or through a DELETE intent to the cache
            // service.
            case 19: {
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            // Cancelling a download needs the bound cache service; with none the event is consumed
            // without effect.
            case 13: {
                if (this.currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Only groups that break out of the switch reach here, and they report the item as
        // handled.
        String eventName = getEventName();
        String activityType = activity.getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Binds the player once (bindPending prevents a second bind), binds the cache on every start,
     * registers the four local receivers if not already registered, and refreshes the controls.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;

        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                intent = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                // The START intent with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates
                // the service if needed. The result arrives in playerConnection.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // The result is stored so onStop unbinds only a bind that was accepted.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter;

        if (serviceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364601.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, so refreshList can scroll back to it.
     */
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up. The view caches are cleared and the time display is left visible
     * after the blink stops.
     */
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable &&
                !Audio364601_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, so a connection that has not yet arrived is
        // dropped too.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinkRunner != null)
            blinkRunner.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels any info fetch, so its callback does not touch dialogs after the activity is gone.
     */
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackInfo = null;

        service = null;

        super.onDestroy();
    }

    /**
     * For expandable playlists, coming back re-reads the playlist: an EXPANDED status expands
     * again, a SAVED status reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio364601_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, it continues to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Audio364601 activity = this;

        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (activity.canWriteSettings()) {
                if ((activity.pendingType != -1) && (activity.pendingPosition != -1)) {
                    activity.requestSetAsSound(activity.pendingType, activity.pendingPosition);
                }
            } else {
                activity.pendingType = -1;
                activity.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Continues a sound request after the storage permission dialog, using the remembered
     * position. The pending pair is cleared in every case, including denial and unknown codes.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Audio364601 activity = this;

        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activity.setAsSound(activity.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activity.setAsSound(activity.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activity.setAsSound(activity.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        activity.pendingType = -1;
        activity.pendingPosition = -1;
    }

    /**
     * The pause button shows only when playing and the service plays this playlist; in all other
     * cases the play button shows. Each button is looked up on first use.
     */
    private void updatePlayPause(final boolean playing) {
        final boolean showingPlay = playing && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A textColor of -1 takes the color from the toolbar_theme attribute, keeping the old
     * primaryColor when that attribute does not resolve. The secondary color is derived from the
     * theme when it resolves, otherwise it equals the primary. Transport icons and times get the
     * primary tint, shuffle and repeat the secondary.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getTheme(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * A download or delete changed the cache, so the rows' cache states are synced again.
         */
        public void onReceive(Context context, Intent intent) {
            runCacheSync();
        }
    }

    /** Starts a CacheSyncTask in place of any one still running. */
    private void runCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, since doInBackground dereferences it at once.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Stops the paused blink and leaves the time visible; it does nothing until both the runner
     * and the view exist.
     */
    private void stopBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the refresh item for a progress view. Without the item yet, the request is recorded in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needStartProgress = false;

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        else
            needStartProgress = true;

        this.startProgressWhenReady = needStartProgress;
    }

    /**
     * Restores the plain refresh item and clears any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, scrolls to the saved row,
     * then applies a pending auto-play once a service is bound.
     */
    private void refreshList() {
        if (this.listView == null) {
            return;
        }
        if (this.listView.getAdapter() == null) {
            this.listView.setAdapter(new PlaylistAdapter(this, this,
                    this, currentPlaylist, R.layout.audio_list_row_audio364601));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.listView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.currentPlaylist);
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int position = pref.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (currentPlaylist == null || service == null) {
            return;
        }

        // The auto-play track starts only when the service is stopped, or paused on another
        // playlist, so running playback of this playlist is not restarted. The index is cleared
        // either way.
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = currentPlaylist.matches(service.getPlaylist());

            if (service.isStopped() || (service.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstTrack) {
            boolean playingThisPlaylist = currentPlaylist.matches(service.getPlaylist());

            if (service.isStopped() || (service.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
        }
        playFirstTrack = false;
    }

    /**
     * Makes a freshly loaded playlist take over the service's position. The current index follows
     * the service's current track and the player state is copied; then the service gets the new
     * object. A service playing an unrelated playlist is left alone.
     */
    private void mergePlaylist(final Playlist playlist) {
        if (service == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();

            // When the service's index no longer points at its current item, the item is searched
            // in the new playlist, first as an item, then by URI. Example: the service plays
            // "b.mp3" and the new list holds it at 2, so index 2 becomes current.
            if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                if (!servicePlaylist.matches(playlist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                service.getCurrentItem())) {
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = playlist.indexOf(currentItem);
                        if (currentIndex == -1)
                            currentIndex = playlist.indexOfUri(currentItem.uri);
                    } else {
                        currentIndex = -1;
                    }
                }
                if (playlist.isValidIndex(currentIndex))
                    playlist.setCurrentIndex(currentIndex);
            }
            // The player state is copied over so the rows can show playing or paused.
            playlist.playerState = service.getState();
        }

        service.setPlaylist(playlist);
        service.startIndex = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint, SHUFFLE tints the current icon with
     * the primary color, and any other value falls back to the secondary look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it and shows
     * the toast. The service's list is shuffled only when its order differs from the local one, so
     * a playlist object shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.currentPlaylist.shuffle();
        }
        Playlist shuffledPlaylist = (this.service != null)
                ? this.service.getPlaylist()
                : null;
        if (shuffledPlaylist != null) {
            shuffledPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled =
                        (this.currentPlaylist == null || (!(shuffledPlaylist.hasSameOrder(this.currentPlaylist))));
                if (shuffled)
                    shuffledPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE by enum name for getShuffleMode; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OFF uses the repeat icon with the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, stores the
     * enum name under REPEAT_MODE and shows the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (service != null)
            service.setRepeatMode(repeatMode);
        if (this.currentPlaylist != null)
            this.currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * The stored name wins, defaulting to OFF when none is stored; valueOf throws for an unknown
     * stored name. The playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = getPrefs();

        Playlist.RepeatMode repeatMode = (pref != null)
                ? Playlist.RepeatMode.valueOf(pref.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null;

        if (repeatMode == null) {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (this.service != null)
                repeatMode = this.service.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences pref = getPrefs();

        Playlist.ShuffleMode shuffleMode = (pref != null)
                ? Playlist.ShuffleMode.valueOf(pref.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (this.service != null)
                shuffleMode = this.service.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Sets the local index, then plays only when the adapter returns an item and a service is
     * bound. The service receives this playlist and the index; if it is not yet bound, the play
     * intent is also used to bind.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) this.listView.getAdapter();

        AudioItem playedItem = (adapter != null)
                ? (AudioItem) adapter.getItem(index)
                : null;

        if (playedItem == null || this.service == null) {
            return;
        }

        this.service.setPlaylist(currentPlaylist);
        this.service.startIndex = 0;
        this.service.setAutoStart(false);

        Intent playIntent = new Intent(this.service.getPlayAction(),
                null, this, this.service.getClass());
        playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Clearing the cached title view makes updateControls write the new track's title.
        trackTitleView = null;

        if (serviceBound) {
            updateControls();
        } else {
            bindPending = true;
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * True when the bound service's playlist matches this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.service != null &&
                this.currentPlaylist != null &&
                this.currentPlaylist.matches(service.getPlaylist()));
    }

    /**
     * Stores the first fully visible row, 0 when none is, with the playlist's player state and
     * current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE_KEY, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing without the seek bar. When the service plays this playlist it shows duration,
     * position and title, wires user seeking and starts the 1000 ms progress updates while
     * playing. Otherwise it resets the controls to "0:00" and no_track and redraws the list.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The title is rewritten only when no title view is cached or the status shows
                    // nothing or no_track, so a custom status such as an error message stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    String timeStr;
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    int duration = service.getDuration();
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);

                    if (this.service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this playlist; the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(this.service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = this.listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays; it stops when playback stops or
     * onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (service == null)
                return;

            if (seekBar != null) {
                int position = service.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (service.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Looks up the time view on first use; without one the text is dropped.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is recorded even when no title view exists yet, so it survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds share text: the title with any album, artist and year in parentheses, then the URI
     * for remote items, all wrapped in listening_to. Example: title "Song", artist "Band", year
     * "1999" gives "Song (Band, 1999)"; with no title the URI alone is used.
     */
    private String getNowPlayingText(final AudioItem item) {
        String productName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String extra = "";
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    extra = item.title + " (";
                    if (haveAlbum) {
                        extra += item.album;
                        if (haveArtist)
                            extra += ", " + item.artist;
                        if (haveYear)
                            extra += ", " + item.year;
                    } else if (haveArtist) {
                        extra += item.artist;
                        if (haveYear)
                            extra += ", " + item.year;
                    } else if (haveYear) {
                        extra += item.year;
                    }
                    extra += ")";
                } else {
                    extra = item.title;
                }
                if (item.isRemote()) {
                    if (extra.length() > 0)
                        extra += " ";
                    extra += item.uri;
                }
                productName = extra;
            } else if (item.uri != null && item.uri.length() > 0) {
                productName = item.uri;
            }
        }

        productName = getString(
                R.string.listening_to,
                productName);

        return productName;
    }

    /**
     * Opens the private settings file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing by
     * back goes to cancelListener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step for setting a sound when writing settings is not granted: it stores the request
     * and asks the user. OK opens the system screen for this package, and onActivityResult
     * resumes; cancel clears the request.
     */
    private void requestWriteSettings(int type, int position) {
        Audio364601 activity = this;

        activity.pendingType = type;
        activity.pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        activity.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Sets the seek bar to 0 and the time to "0:00", looking the bar up when it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * cache service maps it to.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Saves the track-info and refresh state that onCreate restores. The dialog's scroll offset is
     * read from the live view only while the dialog is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable(WEBLINK_URL_KEY, gettingTrackInfo);
        outState.putString(BAD_7HTML_HASH_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_ACTION_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist. State changes switch
     * the buttons, blink, title and progress and then redraw the list; position, text and error
     * broadcasts update the seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            Audio364601 activity = Audio364601.this;

            String action = intent.getAction();

            if (!activity.isPlayingThisPlaylist()) {
                return;
            }

            RecyclerView.Adapter adapter;

            if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE",
                        0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts blinking the time; Playing refreshes
                    // everything and stops the blink.
                    case Paused:
                        updatePlayPause(false);
                        if (activity.blinkRunner != null) {
                            activity.blinkRunner.start();
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    // Preparing already shows the pause button and the new title, with progress
                    // reset to 0.
                    case Preparing:
                        if (activity.service != null)
                            activity.setTrackTitle(activity.service.getNowPlayingText());
                        updatePlayPause(true);
                        stopBlink();
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        activity.resetProgress();
                        updatePlayPause(false);
                        stopBlink();
                        if (activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                }

                adapter = activity.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and moves both the bar and the time text.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION",
                            0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, a title other than
                // no_track is blanked instead of replaced.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                } else {
                    if (activity.service != null &&
                            activity.service.getState() == AudioService.PlaybackState.Stopped) {
                        if (activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                activity.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the title; it stays until a later broadcast
                // or control update overwrites it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Flips the current time between visible and invisible on each tick while paused; stopBlink
     * and onStop end it with the time visible.
     */
    private PeriodicRunner blinkRunner = new PeriodicRunner(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once bound it stores the service, refreshes the controls, starts blinking when paused on
     * this playlist, lines up the playlists and applies a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder playerBinder = (ServiceBinder) binder;
            service = (AudioService) playerBinder.serviceRef.get();
            serviceBound = true;

            updateControls();
            if (service == null || !isPlayingThisPlaylist() ||
                    service.getState() != AudioService.PlaybackState.Paused) {
            } else {
                if (blinkRunner != null)
                    blinkRunner.start();
            }

            if (currentPlaylist != null && service != null) {
                Playlist playlist = service.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // without starting playback.
                if (playlist == null || playlist.size() == 0) {
                    service.setPlaylist(currentPlaylist);
                    service.startIndex = 0;
                    service.setAutoStart(false);
                } else if (currentPlaylist.matches(playlist)) {
                    // A service already on this playlist keeps its own object, which the activity
                    // and adapter adopt so both show the same current index.
                    currentPlaylist = playlist;
                    service.startIndex = 0;
                    service.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service selects its current cache, loads this activity's cache file
     * and the first sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadCache("Audio364601_cache.dat");
            runCacheSync();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheCallbacks = null;
        }
    };

    /**
     * Ignores empty text and reuses one Toast.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0)
            return;
        if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent activity class names come from the activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After the base class's delayed-ad handling, the ad is loaded into the same layout used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the views this class looks up, including the recycler, the music
        // controls stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

} // class Audio364601
