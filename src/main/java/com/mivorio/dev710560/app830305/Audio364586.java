/*
 * Shows a playlist screen and drives playback through a bound AudioService and download state
 * through a bound AudioCacheService. onStart binds both services and registers the local broadcast
 * receivers, and onStop undoes all of it, so the service references are only usable between those
 * two calls. The playlist comes either straight from resource arrays or from a saved or expanded
 * JSON playlist, depending on what Audio364586_PlaylistManager reports. The activity's playlist
 * and the service's playlist are reconciled at four points: on connection, on playlist load or
 * expansion, before each play request, and in the AudioServiceReceiver gate. Per-track context
 * menu actions include setting a ringtone, which first asks for write-settings access and then for
 * storage permission, plus sharing, a track info dialog and cache downloads. A background
 * CacheSyncTask brings cache entries in line with files on disk and with player state, and redraws
 * the list when anything changed.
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
 * The activity itself is the click listener for the control buttons and the item and context-menu
 * listener that refreshList passes to PlaylistAdapter, so those three callbacks all land in this
 * class.
 */
public class Audio364586 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean launchedOnce = true;
  /**
   * Static, so every instance of this screen shares one checker; isParentReachable queries it with
   * the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Background colour taken from onToolbarSwatchReady and applied to the music controls bar; it is
   * only set when the swatch supplies a colour other than -1.
   */
  private int toolbarColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private String statusText;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Set in playbackConnection.onServiceConnected and cleared only in onDestroy. It is null before
   * the first bind completes, which is why nearly every control path checks it first.
   */
  private AudioService audioService;
  /**
   * Non-null only while cacheConnection is connected; menu actions fall back to sending intents to
   * AudioCacheService when it is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * onStop unbinds cacheConnection when either this flag or cacheBindRequested is set, then clears
   * both.
   */
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;

  /**
   * Each of the four receivers is created and registered in onStart only while its field is null,
   * and is unregistered and nulled in onStop, so a receiver is never registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheCallbacks cacheService;

  /**
   * The sync task currently running, if any. runCacheSync cancels it before starting a new one,
   * and onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  private AudioCacheServiceReceiver cacheReceiver;


  /**
   * Inflated in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset, so both depend on dialog 2 having been created at least once.
   */
  private View trackInfoView;
  /**
   * True from showTrackInfo until the OK button or a cancel closes dialog 2. It is saved across
   * recreation so onCreate can tell a restore apart from a fresh launch.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * These strings back the dialog 2 sections. showTrackInfo always resets artist, album and year
   * to "", so those sections stay hidden unless restored values say otherwise.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info dialog 3 is fetching. It is saved as a parcelable so a recreated
   * activity's onPrepareDialog(3) can restart the lookup.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task; cancelling dialog 3 or destroying the activity cancels it.
   */
  Cancelable currentTask;
  /**
   * URI of the last live stream whose lookup failed or returned null. isNewHtml compares against
   * it so that stream skips a fresh lookup. Volatile makes writes from task callbacks visible to
   * other threads.
   */
  volatile String lastBadHtml;

  /**
   * True when Playlist.isExpandable reports the resource arrays need expanding. It gates loading
   * and expansion in onCreate and onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainingInstance;

  /**
   * Passed to ActivityNames.getName to build fallback share text when a track yields no
   * description.
   */
  int shareFallbackId = -1;

  /**
   * Together with pendingPermissionAction, this holds a ringtone request across permission dialogs
   * and the settings screen. The code is 1 for ringtone, 2 for notification and 3 for alarm; the
   * action is the playlist index; -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPermissionAction = -1;
  /**
   * The refresh action item while the options menu shows it. It is null before the menu is created
   * or when refresh is removed, and showRefreshSpinner then defers instead of drawing.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays it,
   * and it is saved in instance state.
   */
  private boolean refreshInProgress;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;

  private PlayerType streamType = PlayerType.STREAM;

  /**
   * One Toast object is created lazily and reused, so each showToast call updates and reshows the
   * same toast instead of creating a new one.
   */
  private Toast toast = null;

  /**
   * Both colours start equal; applyToolbarColor recomputes them. selectedColor tints the main
   * controls and active indicators, and normalColor tints inactive shuffle and repeat indicators.
   */
  private int selectedColor = 0xdfffffff;
  private int normalColor = 0xdfffffff;

  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;

  /**
   * Flipped on every blinker tick to alternate the current-time label between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from task callbacks run
   * there and may touch dialogs and views.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  /**
   * Track index from the "AutoPlayTrack" launch extra. It is consumed once, by onServiceConnected
   * or by refreshList when a service is present, and then reset to -1.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Connection for AudioService. On connect it adopts or hands over the playlist, performs any
   * pending auto-play and refreshes the shuffle and repeat icons.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef, and get() may yield null, hence the
      // null checks that follow.
      final ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      // Refreshing the controls first makes the seek bar, times and title reflect the service's
      // state immediately after binding.
      updatePlaybackControls();

      // If the service is paused on this playlist, the current-time label blinks, matching how
      // AudioServiceReceiver handles a Paused broadcast.
      if (audioService != null) {
        if (isPlayingPlaylist()) {
          final AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Paused && blinker != null) {
            blinker.start();
          }
        }
      }

      // The service keeps its own playlist across activity instances, so this decides which list
      // wins: an empty service list receives ours, and a matching one replaces ours.
      if (playlist != null && audioService != null) {
        final Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist == null || oldPlaylist.size() == 0) {
          // the playlist hasn't been passed to the service yet, so do that now
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.matches(oldPlaylist)) {
          playlist = oldPlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(oldPlaylist);
          }
        }
        // Auto-play runs only after the playlist is settled above. An explicit track index takes
        // precedence over autoPlayPending, which would start at track 0.
        if (autoPlayTrackIndex >= 0) {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // The modes are read from preferences, not from whichever playlist object was just chosen.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the bound flag is cleared; the audioService reference stays until onDestroy.
    @Override public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService. It selects the cache file, loads this screen's cache data
   * and then starts a sync, in that order, so the sync sees loaded entries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder service) {
      final ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrent("audio_cache.dat");
      audioCacheService.loadCache("Audio364586_cache.dat");
      runCacheSync();
    }

    // Clearing the references makes the context-menu cache actions fall back to sending intents,
    // and makes CacheSyncTask skip its work.
    @Override public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      cacheService = null;
      audioCacheService = null;
    }
  };

  /**
   * Blinks the current-time label while playback is paused. Start happens on the Paused state;
   * stop happens in showCurrentTimeLabel, which also forces the label visible.
   */
  private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
    @Override public final void run() {
      if (currentTimeView != null) {
        // The label is set from the current flag and then the flag flips, so successive ticks go
        // visible, invisible, visible.
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second. It reposts itself only while the service reports
   * playing, so polling ends on the first tick after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int pos = audioService.getPosition();
          // A position of -1 means the service has none. That value still goes to setProgress,
          // where SeekBar clamps it to its minimum, and the label shows 0:00.
          if (pos != -1) {
            seekBar.setProgress(pos);
            final String text = TimeFormatter.format(pos);
            setCurrentTimeText(text);
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }

          final boolean isPlaying = audioService.isPlaying();
          if (isPlaying) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for a track. With a title, the non-empty album, artist and year
   * follow in parentheses, and remote tracks get the URI appended. For example, title "Song",
   * album "LP", no artist and year "X" give "Song (LP, X)". Without a title the URI alone is
   * used. The result is always wrapped in the listening_to string.
   */
  private String describeTrack(final AudioItem track) {
    String text = "";

    if (track != null) {
      final String title = track.title;
      if (title != null && title.length() > 0) {
        final String albumTitle = track.album;
        final String artistName = track.artist;
        final String composerName = track.year;

        final boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
        final boolean hasArtist = artistName != null && artistName.length() > 0;
        final boolean hasComposer = composerName != null && composerName.length() > 0;
        text = title;

        // ", " separators appear only between parts that are present. For example, artist "A" and
        // year "Y" without an album give "Title (A, Y)".
        if (hasAlbum || hasArtist || hasComposer) {
          text += " (";
          if (hasAlbum) {
            text += albumTitle;
            if (hasArtist) {
              text += ", " + artistName;
              if (hasComposer) {
                text += ", " + composerName;
              }
            } else if (hasComposer) {
              text += ", " + composerName;
            }
          } else if (hasArtist) {
            text += artistName;
            if (hasComposer) {
              text += ", " + composerName;
            }
          } else if (hasComposer) {
            text += composerName;
          }
          text += ")";
        }
        // For remote tracks the URI follows after a space, for example "Song (LP) " plus the URI,
        // even when there are no metadata parentheses.
        if (track.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += track.uri;
        }
      } else {
        final String src = track.uri;
        if (src != null && src.length() > 0) {
          text = track.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the type and index before anything else so the rationale dialog, the system permission
   * callback and onActivityResult can all pick the request up. The type also serves as the
   * permission request code.
   */
  private void requestStoragePermissionThenSet(final int type, final int itemIndex) {
    pendingRequestCode = type;
    pendingPermissionAction = itemIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // permission not granted yet
      final boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // When a rationale is due, the request is only issued from the dialog's OK button. Any other
      // button, or cancelling, drops the pending request.
      if (show) {
        final String message = getString(R.string.file_save_permission_request);
        final Dialog.OnClickListener clickListener = new Dialog.OnClickListener() {
          @Override public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                // pendingRequestCode is used as the request code, so onRequestPermissionsResult
                // maps 1, 2 or 3 back to the ringtone type.
                ActivityCompat.requestPermissions(Audio364586.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
                break;
            }
          }
        };
        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionAction = -1;
          }
        };
        showPermissionDialog(message, clickListener, cancelListener);
      } else {
        // No rationale is needed, so the system prompt appears directly and its answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      // already have permission, do the actions
      switch (type) {
        // Types outside 1 to 3 do nothing here, but the pending state below is still cleared.
        case 1:
          setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // remove pending operation
      pendingRequestCode = -1;
      pendingPermissionAction = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, limited by maxAge in
   * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver, and the second triggers expansion.
   */
  private void loadPlaylist(final long maxAge) {
    final Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.action.LOAD",
      null, this, Audio364586_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364586_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Called from lookup callbacks. It clears the task state immediately, then posts the UI work to
   * the handler: drop progress dialog 3, fill the track info fields and show dialog 2.
   */
  private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
    currentTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(3);

          String shoutcast = "";
          // ShoutcastInfo.empty() is compared by reference, so the sentinel passed when lookup is
          // skipped produces no stream section, just as null does.
          if (info != null && info != ShoutcastInfo.empty()) {
            final String nl = System.getProperty("line.separator");

            // For example, title "Radio" with song title "Tune" gives "Radio", two line
            // separators, then "Tune". An empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                ? track.title + nl + nl + info.getSongTitle() : track.title;
            // A non-zero status is shown as online and zero as offline, followed by listener
            // counts, peak, maximum and bitrate on separate lines.
            shoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + nl
                    + getString(R.string.metadata_current_listeners,
                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl
                    + getString(R.string.metadata_max_listeners,  Integer.valueOf(info.maxListeners)) + nl
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
          } else {
            trackInfoTitle = track.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          // A newly shown dialog starts at the top. Only a restored instance carries a saved
          // scroll offset.
          trackInfoScrollY = 0;

          // The flag is set before showDialog so that onPrepareDialog(2), which checks it, fills
          // the view.
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(track.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current drawable and applies the selected tint. SEQUENTIAL sets the shuffle
   * drawable with the normal tint. Any other mode tints and returns early.
   */
  private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
    final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int colorFilter = -1;
      switch (shuffleMode) {
        case SHUFFLE:
          colorFilter = selectedColor;
          break;
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorFilter = normalColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to both the activity's list and the service's list, persists it under
   * PLAYLIST_MODE and shows the toast when one is given. The menu paths pass null to stay silent.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The service's list is shuffled only when its order differs from the one just produced for
    // playlist, so a shared or already matching list is not shuffled twice.
    final Playlist oldPlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (oldPlaylist != null) {
      oldPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // only shuffle if we haven't already shuffled it
        if (playlist == null || !oldPlaylist.hasSameOrder(playlist)) {
          oldPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    // commit writes synchronously, so getShuffleMode, which reads this key, sees the new value at
    // once.
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
   * drawable. The final SRC_IN filter decides the visible tint: selected for the two active modes,
   * normal for OFF.
   */
  private void updateRepeatIcon(final Playlist.RepeatMode repeat) {
    final ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      int colorFilter = -1;
      switch (repeat) {
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          colorFilter = selectedColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorFilter = selectedColor;
          break;
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorFilter = normalColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and the activity's list, updates the icon and stores it under
   * REPEAT_MODE, the key getRepeatMode reads first.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeat, final String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    updateRepeatIcon(repeat);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The positive and negative buttons share one click listener, which tells them apart by the
   * which argument. Back or outside taps go to cancelListener.
   */
  private void showPermissionDialog(final String message,
      final Dialog.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener) {
    final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  /**
   * Exactly one of play or pause is visible. Pause shows only while playing and while the service
   * holds this screen's playlist; a service playing another list leaves play visible.
   */
  private void updatePlayPauseVisibility(final boolean playing) {
    final boolean playingThis = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingThis) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingThis) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A null URL counts as not new, so no remote lookup is attempted for it.
   */
  private boolean isNewHtml(final String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Null or empty messages are ignored, which lets callers pass optional text straight through.
   */
  private void showToast(final String message) {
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
   * Explains the need, then opens the system write-settings screen for this package with request
   * code 50. onActivityResult continues with the storage permission step if the user grants
   * access.
   */
  private void requestWriteSettingsThenSet(final int type, final int itemPosition) {
    pendingRequestCode = type;
    pendingPermissionAction = itemPosition;
    final String message = getString(R.string.write_settings_permission_request);
    final Dialog.OnClickListener clickListener = new Dialog.OnClickListener() {
      @Override public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:
            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingPermissionAction = -1;
            break;
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
      @Override public final void onCancel(final DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingPermissionAction = -1;
      }
    };
    showPermissionDialog(message, clickListener, cancelListener);
  }

  /**
   * The view is looked up lazily because onStop does not clear it but it may not be found before
   * the controls are inflated.
   */
  private void setTotalTimeText(final String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * A colour of -1 means the text colour is derived from the toolbar theme; any other value is
   * used as given. normalColor becomes the theme's secondary colour for selectedColor, or equals
   * selectedColor when no toolbar theme attribute resolves.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        selectedColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
        color = selectedColor;
      }
    } else {
      selectedColor = color;
    }
    // If no theme resolves and color is -1, selectedColor keeps its previous value, initially
    // 0xdfffffff.
    normalColor = selectedColor;

    final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      normalColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getTheme(this, toolbarTheme), selectedColor);
    }
    final ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(selectedColor);
    }
    final TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(selectedColor);
    }
    final ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    // The indicators get the normal tint here whatever the mode; updateShuffleIcon and
    // updateRepeatIcon later apply the selected tint where a mode is active.
    final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(selectedColor);
    }
  }

  /**
   * Checks, in order, for mounted external storage, a playlist, a valid index, a track that is not
   * live and, for the ringtone type, voice telephony. Each failure shows its own toast; on success
   * the work goes to SetRingtoneService.
   */
  private void setRingtoneOfType(final int position, final int type) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          // Live streams have no fixed file, so they are refused for every ringtone type.
          if (item.trackType.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else {
            // Devices without voice telephony can still set notification and alarm sounds; only
            // TYPE_RINGTONE is refused.
            if (!hasVoiceTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            } else {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks up the label lazily, as setTotalTimeText does.
   */
  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Sets the local current index, then hands the whole playlist to the service and sends a play
   * intent carrying the index. recyclerView must already exist because its adapter is read without
   * a null check.
   */
  private void playTrackAt(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // The track is taken from the adapter, so a position the adapter does not know leaves playback
    // untouched apart from the index set above.
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    final AudioItem track = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      // The intent targets the service's own class and play action, so a subclass service receives
      // its own action string.
      final Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", position);
      startService(intent);

      trackTitleView = null; // required to force a display update
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        // With trackTitleView cleared above, updatePlaybackControls takes the branch that reloads
        // the title from getNowPlayingText.
        updatePlaybackControls();
      }
    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to display labels. Any other value throws
   * IllegalArgumentException, so callers must pass one of TYPE_RINGTONE, TYPE_NOTIFICATION or
   * TYPE_ALARM.
   */
  private String getRingtoneTypeName(final int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * statusText is updated even when the view cannot be found. It is saved in instance state and
   * compared with the no_track text to decide later title refreshes.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio364586_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Supplies the activity_000_classes string array to the base activity.
   */
  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared static checker with the key "material".
   */
  @Override protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Registers an empty playlist, with the same key, id and modes as the one onCreate builds, as
   * the manager's current playlist. It then asks the manager to expand the four resource arrays
   * and save the result. The spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylistAndStart() {
    final Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio364586_PlaylistManager.class);

    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio364586/playlist_830305_710560_364586";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = this.getClass().getName();
    final Playlist newPlaylist = builder.build();

    Audio364586_PlaylistManager.setCurrentPlaylist(newPlaylist);

    intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio364586_track_files);
    intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio364586_track_titles);
    intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio364586_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio364586_track_types);
    intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364586_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  /**
   * Request code 50 comes from requestWriteSettingsThenSet. If the user granted write-settings
   * access, the chain moves on to the storage permission step with the saved type and index;
   * otherwise the pending request is dropped.
   */
  @Override protected void onActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    switch (requestCode) {
      case 50: // code set in request for WRITE_SETTINGS
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingPermissionAction != -1) {
            // if the storage permission needs to be requested, do that now
            requestStoragePermissionThenSet(pendingRequestCode, pendingPermissionAction);
          }
        } else {
          pendingRequestCode = -1;
          pendingPermissionAction = -1;
        }
        break;
      default:
        break;
    }
    // The base class sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play resumes the current index (0 without a playlist) after handing the playlist to the
   * service, and does nothing while the service is unbound. Prev and next control playback only
   * when the service holds this playlist; otherwise they just move the local selection.
   */
  @Override public void onClick(final View v) {
    if (v != null) {
      final int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
          startService(intent);
          final String eventName = getEventName();
          final String activityTitle = getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          // isPlayingPlaylist returned true, which guarantees audioService is non-null here.
          final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // Moving the selection without playback only changes the list highlight through a full
          // adapter refresh.
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS, then back to OFF.
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
        }
      }
    }
  }

  /**
   * Negative positions are ignored; any other position starts playback through playTrackAt.
   */
  @Override public final void onItemClick(final int model) {
    if (model < 0) {
      return;
    }
    playTrackAt(model);

    final String eventName = getEventName();
    final String activityTitle = getActivityTitleForAnalytics();
  }

  /**
   * Every entry uses the playlist index as its item id and an action code as its group, and
   * onContextItemSelected reads both back. An invalid index produces an empty menu.
   */
  @Override public final void onCreateItemContextMenu(final ContextMenu menu, final int model) {
    if (playlist != null && playlist.isValidIndex(model)) {
      final AudioItem item = playlist.getItem(model);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, model, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires voice telephony, matching the check in setRingtoneOfType.
      if (ringtoneAllowed) {
        if (hasVoiceTelephony()) {
          menu.add(1, model, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(2, model, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, model, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, model, 0, R.string.audio_context_menu_share);
      }
      // The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
      menu.add(14, model, 0, R.string.audio_context_menu_play);
      // Pause, stop and restart appear only for the track that is current in a playlist the
      // service is playing.
      if (isPlayingPlaylist() && playlist.isCurrentIndex(model)) {
        menu.add(16, model, 0, R.string.audio_context_menu_pause);
        menu.add(17, model, 0, R.string.audio_context_menu_stop);
        menu.add(18, model, 0, R.string.audio_context_menu_restart);
      }
      // Cache entries are offered only for remote, non-live tracks, the same condition the
      // download handlers check again.
      if (item != null && item.isRemote() && !item.trackType.isLive()) {
        menu.add(11, model, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, model, 0, R.string.audio_context_menu_download);
        menu.add(13, model, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, model, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }

  /**
   * The item id is the playlist index and the group selects the action. Every recognised group
   * returns true even when its checks skip the work, so the base class sees only unknown groups
   * and id -1.
   */
  @Override public boolean onContextItemSelected(final MenuItem item) {
    final int model = item.getItemId();
    final int group = item.getGroupId();

    if (model == -1) {
      return super.onContextItemSelected(item);
    }

    switch (group) {
      // With write access already granted, the flow goes straight to the storage step; otherwise
      // the settings screen comes first. Both paths end in setRingtoneOfType.
      case 1: //  ringtone
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(1, model);
          } else {
            requestWriteSettingsThenSet(1, model);
          }
        }
        return true;
      case 2: // notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(2, model);
          } else {
            requestWriteSettingsThenSet(2, model);
          }
        }
        return true;
      case 3: // alarm
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(3, model);
          } else {
            requestWriteSettingsThenSet(3, model);
          }
        }
        return true;
      case 4: // share
        if (shareAllowed) {
          Intent intent = null;
          int errorId = -1;
          if (playlist != null) {
            final AudioItem track = playlist.getItem(model);
            if (track != null) {
              String text = describeTrack(track);
              // describeTrack wraps its text in listening_to, so this fallback to the activity
              // name applies only if that wrapper yields an empty string.
              if (text.length() == 0) {
                final String activityName = ActivityNames.getName(this, shareFallbackId);
                text = getString(R.string.listening_to, activityName);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              errorId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
            }
          } else {
            errorId = R.string.error_no_playlist;
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      // Only stores the track and opens progress dialog 3; the actual lookup starts in
      // onPrepareDialog(3).
      case 6: // track info
        if (playlist != null) {
          final AudioItem track = playlist.getItem(model);
          if (track != null) {
            track.trackType.isLive();
            pendingTrackItem = track;
            showDialog(3);
          }
        }
        return true;

      // Builds a PLAY PendingIntent carrying the index, playlist id, manager prefix, title and a
      // nested PendingIntent that reloads the saved playlist. The cache service fires it once the
      // download finishes.
      case 11: // download and play
        if (playlist != null) {
          final AudioItem track = playlist.getItem(model);
          if (track != null && track.isRemote() && !track.trackType.isLive()) {
            // PendingIntents with equal intents and equal request codes are the same
            // PendingIntent, and extras do not tell them apart. Fresh codes from IdGenerator keep
            // each request's extras separate.
            final int requestCode = IdGenerator.next();
            final Playlist playlistCopy = playlist;
            final String title = track.title;
            final Intent playIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", model);
            playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
            if (playlistCopy != null) {
              playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", playlistCopy.id);
            }
            playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX",
                Audio364586_PlaylistManager.getPlaylistPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", title);
            }
            final Intent loadIntent = Audio364586_PlaylistManager.createLoadIntent(this,
                "Audio364586_playlist.json");
            playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            final PendingIntent pi = PendingIntent.getService(this,
                requestCode, playIntent, 0);
            if (pi != null) {
              // When the cache service is bound the call goes direct; otherwise a DOWNLOAD intent
              // with AUTOPLAY true carries the same PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true, pi);
              } else {
                final Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", pi);
                startService(intent);
              }
              final String eventName = getEventName();
              final String activityTitle = getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        return true;

      // A plain download with no playback; the intent fallback sends AUTOPLAY false.
      case 12: // download
        if (playlist != null) {
          final AudioItem track = playlist.getItem(model);
          if (track != null && track.isRemote() && !track.trackType.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.downloadSimple(track.uri);
            } else {
              final Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;

      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13: // cancel download
        if (playlist != null && audioCacheService != null) {
          final AudioItem track = playlist.getItem(model);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
        return true;

      // Groups 14 and 15 both play the chosen index.
      case 14: // play
      case 15: // play
        playTrackAt(model);
        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
        return true;

      // Pause and stop act only when the service holds a matching playlist and the chosen index is
      // the current one; any other entry is ignored.
      case 16: // pause
        if (audioService != null && playlist != null) {
          final boolean playingCurrentTrack = playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(model);
          if (playingCurrentTrack) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;

      case 17: // stop
        if (audioService != null && playlist != null) {
          final boolean playingCurrentTrack = playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(model);
          if (playingCurrentTrack) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;

      // For the current track this seeks to 0 and resets the stored cache progress. For other
      // tracks only the stored progress is reset, and only when the cache service is bound. The
      // list redraws whenever something changed.
      case 18: // reset playback position
        if (audioService != null && playlist != null) {
          boolean didSomething = false;
          final boolean playingCurrentTrack = playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(model);
          if (playingCurrentTrack) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              final String path = playlist.getUri(model);
              audioCacheService.setProgress(path, 0);
            }
            didSomething = true;
          } else {
            if (audioCacheService != null) {
              final String path = playlist.getUri(model);
              audioCacheService.setProgress(path, 0);
              didSomething = true;
            }
          }
          if (didSomething) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;

      // Deletes the cached copy directly when bound, otherwise via a DELETE intent.
      case 19: // delete from cache
        if (playlist != null) {
          final AudioItem track = playlist.getItem(model);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(track.uri);
            } else {
              final Intent intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", track.uri);
              startService(intent);
            }
            return true;
          }
        }
        return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Wires the controls and list, restores saved state and reads the auto-play extra. It then picks
   * the playlist source: the manager's load or expand when it is idle, the resource arrays
   * directly when not expandable, or the manager's pending broadcast when it is already busy.
   */
  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio364586_activity_title);

    // The controls are inflated into the stub before any of their buttons are looked up below.
    final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 equals View.NO_ID, so the inflated layout keeps the ids from its own XML.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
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

    final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean restoringTrackInfo;
    // Restoring track-info state here lets onCreate choose maxAge and lets the managed dialogs
    // rebuild after recreation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showingTrackInfo;
      // The key must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A pending lookup also counts as restoring track info, so the playlist load below uses a
      // zero max age.
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    // A missing "AutoPlayTrack" extra leaves -1, meaning no auto-play.
    final Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      final boolean autoPlayServiceOnCreate = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    if (!Audio364586_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio364586_track_types, R.array.Audio364586_track_files);
      if (playlistExpandable) {
        // the playlist can be expanded, so check whether the expanded
        // playlist has already been saved
        needRefreshAction = true;
        // A fresh launch passes 86400000 ms, which is 24 hours; an instance restoring track info
        // passes 0.
        final long maxAge = (!showingTrackInfo  // not a rotation
          && !restoringTrackInfo) ? 86400000 : 0;
        loadPlaylist(maxAge);
      } else {
        // Non-expandable playlists are built directly from the four resource arrays and shown at
        // once, with no manager round-trip.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio364586/playlist_830305_710560_364586";
        final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
              R.array.Audio364586_track_files, R.array.Audio364586_track_titles,
              R.array.Audio364586_track_descriptions, R.array.Audio364586_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.id = this.getClass().getName();
        playlist = trackBuilder.build();
        refreshList();
      }
    } else {
      // Only a fresh create recomputes these values; a recreated instance keeps the ones restored
      // above.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio364586_track_types, R.array.Audio364586_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The manager is already expanding, so the spinner shows now and PLAYLIST_EXPANDED hides it.
      if (Audio364586_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }


    // Theme-derived colours apply until onToolbarSwatchReady supplies real ones.
    applyToolbarColor(-1);
  }

  /**
   * Id 2 is the track info dialog and id 3 is the indeterminate progress shown during lookup.
   * Other ids go to the base class.
   */
  @Override protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public final void onClick(final DialogInterface dialog, final int id) {
                // Clearing the flag keeps a recreated activity from reopening the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(final DialogInterface dialog) {
            // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
            // showDialog(3) builds it anew. With no task running, the cancel changes nothing here.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = pd;
        break;
    }
    if (dialog == null) {
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Share becomes an always-visible action with an icon. Refresh is kept only when
   * needRefreshAction is set, and a spinner deferred by showRefreshSpinner is applied once the
   * item exists.
   */
  @Override public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      final MenuItem shareItem = menu.findItem(R.id.share);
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Hands the inflater and menu to the base class overload with false as the third argument.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  /**
   * Cancels any lookup, stops blinking and drops the service reference. Unbinding and receiver
   * removal already happened in onStop.
   */
  @Override protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrackItem = null;
    if (blinker != null) {
      blinker.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  /**
   * Shuffle items apply the mode but leave handled false, so the base class also receives them.
   * Repeat items count as handled only when a playlist exists.
   */
  @Override public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = true;
    final int model = item.getItemId();
    switch (model) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      // The list position is saved before expansion so the rebuilt list can scroll back to it.
      case R.id.refresh:
        savePlaybackPosition();
        expandPlaylistAndStart();
        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // Prefers the service's now-playing text, ignoring the no_track placeholder, and appends the
      // URI of a remote current item. Without a track in the service it describes the playlist's
      // current item, and as a last resort it uses the activity name.
      case R.id.share:
        String description = "";
        if (audioService != null && audioService.hasTrack()) {
          final String audioDescription = audioService.getNowPlayingText();
          if (audioDescription != null && audioDescription.length() > 0 && !audioDescription.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, audioDescription);
          }
          final AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.isRemote()) {
            if (description.length() > 0) {
              description += " ";
            }
            description += currentTrack.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            final AudioItem item2 = playlist.getCurrentItem();
            description = describeTrack(item2);
          }
        }
        if (description.length() == 0) {
          final String activityName = ActivityNames.getName(this, shareFallbackId);
          description = getString(R.string.listening_to, activityName);
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Stores the first fully visible row, which refreshList scrolls back to.
   */
  @Override protected void onPause() {
    super.onPause();
    // save the current list position
    savePlaybackPosition();
    retainingInstance = false;
  }

  /**
   * For dialog 2, each section's heading, divider and text are shown only when the value is
   * non-empty. For dialog 3, the lookup matching the track's kind is started.
   */
  @Override protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          // Artist, album, year, stream and description follow the same pattern: heading, line and
          // text all VISIBLE when the value is non-empty, otherwise all GONE.
          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }
          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }
          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoDescription);
              trackInfoTextView.setVisibility(View.VISIBLE);
            } else {
              // A missing description view leaves the switch early, which skips the scroll restore
              // below.
              break;
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }

          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posting delays the scroll until the dialog's views are laid out, since scrollTo has
            // no effect before then.
            scrollView.post(new Runnable() {
              @Override public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
        break;
      // Live streams use RemoteInfoTask unless their URL failed before, in which case empty info
      // shows at once. Non-live assets use MetadataTask on the asset file, and other non-live
      // tracks use RemoteInfoLoader.
      case 3:
        final AudioItem track = pendingTrackItem;
        if (track != null) {
          if (track.trackType.isLive()) {
            if (isNewHtml(track.uri)) {
              pendingTrackItem = track;
              final RemoteInfoTask.ResultListener callback =
                  new RemoteInfoTask.ResultListener() {
                @Override public final void onResult(final ShoutcastInfo info) {
                  currentTask = null;
                  // A null result marks the URL as failed but still opens the dialog without a
                  // stream section.
                  if (info == null) {
                    lastBadHtml = track.uri;
                  }
                  showTrackInfo(track, info);
                }

                // Errors mark the URL as failed and only dismiss the progress dialog; no info
                // dialog appears.
                @Override public final void onError(final String url, final int code) {
                  currentTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override public final void run() {
                        removeDialog(3);
                        lastBadHtml = track.uri;
                      }
                    });
                  }
                }
              };
              final RemoteInfoTask infoTask = new RemoteInfoTask(callback);
              currentTask = infoTask;
              infoTask.execute(new String[] { track.uri });
            } else {
              showTrackInfo(track, ShoutcastInfo.empty());
            }
          } else {
            pendingTrackItem = track;
            final InfoListener callback = new InfoListener() {
              @Override public final void onTrackInfo(final TrackInfo info) {
                // For non-live tracks no stream info is passed (null), so no stream section appears.
                showTrackInfo(track, null);
              }
            };
            // Assets resolve under the playlist folder; for example, folder "music" and uri
            // "a.mp3" open "music/a.mp3". If the file cannot be opened, the state is cleared and
            // the progress dialog removed.
            if (track.isAsset()) {
              final MetadataTask metadataTask = new MetadataTask(callback);
              currentTask = metadataTask;
              try {
                String path1 = track.uri;
                final String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  path1 = folder + "/" + path1;
                }
                final String path2 = path1;
                metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path2) });
              } catch (final IOException ioe) {
                ioe.printStackTrace();
                currentTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override public final void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              final RemoteInfoLoader infoLoader = new RemoteInfoLoader(callback);
              currentTask = infoLoader;
              infoLoader.execute(new String[] { track.uri });
            }
          }
        } else {
          // No pending track, for example after a recreated dialog whose lookup was cancelled, so
          // the progress dialog is simply dismissed.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override public final void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entries that match the stored modes. Repeat defaults to the OFF entry
   * unless the mode is ALL_TRACKS or ONE_TRACK.
   */
  @Override public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      final SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final MenuItem modeItem = shuffleMenu.findItem(
            shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
              ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      final SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        int modeItemId = R.id.repeat_mode_off;
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ALL_TRACKS:
            modeItemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            modeItemId = R.id.repeat_mode_single;
            break;
        }
        final MenuItem modeItem = repeatMenu.findItem(modeItemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public void onRequestPermissionsResult(final int requestCode,
      final String permissions[], final int[] grantResults) {
    // The request code equals the ringtone type stored in requestStoragePermissionThenSet, and
    // pendingPermissionAction supplies the index. A denial does nothing beyond clearing the
    // pending state.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, do the actions
          setRingtoneOfType(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, do the actions
          setRingtoneOfType(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, do the actions
          setRingtoneOfType(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // remove pending operation
    pendingRequestCode = -1;
    pendingPermissionAction = -1;
  }

  /**
   * For expandable playlists, EXPANDED triggers a new expansion and SAVED reloads with a one-day
   * max age. Any other status leaves the playlist as it is.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Audio364586_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // the playlist has already been expanded, but we should issue a new request
        // to refresh it
        expandPlaylistAndStart();
      } else if (status == PlaylistStatus.SAVED) {
        final long maxAge = 86400000; // one day
        loadPlaylist(maxAge);
      }
    }
  }

  @Override protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog only while it is showing; all the other fields
   * are written every time.
   */
  @Override public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService with the START action unless a bind is already done or pending, binds the
   * cache service, registers the receivers, then refreshes controls. Until onServiceConnected
   * runs, those controls show the idle state.
   */
  @Override protected void onStart() {
    super.onStart();

    // The player type is read on each start so preference changes take effect.
    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent startIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.START",
        null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start; onStop unbinds it using the flags set here.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    cacheBindRequested = true;

    if (audioServiceReceiver == null) {
      final IntentFilter filter1 = new IntentFilter("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED");
      filter1.addAction("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter1.addAction("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED");
      filter1.addAction("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED");
      filter1.addAction("com.mivorio.dev710560.app830305.broadcast.ERROR");
      filter1.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter1);
      }
    }

    if (cacheReceiver == null) {
      final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
    }

    if (setRingtoneReceiver == null) {
      final IntentFilter filter2 = new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
      filter2.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
      filter2.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
      }
    }

    if (playlistManagerReceiver == null) {
      final IntentFilter filter3 = new IntentFilter(
          "com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter3.addAction("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter3.addAction("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter3.addAction("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter3.addAction("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.ERROR");
      filter3.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter3);
      }
    }
    // Receivers are registered before this refresh, so broadcasts sent after it are not missed.
    updatePlaybackControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels sync, unbinds both services, unregisters all receivers and drops cached views so the
   * next start finds them again.
   */
  @Override protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio364586_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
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
    if (cacheServiceBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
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
    // Clearing the title view makes the next updatePlaybackControls reload the title; clearing
    // seekBar makes it be found again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * A background colour of -1 leaves the controls bar unchanged; the text colour always goes to
   * applyToolbarColor.
   */
  @Override protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * Supplies audio_main as this activity's layout.
   */
  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * With the service playing this playlist: enable seeking, load duration, position and times,
   * start polling while playing and install the seek listener. Otherwise reset everything to an
   * idle state with no_track and redraw the list.
   */
  private void updatePlaybackControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the view was cleared, no status exists yet or the
          // status is no_track, so an error message set earlier stays in place.
          if (trackTitleView == null
              || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            final String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          final int position = audioService.getPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTimeText(time);
          final int total = audioService.getDuration();
          if (total != -1) {
            time = TimeFormatter.format(total);
          } else {
            time = "0:00";
          }
          setTotalTimeText(time);
          // Starts the once-a-second progressUpdater poll only when audio is actually playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public final void onProgressChanged(final SeekBar sb, final int progress, final boolean fromTouch) {
            // Only user drags seek the service. Programmatic setProgress calls report fromTouch
            // false, so progress updates never loop back into seeks.
            if (fromTouch && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          @Override public final void onStartTrackingTouch(final SeekBar sb) {} // ignored
          @Override public final void onStopTrackingTouch(final SeekBar sb) {}
        });
        final boolean playing = audioService.isPlaying();
        updatePlayPauseVisibility(playing);

      } else {
        // Disabling the bar stops drags from seeking a service that is not playing this list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseVisibility(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        showCurrentTimeLabel();

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The preference defaults to OFF, so the playlist and service fallbacks apply only when no
   * preferences object is returned. valueOf throws IllegalArgumentException if the stored name is
   * not a RepeatMode constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final String modeName = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (repeatMode == null) {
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
   * Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final String modeName = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

  /**
   * Modes live in a named file shared by name, separate from getPreferences(MODE_PRIVATE), which
   * holds this activity's list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Stores the first fully visible row, with -1 from an empty or partly visible list saved as 0,
   * plus the playlist's player state and current index.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", pos);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * True when this screen's playlist matches the service's list, whether audio is playing, paused
   * or stopped.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * The runtime check exists only from Android M onwards; earlier versions always return true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having voice telephony; only PHONE_TYPE_NONE reports
   * false.
   */
  private boolean hasVoiceTelephony() {
    final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // hands the given playlist to the audio service, keeping the service's current track selected
  private void updateAudioServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.checkState();
        // When the service list differs from the activity's list it must match newPlaylist,
        // otherwise the method returns without handing anything over.
        if (!oldPlaylist.isEqualTo((Object)playlist)) {
          if (!oldPlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's recorded index is trusted only if it points at the item the service is
          // playing. Otherwise the item is found in newPlaylist by identity, then by URI. An
          // unresolved -1 leaves the new list's index unchanged.
          int index = oldPlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied whenever the service had a list, so the adapter can show
        // paused or playing for the new list.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Creates the adapter on first use, with the activity as all three listeners, or swaps the list
   * into the existing one. It then scrolls to the saved row and runs any pending auto-play.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_audio364586));
    } else {
      final PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    // scroll to the previously saved list position
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to row 0 when no position was saved.
      final int pos = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        final Playlist oldPlaylist = audioService.getPlaylist();
        final boolean listsMatch = playlist.matches(oldPlaylist);
        // Auto-play starts only when the service is stopped, or paused on a different list, so it
        // never interrupts playback of this list. The request is cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        final Playlist oldPlaylist = audioService.getPlaylist();
        final boolean listsMatch = playlist.matches(oldPlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * The manager reads the list from setCurrentPlaylist, so it must be set before the SAVE intent
   * starts.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.action.SAVE",
        null, this, Audio364586_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364586_playlist.json");
    Audio364586_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stops blinking and forces the label visible; it does nothing while the label has not been
   * looked up yet.
   */
  private void showCurrentTimeLabel() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * When the menu item exists the spinner layout replaces it and the deferred flag clears.
   * Otherwise refreshInProgress records the request for onCreateOptionsMenu.
   */
  private void showRefreshSpinner() {
    boolean deferSpinner = refreshMenuItem == null;
    if (!deferSpinner) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }
    refreshInProgress = deferSpinner;
  }

  /**
   * Restores the normal refresh action and drops any deferred request.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshInProgress = false;
  }

  /**
   * Turns AudioService broadcasts into control updates, but only while the service holds this
   * screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Broadcasts about another playlist are dropped entirely, so this screen's controls keep
      // their idle state.
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
        intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
        final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          // Preparing shows pause at once and resets time to 0:00 before any duration is known.
          case Preparing:
            if (audioService != null) {
              final String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseVisibility(true);
            showCurrentTimeLabel();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updatePlaybackControls();
            updatePlayPauseVisibility(true);
            showCurrentTimeLabel();
            break;
          // Paused leaves the position showing and makes the time label blink.
          case Paused:
            updatePlayPauseVisibility(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          // Stopped resets the bar and time and blanks the title, unless it already shows
          // no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseVisibility(false);
            showCurrentTimeLabel();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        // Every state change redraws the list so row indicators follow the player state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int position = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          final String text = TimeFormatter.format(position);
          setCurrentTimeText(text);
        }
      } else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows no_track; while stopped, any other text blanks the title instead.
        String title = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          // if we're stopped, clear the title
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);
      } else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
        // Player errors appear in the title slot.
        final String error = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Any DOWNLOADED or DELETED broadcast triggers a full resync rather than updating a single row.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
      runCacheSync();
    }
  }

  /** Starts a CacheSyncTask in place of any one still running. */
  private void runCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The task reads the playlist and both services through this reference, so it must be set
    // before execute.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Applies playlist manager results. Loaded or expanded lists replace this screen's list and are
   * reconciled with the service; a missing save triggers expansion; an expansion error hides the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service's list with the
        // previous local list. It is false while the service is unbound, which also guards the
        // service calls below.
        final boolean listsMatch = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio364586_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // Preference modes override whatever modes the loaded file carried.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateAudioServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Saving the loaded list refreshes the manager's copy.
          savePlaylist();
          // The service takes the new list when it had none or was playing the previous local
          // list.
          if (listsMatch) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackControls();

          if (audioService != null) {
            if (isPlayingPlaylist()) {
              final AudioService.PlaybackState state = audioService.getState();
              if (state == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved copy exists, so the list is rebuilt from resources.
        expandPlaylistAndStart();
      } else if ("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        final boolean listsMatch = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio364586_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateAudioServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (listsMatch) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner clears even when no playlist came back.
        hideRefreshSpinner();
      } else if ("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.mivorio.dev710560.app830305.Audio364586.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String stateName = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
        if (stateName != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING causes a
          // visible change.
          final PlaylistStatus state = PlaylistStatus.valueOf(stateName);
          switch (state) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Runs off the main thread, reading the activity's playlist and services once at the start. For
   * each listed track it reconciles cache flags with the file on disk and with player state, and
   * reports whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio364586 activity;
    @Override protected final Boolean doInBackground(final Void... params) {
      boolean refresh = false;
      final Playlist list = activity.playlist;
      final AudioService player = activity.audioService;
      final AudioCacheService cache = activity.audioCacheService;
      if (list != null && cache != null) {
        // Both network checks are taken once per run, so a change in connectivity mid-loop is not
        // seen.
        final boolean onWifi = NetworkState.isWifi();
        final boolean canDownload = NetworkState.isConnected();
        if (player != null) {
          final boolean playingPlaylist = list.matches(player.getPlaylist());
          // When the player is on another list, the current track is AudioItem.empty(), and the
          // loop compares each track against that.
          AudioItem currentTrack = playingPlaylist
              ? player.getCurrentItem()
              : AudioItem.empty();
          final int count = list.size();
          for (int i = 0; i < count; i++) {
            // Cancellation is checked per track, so a cancelled run stops at the next item.
            if (isCancelled()) {
              break;
            }
            final AudioItem track = list.getItem(i);
            if (track != null) {
              final String path = track.uri;
              final boolean isCurrent = track != null && track.sameAs(currentTrack);

              if (cache.hasItem(path)) {
                final CacheItem item = cache.getCacheItem(path);

                // A downloaded entry is marked not downloaded when off Wi-Fi or when its file name
                // is missing or the file is gone. For example, Wi-Fi off with the file present
                // still calls setDownloaded(path, false) and sets refresh.
                if (item.downloaded) {
                  if (!onWifi
                      || cache == null
                      || item.fileName == null
                      || item.fileName.length() <= 0
                      || !(new File(cache.getCachedPath(item.fileName)).exists())) {
                    cache.setDownloaded(path, false);
                    refresh = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED state without a usable file on Wi-Fi resets to NONE; otherwise
                  // the downloaded flag is set. Either way the list must redraw.
                  if (!onWifi
                      || cache == null
                      || item.fileName == null
                      || item.fileName.length() <= 0
                      || !(new File(cache.getCachedPath(item.fileName)).exists())) {
                    cache.setStatus(path, CacheItem.CacheState.NONE);
                  } else {
                    cache.setDownloaded(path, true);
                  }
                  refresh = true;
                }
                final CacheItem.CacheState newState = item.state;
                // Queued entries start downloading only while connected, and only for remote,
                // non-live tracks.
                if (canDownload && newState == CacheItem.CacheState.QUEUED) {
                  if (track != null && track.isRemote() && !track.trackType.isLive()) {
                    cache.downloadSimple(track.uri);
                  }
                } else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
                  // A playing or streaming mark on any track other than the player's current one
                  // becomes STOPPED.
                  if (!playingPlaylist || !isCurrent) {
                    cache.setStatus(path, CacheItem.CacheState.STOPPED);
                    refresh = true;
                  }
                }
              }
              // Applies even to tracks without a cache entry. The current track is set to
              // STREAMING or PLAYING while playing and to PAUSED when paused.
              if (playingPlaylist && isCurrent) {
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    cache.setStatus(path, CacheItem.CacheState.STREAMING);
                  } else {
                    cache.setStatus(path, CacheItem.CacheState.PLAYING);
                  }
                  refresh = true;
                } else if (player.isPaused()) {
                  cache.setStatus(path, CacheItem.CacheState.PAUSED);
                  refresh = true;
                }
              }
            }
          }
        } else {
          // With no player bound, only the file reconciliation runs; no playback states change.
          final int count = list.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            final AudioItem track = list.getItem(i);
            if (track != null) {
              final String path = track.uri;
              if (cache.hasItem(path)) {
                final CacheItem item = cache.getCacheItem(path);

                if (item.downloaded) {
                  if (!onWifi
                      || cache == null
                      || item.fileName == null
                      || item.fileName.length() <= 0
                      || !(new File(cache.getCachedPath(item.fileName)).exists())) {
                    cache.setDownloaded(path, false);
                    refresh = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (!onWifi
                      || cache == null
                      || item.fileName == null
                      || item.fileName.length() <= 0
                      || !(new File(cache.getCachedPath(item.fileName)).exists())) {
                    cache.setStatus(path, CacheItem.CacheState.NONE);
                  } else {
                    cache.setDownloaded(path, true);
                  }
                  refresh = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        final AudioCacheService service = cache;
      }
      // True when any setStatus or setDownloaded call above changed state.
      return refresh;
    }

    @Override protected final void onCancelled() { }

    /**
     * A cancelled task or an unchanged result leaves the list as it is; otherwise the adapter
     * redraws every row.
     */
    @Override protected final void onPostExecute(final Boolean refresh) {
      if (!isCancelled() && refresh && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }
}
