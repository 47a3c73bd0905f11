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

/**
 * Screen for one playlist with player controls. Playback runs in AudioService, which is bound
 * between onStart and onStop. Local broadcasts from that service, the ringtone service and
 * Audio364589_PlaylistManager are received only in that window. The playlist is either built
 * straight from the R.array.Audio364589_track_* resources or loaded and expanded by the playlist
 * manager, which keeps it in "Audio364589_playlist.json".
 */
public class Audio364589 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last dark muted swatch color from onToolbarSwatchReady, which is painted onto the
     * music control bar; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlayerUi and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * R.string.no_track to decide whether to overwrite it, and it survives recreation under
     * "StatusText".
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can stay non-null after
     * onStop unbinds; most code here tests it for null instead of reading serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true on connection and cacheBindRequested turns true when bindService is
     * called. onStop unbinds when either is set, so a bind that has not connected yet is released
     * too.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set on connection and not cleared here on disconnect. When it is null, callers start
     * AudioCacheService with an intent or skip the cache step.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the CacheSyncTask in flight, if any; runCacheSync cancels it before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Holds the view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Saved in onSaveInstanceState
    int trackInfoScrollY;
    /**
     * Title row of dialog 2. It holds the item title, or for a live stream with a song title, the
     * item title followed by two line separators and the song title.
     */
    String infoItemTitle;
    String infoAlbum;
    String infoArtist;
    /**
     * Shown in the year row of dialog 2 and kept under the "TrackInfoYear" key; applyTrackInfo
     * sets it to an empty string, which hides that row.
     */
    String infoTrackTitle;
    /**
     * Multi-line stream status from applyTrackInfo, shown in the shoutcast row and kept under
     * "TrackInfoShoutcast"; an empty value hides the row.
     */
    String infoComment;
    String infoItemDescription;
    /**
     * The item whose info is being fetched through dialog 3. Non-null means a fetch is pending,
     * which onCreate treats like an open info dialog after recreation; the completion and cancel
     * paths set it back to null.
     */
    AudioItem trackInfoItem;

    /**
     * The running fetch started by onPrepareDialog(3); the progress dialog's cancel listener and
     * onDestroy stop it with cancel(true).
     */
    Cancelable trackInfoTask;
    /**
     * isNewHtml compares this with an item's uri; it is carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastErrorMessage;

    /**
     * Result of Playlist.isExpandable for the track arrays. True routes the playlist through the
     * manager, makes onStop save it and lets onRestart reload or re-expand it; the value is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when onCreateOptionsMenu removed it or has not run yet;
     * showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu shows
     * the spinner once refreshItem is found; it is saved with the instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set together with
     * playlistExpandable on the manager paths.
     */
    private boolean refreshActionNeeded;
    /**
     * True while dialog 2 is meant to be up. Its OK and cancel listeners clear it,
     * onPrepareDialog(2) leaves the dialog untouched when it is false, and onSaveInstanceState
     * records the scroll only when it is true.
     */
    boolean infoDialogShown;
    /**
     * The list shown on screen and handed to AudioService. It is replaced by the service's
     * instance when that one matches, or by the manager's result on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private CacheCallbacks cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameId = -1;
    /**
     * A ringtone request waiting on a permission step: the code (1 ringtone, 2 notification, 3
     * alarm) and the list position. Both are -1 when nothing waits, and the permission flow resets
     * them when it ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message changes the text of the toast already
     * made.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls, recomputed by applyThemeColors from the theme or the
     * toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true on connection and bindRequested when bindService is called. onStart
     * skips binding while either is set, and onStop unbinds and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both the matching context menu entry and its action in
     * onContextItemSelected; in the menu, the ringtone entry also requires a phone device.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies to the current time view; the tick flips it after
     * each use.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, which for
     * an activity is the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none. onServiceConnected or
     * refreshPlaylistView consumes it, whichever first runs with both a playlist and a service,
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it makes the activity and the service share one
     * playlist, redraws the controls and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; the checks below
            // allow for a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-over below, so the controls show the idle state unless
            // the service already plays a matching playlist.
            refreshPlayerUi();

            // Returning to the screen while this playlist is paused starts the blinking time right
            // away.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Three cases. A non-empty matching service playlist replaces ours; a missing or empty
            // one receives ours; a different non-empty one is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {
                    // Use the service's instance when it holds the same playlist
                    if (playlist.matches(p)) {
                        playlist = p;
                        // Each hand-over in this class resets startIndex to 0 next to the playlist
                        // change, and most also switch auto-start off.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the service's instance, so the list rows and
                        // the service read one object.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track wins over the generic auto-play. For example, an intent with
                // AutoPlayTrack 3 calls playTrack(3) here, and both flags are cleared so
                // refreshPlaylistView does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences rather than the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once connected it loads the cache state and reconciles it
     * with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Both calls come before runCacheSync, whose task reads entries from this service
            // through hasItem and getCacheItem.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadCache("Audio364589_cache.dat");
            runCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            // Each tick applies timeVisible and then flips it, so successive ticks alternate
            // between visible and invisible; stopTimeBlink leaves the view visible.
            if (currentTimeView != null) {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * A self-rescheduling tick. It refreshes the seek bar and time once, then posts itself again
     * 1000 ms later while the service reports playing, so the chain ends by itself after a pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service nothing is updated and no next tick is posted.
            if (audioService == null)
                return;
            int position;
            if (seekBar != null) {
                position = audioService.getPosition();
                // A position of -1 still goes to the seek bar, and the time text shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // refreshPlayerUi starts a new chain when playback resumes.
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio364589.this.progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364589_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases "Audio", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The second permission step, run once WRITE_SETTINGS is granted. It records the request;
     * without WRITE_EXTERNAL_STORAGE it asks for that permission and returns, leaving
     * onRequestPermissionsResult to continue with pendingTrackIndex. With the permission held, the
     * sound type is set right away.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If the file write permission hasn't been granted, request it and continue in onRequestPermissionsResult
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, a rationale dialog comes first; its OK button sends the
            // request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation before requesting the permission again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio364589.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // showConfirmDialog wires this listener to both buttons, so Cancel
                                // lands here and drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Codes map to RingtoneManager types: 1 is ringtone, 2 notification, 3 alarm. Any other
        // code sets nothing and only clears the pending state.
        switch (requestCode) {
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Finishes a storage permission request from requestRingtonePermission, using the position
     * stored in pendingTrackIndex. An empty result array, which the platform sends when the
     * request is interrupted, or a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Codes other than 1 to 3 belong to the superclass, but the pending ringtone state
                // below is cleared for them as well.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. resultCode is not consulted; the grant is read back through canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With WRITE_SETTINGS granted, the stored request moves on to the storage
                // permission step.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id names the action, which onContextItemSelected switches on; an invalid position
     * leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                contextMenu.setHeaderTitle(currentItem.title);
                // Group 6 opens track info and is offered only when the row has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a telephony device; notification and alarm appear wherever
            // their flags allow.
            if (canSetRingtone && isPhoneDevice())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotification)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            // The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause, stop and restart appear only for the row that is current in a playlist the
            // service also holds.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            // Download entries are offered only for remote items that are not live streams; cases
            // 11 and 12 repeat this test before acting.
            if ((currentItem != null) && currentItem.isRemote() && !currentItem.trackType.isLive()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 marks a menu
        // item from elsewhere.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem selectedItem;
        Intent shareIntent;
        Intent serviceIntent;
        String description;
        int errorRes;

        // Each handled group returns true even when its flag or a null check skipped the action,
        // so the event is consumed either way.
        switch (menuItem.getGroupId()) {
            // Without WRITE_SETTINGS the user is first sent to the settings screen; with it, the
            // flow goes straight to the storage permission step.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (canShare) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // buildTrackDescription wraps its text in R.string.listening_to; the
                            // app name is the fallback when that result is empty.
                            description = buildTrackDescription(selectedItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, ActivityNames.getName(this, appNameId));
                            // Sent as plain-text ACTION_SEND, started directly without a chooser.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            errorRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        errorRes = R.string.error_no_playlist;
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLive();
                        // onPrepareDialog(3) reads trackInfoItem to pick and start the fetch, so
                        // it must be set before showDialog.
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                // Play after the download completes
                if ((playlist != null) && ((selectedItem = playlist.getItem(position)) != null) && selectedItem.isRemote() && !selectedItem.trackType.isLive()) {
                    // A fresh request code for the play PendingIntent. PendingIntents that differ
                    // only in extras count as the same, so a shared code would let one download's
                    // play intent replace another's.
                    int downloadId = IdGenerator.next();
                    Playlist p = playlist;
                    String trackTitle = selectedItem.title;

                    // The play request handed to the cache service as a PendingIntent. It names
                    // this row's position, player type 0, the playlist id, the manager's
                    // preferences name, and the title when there is one.
                    Intent playIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                    if (p != null)
                        playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", p.id);
                    playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX", Audio364589_PlaylistManager.getPreferencesName());
                    if ((trackTitle != null) && !trackTitle.isEmpty())
                        playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", trackTitle);
                    // Gives the service a way to reload this playlist from
                    // "Audio364589_playlist.json", wrapped in its own PendingIntent with a fresh
                    // request code.
                    Intent loadIntent = Audio364589_PlaylistManager.createLoadIntent(this, "Audio364589_playlist.json");
                    playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, downloadId, playIntent, 0);
                    if (pendingPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With a cache service, the service is called directly; otherwise it is
                    // started with a DOWNLOAD intent carrying the uri, AUTOPLAY true and the same
                    // PendingIntent.
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(cacheIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            case 12:
                // Cache only
                if ((playlist != null) && ((selectedItem = playlist.getItem(position)) != null) && selectedItem.isRemote() && !selectedItem.trackType.isLive()) {
                    // Uses the same two routes as case 11, but without a play intent and with
                    // AUTOPLAY false.
                    if (cacheService != null) {
                        cacheService.downloadSimple(selectedItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                return true;
            case 13:
                // Cancel download
                if ((playlist != null) && (cacheService != null) && ((selectedItem = playlist.getItem(position)) != null)) {
                    // Cancelling goes only through an existing cache service; when there is none,
                    // nothing is sent.
                    cacheService.cancelDownload(selectedItem.uri);
                }
                return true;
            // Plays the row through playTrack, just as a tap does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Acts only on the current row of a playlist matching the service's, then asks the
                // service to pause through a startService intent rather than a direct call.
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            // Uses the same guard as pause, sending the stop action instead.
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            // Restart rewinds in one of two ways. For the current row of the service's matching
            // playlist, it seeks to 0 and resets the cached progress; for any other row it only
            // resets the cached progress, which needs a cache service. For example, restart on a
            // non-current row with a cache service calls setProgress(uri, 0), sets progressChanged
            // and redraws the list.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean progressChanged = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        progressChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        progressChanged = true;
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Delete uses the cache service or a DELETE intent, like the download cases.
            case 19:
                if ((playlist != null) && ((selectedItem = playlist.getItem(position)) != null)) {
                    if (cacheService != null) {
                        cacheService.deleteCached(selectedItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the screen in order: control bar, buttons, list, restored state, then the playlist,
     * which is either requested from the manager or built from resources. Services are bound later
     * in onStart, so audioService is still null while this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364589_activity_title);

        // Inflate the music controls stub if the layout has one
        ViewStub toolbarStub = (ViewStub)findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            toolbarStub.setInflatedId(View.NO_ID);
            View toolbarLayout = toolbarStub.inflate();
            if (toolbarLayout == null) {
                toolbarStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and cached; updatePlayPauseButtons repeats the lookup if
        // they are still null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; the view is used without a null check here and in
        // playTrack.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Becomes true when the recreated screen had dialog 2 open or a fetch pending; the
        // playlist load below then gets a max age of 0.
        boolean trackInfoPending = false;

        Intent intent;
        if (savedInstanceState != null) {
            // The same saved flag restores infoDialogShown and seeds trackInfoPending.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoDialogShown = trackInfoPending;
            lastErrorMessage = savedInstanceState.getString("LastBad7Html");
            // A non-null saved item on its own also marks track info as pending, even when dialog
            // 2 was not showing.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            infoItemTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            // The key names follow onSaveInstanceState: the year row text is kept under
            // "TrackInfoYear" and the status text under "TrackInfoShoutcast".
            infoTrackTitle = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoItemDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status line is written back to the title view at once, before any service
            // connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // The spinner, refresh and expandable flags come back as saved, so the manager branch
            // below does not recompute them after recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a value of 0 or more asks for that track to play once
            // both the playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is sent; the running one
        // answers through PlaylistManagerReceiver.
        if (Audio364589_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start, one chained assignment sets both refreshActionNeeded and
            // playlistExpandable; after recreation the saved values are kept.
            if (savedInstanceState == null)
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio364589_track_types, R.array.Audio364589_track_files);
            // An expansion in progress shows the spinner, or marks it as pending if the menu is
            // not built yet.
            if (Audio364589_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            // The manager loads the playlist when Playlist.isExpandable reports true for the track
            // arrays. When it reports false, the playlist is built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364589_track_types, R.array.Audio364589_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed when the recreated screen had the info
                // dialog open or a fetch pending.
                loadPlaylist(!infoDialogShown && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The key and id must match those in expandPlaylist.
                builder.key = "Audio364589/playlist_830305_710560_364589";
                // fromResources reads files, titles, descriptions and track types from the four
                // track arrays.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio364589_track_files, R.array.Audio364589_track_titles, R.array.Audio364589_track_descriptions, R.array.Audio364589_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the class name, and expandPlaylist uses the same id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // The adapter gets the resource playlist right away; the service receives it later
                // in onServiceConnected.
                refreshPlaylistView();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Shuffle and repeat preferences live in this named file, separate from the per-activity file
     * that savePlaybackState writes.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to OFF; valueOf throws IllegalArgumentException on a
     * name that is not a RepeatMode. The playlist and service fallbacks run only when the
     * preferences object is null, because valueOf never returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Follows the same pattern as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when there is none) for refreshPlaylistView to scroll
     * back to, plus the playlist's player state and current index; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist matches ours by Playlist.matches; most controls and
     * broadcasts act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API level M; below it, this method reports true
        // without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The first permission step. It stores the request and, after the user confirms, opens the
     * system write-settings screen with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects which app the settings screen grants; it has to
                        // equal this app's package name.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers Back and other cancels.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public String[] getParentClassNamesArray() {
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

    /**
     * The scroll position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels a running info fetch and drops the service reference, which onStop leaves in place
     * after unbinding.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds AudioService unless a bind is already done or requested, always binds
     * AudioCacheService, registers four local receivers, then redraws the controls; onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent intent = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind runs on every start; cacheBindRequested makes onStop release it even
        // before the connection arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        cacheBindRequested = true;

        // Receivers are registered in onStart and unregistered in onStop
        if (audioServiceReceiver == null) {
            // AudioServiceReceiver handles state, now-playing text, position and error broadcasts;
            // TRACK_CHANGED is in the filter too.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // With no service yet, this shows the idle controls, unless audioService still points at
        // the service from an earlier start.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back through the manager on each stop, unless the
        // manager is saving or expanding at that moment.
        if (playlistExpandable && !Audio364589_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that never connected; both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // Broadcasts sent while the screen is stopped are not seen; onRestart reads the manager's
        // stored status instead.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTimer != null)
            blinkTimer.stop();
        // Leaves the time view visible once the blink stops.
        stopTimeBlink();
        // Cleared so that refreshPlayerUi and setTrackTitle look the views up again after a
        // restart.
        titleView = null;
        seekBar = null;
        // Removes the spinner and clears progressPending.
        hideRefreshAction();
    }

    /**
     * Saves the track info fields, flags and status text for onCreate to read back; the parcelable
     * is written only while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastErrorMessage);
        outState.putBoolean("ShowingTrackInfo", infoDialogShown);
        // The scroll is read from the live dialog only while it is shown; otherwise the key is
        // absent and onCreate restores 0.
        if (infoDialogShown && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoItemTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoTrackTitle);
        outState.putString("TrackInfoShoutcast", infoComment);
        outState.putString("TrackInfoDescription", infoItemDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When the delayed load fires, the ad is loaded again into the same container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs on return from stopped with a manager playlist. An EXPANDED status expands again, and
     * SAVED reloads with a 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio364589_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is pinned to the action bar with its own icon when showShareAction is set. Refresh
     * survives only for manager playlists, and a spinner requested before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, options);

        if (showShareAction) {
            MenuItem share = options.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            options.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshItem = options.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        } else {
            refreshItem = null;
            options.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, options, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu options) {
        // Check the selected shuffle mode
        Playlist.ShuffleMode shuffleMode;
        int subItemId;
        MenuItem item = options.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubmenu;
        if (item != null) {
            shuffleSubmenu = item.getSubMenu();
            if (shuffleSubmenu != null) {
                shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                subItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = shuffleSubmenu.findItem(subItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Check the selected repeat mode
        item = options.findItem(R.id.repeat_mode);
        SubMenu repeatModeSubmenu;
        Playlist.RepeatMode repeatMode;
        if (item != null) {
            repeatModeSubmenu = item.getSubMenu();
            if (repeatModeSubmenu != null) {
                // OFF and any mode not listed below check the "off" entry.
                subItemId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: subItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: subItemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = repeatModeSubmenu.findItem(subItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(options);
    }

    /**
     * Shuffle items leave consumed false, so they are also passed to super after the mode changes;
     * repeat items fall through to super when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent;
        boolean consumed = false;

        int code = item.getItemId();
        Intent shareIntent;
        switch (code) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshPlaylistView can
                // restore it on PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.share:
                String text = "";
                // With a loaded track, the text comes from the service: the listening_to text for
                // the now-playing title, skipped when that title is empty or equals no_track, then
                // a space and the uri for remote items. For example, a remote item with no title
                // gives the uri alone.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item2.uri;
                    }
                } else {
                    // Without a service track, the text falls back to the playlist's current item,
                    // if there is one.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                // Empty text becomes listening_to with the app name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ActivityNames.getName(this, appNameId));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means no swatch: the control bar keeps its color, and a -1 passed on to applyThemeColors
     * takes the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int darkMutedToolbarTextColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkMutedToolbarTextColor);
    }

    /**
     * These are managed dialogs. Each is built once and reused by later showDialog calls until
     * removeDialog discards it, and onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // rows and the scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear infoDialogShown; showTrackInfo sets it
                                // again before the next showDialog(2).
                                infoDialogShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                infoDialogShown = false;
                            }
                        })
                        .create();
            }
            // Shows indeterminate progress while the fetch runs.
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a fetch is running. It stops the task,
                        // forgets the item and discards the dialog, so the next showDialog(3)
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: return super.onCreateDialog(id);
        }
    }

    /**
     * Returns false for a null uri and for the uri recorded in lastErrorMessage. For example, when
     * lastErrorMessage equals the uri, the live query is skipped and the dialog opens with empty
     * stream info.
     */
    private boolean isNewHtml(String itemPath) {
        if (itemPath == null)
            return false;
        return !itemPath.equals(lastErrorMessage);
    }

    /** The fetch is over: the running task and the pending item are cleared. */
    void hideTrackInfoLoading() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Finishes a fetch. It clears the task and item at once, then, on the handler's thread, swaps
     * dialog 3 for dialog 2 filled from the item and info, with the scroll at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace the progress dialog with the track info dialog
                    removeDialog(3);
                    // The fields are filled before showDialog, so onPrepareDialog(2) reads the new
                    // values.
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    infoDialogShown = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog 2 fields for a stream query result. Artist, album and year are always
     * emptied, so only the title, status and description rows can show.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        String lineEnd = System.getProperty("line.separator");
        // The empty marker is compared by reference, so only the instance that
        // ShoutcastInfo.empty() returns takes this branch; a null result does too.
        if ((info == null) || (info == ShoutcastInfo.empty())) {
            infoItemTitle = item.title;
            infoComment = "";
        } else {
            // For example, item "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            infoItemTitle = info.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + info.getSongTitle() : item.title;
            // Builds five lines: online when status is non-zero and offline otherwise, then
            // current and unique listeners, peak, maximum and bitrate.
            infoComment =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        infoArtist = "";
        infoAlbum = "";
        infoTrackTitle = "";
        infoItemDescription = item.description;
    }

    /**
     * Null or empty text shows nothing; the single toast is created on first use with empty text
     * and then reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, recolors the icon, and stores the enum
     * name under "REPEAT_MODE". The toast appears only for non-empty messages, and menu selections
     * pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int repeatColor = activeColor;
            // OFF ends in inactiveColor, ONE_TRACK switches to the repeat-one drawable in
            // activeColor, and ALL_TRACKS keeps the plain drawable. For ALL_TRACKS, the SRC_IN
            // filter after the switch replaces the colorPrimary one, leaving activeColor.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                // Any other mode sets its filter here and returns before the shared filter below.
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Our playlist is reshuffled when shuffle is turned on. The service's playlist gets the same
     * mode, and is shuffled here only when hasSameOrder reports it differs from ours. The mode is stored
     * by enum name under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist p;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !p.hasSameOrder(playlist))
                    p.shuffle();
            }
        }
        // Storing the enum name lets getShuffleMode read it back with valueOf.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int shuffleColor = activeColor;
            // SEQUENTIAL resets the drawable and ends in inactiveColor; SHUFFLE keeps the current
            // drawable and ends in activeColor.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to load "Audio364589_playlist.json". The answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which reaches PlaylistManagerReceiver only while the
     * activity is started.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.action.LOAD", null, this, Audio364589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364589_playlist.json");
        // The manager receives the age limit in milliseconds; onRestart passes 86400000 (24
        // hours), and onCreate passes the same value or 0.
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current playlist before the SAVE intent
     * is sent; the intent itself names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.action.SAVE", null, this, Audio364589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364589_playlist.json");
        Audio364589_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The transport buttons act on the service only when it plays this playlist; the exception is
     * play, which first hands our playlist to the service.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int itemId = 0;
        Intent serviceIntent;
        switch (v.getId()) {
            case R.id.play:
                if (audioService == null)
                    return;

                // Play always gives the service our playlist and starts from its current index, or
                // from 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                itemId = (playlist == null ? 0 : playlist.getCurrentIndex());
                serviceIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", itemId);
                serviceIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.pause:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // With the service on this playlist, the service moves the track; otherwise only
                // the local cursor moves and the list redraws, and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                // A toggle: SEQUENTIAL turns shuffle on and anything else turns it off, each with
                // a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each step.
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
            break;
        }
    }

    /**
     * Places an empty list, with the same key, source, modes and id as the one onCreate builds, in
     * the manager's current playlist. The intent then passes the four track array ids and the file
     * name and asks for a save after expanding. The spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364589_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio364589/playlist_830305_710560_364589";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio364589_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364589_track_files);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364589_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364589_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364589_track_types);
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364589_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Attaches the adapter on the first call and swaps its playlist on later ones, scrolls to the
     * row savePlaybackState stored, then runs any pending auto-play.
     */
    void refreshPlaylistView() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364589));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist and a service; otherwise the request waits for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, so
                // running playback is left alone; the request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands a playlist from the manager to the service while keeping the service's place. Inside
     * this method, `playlist` is the service's list and this.playlist is ours. If the service
     * holds a list that is not equal to ours, that list must match the incoming one, or the method
     * returns without touching the service.
     */
    private void adoptPlaylist(Playlist incoming) {
        if ((audioService == null) || (incoming == null))
            return;
        Playlist playlist = audioService.getPlaylist();
        if (playlist != null) {
            Playlist.checkState();

            // Keep the service's current track selected in the incoming playlist
            if (!playlist.isEqualTo((Object) this.playlist)) {
                if (!playlist.matches(incoming))
                    return;
                // Keeps the service's index when the item at that index is the service's current
                // item; otherwise it looks the current item up in the incoming list, first as an
                // item and then by uri. For example, if the service's index 2 holds a different
                // item than the current one, and the current one sits at 5 in the incoming list, 5
                // is selected.
                int index = playlist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = incoming.indexOf(item);
                        if (index == -1)
                            index = incoming.indexOfUri(item.uri);
                    } else
                        index = -1;
                }
                // An index of -1, or one out of range, leaves the incoming selection as it was.
                if (incoming.isValidIndex(index))
                    incoming.setCurrentIndex(index);
            }
            // The incoming list takes the service's state even when the index step was skipped.
            incoming.playerState = audioService.getState();
        }
        audioService.setPlaylist(incoming);
        audioService.startIndex = 0;
    }

    /**
     * Selects the row in our playlist. Then, when the adapter has an item there and a service
     * reference exists, it hands the playlist to the service and sends a play intent for that
     * index.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        AudioItem item;

        // The local index changes even when nothing plays below.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        adapter = (PlaylistAdapter)playlistView.getAdapter();
        item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // When not yet connected, the play intent doubles as the bind intent, and the
            // connection callback redraws the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Looks the view up once and caches it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Redraws the control bar from the service. With our playlist playing, it enables seeking,
     * shows position, duration and title, and restarts the progress tick; otherwise it resets to
     * the idle look.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop clears the field; without a seek bar in the
        // layout, nothing is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown yet or it reads no_track, so an
                // error or stream text set earlier survives a redraw.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // Current time
                int currentTime = audioService.getPosition();
                String timeText;
                // A -1 from the service means no position, shown as progress 0 and "0:00".
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    timeText = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                // Total time
                currentTime = audioService.getDuration();
                timeText = "0:00";
                if (currentTime != -1)
                    timeText = TimeFormatter.format(currentTime);
                setTotalTime(timeText);

                // A new tick chain starts only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service still plays this playlist; the time
            // text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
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
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The idle look: a disabled bar, the play button, zero times, the no_track title, no
            // blink, and a list redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void updatePlayPauseButtons(boolean serviceIsActive) {
        // Pause shows only when the argument is true and the service plays this playlist, and play
        // shows otherwise, so exactly one of the two is visible when both exist.
        boolean playing = (serviceIsActive && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // Stored first, so the text survives in the saved state even without a title view.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * True only with a cache service and a non-empty name whose cached path exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachedPath(fileName)).exists();
    }

    // Syncs the cache states of the playlist's items with the current playback state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by runCacheSync before execute; doInBackground reads the activity's fields from the
         * worker thread.
         */
        Audio364589 activity;

        /**
         * Reconciles the cache entries of every playlist item and returns whether any entry
         * changed, which decides whether the list redraws.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist p = activity.playlist;
            AudioService svc = activity.audioService;
            boolean playlistChanged = false;
            if ((p != null) && (activity.cacheService != null)) {
                // The network state is read once per run, so every item in the pass sees the same
                // values.
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if (svc != null) {
                    // playing means the service holds this playlist; only then is its current item
                    // used for comparison, and otherwise the comparison uses AudioItem.empty().
                    boolean playing = p.matches(svc.getPlaylist());
                    AudioItem currentItem = (playing ? svc.getCurrentItem() : AudioItem.empty());
                    int size = p.size();
                    for (int n = 0; (n < size) && !isCancelled(); n++) {
                        AudioItem item = p.getItem(n);
                        if (item == null)
                            continue;
                        String filePath = item.uri;
                        boolean matches = item.sameAs(currentItem);
                        if (activity.cacheService.hasItem(filePath)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                            // A downloaded flag holds only on Wi-Fi with the cached file present;
                            // off Wi-Fi or with the file gone, it is cleared.
                            if (cacheItem.downloaded) {
                                if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(filePath, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in state DOWNLOADED without the flag gets the flag back
                                // under the same test, or drops to NONE; either way the list
                                // redraws.
                                if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(filePath, true);
                                } else {
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued entry starts downloading once a connection exists, but only
                            // for remote items that are not live.
                            if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.trackType.isLive()) {
                                    activity.cacheService.downloadSimple(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playing || !matches)) {
                                // A PLAYING or STREAMING mark on an item the service is not on
                                // becomes STOPPED.
                                activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }
                        // The service's current item gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change in any other state.
                        // For example, with the service streaming row 2, row 2 is marked
                        // STREAMING, while another row still marked PLAYING becomes STOPPED.
                        if (playing && matches) {
                            CacheItem.CacheState playState;
                            if (svc.isPlaying()) {
                                if (svc.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!svc.isPaused())
                                    continue;
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(filePath, playState);
                            playlistChanged = true;
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled, using the same
                    // Wi-Fi and file test.
                    int size = p.size();
                    for (int n = 0; (n < size) && !isCancelled(); n++) {
                        AudioItem item = p.getItem(n);
                        if (item == null)
                            continue;
                        String filePath = item.uri;
                        if (activity.cacheService.hasItem(filePath)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                            if (cacheItem.downloaded) {
                                if (wifi && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(filePath, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(filePath, true);
                                } else {
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && flag && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * DOWNLOADED and DELETED broadcasts from the cache service each trigger a fresh sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            runCacheSync();
        }
    }

    /** Starts a CacheSyncTask in place of any one still running. */
    private void runCacheSync() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on any other value,
                // null included.
                switch (AudioService.PlaybackState.valueOf(serviceState)) {
                    // Preparing shows the pause button, a zeroed position and the new title.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped service blanks the title unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing redraws everything, which also restarts the progress tick.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused blinks the current time until stopTimeBlink runs.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a title already showing
                // real text is blanked instead; for example, Stopped with statusText "Song" turns
                // the new text "Next" into "".
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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
     * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * a phone for the ringtone type; each failure shows a toast and stops. If all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.trackType.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i;
                    i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have a name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundNameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundNameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundNameRes = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(soundNameRes);
    }

    /**
     * Reacts to the playlist manager's answers. It adopts a loaded or expanded playlist, expands
     * when nothing was loaded, and hides the spinner when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, because it compares the service's list
                // with the old one. A service with no list, or with a list matching ours, gets the
                // new list.
                boolean replaceAudioServicePlaylist = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if ((p == null) || p.matches(playlist))
                        replaceAudioServicePlaylist = true;
                }
                // The stored modes override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio364589_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist moves the service's current track into the new list before the
                    // adapter and icons are refreshed.
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager at once.
                    savePlaylist();
                    if (replaceAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Blink the current time while paused
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list to load, so the playlist is rebuilt from resources
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceAudioServicePlaylist = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if ((p == null) || p.matches(playlist))
                        replaceAudioServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio364589_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Takes the same steps as a load but without saving, since the expand intent
                    // already asked for a save after expanding.
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replaceAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner goes away even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app830305.Audio364589.PlaylistManager.broadcast.ERROR".equals(action)) {
                // When present, STATUS must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // the screen, by hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Acts only once the time view is known, and leaves it visible.
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills dialog 2 from the info fields each time it is shown; for dialog 3, starts the fetch
     * that will replace it.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (!infoDialogShown)
                    return;
                // Each of the five sections follows one rule: heading, line and text are all shown
                // when the text is non-empty and all hidden otherwise.
                if (trackInfoView != null) {
                    TextView titleView;
                    TextView descriptionView;
                    View horizontalLine;

                    // Title
                    titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title string.
                    if (titleView != null)
                        titleView.setText((infoItemTitle != null) && (infoItemTitle.length() > 0) ? infoItemTitle : getString(R.string.track_has_no_title));

                    // Artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                    descriptionView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(infoArtist);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.album_line);
                    descriptionView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(infoAlbum);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.year_line);
                    descriptionView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    // The year row shows infoTrackTitle.
                    if ((infoTrackTitle != null) && (infoTrackTitle.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(infoTrackTitle);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }

                    // Shoutcast status
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    descriptionView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoComment != null) && (infoComment.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(infoComment);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((infoItemDescription != null) && (infoItemDescription.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(infoItemDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll is posted so it applies after the dialog lays out
                            // the new text; it is restored only when a description is shown.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (horizontalLine != null)
                            horizontalLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Chooses the fetch for trackInfoItem: a stream status query for live items, an asset
            // tag read for bundled files, and a remote tag load otherwise.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    // The removal and the "unable to get track info" toast are posted so they run
                    // after the current show and prepare call returns.
                    if (handler != null) {
                        handler.post(new Audio364589TrackInfoErrorRunnable(this));
                    }
                    return;
                }

                // Live streams get a status query unless that path failed before. A page that is
                // no status line is recorded in lastErrorMessage; a failed query still shows the
                // dialog with the title alone.
                if (item.trackType.isLive()) {
                    // Query the stream's status unless it failed before
                    if (isNewHtml(item.uri)) {
                        // trackInfoItem stays set while the query runs, which marks the fetch as
                        // pending for the saved state.
                        trackInfoItem = item;
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio364589StationInfoListener(this, item));
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    } else {
                        // The stream query is skipped, and dialog 2 shows the title and
                        // description alone.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }

                trackInfoItem = item;
                InfoListener metadataListener = new Audio364589TagInfoListener(this, item);
                // Assets are opened through the asset manager, below the playlist folder when one
                // is set; for example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                if (item.isAsset()) {
                    MetadataTask metadataTask = new MetadataTask(metadataListener);
                    trackInfoTask = metadataTask;
                    try {
                        String path = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder))
                            path = folder + "/" + path;
                        // openFd throws IOException when the path cannot be opened as an asset
                        // file descriptor.
                        metadataTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // On failure the fields are cleared and the progress dialog gives way to
                        // the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio364589TrackInfoShowRunnable(this, item));
                        }
                    }
                    return;
                }
                // Items that are neither live nor assets go to RemoteInfoLoader with the item's
                // uri.
                RemoteInfoLoader infoLoader = new RemoteInfoLoader(metadataListener);
                trackInfoTask = infoLoader;
                infoLoader.execute(item.uri);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Picks the active color from the argument or, for -1, from the toolbar theme's text color,
     * derives the inactive color from it, and tints the controls. Shuffle and repeat get the
     * inactive tint until their update methods run.
     */
    private void applyThemeColors(int textColor) {
        // If the theme attribute cannot be resolved, activeColor keeps its previous value.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        // inactiveColor equals activeColor unless the toolbar theme supplies a secondary color.
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeId), activeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * With the menu built, the spinner replaces the refresh icon now; otherwise progressPending
     * asks onCreateOptionsMenu to show it. For example, showRefreshAction in onCreate, before the
     * menu exists, sets progressPending to true.
     */
    private void showRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        progressPending = (refreshItem == null);
    }

    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    /**
     * Builds share text: the title plus a parenthesised list of album, artist and year in that
     * order, skipping empty ones, followed by a space and the uri for remote items; without a
     * title, just the uri. For example, title "Song", album "LP" and year "1999" give "Song (LP,
     * 1999)". The result always passes through listening_to, even for a null item.
     */
    private String buildTrackDescription(AudioItem item) {
        String desc = "";
        if (item != null) {
            String nowPlaying = item.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    String details = nowPlaying + " (";
                    if (hasAlbum) {
                        details += trackAlbum;
                        if (hasArtist) {
                            details += ", " + trackArtist;
                        }
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        details += trackArtist;
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        details += trackYear;
                    }
                    nowPlaying = details + ")";
                }
                if (item.isRemote()) {
                    desc = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.uri;
                } else {
                    desc = nowPlaying;
                }
            } else {
                String path = item.uri;
                if ((path != null) && (path.length() > 0))
                    desc = item.uri;
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }
}
