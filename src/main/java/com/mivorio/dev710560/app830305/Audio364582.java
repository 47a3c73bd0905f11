/*
 * Runs an audio player screen. It builds a playlist from resources or gets one from
 * Audio364582_PlaylistManager, lists it in a RecyclerView, and drives AudioService with
 * startService intents while staying bound to it to read its state. Inner receivers, registered in
 * onStart and removed in onStop, follow local broadcasts from the player, cache and playlist
 * services, and CacheUpdateTask reconciles each track's cache status off the main thread. Shuffle
 * and repeat modes live in shared preferences and are read back whenever needed. Context-menu
 * actions set sounds through a permission flow, share, download, or open a track-info dialog whose
 * state survives recreation through the saved bundle.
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
 * One instance serves as the click listener for the control buttons and as the adapter's
 * item-click and context-menu callback; onCreate and setupPlaylistView pass this instance to the
 * views and to the PlaylistAdapter.
 */
public class Audio364582 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemContextMenuListener,
               PlaylistAdapter.ItemClickListener {
    /**
     * Handed to the cache service's setCurrent as soon as the cache connection is up, before
     * loadCache reads Audio364582_cache.dat.
     */
    public static final String AUDIO_CACHE_NAME = "audio_cache.dat";
    /**
     * File name sent to the playlist manager with every load, save and expand request, and to
     * createLoadIntent for the reload that the download-and-play action attaches.
     */
    public static final String PLAYLIST_FILENAME = "Audio364582_playlist.json";

    /**
     * Keys in the activity's own preferences (getPreferences(0)). savePlaybackState writes all
     * three, and setupPlaylistView reads the scroll index back to restore the list position.
     */
    private static final String lastScrollIndex = "listIndex";
    private static final String lastTrack = "currentTrack";
    private static final String lastState = "playerState";
    /**
     * Keys in the PREFS_NAME file holding the enum name of the shuffle and repeat mode.
     * getShuffleMode and getRepeatMode turn them back with valueOf, so a stored name that is not
     * an enum constant makes those calls throw.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Named preference file opened by getPrefs. The shuffle and repeat modes go here, while the
     * scroll and track keys go to getPreferences(0).
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app830305.AudioActivity";

    /**
     * Bundle keys for the track-info dialog contents, written in onSaveInstanceState and read back
     * in onCreate, so a recreated activity can show the same text and scroll position.
     */
    private static final String TRACK_INFO_SAVE_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SAVE_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_SAVE_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_SAVE_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SAVE_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SAVE_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SAVE_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml, so a station URL that failed once is still skipped by
     * hasChangedHtml after recreation.
     */
    private static final String SAVE_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Bundle keys for the refresh-progress flags, restored in onCreate before the options menu is
     * built.
     */
    private static final String SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Dialog ids for showDialog. onCreateDialog builds each one; onPrepareDialog fills the info
     * dialog, or for the wait dialog starts the lookup for pendingItem.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_WAIT_DIALOG = 3;

    /**
     * Bundle keys for playlistExpandable and the title text, both restored in onCreate.
     */
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATUS_TEXT = "StatusText";

    /**
     * Theme attribute that applyToolbarTheme resolves to find the toolbar theme. Its text color is
     * the fallback primary color and the base for the secondary one.
     */
    private static final int TOOLBAR_THEME_REFERENCE_ATTR = R.attr.toolbar_theme;

    /**
     * One day: 1000 ms x 60 x 60 x 24 = 86,400,000 ms, computed in long because of the 1000L
     * factor. Used as the maximum age of a saved playlist that loadPlaylistIfStale may reuse.
     */
    private static final long DAY_MILLISECS = 1000L * 60 * 60 * 24;

    /**
     * Context-menu entries carry one of these values as their group id and the playlist position
     * as their item id. onContextItemSelected switches on the group and reads the position from
     * the item id.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_CACHE_PLAY = 11;
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_REMOVE = 13;
    private static final int MENU_ITEM_CLICK = 14;
    private static final int MENU_ITEM_STATION = 15;
    private static final int MENU_ITEM_TRACK_PAUSE = 16;
    private static final int MENU_ITEM_TRACK_STOP = 17;
    private static final int MENU_ITEM_TRACK_RESTART = 18;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_DELETE = 19;

    // Request codes for the WRITE_EXTERNAL_STORAGE permission, one per sound type
    private static final int REQUEST_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_REQUEST_ALARM = 3;
    // Result code of the WRITE_SETTINGS system screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean featureEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Several methods
     * compare it with the no_track string to decide whether a new title may overwrite it, and it
     * is saved across recreation.
     */
    private String statusText;

    private boolean progressPending; // true when the refresh progress has to be shown once the action is ready
    /**
     * When false, onCreateOptionsMenu removes the refresh item and clears refreshItem, so no
     * refresh progress can be shown.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources need expanding by the playlist manager rather than a direct
     * build. In that case onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Playlist on screen. It starts null and is replaced by a resource build in onCreate, by the
     * manager's playlist in PlaylistManagerReceiver, or by the service's own instance when
     * onServiceConnected finds a matching one.
     */
    private Playlist playlist;

    /**
     * The refresh menu item, kept only while refreshNeeded is true. showRefreshProgress places the
     * progress view on it, or defers through progressPending while it is still null.
     */
    private MenuItem refreshItem;

    // Builds the "listening to" text from the title, the extra item details and, for remote items, the URI.
    private String describeItem(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean album_present = (album != null && album.length() > 0);
                boolean artist_present = (artist != null && artist.length() > 0);
                boolean year_present = (year != null && year.length() > 0);
                // Details go in parentheses after the title in album, artist, year order,
                // separated by commas, with blank fields skipped. Example: title Song, no album,
                // artist Band, year 1999 gives Song (Band, 1999).
                if (album_present || artist_present || year_present) {
                    String append = title + " (";
                    if (album_present) {
                        append += album;
                        if (artist_present) {
                            append += ", " + artist;
                        }
                        if (year_present) {
                            append += ", " + year;
                        }
                    } else if (artist_present) {
                        append += artist;
                        if (year_present) {
                            append += ", " + year;
                        }
                    } else if (year_present) {
                        append += year;
                    }
                    append += ")";
                    title = append;
                }
                // Remote items also name their URI after a space; local items show the decorated
                // title alone.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        listeningTo = title + " ";
                    } else {
                        listeningTo = title;
                    }
                    listeningTo += item.uri;
                } else {
                    listeningTo = title;
                }
            } else {
                // Without a title the URI stands in. With neither, the argument stays empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    String desc = item.uri;
                    listeningTo = desc;
                }
            }
        }
        // The text goes through the listening_to format string on every path, including when
        // listeningTo is empty or the item is null.
        return getString(R.string.listening_to, listeningTo);
    }

    // Requests the WRITE_EXTERNAL_STORAGE permission at runtime; once it is available the item is set as a sound.
    private void startSavePermissionFlow(final int requestCode, final int param) {
        // The type and position are stored before any dialog, because the grant arrives later in
        // onRequestPermissionsResult, which reads pendingPermissionTrack rather than this
        // parameter.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = param;
        // Check if the WRITE_EXTERNAL_STORAGE permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // WRITE_EXTERNAL_STORAGE permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system advises a rationale, an explanation dialog comes first and only
                // its OK button issues the request. Cancel or dismissal clears the pending pair to
                // -1, the value onActivityResult treats as nothing pending.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio364582.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale needed: ask directly with requestCode as the request code, so the
                // result lands in the matching case of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // WRITE_EXTERNAL_STORAGE permission is already available.
            switch (requestCode) {
                // Request codes 1 to 3 map to the ringtone, notification and alarm types. Any
                // other code does nothing here but still clears the pending pair.
                case REQUEST_PERMISSION_REQUEST_RINGTONE:
                    setItemAsSound(param, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_REQUEST_NOTIFICATION:
                    setItemAsSound(param, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_REQUEST_ALARM:
                    setItemAsSound(param, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * staleFactor is sent as the maximum age in ms of a saved playlist that may be reused.
     * onCreate passes a day on a fresh start and 0 when dialog state is being restored, and
     * onRestart passes a day. A PLAYLIST_NOT_LOADED answer makes PlaylistManagerReceiver fall back
     * to expandPlaylist.
     */
    private void loadPlaylistIfStale(long staleFactor) {
        // Start the playlist load service; it broadcasts when it is done.
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.action.LOAD",
                null, this, Audio364582_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Maximum age of an existing playlist that may be reused
        loadPlaylistIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", staleFactor);
        startService(loadPlaylistIntent);
    }

    /** The fetch is over: the running task and the pending item are cleared. */
    void hideTrackInfoLoading() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Common method to show track info dialog (when the info
     * arrives from either a stream or an asset file type).
     * 
     * item - the item that spawned this request (must not be null)
     * result - the track information 
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // The task and pending item are cleared at once on the calling thread, so a save that
        // happens before the posted work runs no longer records a lookup in progress.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to handler, which was created during construction on the
            // activity's thread, so it runs there whatever thread called this. Nothing is shown if
            // handler is null.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The wait dialog is removed rather than dismissed, so the next showDialog for
                    // it builds a fresh one through onCreateDialog.
                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by reference. Anything else that is non-null
                    // is shown as station statistics.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes below the station title after a blank line:
                        // item Radio One with song Tune gives Radio One, two line separators, then
                        // Tune.
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                            ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // A non-zero status is shown as online.
                        shoutcast = getString((result.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        // Each statistic is a formatted resource string on its own line after the
                        // status line: current with unique listeners, peak, maximum, then bitrate.
                        shoutcast += lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those are cleared. The scroll
                    // restarts at the top, and showingTrackInfo makes onPrepareDialog fill the
                    // views.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(item.uri);
                }
                
            });
        }
    }

    /**
     * SHUFFLE only retints the present drawable with primaryColor. SEQUENTIAL and any other mode
     * reset the shuffle drawable and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Applies the shuffle mode to the local playlist and to the service's playlist, if attached.
    private void setShuffleMode(Playlist.ShuffleMode mode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local list at once; turning it off only changes the
            // mode field and keeps the present order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list gets the same mode. When hasSameOrder reports that it already has the
        // local list's order, which includes the case where onServiceConnected made them the same
        // object, it is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean currentList = false;
                if (playlist != null) {
                    currentList = servicePlaylist.hasSameOrder(playlist);
                }
                if (!currentList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Remember this mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode, which reads this preference on
                // each call, sees the new value at once.
                editor.commit();
            }
        }
        // The options menu passes null here, so only the toolbar toggle shows a toast.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The default label sits before OFF, so any unexpected mode is drawn like OFF. ONE_TRACK uses
     * the repeat-one icon, and only OFF uses secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                default:
                case OFF:
                    repeat.setImageDrawable(this.getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Applies the repeat mode to the service and the local playlist.
    private void setRepeatMode(Playlist.RepeatMode mode, String s) {
        // The service gets the mode through its setter and the local list through its field; each
        // is updated even when the other is absent.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Remember this mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void showWhenLoaded(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // checkState runs before any of the isEqualTo or matches comparisons below.
                Playlist.checkState();
                // Both receivers assign playlist to the new list before calling, so this compares
                // the service's list with the new one. A service list that differs from it and
                // does not match it hits the early return, and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current index only if it still points at the item the
                    // service holds as current. Otherwise look that item up in the new list, first
                    // with indexOf and then with indexOfUri on its URI; with no current item the
                    // index becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state. When the service had no
                // list at all this step is skipped, but the list is still handed over below.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False for a null URL or for the one last reported failing in lastBadHtml; onPrepareDialog
     * then skips the network lookup for that station.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A cached name counts only while the cache service is bound and the file at its cached path
     * exists; a null or empty name gives false.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Passed to ActivityNames.getName to build the fallback share text when no track can be
     * described.
     */
    int viewId = -1;
    /**
     * Created during construction, so it posts to the thread that built the activity;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the info dialog is meant to be up. OK or cancel clear it, and onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, set by showTrackInfo or by the listener callbacks and saved
     * in the bundle; onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
     * a lookup was under way, and onPrepareDialog reads it to start the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup. Cancelling the wait dialog and onDestroy cancel it, and showTrackInfo and
     * hideTrackInfoLoading clear it when done.
     */
    Cancelable infoTask;
    /**
     * URL whose station lookup last failed; hasChangedHtml compares against it. volatile makes a
     * write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the info dialog, inflated by onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so it stays null until that dialog is first
     * built.
     */
    private View trackInfoView;
    private boolean autoPlayFirst;
    /**
     * Position to play once, taken from the launching intent's AutoPlayTrack extra; -1 means none.
     * onServiceConnected or setupPlaylistView consumes it and resets it to -1, so a later bind
     * does not replay it.
     */
    private int autoPlayTrack = -1;

    private PlayerType preferenceMode = PlayerType.STREAM;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;

    /**
     * Set when the player connection delivers the service and cleared on disconnect or in onStop.
     * While it is false, playTrackAt binds again.
     */
    private boolean serviceBound;
    /**
     * Null until the first connection and again after onDestroy; commands check it before use.
     */
    private AudioService audioService;

    private ServiceConnection playerConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, 
            IBinder service) {
            // The binder is this app's ServiceBinder. serviceRef.get() may yield null, which the
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder)service;
            // Service should already be started by caller
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, so they reflect the service's state even when the
            // playlist work below is skipped.
            updateControls();
            if (audioService != null) {
                // A service paused on this playlist restarts the blinking time text, which onStop
                // had stopped.
                if (isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // If the service already has an active playlist, it's the most up to date
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that matches ours, adopt the
                // service's instance so both share one object and the adapter shows it. A
                // non-matching list is left playing untouched. An empty or missing service list is
                // replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track from the launching intent wins over autoPlayFirst. Both flags are reset,
                // so the next bind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode consult first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, 
            IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Service should already be started by caller
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Order matters: the current cache name is set and the cache file loaded before
            // runCacheUpdate reconciles the tracks' statuses against them.
            cacheService.setCurrent(AUDIO_CACHE_NAME);
            cacheService.loadCache("Audio364582_cache.dat");
            runCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
           cacheServiceBound = false;
           // Dropping pendingRequest here means a request waiting on the cache is forgotten
           // together with the connection.
           pendingRequest = null;
        }
    };

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColorAttrVal;

    /**
     * Toggles the current-time view each time it runs, which makes the time blink while paused.
     * stopTitleBlink halts it and leaves the view visible.
     */
    private PeriodicRunner titleBlinker;

    private boolean titleVisible = false;

    /**
     * Refreshes the seek bar and time text and reschedules itself every 1000 ms while the service
     * is playing; updateControls posts the first run.
     */
    private Runnable progressUpdater;

    private CacheCallbacks pendingRequest;

    /**
     * The two runnables are built here because they reach the activity's fields through the
     * enclosing instance.
     */
    public Audio364582() {
        titleBlinker = new PeriodicRunner(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleVisible
                            ? View.VISIBLE
                            : View.INVISIBLE);
                        // titleVisible starts false, so the first run hides the time and the next
                        // run shows it again.
                        titleVisible = !titleVisible;
                    }
                }
            });
        progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null && seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means none is known; the bar gets -1 and the text shows
                    // 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    // The loop ends by itself once playback stops running; updateControls starts
                    // it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000 /* ms */);
                    }
                }
            }
        };
    }

    /**
     * The view is looked up lazily and then cached. Unlike the seek bar and the title view, onStop
     * does not clear it.
     */
    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * Finds the seek bar again if onStop dropped it, then zeroes the bar and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Produces audio_event by lowercasing Audio and appending _event.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() +
                "_" + "event");
    }

    /**
     * Only the three RingtoneManager types have a name. Any other value throws
     * IllegalArgumentException, so callers pass only those.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(resId);
        return name;
    }

    /**
     * Marks the position current in the local list, then asks the service to play it. Nothing is
     * sent when the adapter has no item at that position or the service is not connected yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist before the PLAY intent, so TRACK_INDEX, the
                // adapter position, indexes into it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
                playIntent.putExtra(
                    "com.mivorio.dev710560.app830305.extra.TRACK_INDEX",
                    position);
                startService(playIntent);
                // Clearing the cached title view makes updateControls treat the title as unset and
                // write the now-playing text.
                trackTitleView = null;
                // If the connection is not up yet, bind again so that onServiceConnected refreshes
                // the controls; otherwise refresh them now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and asks for its current index, or 0 without a
            // playlist. PLAYER_TYPE 0 matches the value sent when binding in onStart.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    playIntent.putExtra(
                        "com.mivorio.dev710560.app830305.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex()
                         : 0));
                    playIntent.putExtra(
                        "com.mivorio.dev710560.app830305.extra.PLAYER_TYPE",
                        0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise they just move the local selection and redraw the list, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                        audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Do not play.
                } else {
                    // No playlist to operate on
                    Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Do not play.
                } else {
                    // No playlist to operate on
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text of the current one instead
     * of queueing another.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * Icon and text tints, replaced by applyToolbarTheme. The indicators use primaryColor for an
     * active mode and secondaryColor otherwise.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Called when the toolbar tint and swatch colors are known.
     * NOTE: the colorLight and swatchColor parameters will be -1 if there was an error generating the palette.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorLight) {
        // A valid swatch becomes the background of the music controls. colorLight goes to
        // applyToolbarTheme even when it is -1, and there -1 means falling back to the theme's
        // text color.
        if (swatchColor != -1) {
            toolbarColorAttrVal = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColorAttrVal);
            }
        }
        applyToolbarTheme(colorLight);
    }

    /**
     * Base -1 means no palette color: primary comes from the toolbar theme's text color, or keeps
     * its previous value if the theme attribute cannot be resolved. Secondary starts equal to
     * primary and is derived from the theme when the theme resolves.
     */
    private void applyToolbarTheme(int baseColor) {
        // Compute primary and secondary color
        if (baseColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, TOOLBAR_THEME_REFERENCE_ATTR);
            if (toolbarThemeResId != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResId));
                primaryColor = baseColor;
            }
        } else {
            primaryColor = baseColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, TOOLBAR_THEME_REFERENCE_ATTR);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getTheme(this, toolbarThemeResId), primaryColor);
        }
        // Play, pause, prev, next and the title and time texts take primaryColor. Shuffle and
        // repeat take secondaryColor until updateShuffleIndicator or updateRepeatIndicator retints
        // them for the active mode.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist replaces the one
     * on screen, a failed load falls back to expansion, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no list, or its
                // list matches the one being replaced. In that case the service is switched to the
                // new list below.
                boolean setCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null
                            ? servicePlaylist.matches(playlist)
                            : true) {
                        setCurrent = true;
                    }
                }
                // Modes are read from the preferences first, so the loaded list takes the stored
                // settings rather than its own.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager hands over the list through its static current playlist, not through
                // the intent.
                Playlist networkPlaylist = Audio364582_PlaylistManager.getCurrentPlaylist();
                if (networkPlaylist != null) {
                    playlist = networkPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    showWhenLoaded(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved again with the preferred modes. The expanded
                    // branch below does not save here; the expand request already carries
                    // SAVE_AFTER_EXPANDING true.
                    savePlaylist();
                    // If it was playing the current list before, switch to the new one
                    if (setCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Force right status for play/pause buttons.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that could not be loaded is rebuilt from the resources by
                // expandPlaylist, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null
                            ? servicePlaylist.matches(playlist)
                            : true) {
                        setCurrent = true;
                    }
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist networkPlaylist = Audio364582_PlaylistManager.getCurrentPlaylist();
                if (networkPlaylist != null) {
                    playlist = networkPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    showWhenLoaded(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress ends after an expansion broadcast even when no playlist came with
                // it.
                hideRefreshProgress();
            } else if ("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs an action: it ends the progress that expandPlaylist
                    // started.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cache downloads and deletions change what is on disk, so each such broadcast reruns the
     * reconciliation.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            runCacheUpdate();
        }
    }

    /**
     * Starts a CacheUpdateTask in place of any one still running.
     */
    private void runCacheUpdate() {
        // The old task is cancelled before a new one starts. Its loop checks isCancelled, and a
        // cancelled task does not reach onPostExecute, so only the newest task's result redraws
        // the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Mirrors the player service's broadcasts in the controls, but only while the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing = isPlayingCurrentPlaylist();
            if (!playing) {
                // Events for another playlist are ignored
                return;
            }
            if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                // STATE carries an enum name; a missing or unknown value makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing shows the new title and the pause button, and zeroes the progress
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows no_track. For example,
                    // statusText Song A becomes an empty title, while a no_track title is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        String noTrackMsg = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackMsg)) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads duration, title and position through updateControls, which
                    // also restarts the progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and makes the time text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change, whichever case ran.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates also arrive as broadcasts; each one moves the bar and the
                    // time text directly.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped, unless the title currently shows no_track, in which case the new text
                // replaces it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            String noTrackMsg = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrackMsg)) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle((text));
            } else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next title update overwrites it.
                String message = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Display temporarily in title
                    setTrackTitle((message));
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app830305.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the current playlist to the playlist manager to be saved.
    private void savePlaylist() {
        Intent saveServiceIntent = new Intent("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.action.SAVE",
                null, this, Audio364582_PlaylistManager.class);
        saveServiceIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list itself goes through the manager's static current playlist; the intent carries
        // only the file name.
        Audio364582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveServiceIntent);
    }

    /**
     * Receivers are created and registered in onStart only while these fields are null, and onStop
     * unregisters them and sets the fields back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it
     * afterwards. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR answer, and the
     * refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent playlistServiceIntent = new Intent(
                "com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio364582_PlaylistManager.class);

        // An empty list with this screen's key, id and current modes is installed as the manager's
        // current playlist first; the intent then carries only resource ids and flags.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio364582/playlist_830305_710560_364582";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, which the download-and-play action sends as
        // PLAYLIST_ID.
        builder.id = getClass().getName();

        Audio364582_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistServiceIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio364582_track_files);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio364582_track_titles);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio364582_track_descriptions);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio364582_track_types);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistServiceIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistServiceIntent);

        showRefreshProgress();
    }

    /**
     * Before the options menu exists there is no refresh item, so the request is kept in
     * progressPending, and onCreateOptionsMenu applies it once the item is created.
     */
    private void showRefreshProgress() {
        boolean defer = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            defer = false;
        }
        progressPending = defer;
    }

    /**
     * Clears the progress view and any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position and handles any pending auto-play.
     */
    void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio364582);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll index comes from the activity's own preferences, where savePlaybackState
        // stored the first fully visible row; it is 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int lastItem = prefs.getInt(lastScrollIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastItem);
            }
        }
        if (playlist != null) {
            // Auto-play needs the service. It starts only when the service is stopped, or paused
            // on a different list; a service paused on this list keeps its track.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingNewPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !playingNewPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without a requested track and without autoPlayFirst there is nothing to
                    // start.
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean playingNewPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !playingNewPlaylist)) {
                        playTrackAt(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The stored preference wins, and with no stored value the default SEQUENTIAL name is parsed.
     * The playlist and the service are consulted only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup as getShuffleMode, using REPEAT_MODE and defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Get the preferences shared by all audio activities
     * @return the preferences
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs
            = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Runs only with a layout manager. When no row is fully visible the position is -1 and 0 is
     * stored instead; the player state and current index are written only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(lastScrollIndex, firstItem);
                    if (playlist != null) {
                        editor.putString(lastState, playlist.playerState.name());
                        editor.putInt(lastTrack, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing true if playback is running; only counts while the service plays this playlist
     */
    private void updatePlayPauseButtons(boolean playing) {
        // playing is forced false when the service is not on this playlist, so another list
        // playing still shows the play button. When both buttons are found, exactly one is visible
        // afterwards.
        playing = playing
            && isPlayingCurrentPlaylist();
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
     * Determines whether the service is currently running a playlist and this is it. Do NOT confuse this with whether the service is playing at all!
     *
     * @return true if the service holds the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        // False whenever the service or the playlist is null; otherwise Playlist.matches against
        // the service's list decides.
        result = (audioService != null
            ? (playlist != null
                ? playlist.matches(audioService.getPlaylist())
                : false)
            : false);
        return result;
    }

    /**
     * Set when a bind is requested, before the connection arrives, so onStop unbinds even a
     * connection still pending and onStart does not request a second bind.
     */
    private boolean bindRequested;

    /**
     * Undoes the work of onStart: saves an expandable list, cancels the cache task, unbinds both
     * services, unregisters the receivers and stops the blinking. Setting each receiver back to
     * null lets onStart register a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved only when isBusy reports that the manager is idle.
        if (playlistExpandable) {
            if (!Audio364582_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Either flag is enough to unbind, because bindService was called as soon as the request
        // flag was set.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // onServiceConnected restarts the blink after the next bind if playback is still paused.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // stopTitleBlink also makes the time visible again, but only when the view is cached; the
        // direct stop above covers the case where it is not.
        stopTitleBlink();
        // Dereference some controls
        trackTitleView = null;
        // The seek bar is dropped, so resetProgress looks it up again after a restart.
        seekBar = null;
        // This also clears progressPending; after a restart the progress shows again only when a
        // new expansion starts.
        hideRefreshProgress();
    }

    /**
     * Marks that a configuration change is taking place.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while a lookup runs, and onCreate treats its presence as
     * restoring. The scroll offset is read live from the dialog, and only while the dialog is
     * shown; otherwise no scroll key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO,
                    pendingItem);
        }
        outState.putString(SAVE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SAVE_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_SAVE_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_SAVE_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_SAVE_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_SAVE_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SAVE_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_SAVE_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Stores the pending type and position, then explains why writing settings is needed. OK opens
     * the system write-settings screen for this package, and onActivityResult then continues with
     * the storage permission flow; cancel or dismissal clears the pending pair.
     */
    private void startWriteSettingsFlow(final int requestCode, final int param) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = param;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * Only the write-settings screen is handled. If writing is now allowed and a request is
     * pending, the storage flow resumes with the stored type and position; otherwise the pending
     * pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean writeAllowed = canWriteSettings();
                if (writeAllowed) {
                    if (pendingPermissionType != -1
                            && pendingPermissionTrack != -1) {
                        // Settings may be written, continue with the storage permission
                        startSavePermissionFlow(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For codes 1 to 3, an empty or denied result does nothing, and a grant uses the stored
     * position rather than anything in the result. Unknown codes go to the superclass. The pending
     * pair is cleared afterwards on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable list the manager's saved status selects the refresh: EXPANDED expands
     * again, SAVED reloads a list up to a day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio364582_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DAY_MILLISECS);
            }
        }
    }

    /**
     * Re-reads the seek bar on each call. While the service plays this playlist the bar is enabled
     * and, for a loaded track, gets the duration, position and times, and the progress loop starts
     * if playing. Otherwise the bar is disabled and the times, title and list reset.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is rewritten only when no title view is cached, no text is set, or
                    // it shows no_track. For example, a no_track title becomes the now-playing
                    // text, while Song A with a cached view stays.
                    if (trackTitleView == null || statusText == null || statusText.equals( getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        String currentTimeText = TimeFormatter.format(currentTime);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 from getDuration means unknown and shows 0:00.
                    if (totalTime != -1) {
                        String totalTimeText = TimeFormatter.format(totalTime);
                        setTotalTimeText(totalTimeText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000 /* ms */);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags count: they
                // seek only while the service still plays this playlist, but the time text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, 
                                      int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The list is redrawn after the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view is cached. When it runs, the view is made visible, so
     * stopping in the middle of a blink does not leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid position, not a live stream, and for
     * ringtones a telephony device. Each failure shows its own toast. Only when all pass does
     * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int position, int type) {
        boolean
        externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are not set on devices without telephony
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The service copies the file and sets it as the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device counts as having telephony.
        return
            (manager == null
            ? true
            : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                ? true
                : false);
    }

    /**
     * Sets up views and listeners, restores the saved dialog and refresh state, then decides how
     * the playlist is obtained; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364582_activity_title);

        // The stub becomes the music_controls layout. Inflated id -1 (View.NO_ID) lets the
        // inflated root keep the id from that layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // retaining becomes true when the info dialog was showing or a lookup was pending; the
        // playlist load below then passes a maximum age of 0.
        boolean retaining = false;
        if (savedInstanceState != null) {
            retaining = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            showingTrackInfo = retaining;
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                retaining = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_SAVE_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_SAVE_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_SAVE_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_SAVE_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SAVE_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_SAVE_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SAVE_SCROLLY, 0);

            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            // Restoring the title through setTrackTitle puts it back on screen and in statusText
            // together.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh progress state
            progressPending = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent selects a track to play once the service and
            // the playlist are ready; it is -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not already loading, a non-expandable list is built straight from
        // the resource arrays. An expandable one is loaded instead, reusing a saved list up to a
        // day old unless dialog state is being restored.
        if (!Audio364582_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio364582_track_types,
                R.array.Audio364582_track_files);
            if (!playlistExpandable) {
                // Playlist is composed of in-APK files.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is used by expandPlaylist. Keeping them equal lets matches
                // treat both builds as one playlist.
                builder.key = "Audio364582/playlist_830305_710560_364582";
                builder = builder.fromResources(
                        this,
                        R.array.Audio364582_track_files,
                        R.array.Audio364582_track_titles,
                        R.array.Audio364582_track_descriptions,
                        R.array.Audio364582_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();
                setupPlaylistView();
            } else {
                refreshNeeded = true;
                // A fresh start may reuse a playlist up to a day old; a restored one must be current.
                boolean expansionNeeded = false;
                long staleFactor;
                expansionNeeded = (!showingTrackInfo && !retaining);
                if (expansionNeeded) {
                    staleFactor = DAY_MILLISECS;
                } else {
                    staleFactor = 0L;
                }
                loadPlaylistIfStale(staleFactor);
            }
        } else {
            // The manager is already loading. Only a fresh start recomputes expandability, since a
            // restored bundle already carried it, and the progress reappears if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio364582_track_types,
                    R.array.Audio364582_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio364582_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // Tints start from the theme; onToolbarSwatchReady may retint them once a palette is
        // ready.
        applyToolbarTheme(-1);
    }

    /** Called when the delayed banner ad is loaded. */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private int initialRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A running lookup is cancelled, and the pending item and the service reference are dropped,
     * before the superclass call.
     */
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

    /**
     * Builds the two dialogs on the first showDialog or after removeDialog; onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater
                    .from(Audio364582.this)
                    .inflate(R.layout.audio_track_info,
                             null);
                return new android.support.v7.app.AlertDialog.Builder(Audio364582.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation and onPrepareDialog stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            }
            case TRACK_INFO_WAIT_DIALOG: {
                ProgressDialog pd
                    = new ProgressDialog(Audio364582.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait dialog stops the lookup and removes the dialog, so the next
                // request builds a new one. Nothing happens if no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface arg0) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(TRACK_INFO_WAIT_DIALOG);
                            }

                        }

                    });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the toolbar when visible. The refresh item survives only when
     * refreshNeeded is true, and a deferred progress request is applied to it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // Keep the refresh item so its progress state can be shown
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Request code and track position remembered while a permission is requested.
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument; the
     * separate cancel listener handles dismissal, for example by the back key.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener canceler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(canceler)
            .create()
            .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Latest cache task; runCacheUpdate cancels the previous one before starting another, and
     * onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Reconciles the cache service's record of each track with the files on disk, the network and
     * the player, off the main thread. doInBackground returns true when any status changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Set by runCacheUpdate before execute; the task reaches the activity's playlist, services
         * and recycler through it.
         */
        Audio364582 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // The playlist and the service are read once at the start; the loops check isCancelled
            // before each item.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                // Cached copies count only on Wi-Fi with the file on disk, while queued downloads
                // start on any connection.
                boolean cacheAllowed = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                if (audioService != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    AudioItem activeItem;
                    // When another playlist is playing, isCurrent is false. No item of this list
                    // then reaches the active-item branch further down, even if sameAs matches.
                    activeItem = (isCurrent)
                        ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean isActive = item.sameAs(activeItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cached = activity.cacheService.getCacheItem(key);
                                // A downloaded flag is cleared when the file is gone or Wi-Fi is
                                // off.
                                if (cached.downloaded) {
                                    if (!(cacheAllowed && activity.cachedFileExists(cached.fileName))) {
                                        activity.cacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is settled by the file:
                                    // the flag is set if the copy is usable, and otherwise the
                                    // state is reset to NONE.
                                    if (cacheAllowed && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued remote items start downloading when connected; live
                                // streams do not start a download here.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                        && !item.trackType.isLive()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isActive)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // active one of this playing list becomes STOPPED.
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The active item takes its mark from the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, continue
                            // skips it without flagging a change.
                            if (isCurrent && isActive) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // With no player connection only the downloaded-flag reconciliation runs, and
                    // play marks are left as they are.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cached = activity.cacheService.getCacheItem(key);
                                if (cached.downloaded) {
                                    if (cacheAllowed && activity.cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(key, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            Boolean resultBoolean = new Boolean(result);
            return resultBoolean;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean aResult = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && aResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the player service unless it is bound or already requested, binds the cache service,
     * registers any receiver that onStop removed, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        preferenceMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                // Binding gives access to playback commands and status.
                bindRequested = true;
                // The START action and PLAYER_TYPE 0 go with the bind intent; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent serviceIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null,
                        this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache bind is requested on every start, and the request flag lets onStop unbind it
        // even before it connects.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        cacheBindRequested = true;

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830305.Audio364582.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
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
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364582_activity_title);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids 1, 2, 3, 4 and 6 equal MENU_RINGTONE, MENU_NOTIFICATION, MENU_ALARM, MENU_SHARE
     * and MENU_TRACK_INFO. Each item id is the row position, which onContextItemSelected reads
     * back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only when hasTelephony is true, the same test
                // setItemAsSound applies before setting a ringtone.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // The playback and cache entries that onContextItemSelected handles (groups 11 to
                // 19).
                menu.add(MENU_ITEM_CLICK, position, 0, R.string.audio_context_menu_play);
                // Pause, stop and restart are offered only for the current track of a playlist
                // that the service is playing.
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                    menu.add(MENU_ITEM_TRACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(MENU_ITEM_TRACK_STOP, position, 0, R.string.audio_context_menu_stop);
                    menu.add(MENU_ITEM_TRACK_RESTART, position, 0, R.string.audio_context_menu_restart);
                }
                // Cache entries appear only for remote items that are not live streams.
                if (item != null && item.isRemote() && !item.trackType.isLive()) {
                    menu.add(MENU_CACHE_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(MENU_CACHE_REMOVE, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(MENU_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * The item id holds the row position, and -1 goes to the superclass. Groups without a case
     * also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;

                case MENU_ITEM_CLICK: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_ITEM_STATION: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service plays this playlist and the row is its
                // current track.
                case MENU_ITEM_TRACK_PAUSE: {
                    if (audioService != null) {
                        boolean currentPlaylist = false;
                        boolean playing = false;
                        if (playlist != null) {
                            currentPlaylist = playlist.matches(audioService.getPlaylist());
                            if (currentPlaylist) {
                                playing = playlist.isCurrentIndex(position);
                            }
                        }
                        if (currentPlaylist
                            && playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                 this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case MENU_ITEM_TRACK_STOP: {
                    if (audioService != null) {
                        boolean currentPlaylist = false;
                        boolean playing = false;
                        if (playlist != null) {
                            currentPlaylist = playlist.matches(audioService.getPlaylist());
                            if (currentPlaylist) {
                                playing = playlist.isCurrentIndex(position);
                            }
                        }
                        if (currentPlaylist
                            && playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // Restart seeks the current track to 0 and resets its cached progress. For any
                // other row only the cached progress is reset, which needs a bound cache service.
                // The list is redrawn only when something changed.
                case MENU_ITEM_TRACK_RESTART: {
                    boolean really = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                            boolean playing = currentPlaylist && playlist.isCurrentIndex(position);
                            if (playing) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                                really = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                    really = true;
                                }
                            }
                            if (really) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // Only records the item and shows the wait dialog; onPrepareDialog then starts the
                // lookup for pendingItem.
                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item
                            = playlist.getItem(position);
                        if (item != null) {
                            item.trackType.isLive();
                            pendingItem = item;
                            showDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                    break;
                }
                
                // Alarm, notification and ringtone first make sure settings may be written, asking
                // through the system screen if not, then run the storage permission flow.
                case MENU_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSavePermissionFlow(REQUEST_PERMISSION_REQUEST_ALARM, position);
                        } else {
                            startWriteSettingsFlow(REQUEST_PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;
                }
                
                // Deletion goes through the bound cache service, or through a DELETE intent to the
                // cache service when it is not bound.
                case MENU_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item.uri);
                            } else {
                                Intent deleteService = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                                deleteService.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", item.uri);
                                startService(deleteService);
                            }
                        }
                    }
                    break;
                }

                case MENU_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSavePermissionFlow(REQUEST_PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            startWriteSettingsFlow(REQUEST_PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                
                case MENU_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSavePermissionFlow(REQUEST_PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            startWriteSettingsFlow(REQUEST_PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                
                // Shares the describeItem text, with the ActivityNames fallback when that text is
                // empty.
                case MENU_SHARE: {
                    if (shareAllowed) {
                        String listeningTo = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                listeningTo = describeItem(item);
                                if (listeningTo.length() == 0) {
                                    String imageText = ActivityNames.getName(this, viewId);
                                    String embedded = getString(R.string.listening_to, imageText);
                                    listeningTo = embedded;
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                

                // Builds a PLAY intent for AudioService with the position, player type, playlist
                // id, manager prefix and title, plus a PendingIntent that reloads the saved
                // playlist. The PLAY intent itself is wrapped in a PendingIntent and handed to the
                // download request.
                case MENU_CACHE_PLAY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isRemote() && !item.trackType.isLive()) {
                                int startToken = IdGenerator.next();
                                Playlist albumPlaylist = playlist;
                                String title = item.title;
                                Intent intent;
                                intent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY",
                                                                      null,
                                                                      this, 
                                                                      AudioService.class);
                                intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", position);
                                intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                                if (albumPlaylist != null) {
                                    String playlistID = albumPlaylist.id;
                                    intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", playlistID);
                                }
                                intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio364582_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", title);
                                }
                                Intent token
                                    = Audio364582_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // Each PendingIntent gets its own IdGenerator.next() request code.
                                // With flags 0 the system would otherwise return an existing
                                // PendingIntent with an equal intent and request code, still
                                // carrying its old extras.
                                PendingIntent pend = PendingIntent.getService(this,
                                    IdGenerator.next(), token,
                                    0);
                                intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT", pend);
                                PendingIntent pending
                                    = PendingIntent.getService(this,
                                    startToken, intent, 0);
                                if (pending != null) {
                                    if (cacheService != null) {
                                        // Download, then play automatically
                                        cacheService.download(item.uri, false,
                                            true, pending);
                                    } else {
                                        // No bound cache service: send the request to the service directly
                                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", pending);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Download only, for remote non-live items: directly through the bound service, or
                // by a DOWNLOAD intent with AUTOPLAY false.
                case MENU_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isRemote() && !item.trackType.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadSimple(item.uri);
                                } else {
                                    // No bound cache service: send the request to the service directly
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                                                                  null,
                                                                  getApplicationContext(),
                                                                  AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_CACHE_REMOVE: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                }

            }
            return result;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Handled items set really and return true. The rest, including both shuffle entries, go on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        boolean really = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                really = true;
                break;

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                really = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG);
                toast.show();
                really = true;
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // With a track loaded in the service, the now-playing text is shared unless it
                // equals no_track, with a remote item's URI appended after a space. Otherwise the
                // playlist's current item is described, and an empty result takes the
                // ActivityNames fallback.
                if ((audioService != null)
                    && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem
                                = playlist.getCurrentItem();
                            listeningTo = describeItem(currentItem);
                        }
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ActivityNames.getName(this, viewId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                really = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    really = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    really = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    really = true;
                }
                break;
            }
        }
        // The nested conditional reduces to true when the item was handled, and to the superclass
        // result otherwise.
        boolean need = !really;
        return
            !need
            ? true
            : need
                ? super.onOptionsItemSelected(item)
                : true;
    }

    /**
     * Each time the menu opens, the radio entries are checked to match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem group = menu.findItem(R.id.shuffle_mode);
        if (group != null) {
            SubMenu shuffleMenu = group.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem setting = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (setting != null) {
                    setting.setChecked(true);
                }
            }
        }
        group = menu.findItem(R.id.repeat_mode);
        if (group != null) {
            SubMenu repeatMenu = group.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem setting = repeatMenu.findItem(repeatId);
                if (setting != null) {
                    setting.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the wait dialog, starts the lookup
     * whose callback later shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText
                        = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows track_has_no_title.
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText
                        = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, station statistics and description each show their
                    // heading, divider line and text only when the text is non-empty, and are
                    // otherwise set to GONE.
                    if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText
                        = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText
                        = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText
                        = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText
                        = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView
                                = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has been laid out
                                // with the new text.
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
                break;
            }
            case TRACK_INFO_WAIT_DIALOG: {
                // A null pendingItem means there is nothing to fetch, so the error runnable is
                // posted instead.
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams are queried remotely; other items are read for their metadata.
                    boolean isURLShoutcast
                        = audioItem.trackType.isLive();
                    if (isURLShoutcast) {
                        // hasChangedHtml is false for a null URI or for the URI stored in
                        // lastBadHtml. Either case skips the network and shows the dialog with
                        // ShoutcastInfo.empty().
                        if (hasChangedHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Audio364582StationInfoListener infoCallback;
                            infoCallback
                                = new Audio364582StationInfoListener(
                                this, audioItem);
                            RemoteInfoTask luggage
                                = new RemoteInfoTask(infoCallback);
                            infoTask = luggage;
                            luggage.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live items get a tag listener. Assets are read from the APK with
                        // MetadataTask, and anything else goes to RemoteInfoLoader with the URI.
                        pendingItem = audioItem;
                        Audio364582TagInfoListener callback;
                        callback = new Audio364582TagInfoListener(
                            Audio364582.this, audioItem);
                        if (audioItem.isAsset()) {
                            MetadataTask assetTask
                                = new MetadataTask(callback);
                            infoTask = assetTask;
                            try {
                                String subPath = audioItem.uri;
                                // Asset items live in the playlist's folder, if it has one
                                String musicPath
                                    = (playlist != null) ? playlist.folder : null;
                                if (musicPath == null
                                    || "".equals(musicPath)) {
                                    // use the path as it is
                                } else {
                                    // With folder music and URI a.mp3 the asset path is
                                    // music/a.mp3; an empty or missing folder leaves the URI
                                    // unchanged.
                                    subPath = musicPath
                                        + "/" + subPath;
                                }
                                AssetFileDescriptor uri
                                    = getAssets().openFd(subPath);
                                assetTask.execute(new AssetFileDescriptor[]{uri});
                            } catch (IOException e1) {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // show runnable is posted for the item.
                                e1.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio364582TrackInfoShowRunnable(
                                        Audio364582.this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoLoader streamTask = new RemoteInfoLoader(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio364582TrackInfoErrorRunnable(
                                Audio364582.this));
                    }
                }
                break;
            }
        }
    }

}
