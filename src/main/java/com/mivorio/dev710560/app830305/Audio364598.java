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

public class Audio364598 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean defaultFlag = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Passed to ActivityNames.getName to name the app in the share text when the chosen track
     * yields no text of its own.
     */
    int appIndex = -1;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
     * dialog is shown, onCreate restores it, and onPrepareDialog scrolls back to it; showTrackInfo
     * resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by updateTrackInfoFields, survive recreation through the
     * instance state bundle, and are read by onPrepareDialog(2); a null or empty value hides that
     * field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is fetching. It is set before showDialog(3)
     * because onPrepareDialog(3) reads it to start the fetch. It is cleared on result, on error
     * and on cancel, and is saved as the "GettingTrackInfo" parcelable so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, if any. The progress dialog's cancel listener and onDestroy cancel
     * it; each result or error path sets it back to null.
     */
    Cancelable infoTask;
    /**
     * True while the track info dialog (id 2) is meant to be visible. onPrepareDialog fills the
     * dialog only when this is set; the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Set once cacheConnection connects and null before that. While it is null, the cache actions
     * fall back to starting AudioCacheService with an explicit intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the player binder. Almost every control checks it for null first; a null value
     * means the action is skipped or only the local playlist changes.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Set only when the refresh action is kept in the menu (needRefresh), and null otherwise.
     * show/hideRefreshProgress swap its action view between a spinner and nothing.
     */
    private MenuItem refreshItem;
    /**
     * The three text views are looked up lazily by their setters. onStop and playTrack reset
     * titleView to null, and updatePlayerUi treats a null titleView as a sign that the title must
     * be rewritten from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private View trackInfoView;

    private int toolbarColor;
    /**
     * Last text put in the title view, kept so it can be saved and restored. It is also compared
     * against the no_track placeholder to decide whether broadcasts may blank or replace it.
     */
    private String statusText;
    /**
     * Ringtone request waiting on a permission step; -1 in both fields means nothing is pending.
     * They carry the choice across the settings screen and the permission dialog, whose callbacks
     * do not carry the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Latest cache reconciliation task. runCacheSync cancels it before starting a new one, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid toggles update the same message instead of stacking
     * new ones.
     */
    private Toast toast = null;
    /**
     * Icon and text tints. applyToolbarColors replaces both from the toolbar theme or from the
     * swatch text color; inactiveTint is used for the shuffle and repeat indicators when those
     * modes are off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound is set on connect; serviceBinding marks a bind request that has not yet been
     * answered. onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService in onStart, so onStop unbinds the cache connection
     * only if the bind was accepted.
     */
    private boolean cacheBound;
    /**
     * These flags gate which context menu entries and toolbar items appear. The share menu flag
     * decides whether the share action stays in the toolbar or is removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the first track is played once the service and playlist are both ready; both
     * paths that read it clear it afterwards.
     */
    private boolean startAtFirstTrack;
    /**
     * True when the tracks come from Audio364598_PlaylistManager. It decides whether onStop saves
     * the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Visibility phase for the paused-time blink; blinkTimer flips it on each tick.
     */
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows the spinner then. It is also saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh action, so only expandable playlists
     * offer a manual refresh.
     */
    private boolean needRefresh;
    /**
     * Uri of the last live stream whose status query returned a non-status page. Such a stream
     * skips further queries until another uri takes its place. It is volatile so a write made from
     * another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity on the main thread, so every Runnable posted to it from a task
     * callback runs on the main thread, where dialogs and toasts must be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no auto-play request. The first of onServiceConnected or refreshList to find both
     * service and playlist ready consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;// Track to play automatically when the activity opens
    /**
     * Connection to the player service. On connect it reconciles the local playlist with the one
     * the service holds and starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef. get() may hand back null, which
            // is why the calls below check audioService again.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes controls first, so they show whatever the service is playing even before
            // the playlists are reconciled.
            updatePlayerUi();
            if (audioService != null) {
                // Paused playback of this screen's playlist makes the elapsed time blink, as it
                // does when a Paused state broadcast arrives.
                if (isPlaylistPlaying()) {
                    if ((audioService != null)
                            &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if ((playlist != null)
                    &&
                    (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // without auto start, so binding alone never starts audio.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already plays an equivalent playlist, the activity adopts
                    // the service's instance. Both sides then share one current index and one
                    // player state, and the adapter is pointed at that same object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over startAtFirstTrack. Both
                // are cleared after use so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtFirstTrack = false;
                } else {
                    if (startAtFirstTrack) {
                        playTrack(0);
                        startAtFirstTrack = false;
                    }
                }
            }
            // Sets shuffle and repeat icons
            updateShuffleIcon(getSavedShuffleMode());
            // Icons come from the saved preferences rather than from the service, matching what
            // onPrepareOptionsMenu checks.
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference, so null checks
            // elsewhere still pass after an unexpected disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once connected, the cache service is pointed at its working and per-screen cache
            // files before runCacheSync, so the first sync sees this screen's cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.loadCache("Audio364598_cache.dat");
            runCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only pendingLoad is reset here; cacheBound is left for onStop to clear.
            pendingLoad = null;
        }
    };
    private CacheCallbacks pendingLoad;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventFlag();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu afContextMenu, int position) {
        // The menu is only built for a row that still exists in the current playlist.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            // Every entry uses its group id as the action code and its item id as the row
            // position; onContextItemSelected reads both back. Track info is offered only when the
            // row has an item.
            afContextMenu.setHeaderTitle(selectedItem.title);
            afContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            afContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone is offered only on devices that report a phone type, matching the
        // wifi-only check in setRingtoneFromItem.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                afContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            afContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            afContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            afContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
        afContextMenu.add(14, position, 0, R.string.audio_context_menu_play);
        // Pause, stop and restart appear only on the row the service is currently playing from
        // this playlist.
        if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
            afContextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            afContextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            afContextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // Download entries appear only for remote, non-live items, since a live stream has no end
        // to download.
        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.trackType.isLive()) {
            afContextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            afContextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            afContextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            afContextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Always yields "audio_event": the literal is lower-cased and given a suffix.
     */
    private static String getAnalyticsEventFlag() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364598_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and a request is still pending, the flow goes on to the
        // storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        &&
                        (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the player control buttons
    @Override
    public void onClick(View v) {
        // Handles the playback bar. Play, pause and stop need a bound service; previous and next
        // fall back to moving the local selection when the service plays another playlist or none.
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:// Play Button
                // Play hands this playlist to the service and starts it with the current index, or
                // 0 without a playlist. Player type 0 is always sent. Starting the service, not
                // only binding it, lets playback go on after onStop unbinds.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventFlag();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:// Pause Button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:// Stop Button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:// Previous button
                // When the service plays this playlist, previous is forwarded to it. Otherwise
                // only the local current index moves and rows are redrawn, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
            case R.id.next:// Next button
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
                // mode, not on the playlist's field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                String message;
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
                // example, a saved ONE_TRACK becomes ALL_TRACKS with the "repeating all songs"
                // toast. Any other value returns with nothing changed.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, message);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 is a general command; any other id is the row position stored by
        // onCreateItemContextMenu.
        switch (menuItem.getItemId()) {
            case -1://General Context Menu Command
                break;
            default://The Context Menu Option That Was Clicked On
                int position = menuItem.getItemId();
                switch (menuItem.getGroupId()) {
                    // Ringtone, notification and alarm use codes 1, 2 and 3. Without
                    // write-settings permission the user is first sent to the system screen; the
                    // code and position survive in pendingRequestCode and pendingTrackIndex.
                    case 1:// Set Ringtone
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        return true;
                    case 2:// Set Notification Sound
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        return true;
                    case 3:// Set Alarm Sound
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        return true;
                    case 4:// Share
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // Share text comes from the item's title, album, artist, year
                                    // and, for remote items, its uri. An empty result falls back
                                    // to the app name.
                                    String intentText = buildNowPlayingText(audioItem);
                                    if (intentText.length() == 0) {
                                        String appName = ActivityNames.getName(this, appIndex);
                                        intentText = getString(R.string.listening_to, appName);
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        return true;
                    case 6:// Track Info
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioItem.trackType.isLive();
                                // pendingItem must be set before showDialog(3), because
                                // onPrepareDialog(3) reads it to decide which fetch to start.
                                pendingItem = audioItem;
                                showDialog(3);// Show progress window
                            }
                        }
                        return true;
                    case 11:// Play From Cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null)
                                    &&
                                    (audioItem.isRemote())
                                    &&
                                    (!audioItem.trackType.isLive())) {
                                // Download-and-play builds a PendingIntent that plays this row. It
                                // carries the playlist id, the manager's action prefix, the title,
                                // and a nested PendingIntent that reloads the playlist JSON. Each
                                // gets a fresh IdGenerator request code; PendingIntents that
                                // differ only in extras would otherwise share one slot.
                                PendingIntent download = null;
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX", Audio364598_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio364598_PlaylistManager.createLoadIntent(this, "Audio364598_playlist.json");
                                playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                download = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (download != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true and the play
                                    // PendingIntent starts the service, which gives the same
                                    // request without a binding.
                                    if (audioCacheService != null) {
                                        String audioItemUrl = audioItem.uri;
                                        audioCacheService.download(audioItemUrl, false, true, download);
                                    } else {
                                        String audioItemUrl = audioItem.uri;
                                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItemUrl);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", download);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventFlag();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        return true;
                    case 12:// Add To Cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null)
                                    &&
                                    (audioItem.isRemote())
                                    &&
                                    (!audioItem.trackType.isLive())) {// Not a live stream
                                // Plain download without autoplay: a direct call when bound, a
                                // DOWNLOAD intent with AUTOPLAY false otherwise.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadSimple(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    case 13:// Remove From Cache
                        // Cancelling a download needs the bound cache service; without it the
                        // entry does nothing.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        // Playing from the menu goes through playTrack, the same path as tapping
                        // the row.
                        playTrack(position);
                        getAnalyticsEventFlag();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:// Pause Current Track
                        if (audioService != null) {
                            // Pause is sent only when the service plays this playlist and this row
                            // is its current track, so a stale menu cannot pause another track.
                            if ((playlist != null)
                                    &&
                                    (playlist.matches(audioService.getPlaylist()))
                                    &&
                                    (playlist.isCurrentIndex(position))) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    case 17:// Stop Current Track
                        if (audioService != null) {
                            if ((playlist != null)
                                    &&
                                    (playlist.matches(audioService.getPlaylist()))
                                    &&
                                    (playlist.isCurrentIndex(position))) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    case 18:// Reset Item
                        // Restart on the current track seeks the player to 0 and clears the saved
                        // progress. On any other row only the saved progress is cleared, and only
                        // when the cache service is bound. Rows are redrawn only if something
                        // changed.
                        if ((audioService != null) && (playlist != null)) {
                            boolean updated = false;
                            if ((playlist.matches(audioService.getPlaylist()))
                                    &&
                                    (playlist.isCurrentIndex(position))) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    case 19:// Delete Current Track
                        // Deleting a cached file works for any item: directly when bound,
                        // otherwise through a DELETE intent.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null)) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    // Groups not listed here are left to the parent activity.
                    default:
                        return super.onContextItemSelected(menuItem);
                }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // broadcastManager must exist before onStart, which registers every receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        //Set Title For Activity
        setToolbarTitle(R.string.Audio364598_activity_title);
        // The playback bar is inflated into a stub. setInflatedId(View.NO_ID) keeps the id that
        // the music_controls layout gives its own root.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Player buttons
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles them often; the others are only wired once.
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

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter changes need not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gotTrackInformation = false;
        if (savedInstanceState != null) {
            // Track-info and menu state is restored before the playlist is built. Whether a fetch
            // or dialog was active decides the load age below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was running when the activity was
            // destroyed.
            gotTrackInformation = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTrackTitle also writes statusText again.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Playlist
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when the launching intent does not name a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startAtFirstTrack = false;
        // The playlist is built here only when the manager service is idle. Otherwise its LOADED
        // or EXPANDED broadcast delivers the playlist later.
        if (!Audio364598_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from its saved JSON. The age limit is 0 when the
            // track info dialog or fetch state was restored, and one day otherwise (86400000 ms =
            // 24 × 60 × 60 × 1000).
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364598_track_types, R.array.Audio364598_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean isExpanded = showingTrackInfo || gotTrackInformation;
                loadPlaylist(isExpanded ? 0 : 86400000L);
            } else {
                // Simple playlist (not expandable at runtime)
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A fixed playlist is built straight from the four resource arrays with the saved
                // shuffle and repeat modes. Its id is the class name, which ties it to this
                // screen.
                builder.key = "Audio364598/playlist_830305_710560_364598";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio364598_track_files, R.array.Audio364598_track_titles, R.array.Audio364598_track_descriptions, R.array.Audio364598_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getSavedShuffleMode();
                filledBuilder.repeatMode = getSavedRepeatMode();
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();//Populates The List
            }
        } else {// Manager service is running
            // A fresh start while the manager is busy still works out expandability so the refresh
            // action shows up; a recreated activity already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364598_track_types, R.array.Audio364598_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is mid-expansion, the spinner is shown at once (or marked to show
            // once the menu exists).
            if (Audio364598_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is kept in displayRotation; it is only read here.
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the text color from the toolbar theme, since no
        // palette swatch exists yet.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details. Its inflated view is kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can fill it and read its scroll.
        switch (id) {
            case 2://Track Info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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

            // Dialog 3 is the indeterminate progress shown while details are fetched. Cancelling
            // it stops the task and removes the dialog, so the next request builds a fresh one.
            case 3://Getting Track Info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater infl = getMenuInflater();
        infl.inflate(R.menu.audio_list_options_menu, menu);

        // Set whether share menu is shown in menu or toolbar
        if (shareMenuEnabled) {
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

        // Set whether refresh menu is shown in menu or toolbar
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(infl, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only handled items set result; anything with result still false goes to the parent
        // activity.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices from the menu need a playlist. Without one they fall through to
                // the parent. They pass no message, so no toast is shown.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder, then adds the uri of a remote current item. Without a service track
                // it uses the local current item. Example: title "Live Set" on remote uri U gives
                // the listening_to text for "Live Set", a space, then U.
                String intentText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        intentText = getString(R.string.listening_to, trackTitle);
                    }

                    // If the currently playing track is a link, include it in the text
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (intentText.length() > 0) {
                            intentText += " ";
                        }
                        intentText += audioItem.uri;
                    }

                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        intentText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Empty text, for instance with no service track and no current local index, falls
                // back to the app name.
                if (intentText.length() == 0) {
                    String appName = ActivityNames.getName(this, appIndex);
                    intentText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it once the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventFlag();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                // Going to the current track only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the first visible row and player state in the activity
        // preferences.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2://Track Info
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if ((!showingTrackInfo) || (trackInfoView == null)) return;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows a fixed "no title" text instead of hiding the title
                    // row.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }

                // Each optional field has a heading, a divider line and a text. All three are
                // shown together when the value is non-empty and hidden together otherwise;
                // artist, album, year, Shoutcast and description use the same pattern.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the view has been laid out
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // The item is copied to a final local because the callbacks below outlive this
                // call and may see pendingItem cleared.
                final AudioItem item = pendingItem;
                // With no item to fetch, the "no track info" toast is posted rather than shown
                // from inside the dialog preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(Audio364598.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                // Live streams are queried for Shoutcast status. A stream whose uri equals
                // lastBadHtml skips the query; for example, after a -1 error on uri U, the next
                // request for U opens the dialog at once with no status block.
                if (item.trackType.isLive()) {// Shoutcast
                    if (!differsFromLastBadHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingItem = item;
                        RemoteInfoTask.ResultListener remoteInfoCallbacks = new RemoteInfoTask.ResultListener() {

                            // Runs when the status query finishes.
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // After onError the task still hands over the empty info; only a
                                // successful query is shown.
                                if (info != ShoutcastInfo.empty())
                                    showTrackInfo(item, info);
                            }

                            // Runs when the status query fails.
                            @Override
                            public void onError(String url, int code) {
                                // Codes -1 and -3: the server answered with a page that is no
                                // status line.
                                boolean badHtml = (code == -1) || (code == -3);
                                // Remembering the failing uri stops every later open of the same
                                // stream from repeating a query whose answer was not a status
                                // page.
                                if (badHtml) {
                                    lastBadHtml = item.uri;
                                }
                                infoTask = null;
                                pendingItem = null;
                                // Dialog removal and the toast are posted so they run on the main
                                // thread, whichever thread calls onError.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio364598.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(remoteInfoCallbacks);
                        // The task is stored before it starts so the progress dialog's cancel can
                        // stop it.
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // Non-live items are read for file metadata. The TrackInfo itself is not
                    // passed on: showTrackInfo gets the item and empty Shoutcast info, so the
                    // dialog shows the item's title and description.
                    pendingItem = item;
                    InfoListener localInfoCallbacks = new InfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            // A failed read comes as the shared TrackInfo.empty().
                            if (metadata == TrackInfo.empty()) {
                                // An empty TrackInfo is the failure signal; it shares the error
                                // path that clears the state and removes the progress dialog.
                                onMetadataError();
                                return;
                            }
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        private void onMetadataError() {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio364598.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened as file descriptors. A non-empty playlist folder is
                    // prefixed, so "a.mp3" in folder "music" opens "music/a.mp3".
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(localInfoCallbacks);
                        infoTask = task;

                        try {
                            String filename = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio364598.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote non-live files are read by RemoteInfoLoader from their uri, with
                        // the same callbacks as assets.
                        RemoteInfoLoader task = new RemoteInfoLoader(localInfoCallbacks);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu;
        SubMenu subMenu;
        // Set shuffle mode
        modeMenu = menu.findItem(R.id.shuffle_mode);
        // Radio items in the shuffle submenu are checked from the saved mode, so the menu agrees
        // with the toolbar icon.
        if (modeMenu != null) {
            subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Set repeat mode
        modeMenu = menu.findItem(R.id.repeat_mode);
        // Repeat maps ONE_TRACK to single and ALL_TRACKS to all; any other mode, OFF included,
        // checks off.
        if (modeMenu != null) {
            subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuId;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission codes 1, 2 and 3 map to ringtone types 1, 2 and 4. The track
                    // comes from pendingTrackIndex because the result does not carry it.
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is dropped after every result, granted or not, so a later dialog
        // cannot act on a stale index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on return. A manager status of EXPANDED triggers
        // a fresh expansion, and SAVED reloads the JSON with a one-day age limit.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio364598_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running, which is what onCreate uses to
        // detect an interrupted fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last known
        // value is not saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start; the intents here still send type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind is requested only if none is active or pending, so repeated onStart calls do not
        // bind twice; serviceBinding stays set until onStop.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection callback runs a cache sync.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null. onStop unregisters it and
        // resets the field, so each start registers exactly once.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed right away, before the binding answers; without a service
        // they show the stopped, no-track state.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio364598_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled because it reads this activity's fields from a background
        // thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, so no connection outlives the
        // visible period.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so progressUpdater stops once seekBar is null and the next
        // start looks the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The blink is stopped and the time left visible, so a paused track does not return with
        // its time hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means no palette color; the bar keeps its background and only the text
        // tints are recomputed.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);//Player
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub, the recycler and the other views looked
        // up by id.
        int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty; for example, title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". Remote items add a
     * space and their uri, an item without a title uses its uri alone, and a null item gives an
     * empty string, all wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean gotAlbum = (album != null) && (album.length() > 0);
                boolean gotArtist = (artist != null) && (artist.length() > 0);
                boolean gotYear = (year != null) && (year.length() > 0);
                trackTitle = title;
                if (gotAlbum || gotArtist || gotYear) {
                    trackTitle = title + " (";
                    if (gotAlbum) {
                        trackTitle += album;
                        if (gotArtist) {
                            trackTitle += ", " + artist;
                            if (gotYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (gotYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (gotArtist) {
                            trackTitle += artist;
                            if (gotYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (gotYear) {
                            trackTitle += year;
                        }
                    }

                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Second permission step for ringtone requests, after write-settings. It needs
     * WRITE_EXTERNAL_STORAGE. If the permission is already held, it maps codes 1, 2, 3 to types 1,
     * 2, 4 and starts the ringtone service at once. Otherwise the code doubles as the permission
     * request code, so onRequestPermissionsResult can map it back.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why the permission is needed, then request it again.
                DialogInterface.OnClickListener positiveListener = new

                        DialogInterface.OnClickListener() {
                            // The same listener serves OK and Cancel, so the button id decides
                            // between asking again and dropping the pending request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio364598.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new

                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // Code 3 (alarm) maps to type 4, not 3, matching the type names in
                // getRingtoneTypeName.
                case 1:
                    setRingtoneFromItem(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON with the given age limit. The
     * answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
     * PlaylistManagerReceiver to expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.action.LOAD", null, this, Audio364598_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364598_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fetch state is cleared at once, while the UI work is posted to the main thread: the progress
     * dialog is removed, the fields are filled, the scroll is reset and the details dialog is
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    updateTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real Shoutcast info, the title gets two line breaks and the stream's song title. A
     * status block lists online or offline (status non-zero means online), current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so those
     * rows stay hidden.
     */
    private void updateTrackInfoFields(AudioItem item, ShoutcastInfo info) {
        String crlf = System.getProperty("line.separator");
        String shoutcast = "";
        if (info != null && info != ShoutcastInfo.empty()) {
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcast = status + crlf
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = item.description;
    }

    /**
     * Shuffle on only changes the tint to active; off resets the drawable and uses the inactive
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton toolbarShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (toolbarShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    toolbarShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toolbarShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    toolbarShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    toolbarShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toolbarShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist and to the
     * preferences. When both playlists are shuffled and the service copy already has the local
     * order (as when they are the same object), it is not shuffled again; otherwise it is
     * reshuffled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so getSavedShuffleMode sees the new value straight away.
        SharedPreferences prefs = Audio364598.this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the plain repeat drawable, both with the
     * active tint; OFF and any other value use the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode is pushed to the service, the local playlist and the preferences, so all three
     * agree. The toast appears only for the button path, which passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = Audio364598.this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles the affirmative and the negative button
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when playback is running and the service plays this playlist; otherwise
     * play shows. Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playlistPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri, and for the uri whose last query failed with a non-status
     * page.
     */
    private boolean differsFromLastBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Turns milliseconds into the label text shown beside the seek bar.
     */
    private static String getTimeText(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    /**
     * First ringtone permission step on API 23 and later. It stores the pending request and, after
     * the user confirms, opens the system write-settings screen for this package with request code
     * 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Explain to the user why the permission is needed before opening the system settings.
        DialogInterface.OnClickListener positiveListener = new

                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new

                DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Reconciles a freshly loaded or expanded playlist with the service, then hands it to the
     * service. Callers pass the playlist field itself, so the equality test normally compares the
     * service playlist with the new one. If they differ and do not match, nothing is handed over.
     */
    private void syncPlaylistWithService(Playlist fromPlaylist) {
        if ((audioService != null) && (fromPlaylist != null)) {
            // The service may be playing a different playlist than the one just loaded.
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist there is nothing to reconcile, and the new playlist is
            // handed over directly below.
            if (servicePlaylist != null) {
                // checkState is static, so it works on shared state rather than on either
                // playlist argument.
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Only continue when the new playlist matches the one in the service
                    if (!servicePlaylist.matches(fromPlaylist)) {
                        // A service playing some other playlist keeps it; the loaded playlist is
                        // not forced on it.
                        return;
                    }
                    // The service's own index is kept only while it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new playlist,
                    // first as an exact item and then by uri; for example, an item at uri U found
                    // at position 5 makes 5 current.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Try to find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First try by perfect match, then by uri
                            currentTrackIndex = fromPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = fromPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new playlist's end, leaves its current index
                    // unchanged.
                    if (fromPlaylist.isValidIndex(currentTrackIndex)) {
                        fromPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Carry the player state over to the new playlist
                fromPlaylist.playerState = audioService.getState();
            }

            // Start index 0 matches every other place that hands a playlist to the service.
            audioService.setPlaylist(fromPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored, so menu paths that pass null show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Works out tints and applies them to the playback bar. A textColor of -1 takes the text color
     * from the toolbar theme; if the theme has none, activeTint keeps its previous value.
     * inactiveTint is the theme's secondary color derived from activeTint, or activeTint itself.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int appearance = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (appearance != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, appearance));
                activeTint = textColor;
            }
        } else {
            activeTint = textColor;
        }
        inactiveTint = activeTint;
        int appearance = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (appearance != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, appearance), activeTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; their update methods switch to the
        // active tint when the mode is on.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live track, and,
     * for type 1 (ringtone), a phone-capable device. Each failed check shows its own toast. A
     * passing request goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLive()) {// Unable to set live stream as ringtone of any kind
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || (type != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }// Unable to set ringtone on wifi-only device
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {// Could not find selected item in playlist
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {// External storage is not mounted
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Types 1, 2 and 4 name ringtone, notification and alarm; any other value throws
     * IllegalArgumentException. Every caller here passes only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId;
        switch (ringtoneType) {
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the row current locally, then, if the adapter has an item there and the service
     * reference is set, hands the playlist over and sends a play intent for that index. titleView
     * is reset so updatePlayerUi rewrites the title. An unbound service is bound again with the
     * same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((newItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {//Updates SeekBar, Title, Time(0:00)
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared by the
     * broadcast handlers.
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
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The builder sets only key, source, modes and id; it is passed through the
     * manager's static current playlist before the service starts. The spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364598_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio364598/playlist_830305_710560_364598";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio364598_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364598_track_files);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364598_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364598_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364598_track_types);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364598_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    //Populates The List
    private void refreshList() {
        // The adapter is created once and later only given the new playlist, so rows keep their
        // bindings across reloads.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // Connects the row layout to the row data
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364598));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the first visible item
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls back to the first row saved by savePlaylistState, or row 0 if none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs only when the service is stopped, or paused on another playlist, so
        // reopening the screen never interrupts audio already playing from this playlist.
        if ((playlist != null)
                &&
                (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped())
                        ||
                        ((audioService.isPaused()) && (!isPlaylistPlaying))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startAtFirstTrack) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped())
                        ||
                        ((audioService.isPaused()) && (!isPlaylistPlaying))) {
                    playTrack(0);//Plays Track At Index 0, First Track
                }
            }
            // The first-track request is dropped whenever service and playlist are both present,
            // even if nothing was played.
            startAtFirstTrack = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, shared by any activity using
     * the same name. The list position uses the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode. The playlist, service and OFF fallbacks apply only if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same as the repeat mode but for shuffle, under the key "PLAYLIST_MODE" with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(repeatModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Saves the first visible list position and the playlist state
    private void savePlaylistState() {
        // Saves the first fully visible row, 0 when none is fully visible (NO_POSITION). With a
        // playlist it also saves the player state name and current track index, all in one
        // synchronous commit.
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * The shared test most handlers use: true only when the service holds a playlist matching this
     * screen's.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) apps need no special grant to write system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ?
                Settings.System.canWrite(this)
                :
                true;
    }

    // Checks whether the device has phone capabilities
    private boolean hasTelephony() {
        // A missing telephony service is treated as phone-capable; only an explicit
        // PHONE_TYPE_NONE blocks ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reconciles cache records with reality on a background thread. It reads owner's playlist,
     * service and cache service directly, so owner must be set before execute. The return value
     * tells onPostExecute whether any record changed and rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364598 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist syncPlaylist = owner.playlist;
            final AudioService syncService = owner.audioService;
            boolean result = false;
            if ((syncPlaylist != null) && (owner.audioCacheService != null)) {
                // Wi-Fi status is part of every file-exists check below: when
                // NetworkState.isWifi() is false, fileExists is false, so downloaded items lose
                // their flag and DOWNLOADED entries drop to NONE.
                final boolean onWifi = NetworkState.isWifi();
                final boolean allowStreamCache = NetworkState.isConnected();

                if (syncService != null) {
                    // The service's current item counts only when it plays this playlist;
                    // otherwise AudioItem.empty() stands in, and no row is treated as current.
                    boolean playlistIsPlaying = syncPlaylist.matches(syncService.getPlaylist());
                    AudioItem currentMusicItem = playlistIsPlaying ? syncService.getCurrentItem() : AudioItem.empty();
                    int trackCount = syncPlaylist.size();
                    // The loop stops early once cancel is called, as runCacheSync and onStop do.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.sameAs(currentMusicItem);

                            // Make items shown as downloaded reflect what is actually there
                            if (owner.audioCacheService.hasItem(uri)) {
                                // An item flagged downloaded whose file is missing loses the flag.
                                // An item in DOWNLOADED state without the flag gets the flag if
                                // its file exists, and otherwise is reset to NONE.
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Downloaded file
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (onWifi && (owner.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }// Streaming file
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (onWifi && (owner.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Start queued items downloading
                                if (allowStreamCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // With a connection, QUEUED remote, non-live items are started
                                    // downloading. Otherwise, items left PLAYING or STREAMING that
                                    // are not the service's current track are set to STOPPED.
                                    if (audioItem.isRemote() && !audioItem.trackType.isLive()) {
                                        owner.audioCacheService.downloadSimple(audioItem.uri);
                                    }
                                } else {// Stop any items that shouldn't be playing;
                                    // the current item is updated below
                                    if (((cacheState == CacheItem.CacheState.PLAYING)
                                            || (cacheState == CacheItem.CacheState.STREAMING))
                                            &&
                                            (!playlistIsPlaying || !isCurrentItem)) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update the current item's state from the audio service
                            if (playlistIsPlaying
                                    &&
                                    isCurrentItem) {
                                // The current track takes its state from the player: STREAMING or
                                // PLAYING while it runs, PAUSED while paused. Other player states
                                // leave it unchanged.
                                if (syncService.isPlaying()) {
                                    CacheItem.CacheState cacheState = (syncService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.audioCacheService.setStatus(uri, cacheState);
                                    result = true;
                                } else if (syncService.isPaused()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                    owner.audioCacheService.setStatus(uri, cacheState);
                                    result = true;
                                }
                            }
                        }
                    }
                }// No audio service
                else {
                    // Without a player only the file checks run, since no track can be current.
                    int trackCount = syncPlaylist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Make items shown as downloaded reflect what is actually there
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Downloaded file
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (onWifi && (owner.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }// Streaming file
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (onWifi && (owner.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (syncPlaylist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }
            // Boxed so onPostExecute can cast the raw AsyncTask result back.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task never redraws, so only the newest sync updates the rows.
            if ((!isCancelled()) && updated) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view becomes a spinner. Otherwise
     * progressWhenReady is set so onCreateOptionsMenu shows the spinner when the menu is built.
     */
    private void showRefreshProgress() {
        boolean hasMenu = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            hasMenu = false;
        }
        progressWhenReady = hasMenu;
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not bring back a finished spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the playback bar from the service. With this playlist in the service it sets
     * duration, position, labels and title, wires seeking and sets the buttons. Otherwise it
     * disables the seek bar, shows zeros and the no_track title, stops the blink and redraws rows.
     */
    private void updatePlayerUi() {

        // Sets track title, time indicators, seekbar position and enabled state, and play/pause buttons
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set total time
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title is cached, none is
                    // stored, or the no_track placeholder is showing, so text set by broadcasts is
                    // kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set current time
                    int position = audioService.getPosition();
                    // A position of -1 shows as 0 with "0:00"; for example, 83000 ms shows as the
                    // formatted 83-second label.
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = getTimeText(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int totalMs = audioService.getDuration();
                    if (totalMs != -1) {
                        setTotalTime(getTimeText(totalMs));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While audio runs, progressUpdater is scheduled one second later and
                        // keeps re-posting itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser)
                                &&
                                (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);

                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                // Set play/pause button state
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static field, then asks it to save to
     * the playlist JSON file; the playlist must be set before the service reads it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.action.SAVE", null, this, Audio364598_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364598_playlist.json");
        Audio364598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops the blinking and leaves the current time visible
    private void startBlinking() {
        // Acts only once currentTimeView has been looked up; before that there is nothing to make
        // visible.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Any download or delete broadcast reruns the whole cache sync, so rows reflect the new file
     * state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            runCacheSync();
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a CacheSyncTask in place of any one still running. */
    private void runCacheSync() {
        // The running task is cancelled so two syncs never write cache records at once; owner is
        // set before execute because doInBackground reads it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Takes the manager's load, expand and error broadcasts. A loaded or expanded playlist
     * replaces the local one with the saved modes, is reconciled with the service and shown;
     * NOT_LOADED starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service gets the new playlist only if
                // it had none or was playing the old local one.
                boolean updateServicePlaylist = (audioService != null)
                        &&
                        ((audioService.getPlaylist() == null)
                                ||
                                audioService.getPlaylist().matches(playlist));
                // Saved modes override whatever the loaded file held, so the toolbar icons and
                // preferences stay in charge.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio364598_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is saved again with the modes just applied.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A paused track from this playlist starts the time blinking, as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();

            } else if ("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without the extra save, since expandPlaylist already asks
                // the manager to save after expanding; the spinner is hidden even if no playlist
                // came back.
                boolean updateServicePlaylist = (audioService != null)
                        &&
                        ((audioService.getPlaylist() == null)
                                ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio364598_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();

            } else if ("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev710560.app830305.Audio364598.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus value or valueOf throws. Only
                // ERROR_EXPANDING acts, by hiding the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows player broadcasts, but only while the service plays this playlist; events for other
     * playlists are dropped before the action is checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws on a missing or
                // unknown name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState) {
                    case Stopped:// No audio playing
                        // Stopped resets the bar to zero, shows play, stops the blink, and blanks
                        // the title unless the no_track placeholder is showing.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:// Audio playing
                        // Playing refreshes the whole bar, which also restarts the per-second
                        // progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:// Audio paused
                        // Paused shows play and starts the blink timer, which keeps toggling the
                        // time label until startBlinking or onStop stops it.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:// Buffering
                        // While buffering the title is refreshed and the pause button shown, so
                        // the user can stop a slow start.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Rows are redrawn after every state change so the playing marker and cache state
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder. A real text arriving
                // while the service is stopped blanks the title instead, unless the placeholder is
                // showing.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
                // Player errors show in the title area; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays. The chain ends when playback stops,
     * when the service reference is null, or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the seekbar and the current time text
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()){
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Each tick flips the elapsed-time label between visible and invisible. Paused state starts
     * it, and startBlinking and onStop stop it and leave the label visible.
     */
    private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {
        // Blinks the current time while playback is paused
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

}
