/*
 * Shows a track list in a RecyclerView and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads for the same tracks. The list is either built at once
 * from resource arrays or loaded and expanded by Audio364604_PlaylistManager. That manager hands
 * the result back through a static loaded-playlist slot and a local broadcast that
 * PlaylistManagerReceiver handles. Player state, position and now-playing text arrive as local
 * broadcasts and update the controls, but only while this activity's list matches the service's
 * list. onStart binds both services and registers the receivers, and onStop undoes all of it.
 * Autoplay, permission requests and track-info fetches keep their pending state in fields until
 * the callback they wait for arrives.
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

/**
 * Implements the adapter's row click and row context-menu callbacks and the click listener for the
 * playback buttons, so every user action on the list and the controls is routed back into this
 * class.
 */
public class Audio364604 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener
{
        /**
         * Dialog ids for the managed showDialog/removeDialog calls. onPrepareDialog fills
         * TRACK_INFO_DIALOG from the trackInfo* fields, and GETTING_TRACK_INFO_DIALOG is the
         * progress dialog whose preparation starts the fetch.
         */
        private static final int TRACK_INFO_DIALOG = 2;
        /**
         * The fetch for this dialog starts inside onPrepareDialog, so calling showDialog with this
         * id both shows progress and begins loading info for gettingTrackInfo.
         */
        private static final int GETTING_TRACK_INFO_DIALOG = 3;

        private static boolean firstLaunch = true;

        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;

        private ImageButton playButton;
        private ImageButton pauseButton;
        private TextView titleView;
        private TextView currentTimeView;
        private SeekBar seekBar;
        private TextView totalTimeView;
        /**
         * Passed to ActivityNames.getName to build the fallback share text when no track can be
         * described. It stays -1 unless something outside this class assigns it.
         */
        int defaultArtRes = -1;

        /**
         * Created once in the static initializer and shared by all instances. isParentReachable
         * queries it with this activity and the string "material".
         */
        private static ParentChecker parentChecker;
        /**
         * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
         * bindService is called. onStart binds only when both are false, and onStop unbinds when
         * either is true, then clears both.
         */
        private boolean serviceBound = false;
        private boolean bindRequested = false;
        /**
         * True when the track resources call for the playlist manager path. It then decides
         * between loading and direct building in onCreate, reloading in onRestart and saving in
         * onStop, and it survives recreation through the saved bundle.
         */
        private boolean playlistExpandable;
        /**
         * Last text given to setTitleText, kept even if the title view is missing. Several places
         * compare it with the no_track string to decide whether the title may be overwritten.
         */
        private String statusText;

        /**
         * Set when refresh progress is wanted before the refresh menu item exists.
         * onCreateOptionsMenu calls startRefreshProgress again once it finds the item.
         */
        private boolean refreshProgress;
        /**
         * Decides whether onCreateOptionsMenu keeps the refresh item. Without it the item is
         * removed and refreshItem stays null, so progress calls only flip refreshProgress.
         */
        private boolean refreshNeeded;
        private MenuItem refreshItem;
        private AudioService audioService;
        private AudioCacheService audioCacheService;
        /**
         * Holds the boolean returned by bindService, so onStop unbinds the cache connection only
         * when the bind was accepted.
         */
        private boolean cacheBound;
        private CacheCallbacks cacheBinding;
        /**
         * Runs at most one at a time: runCacheUpdate cancels the previous task before starting a
         * new one, and onStop cancels and drops it.
         */
        private CacheUpdateTask cacheTask;
        private AudioCacheServiceReceiver cacheReceiver;
        /**
         * The list shown by the adapter. It may be swapped for the service's own instance when
         * both hold the same tracks, so that UI and player share one object.
         */
        private Playlist playlist;
        private LocalBroadcastManager broadcastManager;
        private AudioServiceReceiver audioServiceReceiver;
        private SetRingtoneReceiver setRingtoneReceiver;
        private PlaylistManagerReceiver playlistManagerReceiver;

        private boolean ringtoneAllowed = true;
        private boolean notificationAllowed = true;
        private boolean alarmAllowed = true;

        private boolean shareMenuShown = true;
        private boolean shareAllowed = true;

        /**
         * When set, track 0 is played once both the playlist and the service are present. Both
         * updateList and onServiceConnected check it and clear it after trying.
         */
        private boolean autoPlayPending;
        private boolean retainingConfig;
        /**
         * URL of the last live stream whose status query failed with code -1 or -3. isNewBadHtml
         * compares against it so that URL is not queried again. It is saved and restored with the
         * instance state, and volatile makes a write from any thread visible to later reads.
         */
        volatile String lastBadHtml;
        /**
         * Created lazily and reused, so each new message replaces the text of the one toast
         * instead of queueing several.
         */
        private Toast toast = null;

        private int swatchColor;
        /**
         * Tint for the play, pause, previous, next and time views and for the "on" state of the
         * mode indicators. Both colours start from the same literal until applyColors derives them
         * from the toolbar theme.
         */
        private int normalColor = 0xDFFFFFFF;
        /**
         * Tint for the mode indicators in their "off" state. applyColors sets it to the theme's
         * secondary colour, falling back to normalColor.
         */
        private int accentColor = 0xDFFFFFFF;
        /**
         * Refreshed from PodcastPreferences on every onStart.
         */
        private PlayerType streamMode = PlayerType.STREAM;

        /**
         * Blink phase for the current-time view: true means the next tick shows the view, false
         * means it hides it.
         */
        private boolean blinkOn = false;
        /**
         * The no-argument Handler binds to the looper of the thread that constructs the activity,
         * the main thread, so runnables posted from task callbacks can touch dialogs and views.
         */
        private final Handler handler =  new Handler();

        /**
         * Screen rotation recorded in onCreate. It stays -1 if no default display is returned.
         */
        private int displayRotation = -1;
        /**
         * Intent extra naming a track index to play at startup. onCreate copies it into
         * autoPlayTrack, and -1 means none.
         */
        public static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
        public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

        /**
         * Track index to play once, or -1. It is cleared after use in updateList or
         * onServiceConnected, so a later rebind does not restart it.
         */
        private int autoPlayTrack = -1;

        static {
                // Runs once when the class loads, so parentChecker is shared by every instance
                // rather than created per activity.
                parentChecker = new ParentChecker();
        }

        private ServiceConnection playerConnection = new ServiceConnection() {
                // Called when the connection with the service is established
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                        // Because we have bound to an explicit
                        // service that is running in our own process, we can
                        // cast its IBinder to a concrete class and directly access it.
                        ServiceBinder binder = (ServiceBinder)service;
                        // serviceRef.get() may yield null, so audioService can stay null here.
                        // updatePlayerControls and the checks below guard against that, while
                        // serviceBound is still set.
                        audioService = (AudioService)binder.serviceRef.get();
                        serviceBound = true;

                        // Redraws seek bar, times and title from the service before anything else,
                        // so the controls show the player's state as soon as the binding exists.
                        updatePlayerControls();
                        // A player already paused on this list gets the blinking time again, which
                        // would otherwise only start on the next Paused broadcast.
                        if (audioService != null && isCurrentPlaylist()) {
                                AudioService.PlaybackState s = audioService.getState();
                                if (s == AudioService.PlaybackState.Paused) {
                                        startBlinking();
                                }
                        }

                        if (playlist != null && audioService != null) {
                                // Make sure the service has the playlist version that we're using
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                                        // The service's track list is empty or null - just
                                        // substitute our list.
                                        audioService.setPlaylist(playlist);
                                        // startIndex 0 and autoStart false keep the service from
                                        // playing just because it received a list. Playback starts
                                        // only from an explicit play action.
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                } else {
                                        // If the service holds the same tracks, use the service's
                                        // version so both show identically.
                                        if (playlist.matches(servicePlaylist)) {
                                                // Adopting the service's instance means later
                                                // changes such as the current index or shuffle order
                                                // are seen by both sides without copying. The
                                                // adapter is pointed at the same object so rows
                                                // redraw from it.
                                                playlist = servicePlaylist;
                                                audioService.startIndex = 0;
                                                audioService.setAutoStart(false);
                                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                                if (adapter != null) {
                                                        adapter.setPlaylist(servicePlaylist);
                                                }
                                        }
                                }

                                // An explicit track from the launch intent wins over the generic
                                // pending autoplay. Example: autoPlayTrack 4 plays track 4 and
                                // clears both flags, so track 0 is not started afterwards.
                                if (autoPlayTrack >= 0) {
                                        playTrack(autoPlayTrack);
                                        autoPlayTrack = -1;
                                        autoPlayPending = false;
                                } else if (autoPlayPending) {
                                        playTrack(0);
                                        autoPlayPending = false;
                                }
                        }

                        // Shuffle and repeat icons are redrawn from the saved preferences, not
                        // from the service, once the connection is complete.
                        updateModeIndicators();
                }

                // Called when the connection with the service disconnects unexpectedly
                @Override
                public void onServiceDisconnected(ComponentName className) {
                        // Only the flag changes here; audioService keeps its last reference and
                        // bindRequested stays set. onStop therefore still calls unbindService for
                        // a connection that was lost this way.
                        serviceBound = false;
                }
        };

        /**
         * Marks the track as current in the UI list, then sends the service a play action carrying
         * TRACK_INDEX. It returns early, with the index already set, when the adapter is missing
         * or has no item at that position.
         */
        private void playTrack(int trackIndex) {
                if (playlist != null) {
                        // Update the "current" track
                        playlist.setCurrentIndex(trackIndex);
                }

                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
                if (audioItem == null) {
                        return;
                }

                if (audioService != null) {
                        // The service gets this list before the play intent so TRACK_INDEX is read
                        // against the same track order the user tapped in.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", trackIndex);
                        // startService keeps the player running beyond this activity's binding,
                        // and the intent's action comes from the service itself via getPlayAction.
                        startService(intent);

                        // Clearing the cached view makes the next updatePlayerControls take its
                        // "titleView == null" branch and rewrite the title from the service's
                        // now-playing text for the new track.
                        titleView = null;
                        // If the binding was lost or never made, the same intent is used to bind
                        // again. onServiceConnected then refreshes the controls, while a live
                        // binding just refreshes them here.
                        if (!serviceBound) {
                                bindRequested = true;
                                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                        } else {
                                updatePlayerControls();
                        }
                }
        }

        /**
         * Binding handler for the cache service. On connect it selects the cache file names, loads
         * this activity's cache file and starts a reconcile pass so rows show download state.
         */
        private ServiceConnection cacheConnection = new ServiceConnection() {
                // Called when the connection with the service is established
                @Override
                public void onServiceConnected(ComponentName className, final IBinder service) {
                        // Because we have bound to an explicit
                        // service that is running in our own process, we can
                        // cast its IBinder to a concrete class and directly access it.
                        ServiceBinder binder = (ServiceBinder)service;
                        audioCacheService = (AudioCacheService)binder.serviceRef.get();
                        cacheBound = true;
                        // setCurrent and loadCache are both called before runCacheUpdate, because
                        // CacheUpdateTask reads cache items through this service as soon as it
                        // runs.
                        audioCacheService.setCurrent("audio_cache.dat");
                        audioCacheService.loadCache("Audio364604_cache.dat");
                        runCacheUpdate();
                }

                // Called when the connection with the service disconnects unexpectedly
                @Override
                public void onServiceDisconnected(ComponentName className) {
                        // Only cacheBinding is cleared here. audioCacheService keeps its last
                        // reference and cacheBound stays true, so onStop still unbinds.
                        cacheBinding = null;
                }
        };

        // Blinks the current time while playback is paused
        private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
                // Each tick flips blinkOn and shows or hides the current-time view. The tick
                // interval comes from PeriodicRunner.
                @Override
                public void run() {
                        // Ticks before the time view has been looked up do nothing and leave
                        // blinkOn unchanged.
                        if (currentTimeView != null) {
                                if (blinkOn) {
                                        currentTimeView.setVisibility(View.VISIBLE);
                                } else {
                                        currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                blinkOn = !blinkOn;
                        }
                }
        });

        /**
         * Builds the event name by lowercasing "Audio" and appending "_event", which gives
         * "audio_event".
         */
        private static String getEventName()
        {
                String activity = "Audio";
                String end = "_event";
                activity = activity.toLowerCase();
                activity += end;
                return activity;
        }

        @Override
        protected boolean isToolbarEnabled()
        {
                return true;
        }

        /**
         * pendingRequestCode holds the sound type, 1 ringtone, 2 notification or 3 alarm, and
         * pendingTrackIndex holds the row. Both carry a ringtone request across dialogs, the
         * settings screen and permission results, and -1 in both means nothing is pending.
         */
        private int pendingRequestCode = -1;
        private int pendingTrackIndex = -1;

        /**
         * Sets a track as a system sound once external-storage write permission is held. The type
         * doubles as the permission request code, so onRequestPermissionsResult can tell which
         * sound to set. Example: type 2 with index 5 and permission already granted starts the
         * service at once with TYPE_NOTIFICATION for track 5 and clears the pending fields.
         */
        private void requestStoragePermission(int type, final int trackIndex)
        {
                pendingRequestCode = type;
                pendingTrackIndex = trackIndex;

                final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // Permission not yet held: either explain first, if the system says a rationale
                // should be shown, or ask directly. In both cases the answer arrives in
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener clickHandler =
                                        new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int choice) {
                                                        switch (choice) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                                // Uses the field rather than the argument. It holds
                                                                // the same value unless another request replaced it
                                                                // while the dialog was open.
                                                                ActivityCompat.requestPermissions(Audio364604.this,
                                                                        new String[] { PERMISSION }, // permissions
                                                                        pendingRequestCode);
                                                                break;
                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                        default:
                                                                // Cancel or any other button drops the pending
                                                                // request, so a later permission result cannot act
                                                                // on it.
                                                                pendingRequestCode = -1;
                                                                pendingTrackIndex = -1;
                                                                break;
                                                        }
                                                }
                                        };
                                DialogInterface.OnCancelListener cancelHandler =
                                        new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog)
                                                {
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;
                                                }
                                        };
                                showConfirmDialog(message, clickHandler, cancelHandler);
                        } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[] { PERMISSION }, // permissions
                                        type);
                        }
                } else {
                        // Permission already held: the sound is set without any dialog. Types
                        // other than 1, 2 and 3 start nothing but still clear the pending fields.
                        switch (type) {
                        case 1:
                                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                                break;
                        case 2:
                                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                                break;
                        case 3:
                                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                                break;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
        }

        /**
         * Asks the playlist manager to load the saved JSON list. maxAge goes in the
         * MAX_AGE_MILLISECS extra, and 86400000 ms is 24 hours. The outcome returns as a
         * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
         */
        private void loadPlaylist(long maxAge)
        {
                Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.action.LOAD", null,
                        this, Audio364604_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364604_playlist.json");
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
        }

        /**
         * Bundle keys used by onSaveInstanceState and read back in onCreate. The two sides must
         * use the same constants or the state is lost across recreation.
         */
        private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
        private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
        private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
        private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
        private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
        private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
        private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
        private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
        /**
         * Saves refreshProgress, so the refresh spinner reappears after recreation once the menu
         * item exists.
         */
        private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
        private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        private static final String EXTRA_STATUS_TEXT = "StatusText";

        /**
         * Non-null while a track-info fetch is pending. It is saved as a parcelable, and onCreate
         * treats a restored value as "track info being shown" when choosing the playlist reload
         * age.
         */
        AudioItem gettingTrackInfo;
        /**
         * The running metadata or stream-info task. Cancelling the progress dialog and onDestroy
         * cancel it with interruption.
         */
        Cancelable infoTask;
        /**
         * True while the info dialog should be shown. It is cleared by the dialog's OK and cancel
         * handlers, and onPrepareDialog fills the views only while it is true.
         */
        boolean showingTrackInfo;
        private View trackInfoView;
        /**
         * Texts shown by the info dialog, filled by applyTrackInfo or the metadata listener, saved
         * in onSaveInstanceState and restored in onCreate. An empty or null value hides that
         * section.
         */
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Vertical scroll of the info dialog. It is read from the live scroll view when the state
         * is saved and reapplied when the dialog is prepared.
         */
        int trackInfoScrollY;

        /**
         * Builds the share and "listening to" text for a track. Example: title "Song", artist "A",
         * no album, year "1999" gives "Song (A, 1999)". A remote track adds a space and its URI. A
         * track without a title uses only its URI. A null item gives an empty text. The result is
         * always passed through the listening_to format string.
         */
        private String describeNowPlaying(AudioItem item)
        {
                String text = "";
                if (item != null) {
                        String title = item.title;
                        if (title != null && title.length() > 0) {
                                String artist = item.artist;
                                String album = item.album;
                                String year = item.year;
                                boolean hasArtist = artist != null && artist.length() > 0;
                                boolean hasAlbum = album != null && album.length() > 0;
                                boolean hasYear = year != null && year.length() > 0;
                                // Only non-empty fields go in the brackets, joined by ", ". With
                                // only an album "B" the title becomes "Song (B)", and with no
                                // artist, album or year it stays bare.
                                if (hasArtist || hasAlbum || hasYear) {
                                        String details = title + " (";
                                        if (hasArtist) {
                                                details += artist;
                                                if (hasAlbum) {
                                                        details += ", " + album;
                                                }
                                                if (hasYear) {
                                                        details += ", " + year;
                                                }
                                        } else if (hasAlbum) {
                                                details += album;
                                                if (hasYear) {
                                                        details += ", " + year;
                                                }
                                        } else if (hasYear) {
                                                details += year;
                                        }
                                        title = details + ")";
                                }
                                if (item.isRemote()) {
                                        // Remote tracks also carry their address so the text names
                                        // where they came from. Local assets have no useful URI to
                                        // show.
                                        text = (title.length() > 0 ? title + " " : title) + item.uri;
                                } else {
                                        text = title;
                                }
                        } else {
                                // No title: the URI alone is used. If that is also empty, text
                                // stays "" and only the format string remains.
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                        text = item.uri;
                                }
                        }
                }
                return getString(R.string.listening_to, text);
        }

        /**
         * Fills the info-dialog fields for a track. Stream data is used only when info is non-null
         * and is not, by reference, the object ShoutcastInfo.empty() returns. Artist, album and
         * year are always blanked here, and the description always comes from the item.
         */
        private void applyTrackInfo(AudioItem item, ShoutcastInfo info)
        {
                if (info != null && info != ShoutcastInfo.empty()) {
                        final String DELIM = System.getProperty("line.separator");
                        // Prepend the track title to the stream's song title.
                        String title = "";
                        if (info.getSongTitle().length() > 0) {
                                // With item title "Radio" and song title "Jazz", the
                                // title becomes "Radio", a blank line, then "Jazz". The line
                                // separator is the platform's own.
                                title = item.title + DELIM + DELIM + info.getSongTitle();
                        } else {
                                title = item.title;
                        }
                        trackInfoTitle = title;
                        int status = info.status;
                        // A non-zero status selects the online text and zero the offline one. Then
                        // come lines for current and unique listeners, peak, maximum and bitrate,
                        // separated by the platform line separator. Example: status 1, listeners 3
                        // and 2, peak 9, max 50, bitrate 128 gives five lines.
                        String statusMsg = getString(status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        statusMsg += DELIM + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        statusMsg += DELIM + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        statusMsg += DELIM + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        statusMsg += DELIM + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = statusMsg;
                } else {
                        // No usable stream data: the title is the item's own title and the stream
                        // section is blank, so onPrepareDialog hides it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
        }

        /**
         * Ends a stream-info fetch. The task references are cleared at once, and the dialog work
         * is posted to the main-thread handler, where the progress dialog is removed, the fields
         * are filled and the info dialog is shown with its scroll reset.
         */
        private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
        {
                infoTask = null;
                gettingTrackInfo = null;
                if (handler != null) {
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        applyTrackInfo(item, info);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                        isNewBadHtml(item.uri);
                                }
                        });
                }
        }

        /**
         * Shows the shuffle state. SHUFFLE tints the icon with normalColor. SEQUENTIAL and any
         * other value reset the shuffle icon and tint it with accentColor, so "on" and "off"
         * differ only in colour.
         */
        private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
        {
                ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
                if (b != null) {
                        switch (playlistMode) {
                                case SEQUENTIAL:
                                        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                        b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                case SHUFFLE:
                                        b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                default:
                                        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                        b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        }
                }
        }

        /**
         * Shows the repeat state. OFF uses the repeat icon in accentColor. ONE_TRACK uses the
         * repeat-one icon in normalColor. ALL_TRACKS uses the repeat icon in normalColor.
         */
        private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
        {
                ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
                if (v != null) {
                        switch (repeatMode) {
                                case OFF:
                                        v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                case ONE_TRACK:
                                        v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                                        v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                case ALL_TRACKS:
                                        v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        // The following setColorFilter call replaces this filter,
                                        // so the ALL_TRACKS icon is drawn in normalColor.
                                        v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                                        v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                default:
                                        v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        }
                }
        }

        /**
         * Applies a shuffle mode to both the UI list and the service's list, redraws the indicator
         * and stores the mode name under PLAYLIST_MODE for the next activity instance. msg, when
         * non-empty, is shown as a toast.
         */
        private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
        {
                // Update the UI's playlist and apply its shuffle mode
                Playlist newList = null;
                // The UI list is reshuffled each time SHUFFLE is applied, even if it was already
                // shuffling.
                if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                                playlist.shuffle();
                        }
                }
                if (audioService != null) {
                        newList = audioService.getPlaylist();
                }
                if (newList != null) {
                        newList.shuffleMode = shuffleMode;
                        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                                // Shuffle the service's list unless it already has the UI's order.
                                if (playlist == null || !newList.hasSameOrder(playlist)) {
                                        // Skipped when hasSameOrder reports the service's list
                                        // already in the UI list's order.
                                        newList.shuffle();
                                }
                        }
                }
                updateShuffleIndicator(shuffleMode);
                // Save the mode for the next time an Activity instance is created.
                SharedPreferences settings = getSettings();
                if (settings != null) {
                        SharedPreferences.Editor ed = settings.edit();
                        if (ed != null) {
                                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                                // commit writes synchronously, so getShuffleMode in the same call
                                // chain, such as updateModeIndicators, reads the new value.
                                ed.commit();
                        }
                }
                if (msg != null &&  msg.length() > 0) {
                        showToast(msg);
                }
        }

        /**
         * Same pattern for repeat mode: the service, the UI list, the indicator and the
         * REPEAT_MODE preference are all updated, then the optional toast is shown. The service is
         * told through setRepeatMode, not by editing its list.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
        {
                if (audioService != null) {
                        audioService.setRepeatMode(repeatMode);
                }
                if (playlist != null) {
                        playlist.repeatMode = repeatMode;
                }
                updateRepeatIndicator(repeatMode);
                SharedPreferences settings = getSettings();
                if (settings != null) {
                        SharedPreferences.Editor ed = settings.edit();
                        if (ed != null) {
                                ed.putString(REPEAT_MODE, repeatMode.name());
                                ed.commit();
                        }
                }
                if (msg != null &&  msg.length() > 0) {
                        showToast(msg);
                }
        }

        /**
         * Two-button confirm dialog. OK and Cancel share one click handler, which tells them apart
         * by the BUTTON_POSITIVE or BUTTON_NEGATIVE argument. Back or an outside touch goes to
         * cancelHandler instead.
         */
        private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                DialogInterface.OnCancelListener cancelHandler)
        {
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, handler)
                        .setNegativeButton(android.R.string.cancel, handler)
                        .setOnCancelListener(cancelHandler)
                        .create()
                        .show();
        }

        /**
         * Shows one of play or pause. The pause button is shown only when maybePlaying is true and
         * this activity's list is the service's list. Example: the service plays another
         * activity's list, so play stays visible here.
         */
        private void updatePlayPauseButtons(boolean maybePlaying)
        {
                boolean playing = maybePlaying && isCurrentPlaylist();

                // The buttons are looked up lazily because this can run before or after the
                // controls stub has been inflated.
                if (playButton == null) {
                        playButton = (ImageButton)findViewById(R.id.play);
                }
                if (playButton != null) {
                        if (playing) {
                                playButton.setVisibility(View.GONE);
                        } else {
                                playButton.setVisibility(View.VISIBLE);
                        }
                }

                if (pauseButton == null) {
                        pauseButton = (ImageButton)findViewById(R.id.pause);
                }
                if (pauseButton != null) {
                        if (playing) {
                                pauseButton.setVisibility(View.VISIBLE);
                        } else {
                                pauseButton.setVisibility(View.GONE);
                        }
                }
        }

        /**
         * True only when the cache service is bound, the path is non-empty and a file exists at
         * the path getCachedPath maps it to. It returns false when the service is not bound,
         * rather than failing.
         */
        boolean isCachedFile(String filePath)
        {
                boolean cached = false;

                if (audioCacheService != null) {
                        if (filePath != null && filePath.length() > 0) {
                                File file = new File(audioCacheService.getCachedPath(filePath));
                                cached = file.exists();
                        }
                }

                return cached;
        }

        /**
         * True for any non-null URL that differs from lastBadHtml. When lastBadHtml is null, every
         * non-null URL counts as new.
         */
        private boolean isNewBadHtml(String url)
        {
                return url != null && ! url.equals(lastBadHtml);
        }

        /**
         * Shows an explanation and, on OK, opens the system screen where the user grants
         * write-settings access to this package. The answer is read in onActivityResult under
         * SETTINGS_PERMISSION_REQUEST, while the pending fields hold the sound type and track.
         */
        private void requestWriteSettingsPermission(int type, final int trackIndex)
        {
                pendingRequestCode = type;
                pendingTrackIndex = trackIndex;
                String message = getString(R.string.write_settings_permission_request);
                DialogInterface.OnClickListener clickHandler =
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int choice) {
                                        switch (choice) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                // The "package:" URI directs the settings screen to
                                                // this app's own entry.
                                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                                                startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                                                return;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                return;
                                        }
                                }
                        };
                        DialogInterface.OnCancelListener cancelHandler =
                                new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                        }
                                };
                        showConfirmDialog(message, clickHandler, cancelHandler);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                // resultCode is not used. The permission is checked again with canWriteSettings,
                // because the settings screen's result does not say whether access was granted.
                if (requestCode == SETTINGS_PERMISSION_REQUEST) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                                if (pendingRequestCode != -1 &&
                                        pendingTrackIndex != -1) {
                                        // It may request the storage permission or set the sound
                                        // right away; the original arguments are still held by this
                                        // Activity's member vars.
                                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                                }
                        } else {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                }

                super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Settings.System.canWrite exists only from API 23 (M). On older releases write access is
         * assumed, and the flow goes straight to the storage permission.
         */
        private boolean canWriteSettings()
        {
                boolean can = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        can = Settings.System.canWrite(this);
                }
                return can;
        }

        /**
         * Raw AsyncTask that reconciles each cache entry of the shown playlist with the files on
         * the device and, when the player is bound, with its current track and state.
         * doInBackground returns a Boolean saying whether any row's state changed. onPostExecute
         * then refreshes the adapter on the main thread.
         */
        final class CacheUpdateTask extends AsyncTask {
                /**
                 * Must be set before execute(), because doInBackground reads this activity's
                 * playlist, services and helpers through it with no null check.
                 */
                Audio364604 activity;

                @Override
                protected Object doInBackground(Object[] params)
                {
                        // Playlist and service are read once into locals, so a swap of either
                        // field during the run does not mix two lists within one pass.
                        final Playlist syncPlaylist = activity.playlist;
                        final AudioService syncService = activity.audioService;
                        boolean displayChanged = false;

                        // Nothing is done, and false is returned, when there is no playlist or the
                        // cache service is not bound.
                        if (syncPlaylist != null && activity.audioCacheService != null) {
                                // Network state is sampled once per run and applied to every item
                                // of the pass.
                                final boolean onWifi = NetworkState.isWifi();
                                final boolean haveNetwork = NetworkState.isConnected();

                                if (syncService != null) {
                                        // currentTrack is the service's current item only when its
                                        // list matches this one. Otherwise it is
                                        // AudioItem.empty(), and each row's sameAs test is made
                                        // against that.
                                        final boolean isCurrentList =
                                                syncPlaylist.matches(syncService.getPlaylist());
                                        final AudioItem currentTrack = isCurrentList ?
                                                syncService.getCurrentItem() : AudioItem.empty();
                                        final int listSize = syncPlaylist.size();
                                        // Synchronize the cache state with actual service state
                                        for (int i = 0; i < listSize; i++) {
                                                // Checked per item, so a cancel(true) from
                                                // runCacheUpdate or onStop stops the loop between
                                                // items and leaves earlier updates in place.
                                                if (isCancelled()) break;
                                                AudioItem item = syncPlaylist.getItem(i);
                                                if (item == null) continue;
                                                String url = item.uri;
                                                final boolean isCurrentTrack = item.sameAs(currentTrack);
                                                if (activity.audioCacheService.hasItem(url)) {
                                                        CacheItem cacheItem =
                                                                activity.audioCacheService.getCacheItem(url);

                                                        // A flagged download is kept only if isWifi reports
                                                        // true and the cached file exists. Otherwise the
                                                        // flag is cleared. When isWifi is false the flag is
                                                        // cleared even for a file that is present.
                                                        if (cacheItem.downloaded) {
                                                                boolean onDevice =
                                                                onWifi &&
                                                                activity.isCachedFile(cacheItem.fileName);
                                                                if (! onDevice) {
                                                                        activity.audioCacheService.setDownloaded(url,
                                                                                false);
                                                                        displayChanged = true;
                                                                }
                                                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                                boolean onDevice =
                                                                (onWifi &&
                                                                 activity.isCachedFile(cacheItem.fileName));
                                                                if (onDevice) {
                                                                        activity.audioCacheService.setDownloaded(url,
                                                                                true);
                                                                } else {
                                                                        activity.audioCacheService.setStatus(url,
                                                                                CacheItem.CacheState.NONE);
                                                                }
                                                                displayChanged = true;
                                                        }

                                                        CacheItem.CacheState state =
                                                                cacheItem.state;
                                                        // Queued entries start downloading whenever a
                                                        // network is connected, and only for remote tracks
                                                        // that are not live streams.
                                                        if (haveNetwork && state == CacheItem.CacheState.QUEUED) {
                                                                if (item.isRemote() && ! item.trackType.isLive()) {
                                                                        activity.audioCacheService.downloadSimple(
                                                                                item.uri);
                                                                }
                                                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                                                state == CacheItem.CacheState.STREAMING) &&
                                                                (! isCurrentList || ! isCurrentTrack)) {
                                                                activity.audioCacheService.setStatus(url,
                                                                        CacheItem.CacheState.STOPPED);
                                                                displayChanged = true;
                                                        }
                                                }

                                                // The player's current track takes its state from
                                                // the service: STREAMING or PLAYING while playing,
                                                // PAUSED while paused. This runs whether or not the
                                                // URL already had a cache entry, and a stopped
                                                // player leaves the state unchanged.
                                                if (isCurrentList && isCurrentTrack) {
                                                        if (syncService.isPlaying()) {
                                                                if (syncService.isStreaming()) {
                                                                        activity.audioCacheService.setStatus(url,
                                                                                CacheItem.CacheState.STREAMING);
                                                                } else {
                                                                        activity.audioCacheService.setStatus(url,
                                                                                CacheItem.CacheState.PLAYING);
                                                                }
                                                                displayChanged = true;
                                                        } else if (syncService.isPaused()) {
                                                                activity.audioCacheService.setStatus(url,
                                                                        CacheItem.CacheState.PAUSED);
                                                                displayChanged = true;
                                                        }
                                                }
                                        }
                                } else {
                                        // With no player bound, only the downloaded flags and
                                        // DOWNLOADED states are checked against the files. Playing
                                        // states are left as they are.
                                        final int listSize = syncPlaylist.size();
                                        // Synchronize the cache state with the files on the device
                                        for (int i = 0; i < listSize; i++) {
                                                if (isCancelled()) break;
                                                AudioItem item = syncPlaylist.getItem(i);
                                                if (item == null) continue;
                                                String url = item.uri;
                                                if (activity.audioCacheService.hasItem(url)) {
                                                        CacheItem cacheItem =
                                                                activity.audioCacheService.getCacheItem(url);

                                                        if (cacheItem.downloaded) {
                                                                boolean onDevice =
                                                                onWifi &&
                                                                activity.isCachedFile(cacheItem.fileName);
                                                                if (! onDevice) {
                                                                        activity.audioCacheService.setDownloaded(url,
                                                                                false);
                                                                        displayChanged = true;
                                                                }
                                                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                                boolean onDevice =
                                                                (onWifi &&
                                                                 activity.isCachedFile(cacheItem.fileName));
                                                                if (onDevice) {
                                                                        activity.audioCacheService.setDownloaded(url,
                                                                                true);
                                                                } else {
                                                                        activity.audioCacheService.setStatus(url,
                                                                                CacheItem.CacheState.NONE);
                                                                }
                                                                displayChanged = true;
                                                        }
                                                }
                                        }
                                }
                        }

                        return new Boolean(displayChanged);
                }

                @Override
                protected void onPostExecute(Object result)
                {
                        Boolean changed = (Boolean)result;
                        // A cancelled task does not redraw, so only the latest pass started by
                        // runCacheUpdate refreshes the rows.
                        if (! isCancelled() && changed) {
                                if (activity.recyclerView != null) {
                                        RecyclerView.Adapter adapter =  activity.recyclerView.getAdapter();
                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                }
                        }
                }

                @Override
                protected void onCancelled()
                {
                }
        }

        /**
         * Hands the UI list v to the player and aligns v's current index with the track the player
         * is actually on. It returns early, without handing the list over, when the service's list
         * differs from the field playlist and does not match v.
         */
        private void syncPlaylist(Playlist v)
        {
                // Synchronize the track list and indices
                if (audioService != null && v != null) {
                        Playlist newList = audioService.getPlaylist();
                        if (newList != null) {
                                Playlist.checkState();
                                if (! newList.isEqualTo((Object) playlist)) {
                                        if (! newList.matches(v)) {
                                                return;
                                        }
                                        // The service's index is kept if it still points at the
                                        // player's current item. Otherwise, for example after a
                                        // reorder, the track is searched in v first as an item and
                                        // then by URI. Example: service index 3 names a different
                                        // item, and the active track is found at 7 in v, so v's
                                        // current index becomes 7.
                                        int index = newList.getCurrentIndex();
                                        // Look the track up again if the selected item has changed
                                        if (index == -1 || ! AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                                                AudioItem activeTrack =
                                                        audioService.getCurrentItem();
                                                if (activeTrack != null) {
                                                        index = v.indexOf(activeTrack);
                                                        if (index == -1) {
                                                                index = v.indexOfUri(activeTrack.uri);
                                                        }
                                                } else {
                                                        index = -1;
                                                }
                                        }

                                        // An index of -1 or out of range leaves v's current index
                                        // untouched rather than setting an invalid one.
                                        if (v.isValidIndex(index)) {
                                                v.setCurrentIndex(index);
                                        }
                                }
                                v.playerState = audioService.getState();
                        }
                        // Sync the player's list with the UI's
                        audioService.setPlaylist(v);
                        // startIndex is reset on every hand-over, as the other places that call
                        // setPlaylist also do.
                        audioService.startIndex = 0;
                }
        }

        /**
         * Ignores null or empty messages. Otherwise the single reused toast gets the new text and
         * is shown again.
         */
        private void showToast(String msg)
        {
                if (msg != null && msg.length() > 0) {
                        if (toast == null) {
                                toast =  Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }
                        if (toast != null) {
                                toast.setText(msg);
                                toast.show();
                        }
                }
        }

        /**
         * Derives the control colours and tints the play, pause, previous, next, time and mode
         * views. A defaultColor of -1 means "use the toolbar theme's text colour". If the theme
         * attribute is absent, normalColor keeps its previous value. accentColor is the theme's
         * secondary colour, with normalColor as fallback.
         */
        private void applyColors(int defaultColor)
        {
                if (defaultColor == -1) {
                        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
                        if (toolbarTheme != 0) {
                                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
                                normalColor = defaultColor;
                        }
                } else {
                        normalColor = defaultColor;
                }

                // accentColor starts equal to normalColor, so without a toolbar theme both
                // indicator states look the same.
                accentColor = normalColor;
                int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
                if (toolbarTheme != 0) {
                        accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), normalColor);
                }

                ImageView iv = (ImageView)findViewById(R.id.play);
                if (iv != null) {
                        iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                }

                iv = (ImageView)findViewById(R.id.pause);
                if (iv != null) {
                        iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                }

                TextView tv = (TextView)findViewById(R.id.track_title);
                if (tv != null) {
                        tv.setTextColor(normalColor);
                }

                tv = (TextView)findViewById(R.id.time_current);
                if (tv != null) {
                        tv.setTextColor(normalColor);
                }

                iv = (ImageView)findViewById(R.id.prev);
                if (iv != null) {
                        iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                }

                iv = (ImageView)findViewById(R.id.next);
                if (iv != null) {
                        iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                }

                iv = (ImageView)findViewById(R.id.indicator_shuffle);
                if (iv != null) {
                        iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }

                iv = (ImageView)findViewById(R.id.indicator_repeat);
                if (iv != null) {
                        iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }

                tv = (TextView)findViewById(R.id.time_total);
                if (tv != null) {
                        tv.setTextColor(normalColor);
                }
        }

        /**
         * Starts SetRingtoneService for one track after several checks: external storage mounted,
         * a playlist, a valid index, a non-live track, and a phone for the ringtone type. Each
         * failed check shows a long toast naming the reason, and only a full pass sends the item,
         * its folder and the type to the service.
         */
        private void startRingtoneService(int index, int type)
        {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        if (playlist != null) {
                                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                                if (item != null) {
                                        if (item.trackType.isLive()) {
                                                String s = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                                                Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                                                return;
                                        }

                                        boolean hasPhone = isTelephonyAvailable();
                                        // Only the ringtone type needs telephony. Example: a
                                        // device without a phone may still set a notification or
                                        // alarm sound, but a ringtone request shows
                                        // unable_to_set_ringtone_on_wifi.
                                        if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
                                                Intent svc = new Intent(this, SetRingtoneService.class);
                                                svc.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
                                                svc.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                                svc.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", type);
                                                startService(svc);
                                        } else {
                                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                        }
                                } else {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                        } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                } else {
                        String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                }
        }

        /**
         * Both time setters look up their view lazily and do nothing when the view is absent from
         * the layout.
         */
        private void setTotalTimeText(String ts)
        {
                if (totalTimeView == null) {
                        totalTimeView = (TextView)findViewById(R.id.time_total);
                }
                if (totalTimeView != null) {
                        totalTimeView.setText(ts);
                }
        }

        private void setCurrentTimeText(String ts)
        {
                if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                        currentTimeView.setText(ts);
                }
        }

        /**
         * Maps a RingtoneManager type to its display string and throws IllegalArgumentException
         * for any other value. The shown callers pass only the ringtone, notification and alarm
         * constants.
         */
        private String getRingtoneTypeName(int type)
        {
                String s = "";

                int stringRes;
                switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                        stringRes = R.string.ringtone;
                        break;
                case RingtoneManager.TYPE_NOTIFICATION:
                        stringRes = R.string.notification_sound;
                        break;
                case RingtoneManager.TYPE_ALARM:
                        stringRes = R.string.alarm_sound;
                        break;
                default:
                        throw new IllegalArgumentException("Invalid type: " + type);
                }
                s = getString(stringRes);

                return s;
        }

        /**
         * Runs a fresh cache reconcile whenever the cache service broadcasts that a file was
         * downloaded or deleted, so row states follow the files.
         */
        public class AudioCacheServiceReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        runCacheUpdate();
                }
        }

        /** Starts a CacheUpdateTask in place of any one still running. */
        private void runCacheUpdate()
        {
                // cancel(true) may interrupt the old worker, and the old task checks isCancelled
                // between items and before redrawing. A new task is always needed because an
                // AsyncTask can execute only once.
                if (cacheTask != null) {
                        cacheTask.cancel(true);
                }
                cacheTask = new CacheUpdateTask();
                // The task dereferences activity in doInBackground, so this assignment must
                // precede execute().
                cacheTask.activity = this;
                cacheTask.execute();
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
         * Applies results from the playlist manager service. LOADED and EXPANDED replace the UI
         * list with the manager's loaded playlist, NOT_LOADED starts an expansion from the
         * resource arrays, and an EXPANDING error ends the refresh spinner.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if ("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                                // Computed before the list is replaced. It is false when no player
                                // is bound or when the service's list does not match the old UI
                                // list, and a null service list still counts as a match. Example:
                                // the player plays another activity's list, so the new list is not
                                // pushed to it.
                                boolean tracksMatch = true;
                                if (audioService == null) {
                                        tracksMatch = false;
                                } else {
                                        Playlist servicePlaylist = audioService.getPlaylist();
                                        if (servicePlaylist != null && ! servicePlaylist.matches(playlist)) {
                                                tracksMatch = false;
                                        }
                                }
                                // Modes come from preferences rather than the loaded file, so the
                                // user's last choice overrides whatever the saved list recorded.
                                Playlist.RepeatMode repeatMode = getRepeatMode();
                                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                // The manager passes the list through a static slot, the same one
                                // savePlaylist and expandPlaylist write before starting it. Null
                                // means nothing to apply.
                                Playlist newList = Audio364604_PlaylistManager.getLoadedPlaylist();
                                if (newList != null) {
                                        playlist = newList;
                                        playlist.repeatMode = repeatMode;
                                        playlist.shuffleMode = shuffleMode;
                                        syncPlaylist(playlist);
                                        updateList();
                                        updateModeIndicators();

                                        // The loaded list is saved straight back through the
                                        // manager, with the preference modes just applied.
                                        savePlaylist();

                                        if (tracksMatch) {
                                                // tracksMatch is true only when audioService was
                                                // non-null, so this dereference follows that check.
                                                audioService.setPlaylist(playlist);
                                                audioService.startIndex = 0;
                                        }

                                        // Controls and blinking are restored as in
                                        // onServiceConnected, because the list that decides
                                        // isCurrentPlaylist has just changed.
                                        updatePlayerControls();
                                        if (audioService != null && isCurrentPlaylist()) {
                                                AudioService.PlaybackState s = audioService.getState();
                                                if (s == AudioService.PlaybackState.Paused) {
                                                        startBlinking();
                                                }
                                        }
                                }

                        } else if ("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                                // Expand the list
                                expandPlaylist();

                        } else if ("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                                boolean tracksMatch = true;
                                if (audioService == null) {
                                        tracksMatch = false;
                                } else {
                                        Playlist servicePlaylist = audioService.getPlaylist();
                                        if (servicePlaylist != null && ! servicePlaylist.matches(playlist)) {
                                                tracksMatch = false;
                                        }
                                }
                                Playlist.RepeatMode repeatMode = getRepeatMode();
                                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                Playlist newList = Audio364604_PlaylistManager.getLoadedPlaylist();
                                if (newList != null) {
                                        playlist = newList;
                                        playlist.repeatMode = repeatMode;
                                        playlist.shuffleMode = shuffleMode;
                                        // Update the service's playlist
                                        syncPlaylist(playlist);
                                        // Same hand-over as PLAYLIST_LOADED, but the expanded list
                                        // is not saved here. The expand request already asked the
                                        // manager to save after expanding.
                                        updateList();
                                        updateModeIndicators();

                                        // If the list matched before synchronizing the UI's list
                                        // with the service's, then also update the service with the
                                        // UI's (this class's) list.
                                        if (tracksMatch) {
                                                audioService.setPlaylist(playlist);
                                                audioService.startIndex = 0;
                                        }
                                }
                                // The spinner stops even when no list came back, so a failed
                                // expansion does not leave it running.
                                stopRefreshProgress();
                        } else if ("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else if ("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String strStatus = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
                                if (strStatus != null) {
                                        // valueOf throws IllegalArgumentException for a name that
                                        // is not a PlaylistStatus, so the manager must send one of
                                        // the enum names.
                                        PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                                        switch (status) {
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                                break;
                                        case ERROR_EXPANDING:
                                                stopRefreshProgress();
                                                break;
                                        default:
                                                break;
                                        }
                                }
                        }
                }

        }

        /**
         * statusText is stored even when the view cannot be found, so the text still reaches the
         * saved state and the no_track comparisons.
         */
        private void setTitleText(String text)
        {
                statusText = text;
                if (titleView == null) {
                        titleView = (TextView)findViewById(R.id.track_title);
                }
                if (titleView != null) {
                        titleView.setText(text);
                }
        }

        /**
         * Applies player broadcasts to the controls. Every broadcast is ignored unless this
         * activity's list matches the service's list, so two list screens never drive the same
         * controls.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();

                        if (! isCurrentPlaylist()) {
                                // Not the current list, nothing to do
                                return;
                        }

                        if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
                                // Playback has changed state
                                String state = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
                                intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);

                                // The STATE extra must be a PlaybackState name. A missing extra
                                // gives null and an unknown name is rejected, and either one makes
                                // valueOf throw.
                                final AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);

                                switch (stateValue) {
                                // Stopped resets the seek bar to 0, finding it first if needed,
                                // shows "0:00", shows play and stops blinking. The title is
                                // cleared unless it already reads no_track.
                                case Stopped:
                                        if (seekBar != null) {
                                                seekBar.setProgress(0);
                                        } else {
                                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                                                if (seekBar != null) {
                                                        seekBar.setProgress(0);
                                                }
                                        }
                                        setCurrentTimeText("0:00");

                                        updatePlayPauseButtons(false);
                                        stopBlinking();

                                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                                setTitleText("");
                                        }
                                        break;

                                // Paused keeps position and title, shows play, and starts blinking
                                // the time.
                                case Paused:
                                        updatePlayPauseButtons(false);
                                        startBlinking();
                                        break;

                                case Playing:
                                        // updatePlayerControls runs before the buttons are set, so
                                        // max, position and the one-second progress updates
                                        // restart with playback.
                                        updatePlayerControls();
                                        updatePlayPauseButtons(true);
                                        stopBlinking();
                                        break;

                                // Preparing shows the service's now-playing text at once, and
                                // shows pause so the user can stop a slow start. Position is reset
                                // because the new track has not begun.
                                case Preparing:
                                        if (audioService != null) {
                                                setTitleText(audioService.getNowPlayingText());
                                        }
                                        updatePlayPauseButtons(true);
                                        stopBlinking();

                                        if (seekBar != null) {
                                                seekBar.setProgress(0);
                                        }
                                        setCurrentTimeText("0:00");

                                        break;

                                default:
                                        break;
                                }
                                // Every state change redraws the rows, since each row shows its
                                // own play state.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        } else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
                                // Position updates are dropped until the seek bar has been looked
                                // up. The value is used both as seek-bar progress and, through
                                // TimeFormatter, as the time text.
                                if (seekBar != null) {
                                        int value = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
                                        seekBar.setProgress(value);
                                        setCurrentTimeText(TimeFormatter.format(value));
                                }
                        } else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
                                // An empty text shows no_track. While the player is stopped a
                                // non-empty text is shown only if the title currently reads
                                // no_track. Otherwise the title is blanked, which matches what the
                                // Stopped case left.
                                if (nowPlaying == null || nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.no_track);
                                } else if (audioService != null &&
                                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                                nowPlaying = "";
                                        }
                                }
                                setTitleText(nowPlaying);
                        } else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)) {
                        } else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
                                // Service errors replace the title with the message. A broadcast
                                // without a message changes nothing.
                                String s = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
                                if (s != null) {
                                        setTitleText(s);
                                }
                        }
                }

        }

        /**
         * Request code for the write-settings screen. It differs from the permission request codes
         * 1 to 3, so onActivityResult and onRequestPermissionsResult cannot confuse the two.
         */
        private static final int SETTINGS_PERMISSION_REQUEST = 50;
        /**
         * Preference keys for the mode names written by setRepeatMode and setShuffleMode.
         */
        private static final String REPEAT_MODE = "REPEAT_MODE";
        private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

        /**
         * Mode 0 is MODE_PRIVATE. This named file holds the modes, while getPreferences, used for
         * the list position, is a different per-activity file.
         */
        private SharedPreferences getSettings()
        {
                return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", 0);
        }

        /**
         * Reads the saved repeat mode, defaulting to OFF. Enum.valueOf never returns null, so the
         * fallback chain below runs only if getSettings returns null. A stored name that is not a
         * RepeatMode makes valueOf throw.
         */
        private Playlist.RepeatMode getRepeatMode()
        {
                Playlist.RepeatMode repeatMode = null;

                SharedPreferences settings = getSettings();
                if (settings != null) {
                        String s = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
                        repeatMode = Playlist.RepeatMode.valueOf(s);
                }
                if (repeatMode == null) {
                        // Fall back to the repeat mode used by the active playlist.
                        if (playlist != null) {
                                repeatMode = playlist.repeatMode;
                        } else if (audioService != null) {
                                repeatMode = audioService.getRepeatMode();
                        } else {
                                repeatMode = Playlist.RepeatMode.OFF;
                        }
                }

                return repeatMode;
        }

        /**
         * Same lookup for the shuffle mode, defaulting to SEQUENTIAL when nothing has been saved.
         */
        private Playlist.ShuffleMode getShuffleMode()
        {
                Playlist.ShuffleMode playlistMode = null;

                SharedPreferences settings = getSettings();
                if (settings != null) {
                        String s = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
                        playlistMode = Playlist.ShuffleMode.valueOf(s);
                }
                if (playlistMode == null) {
                        // Fall back to the shuffle mode used by the active playlist.
                        if (playlist != null) {
                                playlistMode = playlist.shuffleMode;
                        } else if (audioService != null) {
                                playlistMode = audioService.getShuffleMode();
                        } else {
                                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                        }
                }

                return playlistMode;
        }

        /**
         * A null TelephonyManager counts as a phone being present. Only PHONE_TYPE_NONE reports
         * that no telephony is available.
         */
        private boolean isTelephonyAvailable()
        {
                TelephonyManager pm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                return pm == null || pm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        /**
         * Stores the first fully visible row under listIndex, with 0 when no row is fully visible,
         * so updateList can scroll back. It also records the UI list's player state name and
         * current index, in this activity's own preferences.
         */
        private void savePosition()
        {
                if (layoutManager != null) {
                        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (index == RecyclerView.NO_POSITION) {
                                index = 0;
                        }
                        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                        if (prefs != null) {
                                SharedPreferences.Editor ed = prefs.edit();
                                if (ed != null) {
                                        final String KEY_LIST_INDEX = "listIndex";
                                        ed.putInt(KEY_LIST_INDEX, index);

                                        final String KEY_PLAYER_STATE = "playerState";
                                        final String KEY_CURRENT_TRACK = "currentTrack";
                                        if (playlist != null) {
                                                ed.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                                                ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                                        }
                                        ed.commit();
                                }
                        }
                }
        }

        /**
         * Shows the current playlist and handles the startup autoplay request. It creates the
         * adapter the first time and afterwards only swaps its list, then scrolls to the saved
         * row. Autoplay runs only when both the list and the player are present.
         */
        private void updateList()
        {
                if (recyclerView == null) {
                        return;
                }

                if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio364604));
                } else {
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                                adapter.setPlaylist(playlist);
                        }
                }

                // The row saved by savePosition is restored on every call, which is why the
                // refresh action saves the position before expanding.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                        final String KEY_LIST_INDEX = "listIndex";
                        int index = prefs.getInt(KEY_LIST_INDEX, 0);
                        if (layoutManager != null) {
                                layoutManager.scrollToPosition(index);
                        }
                }

                // Autoplay at startup if requested.
                if (playlist != null && audioService != null) {
                        // The requested track plays when the player is stopped, or paused on a
                        // different list. A player already playing, or paused on this same list,
                        // is left alone. autoPlayTrack is cleared in every case so it is tried
                        // only once.
                        if (autoPlayTrack >= 0) {
                                boolean sameList = playlist.matches(audioService.getPlaylist());
                                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                                        playTrack(autoPlayTrack);
                                }
                                autoPlayTrack = -1;
                        } else {
                                // Without a pending request, this return also skips clearing
                                // autoPlayPending, which is already false.
                                if (! autoPlayPending) {
                                        return;
                                }
                                boolean sameList = playlist.matches(audioService.getPlaylist());
                                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                                        playTrack(0);
                                }
                        }
                        autoPlayPending = false;
                }
        }

        /**
         * True only when both the player and the UI list exist and matches reports the service's
         * list as the same as this one. A null service list is passed to matches as it is.
         */
        private boolean isCurrentPlaylist()
        {
                boolean equals = false;
                if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        equals = playlist.matches(servicePlaylist);
                }
                return equals;
        }

        /**
         * Syncs seek bar, times, title and play/pause with the player. The seek bar is looked up
         * fresh each time. When no player is bound or it plays another list, the controls are
         * disabled and reset to 0:00 and no_track.
         */
        private void updatePlayerControls()
        {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null) {
                        if (audioService != null && isCurrentPlaylist()) {
                                seekBar.setEnabled(true);
                                if (audioService.hasTrack()) {
                                        seekBar.setMax(audioService.getDuration());

                                        // The title is rewritten only when no title view is
                                        // cached, no text was set, or the text is no_track, so an
                                        // error or other message already shown is kept.
                                        if (titleView == null ||
                                                statusText == null ||
                                                statusText.equals(getString(R.string.no_track))) {
                                                String title = audioService.getNowPlayingText();
                                                setTitleText(title);
                                        }

                                        String currentText = null;
                                        int position = audioService.getPosition();
                                        // A position of -1 means none is known, so the bar and
                                        // time show zero. The same -1 rule applies to the total
                                        // time below.
                                        if (position != -1) {
                                                seekBar.setProgress(position);
                                                currentText = TimeFormatter.format(position);
                                        } else {
                                                seekBar.setProgress(0);
                                                currentText = "0:00";
                                        }
                                        setCurrentTimeText(currentText);

                                        String totalText = null;
                                        int duration = audioService.getDuration();
                                        if (duration != -1) {
                                                totalText = TimeFormatter.format(duration);
                                        } else {
                                                totalText = "0:00";
                                        }
                                        setTotalTimeText(totalText);

                                        // One delayed update is scheduled here. progressUpdater
                                        // then reschedules itself while playing.
                                        if (audioService.isPlaying()) {
                                                // It's playing, so keep updating
                                                // periodically until it stops playing.
                                                seekBar.postDelayed(progressUpdater, 1000);
                                        }
                                } else {
                                        // Nothing loaded, so reset the seekbar thumb
                                        seekBar.setProgress(0);
                                }

                                // Enable seeking
                                SeekBar.OnSeekBarChangeListener listener =
                                        new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public void onProgressChanged (SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                                                        // Only user drags act. The player seeks only when it
                                                        // is on this list, but the time text follows the
                                                        // thumb in any case.
                                                        if (fromUser && audioService != null) {
                                                                if (isCurrentPlaylist()) {
                                                                        audioService.seekTo(progress);
                                                                }
                                                                String ts = TimeFormatter.format(progress);
                                                                setCurrentTimeText(ts);
                                                        }
                                                }

                                                @Override
                                                public void onStartTrackingTouch(SeekBar seekBar) {
                                                        // Not used
                                                }

                                                @Override
                                                public void onStopTrackingTouch(SeekBar seekBar) {
                                                        // Not used
                                                }
                                        };
                                seekBar.setOnSeekBarChangeListener(listener);
                                // The earlier check on this branch makes audioService non-null
                                // here.
                                updatePlayPauseButtons(audioService.isPlaying());
                        } else {
                                seekBar.setEnabled(false);
                                seekBar.setProgress(0);

                                updatePlayPauseButtons(false);
                                setCurrentTimeText("0:00");
                                setTotalTimeText("0:00");
                                setTitleText(getString(R.string.no_track));
                                stopBlinking();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        }
                }
        }

        /**
         * Refreshes position and time once per second. It reschedules itself only while the player
         * reports playing, and stops once the player stops or the seek bar reference is cleared,
         * as onStop does.
         */
        private Runnable progressUpdater = new Runnable() {
                @Override
                public void run() {
                        if (audioService != null) {
                                if (seekBar != null) {
                                        int position = audioService.getPosition();
                                        String currentText = null;
                                        if (position != -1) {
                                                seekBar.setProgress(position);
                                                currentText = TimeFormatter.format(position);
                                                setCurrentTimeText(currentText);
                                        } else {
                                                seekBar.setProgress(position);
                                                currentText = "0:00";
                                                setCurrentTimeText(currentText);
                                        }
                                        if (audioService.isPlaying()) {
                                                // Update again later, but only while
                                                // it's still playing
                                                seekBar.postDelayed(progressUpdater, 1000);
                                        }
                                }
                        }
                }
        };

        /**
         * Puts the UI list in the manager's static slot, then starts the SAVE action with the same
         * JSON file name used for loading. The slot must be set before startService, because the
         * service reads it from there.
         */
        private void savePlaylist()
        {
                // Save the playlist through the playlist manager service.
                Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.action.SAVE", null,
                        this, Audio364604_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364604_playlist.json");
                Audio364604_PlaylistManager.setLoadedPlaylist(playlist);
                startService(intent);
        }

        /**
         * Starts the PeriodicRunner. The visibility toggling itself lives in the runnable above.
         */
        private void startBlinking()
        {
                if (blinker != null) {
                        blinker.start();
                }
        }

        /**
         * Runs only once the time view is known. After stopping the runner the view is made
         * visible again, because a stop mid-cycle could otherwise leave it hidden.
         */
        private void stopBlinking()
        {
                // Stop blinking
                if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                }
        }

        /**
         * Both indicators come from the stored preferences, not from the service or the list.
         */
        private void updateModeIndicators()
        {
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Seeds the manager's static slot with an empty playlist carrying the key, source, modes
         * and id, then asks the manager to fill it from the four resource arrays and to save it
         * afterwards. Progress shows until PLAYLIST_EXPANDED or an EXPANDING error arrives.
         */
        private void expandPlaylist()
        {
                Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio364604_PlaylistManager.class);
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio364604/playlist_830305_710560_364604";
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name is the playlist id, the same id the directly built list receives
                // in onCreate.
                builder.id = getClass().getName();
                Audio364604_PlaylistManager.setLoadedPlaylist(builder.build());
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364604_track_files);
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364604_track_titles);
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364604_track_descriptions);
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364604_track_types);
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364604_playlist.json");
                intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(intent);
                startRefreshProgress();
        }

        /**
         * If the refresh item exists, the spinner layout is set as its action view now and the
         * pending flag is cleared. Otherwise the flag is left for onCreateOptionsMenu.
         */
        private void startRefreshProgress()
        {
                // Show progress now, or once the refresh menu item exists.
                boolean begin = true;
                if (refreshItem != null) {
                        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
                        begin = false;
                }
                refreshProgress = begin;
        }

        /**
         * Removes the spinner from the refresh item if there is one, and always clears the pending
         * flag so a later menu creation does not restart it.
         */
        private void stopRefreshProgress()
        {
                if (refreshItem != null) {
                        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
                }
                refreshProgress = false;
        }

        @Override
        public final void onItemClick(int position)
        {
                // Negative positions, such as a row no longer bound to the adapter, are ignored.
                if (position < 0) {
                        return;
                }
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
                return getString(R.string.Audio364604_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics()
        {
                return "Audio";
        }

        /**
         * The names of the parent activities come from a string-array resource.
         */
        @Override
        public String[] getParentClassNamesArray()
        {
                return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity()
        {
                return false;
        }

        @Override
        protected boolean isParentReachable()
        {
                return parentChecker.isReachable(this, "material");
        }

        /**
         * A running info task is cancelled with interruption, and the player reference is dropped
         * so no later callback reaches the service through this activity.
         */
        @Override
        protected void onDestroy()
        {
                if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                }
                gettingTrackInfo = null;
                audioService = null;

                super.onDestroy();
        }

        /**
         * A primary colour of -1 leaves the controls' background as it is. The text colour is
         * always passed on, and -1 again means "derive from the toolbar theme".
         */
        @Override
        protected void onToolbarSwatchReady(int primaryColor, int textColor)
        {
                // The swatch colour fills the controls bar that onCreate inflated from the stub.
                if (primaryColor != -1) {
                        swatchColor = primaryColor;
                        LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);
                        if (parent != null) {
                                parent.setBackgroundColor(swatchColor);
                        }
                }

                applyColors(textColor);
        }

        @Override
        protected void setContentView()
        {
                setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
                return false;
        }

        /**
         * Builds a row's context menu. The group id selects the action in onContextItemSelected
         * and the item id carries the row position. Groups are 6 info, 1 ringtone, 2 notification,
         * 3 alarm, 4 share, 14 play, 16 to 18 pause, stop and restart, and 11, 12, 13 and 19 for
         * downloads.
         */
        @Override
        public final void onCreateItemContextMenu(ContextMenu menu, int position)
        {
                if (playlist != null && playlist.isValidIndex(position)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                                menu.setHeaderTitle(item.title);
                                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                        } else {
                                menu.setHeaderTitle(R.string.audio_context_menu_title);
                        }
                        // The ringtone entry also needs telephony. The notification and alarm
                        // entries depend only on their own flags.
                        if (ringtoneAllowed && isTelephonyAvailable()) {
                                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                        }
                        if (notificationAllowed) {
                                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                        }
                        if (alarmAllowed) {
                                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                        }
                        if (shareAllowed) {
                                int groupId = 4;
                                int order = 0;
                                menu.add(groupId, position, order, R.string.audio_context_menu_share);
                        }
                        // The playback and cache entries that onContextItemSelected handles
                        // (groups 11 to 19).
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        // Pause, stop and restart are offered only for the track that is current
                        // in the player's own list.
                        if (isCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                        }
                        // Download entries only make sense for remote files that have an end, so
                        // live streams and local assets get none.
                        if (item != null && item.isRemote() && ! item.trackType.isLive()) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                        }
                }
        }

        /**
         * Handles toolbar items. The repeat and stop items are consumed here. The shuffle items
         * change the mode but leave handled false, so they are also passed to super, and its
         * result is returned.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                boolean handled = false;
                int stringResId = -1;
                Playlist.RepeatMode repeatMode = null;
                Playlist.ShuffleMode shuffleMode = null;

                switch (item.getItemId()) {
                // This item always shows the no_current_track toast.
                case R.id.goto_current_track:
                        stringResId = R.string.no_current_track;
                        Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                        handled = true;
                        break;
                // Share text, in order of preference: the player's now-playing text wrapped in
                // listening_to, plus the URI for a remote track. Next, the UI list's current track
                // through describeNowPlaying. Last, the listening_to text with the activity name.
                case R.id.share:
                        String statusText = "";
                        if (audioService != null && audioService.hasTrack()) {
                                String trackTitle = audioService.getNowPlayingText();
                                if (trackTitle != null && trackTitle.length() > 0 &&
                                        ! trackTitle.equals(getString(R.string.no_track))) {
                                        statusText = getString(R.string.listening_to, trackTitle);
                                }
                                AudioItem audioItem = audioService.getCurrentItem();
                                if (audioItem != null && audioItem.isRemote()) {
                                        if (statusText.length() > 0) {
                                                statusText += " ";
                                        }
                                        statusText += audioItem.uri;
                                }
                        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                                AudioItem track = playlist.getCurrentItem();
                                statusText = describeNowPlaying(track);
                        }
                        if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to,
                                        ActivityNames.getName(this, defaultArtRes));
                        }
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, statusText);
                        startActivity(share);
                        handled = true;
                        break;
                case R.id.refresh:
                        // Save the current list position so the list can scroll
                        // back into place after refreshing.
                        savePosition();
                        // The expanded list comes back through PLAYLIST_EXPANDED, and updateList
                        // then scrolls to the row saved just before.
                        expandPlaylist();
                        getEventName();
                        getActivityTitleForAnalytics();
                        handled = true;
                        break;

                case R.id.shuffle_mode_on:
                        shuffleMode =  Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, null);
                        break;
                case R.id.shuffle_mode_off:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, null);
                        break;

                // Repeat items act only when a list exists. Otherwise they fall through to super
                // unhandled.
                case R.id.repeat_mode_single:
                        if (playlist != null) {
                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                setRepeatMode(repeatMode, null);
                                handled = true;
                        }
                        break;
                case R.id.repeat_mode_all:
                        if (playlist != null) {
                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                setRepeatMode(repeatMode, null);
                                handled = true;
                        }
                        break;
                case R.id.repeat_mode_off:
                        if (playlist != null) {
                                repeatMode = Playlist.RepeatMode.OFF;
                                setRepeatMode(repeatMode, null);
                                handled = true;
                        }
                        break;
                case R.id.stop:
                        if (audioService != null) {
                                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
                        }
                        handled = true;
                        break;
                }

                if (! handled) {
                        if (super.onOptionsItemSelected(item)) {
                                return true;
                        } else {
                                return false;
                        }
                }

                return true;
        }

        /**
         * Marks the checkable sub-menu items that match the stored shuffle and repeat modes each
         * time the menu is about to show.
         */
        @Override
        public boolean onPrepareOptionsMenu(Menu m)
        {
                MenuItem item = m.findItem(R.id.shuffle_mode);
                if (item != null) {
                        SubMenu submenu = item.getSubMenu();
                        if (submenu != null) {
                                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                                if (item != null) {
                                        item.setChecked(true);
                                }
                        }
                }

                item = m.findItem(R.id.repeat_mode);
                if (item != null) {
                        SubMenu submenu = item.getSubMenu();
                        if (submenu != null) {
                                // OFF is the default, so any mode not matched below checks the
                                // "off" item.
                                int startId = R.id.repeat_mode_off;
                                switch (getRepeatMode()) {
                                case ONE_TRACK:
                                        startId = R.id.repeat_mode_single;
                                        break;
                                case ALL_TRACKS:
                                        startId = R.id.repeat_mode_all;
                                        break;
                                default:
                                        break;
                                }
                                item = submenu.findItem(startId);
                                if (item != null) {
                                        item.setChecked(true);
                                }
                        }
                }

                return super.onPrepareOptionsMenu(m);
        }

        /**
         * Request codes 1 to 3 are the sound types passed by requestStoragePermission. When the
         * grant succeeds, the matching sound is set for pendingTrackIndex. A denial or an empty
         * result does nothing, and the pending fields are cleared in every case.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
                switch (requestCode) {
                case 1:
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                        }
                        break;
                case 2:
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        }
                        break;
                case 3:
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                        }
                        break;
                default:
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        break;
                }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
        }

        /**
         * For expandable lists only: an EXPANDED status starts a fresh expansion and returns, a
         * SAVED status reloads the saved file with a 24-hour age limit, and any other status
         * leaves the list as it is.
         */
        @Override
        protected void onRestart()
        {
                super.onRestart();
                if (playlistExpandable) {
                        AdManager.resume();
                        PlaylistStatus status = Audio364604_PlaylistManager.readStatus(this);
                        if (status == PlaylistStatus.EXPANDED) {
                                expandPlaylist();
                                return;
                        }
                        if (status == PlaylistStatus.SAVED) {
                                // Reload if older than one day
                                loadPlaylist(86400000L);
                        }
                }
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
                super.onRestoreInstanceState(savedInstanceState);
        }

        @Override
        protected void onResume()
        {
                super.onResume();
        }

        @Override
        protected void onUserLeaveHint()
        {
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
                // The item id is the row position set in onCreateItemContextMenu. An id of -1 is
                // handed to super.
                int index = item.getItemId();
                if (index == -1) {
                        return super.onContextItemSelected(item);
                }
                switch (item.getGroupId()) {
                // Stores the track and shows the progress dialog. onPrepareDialog then starts the
                // right fetch for it.
                case 6:
                        if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                        trackItem.trackType.isLive();
                                        gettingTrackInfo = trackItem;
                                        showDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                        }
                        break;

                // Sound requests go through up to two grants: write-settings access first, then
                // external-storage permission, then the service. Example: without write access,
                // group 1 opens the settings screen, and onActivityResult resumes with
                // requestStoragePermission(1, index).
                case 1:
                        if (ringtoneAllowed) {
                                if (canWriteSettings()) {
                                        requestStoragePermission(1, index);
                                } else {
                                        requestWriteSettingsPermission(1, index);
                                }
                        }
                        break;
                case 2:
                        if (notificationAllowed) {
                                if (canWriteSettings()) {
                                        requestStoragePermission(2, index);
                                } else {
                                        requestWriteSettingsPermission(2, index);
                                }
                        }
                        break;
                case 3:
                        if (alarmAllowed) {
                                if (canWriteSettings()) {
                                        requestStoragePermission(3, index);
                                } else {
                                        requestWriteSettingsPermission(3, index);
                                }
                        }
                        break;
                case 4:
                        // Sends the track information in a text/plain message.
                        if (shareAllowed) {
                                Intent shareIntent = null;
                                if (playlist != null) {
                                        AudioItem trackItem = playlist.getItem(index);
                                        if (trackItem != null) {
                                                // describeNowPlaying always wraps its text in
                                                // listening_to, and the fallback below covers a
                                                // result that is still empty.
                                                String statusText = describeNowPlaying(trackItem);
                                                if (statusText.length() == 0) {
                                                        statusText = getString(R.string.listening_to,
                                                                ActivityNames.getName(this, defaultArtRes));
                                                }
                                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                shareIntent.setType("text/plain");
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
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
                        break;

                case 11:
                        if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null && trackItem.isRemote() && ! trackItem.trackType.isLive()) {
                                        // Download the file, then start the service with
                                        // the play intent once the download has finished.
                                        final int requestCode = IdGenerator.next();
                                        Playlist source = playlist;
                                        String title = trackItem.title;
                                        // The play intent the cache service fires after the
                                        // download. It carries the track index, this list's id,
                                        // the manager's action prefix and the title, so playback
                                        // can start with this activity gone.
                                        Intent intent2 = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        intent2.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", index);
                                        intent2.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                                        if (source != null) {
                                                intent2.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID",
                                                        source.id);
                                        }
                                        intent2.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio364604_PlaylistManager.getActionPrefix());
                                        if (title != null && ! title.isEmpty()) {
                                                intent2.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", title);
                                        }
                                        // A second PendingIntent lets the player reload this list
                                        // from the saved JSON file if it needs the tracks.
                                        Intent loadIntent = Audio364604_PlaylistManager.createLoadIntent(this,
                                                "Audio364604_playlist.json");
                                        intent2.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(),
                                                        loadIntent, 0));
                                        PendingIntent pendingIntent =  PendingIntent.getService(
                                                this, requestCode, intent2, 0);
                                        if (pendingIntent != null) {
                                                // pendingIntent will be fired afterward
                                                if (audioCacheService != null) {
                                                        audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                                } else {
                                                        Intent svcIntent = new Intent(
                                                                "com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(),
                                                                AudioCacheService.class);
                                                        svcIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", trackItem.uri);
                                                        svcIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                                                        svcIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", pendingIntent);
                                                        startService(svcIntent);
                                                }
                                                getEventName();
                                                getActivityTitleForAnalytics();
                                        } else {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                                // Returns without the analytics calls, after telling
                                                // the user the player could not be started.
                                                return true;
                                        }
                                }
                        }
                        break;
                case 12:
                        // Queue the item for download.
                        if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null && trackItem.isRemote() && ! trackItem.trackType.isLive()) {
                                        // Like group 11 but with no play intent and AUTOPLAY
                                        // false, sent to the bound service or as a DOWNLOAD
                                        // intent.
                                        if (audioCacheService != null) {
                                                audioCacheService.downloadSimple(trackItem.uri);
                                        } else {
                                                Intent svcIntent = new Intent(
                                                        "com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                                svcIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", trackItem.uri);
                                                svcIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
                                                startService(svcIntent);
                                        }
                                }
                        }
                        break;

                case 13:
                        // Cancelling needs the bound cache service. Without it the entry does
                        // nothing and still counts as handled.
                        if (playlist != null && audioCacheService != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                        audioCacheService.cancelDownload(trackItem.uri);
                                }
                        }
                        break;

                case 15:
                case 14:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                case 16:
                        // Pause only if the selected item is the current track of the current list.
                        if (audioService != null && playlist != null) {
                                boolean sameTrack = playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                                if (sameTrack) {
                                        // startIndex and autoStart are reset before the action, as
                                        // before every play, pause or stop request sent from this
                                        // activity.
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                                this, audioService.getClass());
                                        startService(intent);
                                }
                        }
                        break;
                case 17:
                        // Stop only if the selected item is the current track of the current list.
                        if (audioService != null && playlist != null) {
                                boolean sameTrack = playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                                if (sameTrack) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        Intent intent = new Intent(audioService.getStopAction(), null,
                                                this, audioService.getClass());
                                        startService(intent);
                                }
                        }
                        break;
                case 18:
                        // Rewind the track; if it is the current track, also seek the player.
                        if (audioService != null && playlist != null) {
                                // The current track of the player's list is rewound in the player
                                // and in the saved cache progress. Any other track only has its
                                // stored progress reset. The rows are redrawn when either
                                // happened.
                                boolean changed = false;
                                boolean sameTrack = playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                                if (sameTrack) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                        }
                                        changed = true;
                                } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(index), 0);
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

                case 19:
                        if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                        // Deletion goes to the bound service, or as a DELETE
                                        // intent when it is not bound.
                                        if (audioCacheService != null) {
                                                audioCacheService.deleteCached(trackItem.uri);
                                        } else {
                                                Intent svcIntent = new Intent(
                                                        "com.mivorio.dev710560.app830305.AudioCache.action.DELETE",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                                svcIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", trackItem.uri);
                                                startService(svcIntent);
                                        }
                                }
                        }
                        break;

                // Groups not created here belong to super's menus.
                default:
                        return super.onContextItemSelected(item);
                }

                return true;
        }

        @Override
        public void onBackPressed()
        {
                super.onBackPressed();
        }

        /**
         * Sets up the activity: it inflates the controls, wires buttons and the list, restores
         * saved state, reads the autoplay extra, and starts or resumes getting a playlist. The
         * list is built directly from the resource arrays, or requested from the playlist manager
         * when the track types call for expansion.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);

                broadcastManager = LocalBroadcastManager.getInstance(this);

                setToolbarTitle(R.string.Audio364604_activity_title);
                ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
                if (vs != null) {
                        // The stub is replaced by the controls layout. With NO_ID, -1, as inflated
                        // id, the inflated view keeps the id given in its own layout.
                        vs.setLayoutResource(R.layout.music_controls);
                        vs.setInflatedId(-1);
                        View v = vs.inflate();
                        if (v == null) {
                                vs.setVisibility(View.GONE);
                        }
                }

                if (playButton == null) {
                        playButton = (ImageButton)findViewById(R.id.play);
                }
                if (playButton != null) {
                        playButton.setOnClickListener(this);
                }

                if (pauseButton == null) {
                        pauseButton = (ImageButton)findViewById(R.id.pause);
                }
                if (pauseButton != null) {
                        pauseButton.setOnClickListener(this);
                }

                ImageButton b = (ImageButton)findViewById(R.id.prev);
                if (b != null) {
                        b.setOnClickListener(this);
                }

                b = (ImageButton)findViewById(R.id.next);
                if (b != null) {
                        b.setOnClickListener(this);
                }

                b = (ImageButton)findViewById(R.id.indicator_shuffle);
                if (b != null) {
                        b.setOnClickListener(this);
                }

                b = (ImageButton)findViewById(R.id.indicator_repeat);
                if (b != null) {
                        b.setOnClickListener(this);
                }

                // The layout must contain the recycler, because it is used here with no null
                // check.
                recyclerView = (RecyclerView)findViewById(R.id.recycler);
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

                // Read saved state
                boolean showTrackInfo = false;
                // Restored track-info state. A fetch that was in progress also counts as showing
                // info, which later makes the playlist reload with age 0.
                if (savedInstanceState != null) {
                        showTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
                        showingTrackInfo = showTrackInfo;
                        lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
                        gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
                        if (gettingTrackInfo != null) {
                                showTrackInfo = true;
                        }
                        trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
                        trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
                        trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
                        trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
                        trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
                        trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
                        trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);

                        statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
                        if (statusText != null) {
                                // The title comes back before any service connection, and
                                // updatePlayerControls keeps it unless it reads no_track.
                                setTitleText(statusText);
                        }
                        refreshProgress = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
                        refreshNeeded = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
                        playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
                }

                Intent intent = getIntent();
                if (intent != null) {
                        // -1 when the extra is absent, so autoplay runs only for launches that ask
                        // for it.
                        autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
                        intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
                }
                autoPlayPending = false;
                // If the manager is already loading, as after a configuration change, nothing new
                // is requested. The flags are recomputed only on a fresh start, and the spinner is
                // restored if an expansion is still running.
                if (! Audio364604_PlaylistManager.isLoading(this)) {
                        playlistExpandable = Playlist.isExpandable(this, R.array.Audio364604_track_types, R.array.Audio364604_track_files);
                        if (playlistExpandable) {
                                refreshNeeded = true;
                                // Reload if older than one day, or always while track info is shown
                                long maxAge = showingTrackInfo || showTrackInfo ? 0L : 86400000L;
                                loadPlaylist(maxAge);
                        } else {
                                // Non-expandable tracks are built in place from the four resource
                                // arrays, with the saved modes, and shown at once, with no round
                                // trip through the manager.
                                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                                builder.key = "Audio364604/playlist_830305_710560_364604";
                                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                                                R.array.Audio364604_track_files,
                                                R.array.Audio364604_track_titles,
                                                R.array.Audio364604_track_descriptions,
                                                R.array.Audio364604_track_types);
                                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                                trackBuilder.shuffleMode = getShuffleMode();
                                trackBuilder.repeatMode = getRepeatMode();
                                trackBuilder.id = getClass().getName();
                                playlist = trackBuilder.build();
                                updateList();
                        }
                } else {
                        if (savedInstanceState == null) {
                                // On a fresh start both flags take the same value. After
                                // recreation they keep what the bundle restored.
                                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Audio364604_track_types, R.array.Audio364604_track_files);
                        }

                        if (Audio364604_PlaylistManager.isExpanding(this)) {
                                startRefreshProgress();
                        }
                }

                // Control audio volume with volume buttons
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // Ad control
                AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

                // The rotation is read from the default display of the window service.
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                        displayRotation = display.getRotation();
                }

                // -1 derives the colours from the toolbar theme. onToolbarSwatchReady may apply
                // them again later with a real text colour.
                applyColors(-1);
        }

        /**
         * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, so
         * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
         */
        @Override
        protected Dialog onCreateDialog(int id)
        {
                switch (id) {
                case TRACK_INFO_DIALOG:
                        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                        return new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                // OK and cancel both clear showingTrackInfo, so a
                                                // recreated activity does not reopen the dialog.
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
                case GETTING_TRACK_INFO_DIALOG:
                        ProgressDialog progress = new ProgressDialog(this);
                        progress.setMessage(getString(R.string.getting_track_info));
                        progress.setIndeterminate(true);
                        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                        // Cancelling the progress dialog stops the fetch and
                                        // forgets the track. With no task running, the dialog just
                                        // closes.
                                        if (infoTask != null) {
                                                infoTask.cancel(true);
                                                infoTask = null;
                                                gettingTrackInfo = null;
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                }
                        });
                        return progress;
                default:
                        return super.onCreateDialog(id);
                }
        }

        /**
         * Inflates the options menu. The share item is pinned to the toolbar with its icon, and
         * the refresh item is kept only when refreshNeeded is set, in which case a pending spinner
         * is started now that the item exists.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.audio_list_options_menu, menu);
                if (shareMenuShown) {
                        MenuItem item = menu.findItem(R.id.share);
                        if (item != null) {
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                if (item != null) {
                                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                        item.setIcon(R.drawable.ic_share_black_24dp);
                                }
                        }
                } else {
                        menu.removeItem(R.id.share);
                }
                if (refreshNeeded) {
                        refreshItem = menu.findItem(R.id.refresh);
                        if (refreshProgress) {
                                startRefreshProgress();
                        }
                } else {
                        // Clearing refreshItem makes later spinner calls only flip the flag.
                        refreshItem = null;
                        menu.removeItem(R.id.refresh);
                }
                return super.onCreateOptionsMenu(inflater, menu, false);
        }

        @Override
        public void onDelayedAdLoad()
        {
                super.onDelayedAdLoad();
                // Reloads the ad into the same content layout used in onCreate.
                AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        }

        @Override
        protected void onPause()
        {
                super.onPause();
                // The list position is saved on every pause, so returning to the activity or
                // reloading the list restores the scroll.
                savePosition();
                retainingConfig = false;
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance()
        {
                // Flags that the activity is being kept across a configuration change. onPause
                // clears it again.
                retainingConfig = true;
                return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * Saves the track-info and refresh state under the EXTRA_ keys read back in onCreate. The
         * info dialog's scroll offset is taken from the live scroll view only while the dialog is
         * showing.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);

                if (gettingTrackInfo != null) {
                        outState.putParcelable(EXTRA_GETTING_TRACK_INFO, gettingTrackInfo);
                }
                outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
                outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
                if (showingTrackInfo && trackInfoView != null) {
                        View scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                                trackInfoScrollY = scroller.getScrollY();
                                outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
                        }
                }
                outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
                outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
                outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
                outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
                outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
                outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

                outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshProgress);
                outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, refreshNeeded);
                outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
                outState.putString(EXTRA_STATUS_TEXT, statusText);
        }

        /**
         * Runs before each show of a managed dialog. For the info dialog it fills the title and
         * shows each of the five sections, made of heading, divider and text, only when its text
         * is non-empty. For the progress dialog it starts the fetch that fits the track type.
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {
                super.onPrepareDialog(id, dialog);

                if (id == TRACK_INFO_DIALOG) {
                        if (showingTrackInfo && trackInfoView != null) {
                                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                                if (tv != null) {
                                        // An empty or null title shows the track_has_no_title
                                        // string instead of a blank.
                                        final String info = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                                trackInfoTitle : getString(R.string.track_has_no_title);
                                        tv.setText(info);
                                }
                                View h = trackInfoView.findViewById(R.id.artist_heading);
                                View l = trackInfoView.findViewById(R.id.artist_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                                        if (h != null) h.setVisibility(View.VISIBLE);
                                        if (l != null) l.setVisibility(View.VISIBLE);
                                        if (tv != null) {
                                                tv.setText(trackInfoArtist);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (h != null) h.setVisibility(View.GONE);
                                        if (l != null) l.setVisibility(View.GONE);
                                        if (tv != null) tv.setVisibility(View.GONE);
                                }

                                h = trackInfoView.findViewById(R.id.album_heading);
                                l = trackInfoView.findViewById(R.id.album_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                                        if (h != null) h.setVisibility(View.VISIBLE);
                                        if (l != null) l.setVisibility(View.VISIBLE);
                                        if (tv != null) {
                                                tv.setText(trackInfoAlbum);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (h != null) h.setVisibility(View.GONE);
                                        if (l != null) l.setVisibility(View.GONE);
                                        if (tv != null) tv.setVisibility(View.GONE);
                                }

                                h = trackInfoView.findViewById(R.id.year_heading);
                                l = trackInfoView.findViewById(R.id.year_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                        if (h != null) h.setVisibility(View.VISIBLE);
                                        if (l != null) l.setVisibility(View.VISIBLE);
                                        if (tv != null) {
                                                tv.setText(trackInfoYear);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (h != null) h.setVisibility(View.GONE);
                                        if (l != null) l.setVisibility(View.GONE);
                                        if (tv != null) tv.setVisibility(View.GONE);
                                }

                                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                                l = trackInfoView.findViewById(R.id.shoutcast_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                                        if (h != null) h.setVisibility(View.VISIBLE);
                                        if (l != null) l.setVisibility(View.VISIBLE);
                                        if (tv != null) {
                                                tv.setText(trackInfoShoutcast);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (h != null) h.setVisibility(View.GONE);
                                        if (l != null) l.setVisibility(View.GONE);
                                        if (tv != null) tv.setVisibility(View.GONE);
                                }

                                h = trackInfoView.findViewById(R.id.description_heading);
                                l = trackInfoView.findViewById(R.id.description_line);
                                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                                        if (h != null) h.setVisibility(View.VISIBLE);
                                        if (l != null) l.setVisibility(View.VISIBLE);
                                        if (tv != null) {
                                                tv.setText(trackInfoDescription);
                                                tv.setVisibility(View.VISIBLE);

                                                final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                                if (scroller != null) {
                                                        // The scroll is posted to the view's queue rather
                                                        // than applied at once, so it runs after the current
                                                        // pass. It is restored only when the description
                                                        // section is shown.
                                                        scroller.post(
                                                                new Runnable() {
                                                                        @Override
                                                                        public void run()
                                                                        {
                                                                                scroller.scrollTo(0, trackInfoScrollY);
                                                                        }
                                                                });
                                                }
                                        }
                                } else {
                                        if (h != null) h.setVisibility(View.GONE);
                                        if (l != null) l.setVisibility(View.GONE);
                                        if (tv != null) tv.setVisibility(View.GONE);
                                }
                        }
                } else if (id == GETTING_TRACK_INFO_DIALOG) {
                        final AudioItem trackItem = gettingTrackInfo;
                        if (trackItem != null) {
                                // Live streams get a stream-status query, unless the URL failed
                                // last time, in which case only the track's own information is
                                // shown.
                                if (trackItem.trackType.isLive()) {
                                        if (isNewBadHtml(trackItem.uri)) {
                                                gettingTrackInfo = trackItem;
                                                RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener() {
                                                        @Override
                                                        public void onResult(ShoutcastInfo info) {
                                                                showTrackInfo(trackItem, info);
                                                        }

                                                        // Codes -1 and -3: the server's page is no status
                                                        // line. onResult then shows the empty info.
                                                        @Override
                                                        public void onError(String url, int code) {
                                                                if (code == -1 || code == -3) {
                                                                        // Remembering the URL stops the next request for the
                                                                        // same stream from querying it again.
                                                                        lastBadHtml = url;
                                                                }
                                                        }
                                                };
                                                RemoteInfoTask task = new RemoteInfoTask(listener);
                                                infoTask = task;
                                                task.execute(new String[] { trackItem.uri });
                                                return;
                                        }
                                        // Show only the track's own information
                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                        return;
                                }
                                gettingTrackInfo = trackItem;
                                InfoListener listener = new InfoListener() {
                                        @Override
                                        public void onTrackInfo(TrackInfo info) {
                                                // Metadata result: the progress dialog is closed,
                                                // and the metadata title is used when non-empty,
                                                // else the item's title. The stream section is
                                                // cleared and the description comes from the item.
                                                infoTask = null;
                                                gettingTrackInfo = null;
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : trackItem.title;
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = trackItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                        }
                                };
                                // Bundled assets are read through an AssetFileDescriptor, with the
                                // list's folder as a path prefix. Example: folder "music" and URI
                                // "a.mp3" open "music/a.mp3", and an empty or null folder uses the
                                // URI as it is.
                                if (trackItem.isAsset()) {
                                        MetadataTask task = new MetadataTask(listener);
                                        infoTask = task;
                                        try {
                                                final String folderName = (playlist != null) ? playlist.folder : null;
                                                String filePath = trackItem.uri;
                                                if (folderName != null && ! "".equals(folderName)) {
                                                        filePath = folderName + "/" + filePath;
                                                }
                                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                                task.execute(new AssetFileDescriptor[] { afd });
                                                return;
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                                infoTask = null;
                                                gettingTrackInfo = null;
                                                if (handler != null) {
                                                        handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                                        applyTrackInfo(trackItem, ShoutcastInfo.empty());
                                                                        trackInfoScrollY = 0;
                                                                        showingTrackInfo = true;
                                                                        showDialog(TRACK_INFO_DIALOG);
                                                                }
                                                        });
                                                }
                                                return;
                                        }
                                }
                                // Every other track type has its metadata read from its URI by
                                // RemoteInfoLoader.
                                RemoteInfoLoader loader = new RemoteInfoLoader(listener);
                                infoTask = loader;
                                loader.execute(new String[] { trackItem.uri });
                                return;
                        }
                        // Without a track there is nothing to fetch, as after a restore with no
                        // pending item, so the progress dialog is removed.
                        if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                });
                        }
                }
        }

        /**
         * Binds the player if neither a binding nor a request exists, binds the cache service
         * every time, and registers each of the four local receivers once. The controls start in
         * their reset state until onServiceConnected fills them.
         */
        @Override
        protected void onStart()
        {
                super.onStart();
                streamMode = PodcastPreferences.getPlayerType(this);
                if (! serviceBound && ! bindRequested) {
                        bindRequested = true;
                        // The START action with player type 0 is used only for binding. Playback
                        // is requested later with the service's own play action.
                        Intent intent = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                // The result is kept so onStop unbinds only a binding the system accepted.
                cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
                // Each receiver is created only when its field is null. onStop unregisters them
                // and nulls the fields, so every start registers them again exactly once.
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
                        IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        filter.addAction("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        filter.addAction("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        filter.addAction("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        filter.addAction("com.mivorio.dev710560.app830305.Audio364604.PlaylistManager.broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistManagerReceiver = new PlaylistManagerReceiver();
                        if (playlistManagerReceiver != null) {
                                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
                        }
                }
                updatePlayerControls();
        }

        /**
         * Undoes onStart. It saves an expandable list unless a save is already running, cancels
         * the cache pass, unbinds both services, unregisters and drops the receivers, clears
         * cached views, and stops the spinner and the blinking.
         */
        @Override
        protected void onStop()
        {
                super.onStop();
                if (playlistExpandable && ! Audio364604_PlaylistManager.isSaving(this)) {
                        savePlaylist();
                }
                if (cacheTask != null) {
                        cacheTask.cancel(true);
                        cacheTask = null;
                }
                if (serviceBound || bindRequested) {
                        // A binding that was requested but never connected is unbound too, since
                        // the bindService call itself must be matched.
                        unbindService(playerConnection);
                        serviceBound = false;
                        bindRequested = false;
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
                // Dropping the seek bar also ends the progressUpdater loop, which stops
                // rescheduling once seekBar is null.
                titleView = null;
                seekBar = null;
                stopRefreshProgress();
                if (blinker != null) {
                        blinker.stop();
                }
                // Leaves the time visible, in case blinking stopped while it was hidden.
                if (currentTimeView != null) {
                        currentTimeView.setVisibility(View.VISIBLE);
                }
        }

        /**
         * Handles the control buttons. Play hands this list to the player and plays its current
         * index. Previous and next go to the player when it is on this list, otherwise they only
         * move the list's cursor. Shuffle toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
         * back to OFF, with a toast for each new mode.
         */
        @Override
        public void onClick(View v)
        {
                if (v != null) {
                        int id = v.getId();
                        if (id == R.id.play) {
                                if (audioService != null) {
                                        // Activate service and apply our playlist
                                        audioService.setPlaylist(playlist);
                                        // The list is handed over first, so the TRACK_INDEX sent
                                        // with the play action refers to this list. Without a list
                                        // the index is 0.
                                        audioService.startIndex = 0;
                                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                                this, audioService.getClass());
                                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                                        intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", index);
                                        intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                                        startService(intent);
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                }
                        } else if (id == R.id.pause) {
                                if (audioService != null) {
                                        startService(new Intent(audioService.getPauseAction(), null,
                                                this, audioService.getClass()));
                                }
                        } else if (id == R.id.stop) {
                                if (audioService != null) {
                                        startService(new Intent(audioService.getStopAction(), null,
                                                this, audioService.getClass()));
                                }
                        } else if (id == R.id.prev) {
                                // If this is the current list, activate the service's previous track;
                                // otherwise move the selection cursor back.
                                if (isCurrentPlaylist()) {
                                        // isCurrentPlaylist is true only with a bound player, so
                                        // the service reference is non-null here.
                                        startService(new Intent(audioService.getPrevAction(), null,
                                                this, audioService.getClass()));
                                } else if (playlist != null) {
                                        playlist.previous();
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                } else {
                                        int stringResId = R.string.error_no_playlist;
                                        String message = getString(stringResId);
                                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                        } else if (id == R.id.next) {
                                // If this is the current list, activate the service's next track;
                                // otherwise advance the selection cursor.
                                if (isCurrentPlaylist()) {
                                        startService(new Intent(audioService.getNextAction(), null,
                                                this, audioService.getClass()));
                                } else if (playlist != null) {
                                        // Advancing counts as a manual step, and only the
                                        // highlighted row changes because the player is not on
                                        // this list.
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                } else {
                                        int stringResId = R.string.error_no_playlist;
                                        String message = getString(stringResId);
                                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                                }
                        } else if (id == R.id.indicator_shuffle) {
                                Playlist.ShuffleMode shuffleMode =  getShuffleMode();
                                // Anything other than SEQUENTIAL switches back to SEQUENTIAL, so
                                // the button always flips between the two modes.
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                        final String message = getString(R.string.audio_shuffle_is_on);
                                        setShuffleMode(shuffleMode, message);
                                } else {
                                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                        final String message = getString(R.string.audio_shuffle_is_off);
                                        setShuffleMode(shuffleMode, message);
                                }
                        } else if (id == R.id.indicator_repeat) {
                                Playlist.RepeatMode repeatMode = getRepeatMode();
                                switch (repeatMode) {
                                        case OFF:
                                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                                String message = getString(R.string.repeating_current_song);
                                                setRepeatMode(repeatMode, message);
                                                break;
                                        case ONE_TRACK:
                                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                                message = getString(R.string.repeating_all_songs);
                                                setRepeatMode(repeatMode, message);
                                                break;
                                        case ALL_TRACKS:
                                                repeatMode = Playlist.RepeatMode.OFF;
                                                message = getString(R.string.repeat_is_off);
                                                setRepeatMode(repeatMode, message);
                                                break;
                                        default:
                                                break;
                                }
                        }
                }
        }


}
