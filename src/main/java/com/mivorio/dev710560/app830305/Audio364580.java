/*
 * Runs the screen for one resource-defined audio playlist: it lists the tracks, drives the bound
 * AudioService by sending it action intents, and mirrors the service's state, position and title
 * from local broadcasts into the transport controls. The playlist is either built directly from
 * resource arrays or, when expandable, loaded, expanded and saved through
 * Audio364580_PlaylistManager, whose results return by broadcast and are handed to the service
 * together with its current index and state. A bound AudioCacheService is reconciled with the list
 * by a background CacheSyncTask after each bind and each cache broadcast. Per-row context menus
 * add track-info dialogs, sharing, downloads and a permission flow for setting a track as
 * ringtone, notification or alarm sound. onStart binds the services and registers the receivers,
 * onStop undoes all of it, and most service-driven updates apply only while the service plays this
 * activity's playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as the click listener for the transport buttons and as the playlist adapter's row-click and
 * row-context-menu listener.
 */
@SuppressWarnings("ALL")
public class Audio364580 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Keys in the activity's own preferences, written by savePlaybackState. POSITION_KEY is read
     * back by updateTrackInfoViews to scroll the list to the saved row.
     */
    private static final String POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Bundle key for lastBadHtml, saved in onSaveInstanceState and restored in onCreate.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Sound types for setAsSound and getSoundTypeName. getSoundTypeName throws for any value other
     * than these three.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;
    /**
     * Storage-permission request codes, one per sound type. onRequestPermissionsResult maps each
     * code back to its sound type, so they must stay distinct from each other and from the
     * write-settings code 50.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Same value as WRITE_SETTINGS_PERMISSION_REQUEST, so the result of the settings screen
     * started with this code is the one onActivityResult checks.
     */
    private static final int EDIT_SETTINGS_REQUEST = WRITE_SETTINGS_PERMISSION_REQUEST;

    /**
     * Context-menu group ids. Each entry's item id is the row index, and onContextItemSelected
     * dispatches on the group, so two actions must never share a group id.
     */
    private static final int RINGTONE_SET_GROUP_ID = 1;
    private static final int NOTIFICATION_SET_GROUP_ID = 2;
    private static final int ALARM_SET_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int AUDIO_INFO_GROUP_ID = 6;
    private static final int START_DOWNLOAD_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_NOW_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int START_OVER_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    /**
     * Bundle keys for the track-info dialog. onSaveInstanceState writes them and onCreate reads
     * them back, so the dialog's content and scroll survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Holds the item whose metadata was still being fetched; finding it on restore counts the same
     * as an open dialog in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

    /**
     * Bundle keys for the title text and the refresh-menu flags, restored in onCreate.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    /**
     * Dialog ids for showDialog: 3 is the indeterminate progress dialog whose onPrepareDialog
     * starts the lookup, 2 is the dialog that shows the results.
     */
    private static final int GET_METADATA_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null value means not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Copies the audio service's local broadcasts into the controls. Each broadcast is dropped
     * unless the service is playing this activity's playlist, so playback started elsewhere does
     * not change these views.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the state extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTrackInfo();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTrackInfo();
                        // The title is cleared only when it does not already show the no-track
                        // text, so that message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi rereads duration, position and title from the service and
                    // schedules the progress updater while playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTrackInfo();
                        break;
                    case Paused:
                        // Paused starts the time label blinking; resetTrackInfo stops it again on
                        // the next Preparing, Stopped or Playing broadcast.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are rebound after every state broadcast, whatever the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra drives both the bar and the label; the bar's maximum was set
                // from getDuration in refreshPlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A non-empty text is blanked
                // instead when the service is stopped and the title already shows something other
                // than the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache's DOWNLOADED and DELETED broadcasts; each one re-runs
     * the cache sync so the rows reflect the changed files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            runCacheSync();
        }
    }

    /**
     * Starts a CacheSyncTask in place of any one still running.
     */
    private void runCacheSync() {
        // Cancelling keeps at most one sync running. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so the replaced task no longer refreshes the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the playlist and both services through this field, so it has to be set
        // before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; registered in onStart and
     * unregistered in onStop.
     */
    @SuppressWarnings("WeakerAccess")
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's replies. LOADED and EXPANDED install the manager's loaded
     * playlist with the saved repeat and shuffle modes, NOT_LOADED falls back to expanding from
     * resources, and an expand error stops the refresh spinner.
     */
    @SuppressWarnings("WeakerAccess")
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; a service with no playlist also counts as matching.
                boolean isMatchingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands the playlist over through a static slot, not the intent; a
                // null there leaves the current playlist and views untouched.
                Playlist newPlaylist = Audio364580_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the service's current index and player state over to the new list and
                    // gives that list to the service.
                    transferPlaylistState(playlist);
                    updateTrackInfoViews();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Sends the newly loaded list back to the manager to be saved, which also
                    // stores it in the manager's static slot.
                    savePlaylist();
                    if (isMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused player of this playlist gets the time label blinking, as the Paused
                    // broadcast does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded, so one is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without a save here, since the expand
                // request already asks the manager to save, and the spinner stops whether or not a
                // playlist came back.
                boolean isMatchingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio364580_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistState(playlist);
                    updateTrackInfoViews();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (isMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshIcon();
            } else if ("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIcon();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the playback state of the service's playlist over to the newly loaded one.
    private void transferPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();

                // When the service's list is not this activity's current list, it must at least
                // match the new one; otherwise the method returns and the service keeps its own
                // playlist.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only if its item is the one the service
                    // reports as current; otherwise the current item is searched in the new list
                    // with indexOf, then by uri, giving -1 when neither finds it or there is no
                    // current item.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Also runs when the service's list equals the activity's, so the new list always
                // carries the service's Playing, Paused or Stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached too when the service had no playlist, so a fresh service receives the new
            // list; startIndex is reset on each hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles each playlist item's cache entry with its file and with what the service is
     * playing, off the UI thread, then rebinds the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364580 activity;
        Playlist list;
        AudioItem[] items;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the loop iterates its own array even
            // if the playlist changes size meanwhile. A null playlist gives an empty array.
            list = activity.playlist;
            int count = (list != null) ? list.size() : 0;
            items = new AudioItem[count];
            for (int i = 0; i < count; ++i) {
                items[i] = list.getItem(i);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Connection state is read once per run, before the loop.
                boolean haveWifi = NetworkState.isWifi();
                boolean haveMobile = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingPlaylist = list.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is computed against an
                    // empty item rather than a track of that other list.
                    AudioItem currentItem = (playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = items.length;
                    // The isCancelled check lets runCacheSync or onStop end the loop between
                    // items.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = items[i];
                        if (playlistItem != null) {
                            String cacheKey = playlistItem.uri;
                            boolean isCurrent = playlistItem.sameAs(currentItem);
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                                // A set downloaded flag is cleared when the fileExists test fails.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (haveWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (haveWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(cacheKey, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading here only when a
                                // connection is reported, and never for live sources or items that
                                // are not downloadable.
                                if (haveMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.trackType.isLive()) {
                                        activity.cacheService.downloadSimple(playlistItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged when stopped.
                            // This step does not check hasItem first.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int trackCount = items.length;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = items[i];
                        if (playlistItem != null) {
                            String cacheKey = playlistItem.uri;
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (haveWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (haveWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(cacheKey, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rebinding only on change avoids redrawing every row after each sync.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the material
     * argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. These fields are package-visible and saved in
     * onSaveInstanceState, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose lookup is pending. onPrepareDialog for dialog 3 reads it, and it is cleared when
     * showTrackInfo runs, the lookup fails to open, or the progress dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    Cancelable trackInfoTask;
    /**
     * Volatile because it may be written off the UI thread. A live item whose url equals it skips
     * the station lookup and shows empty station info.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved across
     * recreation.
     */
    private String statusText;
    private boolean retainingConfig;
    /**
     * True when the playlist is loaded, expanded and saved through the playlist manager rather
     * than built directly from resources.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set when the spinner was requested before the menu existed, so onCreateOptionsMenu can start
     * it.
     */
    private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After a bind it can be the same object the service holds;
     * comparisons with the service's list go through matches.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    private int toolbarColor;
    /**
     * Starting colours; applyToolbarColors replaces both from the toolbar theme or the swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks boundAction;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType podcastPlayMode = PlayerType.STREAM;

    /**
     * The pending set-as-sound request: the request code and the row. Both go back to -1 once the
     * request runs, is declined or is cancelled, so onActivityResult never resumes a stale
     * request.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Gate the matching context-menu entries and their handlers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Local broadcasts connect this activity to the audio, cache, ringtone and
        // playlist-manager services.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364580_activity_title);
        // The transport controls are inflated from a stub; the stub is hidden if inflation returns
        // no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; unlike the buttons, the list is not null-checked
        // here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfoDialog = false;

        // Restores the dialog state. A pending lookup item counts as an open dialog, which makes
        // an expandable playlist load with max age 0 below.
        if (state != null) {
            showingTrackInfoDialog = state.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingTrackInfoDialog;
            lastBadHtml = state.getString(LAST_BAD_7_HTML);

            trackInfoItem = (AudioItem) state.getParcelable(GETTING_TRACK_INFO_KEY);
            showingTrackInfoDialog |= (trackInfoItem != null);

            trackInfoTitle = state.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = state.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = state.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = state.getBoolean(IS_EXPANDABLE_KEY);
        }

        // AutoPlayTrack, when present, names a row that updateTrackInfoViews or the service
        // connection plays once both the playlist and the service are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, the result arrives by broadcast and
        // nothing new is started.
        if (!Audio364580_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364580_track_types, R.array.Audio364580_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 86400000 ms (24 hours) is passed normally and 0 while track info is
                // shown or pending.
                long maxAge = (!showingTrackInfo && !showingTrackInfoDialog) ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the saved modes and the class name as id.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.key = "Audio364580/playlist_830305_710560_364580";
                pb = pb.fromResources(this, R.array.Audio364580_track_files, R.array.Audio364580_track_titles, R.array.Audio364580_track_descriptions, R.array.Audio364580_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = loadShuffleMode();
                pb.repeatMode = loadRepeatMode();
                pb.id = getClass().getName();
                playlist = pb.build();
                updateTrackInfoViews();
            }
        }
        else {
            // On a fresh start during a running load only the expandable flags are recomputed;
            // after recreation the restored flags are kept.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364580_track_types, R.array.Audio364580_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio364580_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adlayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the active colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Conditionally add the Share action

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a refresh that began before
        // the menu existed gets its spinner attached now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshIcon();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries for the stored shuffle and repeat modes each time the menu is
        // about to show.
        MenuItem playbackModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playbackModeMenuItem != null) {
            SubMenu playbackModeMenu = playbackModeMenuItem.getSubMenu();
            if (playbackModeMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem subMenuItem = playbackModeMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave handled false, so their return value comes from the superclass;
        // repeat entries count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll and player state first, then rebuilds the playlist through
            // the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The share text comes from the service's now-playing title plus the remote uri,
                // else from the activity's current item, else from the default source's name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeTrack(currentItem);
                }
                if (text.length() == 0) {
                    String nameFor = ActivityNames.getName(this, defaultSourceId);
                    text = getString(R.string.listening_to, nameFor);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            // Stop goes to the service as its own stop action by intent.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the listening-to text: the title with whichever of album, artist and year are
     * non-empty in parentheses, followed by the uri for remote items; without a title the uri
     * alone is used. For title T, artist A and year Y it gives T (A, Y). Even an empty text is
     * still passed through the listening_to string.
     */
    private String describeTrack(AudioItem currentItem) {
        String text = "";
        if (currentItem != null) {
            String  title = currentItem.title,
                    album = currentItem.album,
                    artist = currentItem.artist,
                    year = currentItem.year;
            if (title != null && title.length() > 0) {
                boolean haveAlbum = (album != null && album.length() > 0),
                        haveArtist = (artist != null && artist.length() > 0),
                        haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    String extra = title + " (";
                    if (haveAlbum) {
                        extra += album;
                        if (haveArtist) {
                            extra += ", ";
                            extra += artist;
                        }
                        if (haveYear) {
                            extra += ", ";
                            extra += year;
                        }
                    }
                    else if (haveArtist) {
                        extra += artist;
                        if (haveYear) {
                            extra += ", ";
                            extra += year;
                        }
                    }
                    else if (haveYear) {
                        extra += year;
                    }
                    title = extra + ")";
                }
                // Remote items add a space and the uri after the title, for example T (A) followed
                // by the item's uri.
                if (currentItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + currentItem.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    text = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Reads the repeat mode from the named preferences, defaulting to OFF when unset. valueOf
     * throws on a stored name that is not a constant, so the fallbacks to the playlist, the
     * service or OFF run only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stored = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stored);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stored = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stored);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and commits it so the
     * next loadRepeatMode returns it; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reorders the activity's playlist on every call; switching to SEQUENTIAL
     * only changes its flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's playlist always takes the new mode. It is reshuffled only when the
            // activity has no playlist or the two are not in the same order, so a list already
            // shuffled with ours is not reordered.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the indicator with the active colour and keeps its drawable; SEQUENTIAL and
     * any other mode reset the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorForMode;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorForMode = inactiveColor;
                    break;
                case SHUFFLE:
                    colorForMode = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorForMode = inactiveColor;
                    shuffleIndicator.setColorFilter(colorForMode, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorForMode, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes the plain one; ONE_TRACK and
     * ALL_TRACKS end up in the active colour, OFF and others in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorForMode;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorForMode = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorForMode = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorForMode = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorForMode = inactiveColor;
                    repeatIndicator.setColorFilter(colorForMode, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorForMode, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the active colour from the argument, or from the toolbar theme's text colour for -1,
     * and takes the inactive colour as the theme's secondary colour for it; without a toolbar
     * theme both are equal. The indicators get the inactive colour, so updateShuffleIcon and
     * updateRepeatIcon must run afterwards to show the modes.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                android.content.res.Resources.Theme toolbarStyle = ThemeUtils.getTheme(this, toolbarTheme);
                activeColor = ThemeUtils.getTextColor(toolbarStyle);
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            android.content.res.Resources.Theme toolbarStyle = ThemeUtils.getTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarStyle, activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Puts a progress view into the refresh item. If the menu is not built yet, the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshIcon() {
        boolean startProgress = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Removes the spinner and drops any remembered request.
     */
    private void stopRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and current index when a playlist exists. Runs from onPause and before a manual
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(POSITION_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, that holds REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time, scrolls to the saved
     * row, then runs any pending auto-play once the service is bound.
     */
    void updateTrackInfoViews() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364580));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(POSITION_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Without a playlist or a bound service both auto-play flags stay set for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            boolean alreadyActive;
            // An explicit track plays only if the service is stopped, or paused on another
            // playlist; the request is cleared either way.
            if (autoPlayTrack >= 0) {
                alreadyActive = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !alreadyActive))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                alreadyActive = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !alreadyActive))) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Created on the first showToast call.
     */
    private Toast toast = null;

    /**
     * Takes a station lookup result. It clears the pending lookup at once, so a recreation after
     * this does not restart it, then on the handler removes the progress dialog and fills the
     * fields: a non-empty song title goes two line breaks below the item title, and the station
     * text lists status, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_METADATA_DIALOG);
                    String shoutcastInfoString;
                    // ShoutcastInfo.empty() is what onPrepareDialog passes when it skips the
                    // lookup; it and null both leave the station text empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        shoutcastInfoString = "";
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // status 0 selects the offline text, any other value the online text.
                        shoutcastInfoString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfoString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url or one equal to lastBadHtml, so onPrepareDialog skips the network
     * lookup for either.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * True only with a bound service whose playlist matches this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Redraws bar, times, title and play/pause from the service. Without the service playing this
     * playlist everything resets to 0:00 and the no-track text; otherwise the bar takes the
     * duration as maximum and the position, a -1 position or duration shows 0:00, and the updater
     * is scheduled while playing. The seek listener is reattached on each call.
     */
    private void refreshPlaybackUi() {

        // Looked up on each call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTrackInfo();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the text only when there is no title view yet,
                    // no text, or the no-track text, so an error message set by a broadcast is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeLabel;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeLabel = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeLabel = "0:00";
                    }
                    setCurrentTimeText(timeLabel);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeLabel = TimeFormatter.format(duration);
                    }
                    else {
                        timeLabel = "0:00";
                    }
                    setTotalTimeText(timeLabel);
                    if (audioService.isPlaying()) {
                        // Each call while playing posts another updater; each updater reposts
                        // itself every 1000 ms only while the service still plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also reaches this listener
                        // with fromUser false. A drag while another playlist plays moves only the
                        // label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Maps RINGTONE, NOTIFICATION and ALARM to display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String allowName;
        switch (ringtoneType) {
            case RINGTONE:
                allowName = getString(R.string.ringtone);
                break;
            case NOTIFICATION:
                allowName = getString(R.string.notification_sound);
                break;
            case ALARM:
                allowName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return allowName;
    }

    @Override
    public final void onItemClick(int adapterPosition) {
        // Negative positions are ignored; otherwise the tapped row plays.
        if (adapterPosition < 0) {
            return;
        }
        playTrackAt(adapterPosition);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int miniActionId) {
        if (playlist == null || !playlist.isValidIndex(miniActionId)) {
            return;
        }
        AudioItem item = playlist.getItem(miniActionId);
        boolean hasTitle = (item != null);
        if (hasTitle) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_INFO_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasVoiceTelephony()) {
            menu.add(RINGTONE_SET_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_SET_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ALARM_SET_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_share);
        }
        // The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
        menu.add(PLAY_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_play);
        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(miniActionId)) {
            menu.add(PAUSE_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_pause);
            menu.add(STOP_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_stop);
            menu.add(START_OVER_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_restart);
        }
        if (item != null && item.isRemote() && !item.trackType.isLive()) {
            menu.add(START_DOWNLOAD_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_download_and_play);
            menu.add(DOWNLOAD_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_download);
            menu.add(CANCEL_DOWNLOAD_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_cancel_download);
            menu.add(DELETE_GROUP_ID, miniActionId, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int miniActionId = item.getItemId();
        if (miniActionId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // matching lookup.
            case AUDIO_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(miniActionId);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLive();
                        trackInfoItem = selectedItem;
                        showDialog(GET_METADATA_DIALOG);
                    }
                }
                break;
            // Setting a sound needs write-settings access first, then storage permission; each
            // step records the request code and row so it can resume after the user answers.
            case RINGTONE_SET_GROUP_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST, miniActionId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, miniActionId);
                    }
                }
                break;
            case NOTIFICATION_SET_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, miniActionId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, miniActionId);
                    }
                }
                break;
            case ALARM_SET_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, miniActionId);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, miniActionId);
                    }
                }
                break;
            // Shares the row's description, or reports by toast when there is no playlist or no
            // item at that row.
            case SHARE_GROUP_ID:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    int errorResId = 0;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(miniActionId);
                        if (shareItem != null) {
                            String text = describeTrack(shareItem);
                            if (text.length() == 0) {
                                String nameFor = ActivityNames.getName(this, defaultSourceId);

                                text = getString(R.string.listening_to, nameFor);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (shareIntent == null) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                    else {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: a PLAY intent for this row is wrapped in a PendingIntent and
            // handed to the cache download with autoplay, by direct call when the cache service is
            // bound, else through a DOWNLOAD intent.
            case START_DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(miniActionId);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.trackType.isLive()) {
                        // With flags 0, getService returns an existing PendingIntent that matches
                        // action and component, keeping its old extras, so fresh request codes
                        // from IdGenerator keep each row's intent separate.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", miniActionId);
                        playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX", Audio364580_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", title);
                        }

                        // A pending LOAD intent for the playlist manager travels with the play
                        // request.
                        Intent afterLoadIntent = Audio364580_PlaylistManager.createLoadIntent(this, "Audio364580_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), afterLoadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: a direct call when the cache service is bound, otherwise a DOWNLOAD
            // intent with autoplay off.
            case DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(miniActionId);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadSimple(downloadItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP_ID:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(miniActionId);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case PLAY_GROUP_ID:
            case PLAY_NOW_GROUP_ID:
                playTrackAt(miniActionId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_GROUP_ID:
                // Pause and stop act only when this row is the current item of the service's
                // playlist; autostart is turned off first.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(miniActionId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case STOP_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(miniActionId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case START_OVER_GROUP_ID:
                // For the playing row the service seeks to 0; for any row the cache's saved
                // progress for its uri is reset to 0 when the cache service is bound. The list is
                // rebound if either happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(miniActionId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(miniActionId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(miniActionId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_GROUP_ID:
                // Deletes the cached file, by direct call when bound, else through a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(miniActionId);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(deleteItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Posted so it runs after the view is laid out with the new text.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_METADATA_DIALOG:
                // Live items query the station unless the url failed before, asset items read tags
                // through a file descriptor, and other items load tags remotely. Each task is
                // stored in trackInfoTask so cancelling the dialog can cancel it.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;

                            RemoteInfoTask.ResultListener callback = new Audio364580StationInfoListener(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // A url that failed before skips the network and shows the dialog with
                            // empty station info.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        InfoListener callback = new Audio364580TagInfoListener(this, item);
                        if (item.isAsset()) {
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist's folder when it has
                                // one, for example folder audio and uri a.mp3 open audio/a.mp3.
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio364580TrackInfoShowRunnable(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoLoader loader = new RemoteInfoLoader(callback);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Audio364580TrackInfoErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GET_METADATA_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_METADATA_DIALOG);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice; onStop clears both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * On connect, takes the service from the binder, redraws the controls, and either gives an
     * empty service this playlist or adopts the service's own matching list, so both work on one
     * object. Pending auto-play runs next, then the icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service without tracks gets this playlist with autostart turned off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(audioPlaylist)) {
                    // Adopting the service's object means index changes made by the service show
                    // in this list without copying.
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Unlike updateTrackInfoViews, a pending auto-play here plays regardless of the
                // service's current state. Both flags are cleared afterwards so it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, sets audio_cache.dat as current, loads Audio364580_cache.dat, then runs a cache
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadCache("Audio364580_cache.dat");
            runCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            boundAction = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            // Until setCurrentTimeText has looked the view up, ticks do nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    void resetTrackInfo() {
        // resetTrackInfo also makes the label visible, so a stop in the hidden phase does not leave
        // it invisible. It does nothing until the time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons go to the one listener, which tells them apart by its which argument; back or
     * an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then sets the sound at once when storage writing is already
     * granted, or asks for it, first explaining why when the system says a rationale should be
     * shown. The answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Reads the field rather than the argument, so the code is
                                        // taken at click time.
                                        ActivityCompat.requestPermissions(Audio364580.this,
                                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                          permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(trackIndex, NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(trackIndex, ALARM);
                    break;
                default:
                    break;
            }
            // The pending request is cleared once it has run.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given max age in
     * milliseconds; the reply is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long expandAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.action.LOAD", null, this, Audio364580_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364580_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", expandAge);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static slot, set before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.action.SAVE", null, this, Audio364580_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364580_playlist.json");
        Audio364580_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with a playlist built without the resource arrays but with key,
     * modes and id, and passes the array ids for the manager to fill and save; the spinner runs
     * until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364580_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.key = "Audio364580/playlist_830305_710560_364580";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = loadShuffleMode();
        pb.repeatMode = loadRepeatMode();
        pb.id = getClass().getName();
        Audio364580_PlaylistManager.setLoadedPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364580_track_files);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364580_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364580_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364580_track_types);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364580_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIcon();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        podcastPlayMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
            // A bind does not deliver the START action to onStartCommand; only the connection
            // callback follows.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBinding records whether bindService accepted the request; onStop uses it to decide
        // on unbinding.
        cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this shows the reset state; onServiceConnected redraws
        // again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio364580_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        state.putString(LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        state.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio364580_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The bound flags are reset once a completed or pending bind is undone.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on next use.
        titleView = null;
        seekBar = null;
        stopRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Shows pause instead of play only when playing is true and the service plays this playlist;
     * true while another playlist plays still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = false;
        if (playing && isPlayingCurrentPlaylist()) {
            playingCurrentPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                serviceIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent =  new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent =  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode playerMode = loadShuffleMode();
            if (playerMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request and asks the user to allow changing system settings; OK opens this
     * package's write-settings screen with code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                                startActivityForResult(intent, EDIT_SETTINGS_REQUEST);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 there is no separate write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Needs mounted external storage, an existing non-live row, and voice telephony for a
     * ringtone; then hands the item, the playlist folder and the type to SetRingtoneService. Each
     * failure is reported by a toast naming the sound type.
     */
    private void setAsSound(int originalIndex, final int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        int trackIndex = originalIndex;
        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null) {
                if (item.trackType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasVoiceTelephony() && ringtoneType == RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Row to auto-play from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Source whose name fills the share text when nothing else does.
     */
    int defaultSourceId = -1;
    /**
     * Set false in onCreate; when true, the first row plays once both playlist and service are
     * ready.
     */
    private boolean autoPlayPending;

    /**
     * Marks the row current, then, if the adapter has an item there and the service is bound,
     * gives the service this playlist and sends PLAY with that index. An unbound service is bound
     * with the same intent; otherwise the controls are redrawn.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing titleView makes refreshPlaybackUi show the service's now-playing text and
            // setTrackTitle look the view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is saved and restored
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Caches the lookup; the blinker acts only after this has set currentTimeView.
     */
    private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    /**
     * Copies the service position to the bar and label, the label showing 0:00 for -1, and reposts
     * itself every 1000 ms only while the service still plays, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeLabel = TimeFormatter.format(position);
                    setCurrentTimeText(timeLabel);
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
