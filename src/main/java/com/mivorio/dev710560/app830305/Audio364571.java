/*
 * Drives a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and turns play, pause, seek, skip, shuffle and repeat choices into intents for a
 * bound AudioService. Expandable track resources are loaded or expanded by the
 * Audio364571_PlaylistManager service, which answers with local broadcasts that replace the
 * playlist field and re-sync the service. AudioService broadcasts drive the seek bar, times, title
 * and play/pause buttons. A bound AudioCacheService and a CacheSyncTask keep each item's download
 * and playback state in step with files on disk. Context menu entries fetch track metadata behind
 * a wait dialog, set ringtones after a write-settings and then storage permission chain, share, or
 * manage downloads.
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

public class Audio364571 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean ready = true;
    /**
     * Static, so all instances share it; isParentReachable asks it, with the "material" key,
     * whether the parent activities can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the swatch toolbar color from onToolbarSwatchReady, set only when that color is not
     * -1, which is also the only case where the music controls background is painted with it.
     */
    private int toolbarColor;

    /**
     * Passed to ActivityNames.getName when share text falls back to the app name.
     */
    int themeIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and several
     * handlers compare it with the no_track string to decide whether a new now-playing text may
     * replace the shown title.
     */
    private String statusText;

    /**
     * The ringtone request in flight: type 1, 2 or 3 selects ringtone, notification or alarm, and
     * slot is the playlist row index. Both are -1 when nothing is pending, and each cancel, denial
     * or completion in the flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestSlot = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local broadcast manager used to register and unregister the four receivers below; it is set
     * in onCreate, before onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. Binding is asynchronous, so
     * nearly every playback action checks it for null first and silently does nothing before the
     * connection arrives.
     */
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;


    /**
     * The refresh action item, kept only when onCreateOptionsMenu finds needRefresh set;
     * startRefreshItem and stopRefreshItem swap its action view between a progress spinner and
     * nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem is found. Saved in instance state.
     */
    private boolean progressWhenReady;
    private Toast toast = null;
    /**
     * Tint for the player controls and for shuffle or repeat when they are on; applyToolbarColor
     * replaces this initial value from the theme or the swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off; applyToolbarColor derives it from activeColor
     * through the toolbar theme's secondary color.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStop unbinds when either is set, so a bind that has not yet
     * connected is undone too.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * The cache connection is tracked by this request flag rather than by cacheBound; onStop
     * unbinds whenever it is set.
     */
    private boolean cacheBindRequested = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries both when the
     * context menu is built and when an entry is handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * At most one sync runs at a time: runCacheSync cancels the previous task before starting
     * another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Chooses between showing share as an always-visible icon and removing it from the options
     * menu.
     */
    private boolean shareVisible = true;

    /**
     * Playlist shown in the list. It is replaced on load and expand broadcasts, and
     * onServiceConnected swaps in the service's instance when that one matches, so both then share
     * the same object.
     */
    private Playlist playlist;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it from the
     * fields below and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * State of the track info dialog, held in fields so onSaveInstanceState can store it and
     * onPrepareDialog can fill the view again after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched behind wait dialog 3. It is cleared when a result, an
     * error or a cancel arrives, and saved as a parcelable so a recreated activity knows a request
     * was running.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable metadataTask;
    /**
     * Address of the last live stream whose info request failed with code -1 or -3. isNewHtml
     * compares against it so that stream is not queried again, and it survives recreation through
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager to expand them; then loading,
     * refresh and saving go through that service instead of building the playlist locally.
     */
    private boolean playlistExpandable;

    private CacheCallbacks infoLoader;

    /**
     * Views found lazily on first use and cached; onStop clears trackTitleView and seekBar so they
     * are looked up again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * When set, track 0 is played once both the service and the playlist are ready. autoPlayTrack,
     * read from the AutoPlayTrack extra, takes precedence over it, and -1 there means no track was
     * requested.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean activityRetained;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; the metadata callbacks route all their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Flip flag for blinkTask: each tick shows the current time if it was hidden and hides it if
     * it was shown.
     */
    private boolean textVisible = false;

    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the share sentence for one item: its title, then the non-empty artist, album and year
     * in parentheses, then the address for remote items. For example title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". Without a title the address alone is used, and
     * a null item or one with neither yields an empty string inside the listening_to text.
     */
    private String describeItem(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only if at least one part exists, and the parts are
                // joined with ", " in the fixed order artist, album, year, skipping any that are
                // empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items also get their address appended, separated from the title by a
                // space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                s = title;
            }
            else {
                final String location = item.uri;

                if (location != null && location.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Storage step of the ringtone flow. It records the request, then asks for
     * WRITE_EXTERNAL_STORAGE with the type as request code so onRequestPermissionsResult can tell
     * the three kinds apart, or runs setRingtone at once if the permission is already granted.
     * When Android says a rationale should be shown, a confirm dialog comes first, and declining
     * or cancelling it clears the pending request.
     */
    private void requestStoragePermission(int type, int slot) {
        pendingRequestType = type;
        pendingRequestSlot = slot;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored type, 1 to 3, which
                                    // onRequestPermissionsResult maps back to a RingtoneManager
                                    // type.
                                    ActivityCompat.requestPermissions(Audio364571.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestSlot = -1;
                                    break;
                            }
                        }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestSlot = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                type);

            return;
        }

        // Permission already granted: act immediately. A type other than 1, 2 or 3 does nothing,
        // and the pending request is cleared either way.
        switch (pendingRequestType) {
        case 1:
            setRingtone(pendingRequestSlot, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(pendingRequestSlot, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(pendingRequestSlot, RingtoneManager.TYPE_ALARM);
            break;
        }

        pendingRequestType = -1;
        pendingRequestSlot = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
     * through as an extra. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        final Intent loadPlaylist = new Intent("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.action.LOAD", null,
                                               this, Audio364571_PlaylistManager.class);

        loadPlaylist.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364571_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadPlaylist);
    }

    /**
     * receives the Shoutcast details of a live stream
     */
    private class StreamInfoCallback implements RemoteInfoTask.ResultListener {
        private final AudioItem item;

        public StreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * Hands the stream details straight to showTrackInfo, which clears the pending request and
         * posts the dialog update to the main thread.
         */
        @Override
        public void onResult(ShoutcastInfo info) {
            showTrackInfo(item, info);
        }

        /**
         * Only codes -1 and -3 record the address in lastBadHtml, so a later info request for the
         * same stream skips the network and shows the basic details; other codes leave it
         * unchanged.
         */
        @Override
        public void onError(String url, int code) {
            if (code == -1 || code == -3) {
                lastBadHtml = url;
            }
        }
    }

    /**
     * receives the metadata read from a file or a remote address that is
     * not a live stream
     */
    private class TrackInfoCallback implements InfoListener {
        private final AudioItem item;

        public TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * Clears the pending request right away, then posts the dialog update through the handler
         * so the dialogs are touched on the main thread. A missing or empty metadata title falls
         * back to the playlist item's own title, and the Shoutcast section is emptied because file
         * metadata carries none.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            final String title = info.title;
            final String artist = info.artist;
            final String album = info.album;
            final String year = info.year;
            pendingItem = null;
            metadataTask = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismisses and forgets wait dialog 3 before info dialog 2 is shown.
                        removeDialog(3);

                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * shows the basic track info when the file could not be opened
     */
    private class FileErrorPoster implements Runnable {
        private final AudioItem file;

        /**
         * @param file item whose metadata was to be read
         */
        public FileErrorPoster(AudioItem file) {
            this.file = file;
        }

        /**
         * Fills the dialog fields from the playlist item alone, blanking artist, album, year and
         * Shoutcast, so title and description still appear when the asset could not be opened.
         */
        @Override
        public void run() {
            removeDialog(3);

            trackInfoTitle = file.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = file.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * closes the wait dialog when there is no item to load
     */
    private class EmptyPoster implements Runnable {
        public EmptyPoster() {
        }

        /**
         * Posted when dialog 3 is prepared without a pending item, so the wait dialog closes
         * instead of spinning.
         */
        @Override
        public void run() {
            removeDialog(3);
        }
    }

    /**
     * Shows the track info dialog for the given item
     *
     * @param item the AudioItem whose metadata is shown
     * @param info Shoutcast details of a live stream, or null or empty if
     *             there are none
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingItem = null;
        metadataTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // The check compares by reference against what ShoutcastInfo.empty() returns;
                    // in that case, or with null, only the item title is shown.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String br = System.getProperty("line.separator");
                        // A current song title, when present, goes two line breaks below the item
                        // title, so "Radio" with song "Tune" becomes "Radio", a blank line, then
                        // "Tune".
                        String title = info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title;
                        // A non-zero `status` value is shown as online.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoTitle = title;

                        // Five lines joined with the platform line separator: status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutcast = status + br +
                                currentListeners + br +
                                peakListeners + br +
                                maxListeners + br +
                                bitrate;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with activeColor when the mode is SHUFFLE; every other mode resets
     * the icon and uses inactiveColor. Does nothing if the layout has no such button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, updates the button,
     * persists it under PLAYLIST_MODE so getShuffleMode reads it back, and shows the toast only
     * for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // A second shuffle of the service list is skipped when hasSameOrder holds against the
            // freshly shuffled local list; with no local playlist the service list is always
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so getShuffleMode called right afterwards returns
                // the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with
     * activeColor, while OFF and any other value get the plain icon and inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, redraws the button and
     * persists it under REPEAT_MODE for getRepeatMode; the toast shows only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an Alert Dialog with the given message, positive and negative
     * answer, and cancel callback
     *
     * @param message message to ask
     * @param callback positive/negative answer callback
     * @param cancelCallback cancel callback
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // The same listener serves both buttons and tells them apart by its which argument.
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    /**
     * Shows pause in place of play only when asked to and when the service is playing this
     * playlist. If another playlist is playing, this screen keeps its play button visible.
     */
    private void updatePlayButtons(boolean showPause) {
        boolean thisOneIsPlaying = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (thisOneIsPlaying) {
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
            if (thisOneIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null address that differs from the last failed one; a null address is never
     * new, so such a live item gets its basic info without a network request.
     */
    private boolean isNewHtml(String html) {

        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Finds the view once and caches it; a layout without the view is ignored.
     */
    private void setTotalTime(String timeString) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Write-settings step of the ringtone flow, used when the app may not yet change system
     * settings. After confirmation it opens the system screen for this package with request code
     * 50, and onActivityResult continues with requestStoragePermission if the grant was given;
     * declining clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int slot) {
        pendingRequestType = type;
        pendingRequestSlot = slot;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestSlot = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestSlot = -1;
                }
            });
    }

    /**
     * Reuses one Toast, so repeated messages change its text instead of creating a new toast each
     * time; null or empty messages are ignored.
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
     * A value of -1 means take activeColor from the toolbar theme's text color, leaving it as is
     * when the theme attribute is missing; any other value is used directly. inactiveColor starts
     * equal to activeColor and becomes the theme's secondary color for it when the theme exists.
     * Both are then applied to the play, pause, title, time, previous, next, shuffle and repeat
     * views, each skipped if absent.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = toolbarColor;
        }

        this.inactiveColor = this.activeColor;

        final int controlsColorTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (controlsColorTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, controlsColorTheme), this.activeColor);
        }

        final ImageView playControl = (ImageView) findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        final ImageView prevControl = (ImageView) findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextControl = (ImageView) findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Last step of the ringtone flow. It checks in turn that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream and, for TYPE_RINGTONE
     * only, that the device has a phone radio; each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            final Playlist playlist = this.playlist;

            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (selectedItem != null) {
                    if (selectedItem.trackType.isLive()) {
                        final String translated = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, translated, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtone.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtone.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(setRingtone);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final String translated = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, translated, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup and caching as setTotalTime; blinkTask and resetNowPlaying use the cached
     * view too.
     */
    private void setCurrentTime(String timeString) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Makes position current, hands the playlist to the service with autostart off, and sends the
     * play action with TRACK_INDEX. The item is read through the adapter, so nothing is played
     * before refreshList has created one. If the service is not bound yet, a bind is started and
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem current = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (current != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            final Intent startAudio = new Intent(audioService.getPlayAction(), null,
                                                 this, audioService.getClass());

            startAudio.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", position);

            startService(startAudio);

            // Clearing the cached title view makes refreshPlaybackUi treat the title as not shown
            // and write the new now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(startAudio, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getTypeName(int ringtoneType) {
        int id = -1;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Lowercases the fixed type, giving "audio_event".
     */
    private static String getEventName() {
        final String type = "Audio";

        return type.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio364571_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * The toolbar color paints the controls background only when it is not -1, but the fab color
     * is always handed to applyToolbarColor, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int fabColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(fabColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);

        return classes;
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
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base activity to install the layout that the view lookups in onCreate depend
     * on.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the write-settings screen opened with code 50: if writing is now allowed and a
     * request is pending, the flow continues to the storage permission step, otherwise the request
     * is dropped. Every request code, 50 included, is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestSlot != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestSlot);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestSlot = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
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
     * Any DOWNLOADED or DELETED cache broadcast restarts the status sync, so the rows pick up the
     * new file state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            runCacheSync();
        }
    }

    /**
     * Starts a CacheSyncTask in place of any one still running.
     */
    private void runCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Hands the given playlist to the service, keeping the selected track
     * when the service was playing a matching playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // If isEqualTo holds against the current playlist field, no index remapping is
                // done. Otherwise a service list that does not match the new one makes the method
                // return early, and the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int playlistIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when it points at the item actually
                    // playing; else the playing item is looked up in the new list, first by
                    // indexOf and then by address. For example, a reloaded list where the playing
                    // track moved from row 2 to row 5 ends with index 5.
                    if (playlistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);

                            if (playlistIndex == -1) {
                                // otherwise, find item with same location
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist; the service then simply receives the
            // new one with start index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with the stored repeat and shuffle modes and re-sync the service; LOADED
     * also saves it and refreshes the playback UI, while EXPANDED stops the refresh spinner.
     * NOT_LOADED falls back to expanding the resources, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;

                // Computed before the playlist field is replaced: false with no service or when
                // the service holds a different non-null playlist, true when the service has no
                // playlist or a matching one.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }

                // The modes come from preferences rather than from the loaded file, so the last
                // choice made on this screen is applied to the new list.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio364571_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the just-loaded playlist back through the manager service with
                    // savePlaylist.
                    savePlaylist();

                    // samePlaylist can only be true with a service present, so audioService is
                    // non-null here.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service playing this list starts the blinking current time, as the
                    // STATE_CHANGED handler does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: rebuild the list by expanding the resources, which saves
                // the result and answers with PLAYLIST_EXPANDED.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio364571_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshItem();
            }
            else if ("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshItem();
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
     * Ignores every service broadcast while the service is not playing this playlist, so this
     * screen never shows another list's progress. STATE_CHANGED resets or updates the seek bar,
     * time, title and buttons per state and then redraws the list; POSITION_CHANGED moves the seek
     * bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; a missing extra makes valueOf
                // throw.
                final AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);

                switch (playbackState) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    resetNowPlaying();

                    // After a stop the title is blanked, unless it is unset or already reads
                    // no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    updatePlayButtons(false);
                    // Pausing starts the blinking current time; the Stopped, Preparing and Playing
                    // branches stop it again through resetNowPlaying.
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);
                    resetNowPlaying();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    resetNowPlaying();
                    break;
                default:
                    break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. A text that arrives while the service
                // is stopped is blanked instead, when the current title is set and is something
                // other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes the control bar. Play hands the playlist to the service and starts at its current
     * index, or 0 without a playlist. Previous and next go to the service only when it plays this
     * list; otherwise they just move the local current index and redraw. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent startAudio = new Intent(audioService.getPlayAction(), null,
                                                         this, audioService.getClass());

                    startAudio.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startAudio.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);

                    startService(startAudio);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();

                if (oldShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode oldRepeat = getRepeatMode();

                switch (oldRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364571_activity_title);

        // Local copy that restored state may set; together with the field, it decides below
        // whether the playlist load gets an age limit.
        boolean showingTrackInfo = false;

        // The controls come from a ViewStub; setInflatedId(-1) keeps the inflated layout's own id,
        // and the stub is hidden if nothing was inflated.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog, title and refresh state written by onSaveInstanceState. A saved
        // pendingItem also counts as showing track info, which makes the playlist load below run
        // with no age limit.
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null) {
            // A row index to play on start, consumed by onServiceConnected or refreshList once
            // both the service and the playlist are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded with a limit of 86400000 ms
        // (one day), or 0 while track info state is being restored; a plain playlist is built
        // straight from the resource arrays. When the manager is already busy, its result will
        // come by broadcast, and only the refresh flag and spinner are restored.
        if (!Audio364571_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364571_track_types, R.array.Audio364571_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio364571/playlist_830305_710560_364571";

                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio364571_track_files,
                               R.array.Audio364571_track_titles,
                               R.array.Audio364571_track_descriptions,
                               R.array.Audio364571_track_types);

                // The builder gets the stored modes and the class name as id, the same values
                // startPlaylistExpand uses, so both paths produce comparable playlists.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();

                this.playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364571_track_types, R.array.Audio364571_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio364571_PlaylistManager.isExpanding(this)) {
                startRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // real color.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog built around trackInfoView; OK or cancel clears
     * showingTrackInfo, so saved state and onPrepareDialog no longer treat it as open. Dialog 3 is
     * an indeterminate wait dialog whose cancel stops the metadata task and discards the dialog.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            dialog = builder.setTitle(R.string.track_info_dialog_title)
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
                }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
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
     * Shows share as an always-visible icon or removes it, and keeps the refresh item only when a
     * refresh is possible, starting its spinner if one was requested before the menu existed.
     * Finishes through the superclass overload with three arguments.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);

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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * True when the list can be refreshed through the playlist manager; it controls the refresh
     * menu item and is kept in instance state.
     */
    private boolean needRefresh;

    /**
     * Cancels any metadata fetch, drops the pending item, and releases the service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, in the activity's private
     * preferences, along with the player state name and current track; refreshList scrolls back to
     * listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listTop = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listTop == -1) {
                listTop = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listTop);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        // Paired with onRetainCustomNonConfigurationInstance, which sets the flag again when the
        // activity is retained.
        activityRetained = false;
    }

    /**
     * Runs before each showDialog. For 2 it copies the saved fields into trackInfoView, hiding
     * each heading, rule and text whose value is empty. For 3 it starts the fetch for pendingItem:
     * a live item with a new address queries stream info, one with a failed address shows basic
     * info at once, assets are read from the app's assets, and other items go through
     * RemoteInfoLoader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing to fill when the info was dismissed or the view has not been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // An empty or missing title shows the track_has_no_title string instead.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title);

                titleText.setText(title);
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out;
                    // trackInfoScrollY restores the position saved before recreation, or 0 for a
                    // fresh dialog.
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
        }
        else if (id == 3) {
            // Copied into a local because the field is cleared on failure while the error poster
            // still needs the item.
            final AudioItem pendingItem = this.pendingItem;

            if (pendingItem != null) {
                if (pendingItem.trackType.isLive()) {
                    if (isNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;

                        final StreamInfoCallback streamInfoCallback = new StreamInfoCallback(pendingItem);
                        final RemoteInfoTask shoutcastInfoTask = new RemoteInfoTask(streamInfoCallback);
                        metadataTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(pendingItem.uri);
                    }
                    else {
                        // no change; don't bother loading file again
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;

                    final TrackInfoCallback trackInfoCallback = new TrackInfoCallback(pendingItem);

                    if (pendingItem.isAsset()) {
                        final MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
                        this.metadataTask = metadataTask;
                        try {
                            String fileUri = pendingItem.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;

                            // A non-empty folder is prefixed: folder "audio" and location "a.mp3"
                            // open "audio/a.mp3". A null playlist gives no folder.
                            if (folder != null && !"".equals(folder)) {
                                fileUri = folder + "/" + fileUri;
                            }

                            metadataTask.execute(getAssets().openFd(fileUri));
                        }
                        catch (IOException ioError) {
                            // On failure both fields are cleared before posting, and the poster
                            // shows basic info from the item held in the local variable.
                            ioError.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;

                            if (handler != null) {
                                handler.post(new FileErrorPoster(pendingItem));
                            }
                        }
                    }
                    else {
                        final RemoteInfoLoader remoteInfoTask = new RemoteInfoLoader(trackInfoCallback);
                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(pendingItem.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new EmptyPoster());
            }
        }
    }

    /**
     * Refresh saves the scroll position and re-expands the resources. Share builds text from what
     * the service plays, title plus address for remote items, else from the current playlist item,
     * else from the activity name. The shuffle entries are not marked handled, so they also reach
     * the superclass; the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            handled = true;

            savePlaylistState();
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            handled = true;

            {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    shareText = describeItem(currentItem);
                }

                if (shareText.length() == 0) {
                    final String content = ActivityNames.getName(this, themeIndex);

                    shareText = getString(R.string.listening_to, content);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;
        case R.id.stop:
            handled = true;

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.goto_current_track:
            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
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
        }

        // Returns false only when neither this method nor the superclass handled the item.
        if (!handled) {
            final boolean wasHandled = super.onOptionsItemSelected(item);

            if (!wasHandled) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each time the menu opens, checks the submenu entry that matches the stored shuffle and
     * repeat modes; OFF, and any value not listed, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                final MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(itemId);

                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }

                final MenuItem repeatSubMenuItem = repeatSubMenu.findItem(itemId);

                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestStoragePermission; on a grant the stored
     * slot gets the matching ringtone type. Other codes go to the superclass. The pending request
     * is cleared in every case, denial included, so an empty grantResults array also ends the
     * flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestSlot, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestSlot, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestSlot, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingRequestSlot = -1;
    }

    /**
     * For expandable playlists the manager's stored status is re-read: EXPANDED triggers a new
     * expand, SAVED a reload limited to one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio364571_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        activityRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, so the keys must stay identical in both places.
     * The scroll offset is written only while the dialog is showing and its view exists; otherwise
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    /**
     * Binds to the services and registers the four local receivers. Each step is guarded so a
     * repeated onStart neither binds twice nor registers twice, and onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent startAudio = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null,
                                                 this, AudioService.class);

            startAudio.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
            bindService(startAudio, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830305.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the current state at once; binding completes later, and onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services, unregisters all four receivers and drops cached views,
     * leaving onStart a clean state to rebuild.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio364571_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        resetNowPlaying();
        stopRefreshItem();
    }

    /**
     * Central test for whether service state belongs to this screen: true only with a service, a
     * local playlist, and matches against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings grant, so writing counts as allowed and
     * the flow goes straight to the storage step.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio364571.this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the spinner shows now; otherwise the request is remembered so
     * onCreateOptionsMenu can show it.
     */
    private void startRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Re-reads the seek bar, then, when the service plays this playlist, shows its track,
     * duration, position and buttons and starts the one-second progressUpdater while playing.
     * Otherwise it disables the seek bar, zeroes both times, shows no_track and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when not yet shown, unset or reading no_track, so
                    // a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int elapsedTime = audioService.getPosition();
                    String timeText;

                    // A position of -1 means the service does not know it; the seek bar and time
                    // then show 0.
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        timeText = TimeFormatter.format(elapsedTime);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    final int duration = audioService.getDuration();

                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener on each refresh. Only drags made by the user seek, and only
                // while this playlist plays, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetNowPlaying();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is placed in the manager's
     * current slot before SAVE is started.
     */
    private void savePlaylist() {
        final Intent savePlaylist = new Intent("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.action.SAVE", null,
                                               this, Audio364571_PlaylistManager.class);

        savePlaylist.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364571_playlist.json");
        Audio364571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Stops the blink and leaves the current time visible; does nothing before the time view has
     * been looked up.
     */
    private void resetNowPlaying() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mode preferences live in a named file shared across instances, unlike the list position,
     * which savePlaylistState keeps in getPreferences.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned. A stored name the enum lacks makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallbacks and the same throw on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Seeds the manager with a playlist built from this screen's key, id and stored modes, then
     * asks it to expand the four resource arrays and save the result; the answer arrives as
     * PLAYLIST_EXPANDED or ERROR. The refresh spinner starts right away.
     */
    private void startPlaylistExpand() {
        final Intent expand = new Intent("com.mivorio.dev710560.app830305.Audio364571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364571_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio364571/playlist_830305_710560_364571";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio364571_PlaylistManager.setCurrentPlaylist(builder.build());

        expand.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364571_track_files);
        expand.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364571_track_titles);
        expand.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364571_track_descriptions);
        expand.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364571_track_types);
        expand.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364571_playlist.json");
        expand.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshItem();
    }

    /**
     * On connect, takes the service from the binder, refreshes the UI, and adopts or supplies a
     * playlist: a service with no or an empty playlist gets the local one, while a matching
     * service playlist replaces the local one and the adapter. Then any requested autoplay runs,
     * autoPlayTrack before autoPlayPending, and the mode buttons are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects and loads this screen's cache file and then syncs item states at once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // setCurrent is called before loadCache, as the sync that follows expects the loaded
            // cache.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.loadCache("Audio364571_cache.dat");
            runCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Toggles the current time on each tick to flag a paused track; it is started by pause
     * handling and stopped through resetNowPlaying.
     */
    private PeriodicRunner blinkTask = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself one second later while the service plays.
     * The chain ends once playback stops, the service is gone, or onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                String timeText = TimeFormatter.format(position);
                setCurrentTime(timeText);
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Background pass over the playlist that reconciles each item's cache record with files on
     * disk and with what the service plays. It returns whether any record changed, and
     * onPostExecute redraws the list in that case unless cancelled. The activity field must be set
     * before execute, as runCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364571 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            final Playlist p = activity.playlist;

            if (p != null && activity.audioCacheService != null) {
                final boolean wifi = NetworkState.isWifi();
                final boolean data = NetworkState.isConnected();

                if (activity.audioService != null) {
                    final boolean samePlaylist = p.matches(activity.audioService.getPlaylist());
                    // With a different playlist in the service, an empty item is compared against,
                    // so no row counts as the current one.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int numItems = p.size();
                    // update statuses
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem playlistItem = p.getItem(i);

                        if (playlistItem != null) {
                            final String itemLocation = playlistItem.uri;
                            final boolean isCurrentItem = playlistItem.sameAs(currentItem);
                            // Items without a cache record skip the download and playback checks
                            // and can only be updated by the current-item step below.
                            final boolean audioServiceHasItem = activity.audioCacheService.hasItem(itemLocation);

                            if (audioServiceHasItem) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemLocation);

                                // sync downloads
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded whose file check fails is
                                    // flagged not downloaded.
                                    boolean haveFile = false;

                                    if (wifi && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final File localFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                            haveFile = localFile.exists();
                                        }
                                    }

                                    if (!haveFile) {
                                        activity.audioCacheService.setDownloaded(itemLocation, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state but not flagged is flagged when
                                    // the file check passes and reset to NONE otherwise; either
                                    // way the row counts as changed.
                                    boolean haveFile = false;

                                    if (wifi && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final File localFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                            haveFile = localFile.exists();
                                        }
                                    }

                                    if (haveFile) {
                                        activity.audioCacheService.setDownloaded(itemLocation, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // sync playback
                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // With a network connection, a queued remote item that is not live
                                // starts downloading.
                                if (data && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.trackType.isLive()) {
                                        activity.audioCacheService.downloadSimple(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // ensure that inactive items aren't marked as playing
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other service state the
                            // record is left as it is.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(itemLocation, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // update statuses
                    final int numItems = p.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem playlistItem = p.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }

                        final String itemLocation = playlistItem.uri;

                        if (activity.audioCacheService.hasItem(itemLocation)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemLocation);

                            // sync downloads
                            if (cacheItem.downloaded) {
                                boolean haveFile = false;

                                if (wifi && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File localFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        haveFile = localFile.exists();
                                    }
                                }

                                if (!haveFile) {
                                    activity.audioCacheService.setDownloaded(itemLocation, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean haveFile = false;

                                if (wifi && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File localFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        haveFile = localFile.exists();
                                    }
                                }

                                if (haveFile) {
                                    activity.audioCacheService.setDownloaded(itemLocation, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }

            // The Boolean result tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Skips the redraw when the task was cancelled, since runCacheSync or onStop replaced or
         * stopped it.
         */
        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter itemAdapter = activity.recyclerView.getAdapter();

                    if (itemAdapter != null) {
                        itemAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the row saved by savePlaylistState. A pending autoplay runs only when the service
     * is stopped, or paused on another playlist, so a track already under way here is not
     * restarted; the request is consumed even when nothing plays.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                                this,
                                                                this,
                                                                playlist,
                                                                R.layout.audio_list_row_audio364571);
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so later checks and saved state still
     * see the text.
     */
    private void setTrackTitle(String title){
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);

        }
    }

    /**
     * Group ids encode the action and item ids the row index; onContextItemSelected decodes both.
     * Track info needs a non-null item, the ringtone entry also a phone radio, pause, stop and
     * restart the row to be current in a list the service plays, and the download entries a remote
     * item that is not live.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularPhone()) {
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

            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }

            if (item != null && item.isRemote() && !item.trackType.isLive()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative row index, as for a click outside any row, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the row index and the group id the action set in onCreateItemContextMenu.
     * Ringtone entries run through write-settings and then storage permission. Track info sets
     * pendingItem and shows wait dialog 3, whose onPrepareDialog starts the fetch. Download
     * entries use the bound cache service when present, else an equivalent service intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
            case 1:  // ringtone
                if (ringtoneAllowed) {
                    // Write-settings permission is settled first; only then does the storage step
                    // run.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:  // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:  // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:  // share
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);

                            // Falls back to the activity name when the description came out empty.
                            if (shareText.length() == 0) {
                                final String content = ActivityNames.getName(this, themeIndex);

                                shareText = getString(R.string.listening_to, content);
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:  // file metadata
                {
                    final AudioItem pendingItem = playlist != null ? playlist.getItem(index) : null;

                    if (pendingItem != null) {
                        pendingItem.trackType.isLive();
                        this.pendingItem = pendingItem;
                        showDialog(3);
                    }
                }
                return true;
            // Builds a PLAY intent for this row wrapped in a PendingIntent that the cache service
            // fires after the download, with a pending load intent for this playlist file under
            // PLAYLIST_LOAD_INTENT. Each PendingIntent gets its own request code from IdGenerator,
            // so the two are kept distinct rather than reusing one another.
            case 11:  // cache and play
                {
                    final AudioItem cacheableItem = playlist != null ? playlist.getItem(index) : null;

                    if (cacheableItem != null && cacheableItem.isRemote() && !cacheableItem.trackType.isLive()) {
                        final int requestId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = cacheableItem.title;
                        final Intent playAudio = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY", null,
                                                            this, AudioService.class);

                        playAudio.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", index);
                        playAudio.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playAudio.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playAudio.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX", Audio364571_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playAudio.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", title);
                        }

                        final Intent loadPlaylist = Audio364571_PlaylistManager.createLoadIntent(this,
                            "Audio364571_playlist.json");
                        playAudio.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT",
                                           PendingIntent.getService(this, IdGenerator.next(),
                                                                    loadPlaylist, 0));
                        final PendingIntent playPending = PendingIntent.getService(this, requestId, playAudio, 0);

                        if (playPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheableItem.uri, false, true, playPending);
                            }
                            else {
                                final Intent download = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null,
                                                          getApplicationContext(), AudioCacheService.class);

                                download.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", cacheableItem.uri);
                                download.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", playPending);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download without playback; only remote items that are not live are downloaded.
            case 12:  // cache only
                {
                    final AudioItem cacheableItem = playlist != null ? playlist.getItem(index) : null;

                    if (cacheableItem != null && cacheableItem.isRemote() && !cacheableItem.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(cacheableItem.uri);
                        }
                        else {
                            final Intent download = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);

                            download.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", cacheableItem.uri);
                            download.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;
            case 13:  // cancel download
                {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    final AudioItem cacheableItem = playlist != null && this.audioCacheService != null ?
                        playlist.getItem(index) : null;

                    if (cacheableItem != null) {
                        audioCacheService.cancelDownload(cacheableItem.uri);
                    }
                }
                return true;
            case 14:  // play from cache
            case 15:  // play stream
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:  // pause
                // Pause and stop act only when the service plays this playlist and the row is
                // the current one.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    final Intent stopAudio = new Intent(audioService.getPauseAction(), null,
                                                        this, audioService.getClass());

                    startService(stopAudio);
                }
                return true;
            case 17:  // stop
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    final Intent stopAudio = new Intent(audioService.getStopAction(), null,
                                                        this, audioService.getClass());

                    startService(stopAudio);
                }
                return true;
            // Restart seeks to 0 when this row is the one the service plays. The row's cached
            // progress is reset to 0 either way when the cache service is bound, and the list is
            // redrawn whenever something changed.
            case 18:  // reset position
                {
                    boolean updateList = false;
                    final Playlist currentPlaylist = playlist;

                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.matches(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                            }

                            updateList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            // Deletes the cached copy through the bound service, or with a DELETE service intent
            // when not bound.
            case 19:  // remove
                {
                    final AudioItem cacheableItem = playlist != null ? playlist.getItem(index) : null;

                    if (cacheableItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(cacheableItem.uri);
                        }
                        else {
                            final Intent delete = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE", null,
                                                             getApplicationContext(), AudioCacheService.class);

                            delete.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", cacheableItem.uri);
                            startService(delete);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
            }

            // Reached when an entry is disabled or share produced no intent; the item still counts
            // as handled.
            return true;
        }

        // An item id of -1 is left to the superclass.
        return super.onContextItemSelected(item);
    }
}
