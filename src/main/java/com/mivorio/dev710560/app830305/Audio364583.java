/*
 * Runs an audio playlist screen: it builds the playlist from resource arrays or gets it from
 * Audio364583_PlaylistManager, lists it in a RecyclerView, and plays and caches tracks through a
 * bound AudioService and AudioCacheService. Manager results, player state and cache changes arrive
 * as local broadcasts handled by the inner receivers. The playlist field is shared with the
 * adapter, CacheSyncTask and the service, whose copy is compared with matches. onStart binds
 * services and registers receivers, and onStop unbinds and unregisters, so both are set up anew on
 * each start. Setting a ringtone first passes write-settings and storage permission steps, then
 * starts SetRingtoneService.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev710560.app830305.Playlist.AdvanceReason;
import com.mivorio.dev710560.app830305.Playlist.RepeatMode;
import com.mivorio.dev710560.app830305.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the player buttons. It is also the item click and
 * context-menu listener for the PlaylistAdapter that updateTrackInfoViews creates.
 */
public class Audio364583 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * True when the track resource arrays must be expanded by the playlist manager instead of
	 * being built directly. It gates saving in onStop and reloading in onRestart, and it is kept
	 * across recreation through the instance state.
	 */
	private boolean playlistExpandable;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * At most one sync task is held here: runCacheSync cancels the old one before replacing it,
	 * and onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any DOWNLOADED or DELETED broadcast from the cache service starts a full resync,
			// because the task rescans every playlist item rather than only the one that changed.
			runCacheSync();
		}
	}

	/**
	 * Starts a CacheSyncTask in place of any one still running.
	 */
	private void runCacheSync() {
		if (cacheSyncTask != null) {
			// The old task's loop checks isCancelled before each item, so a replaced task stops at
			// its next item instead of finishing the scan.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// activity must be set before execute, because doInBackground reads the playlist and both
		// services through this reference.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares the
				// service's playlist with the old one. The service gets the new playlist only when
				// it had none or was holding this screen's list.
				boolean replaceServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// The saved modes are read first and copied onto the loaded playlist, so the
				// stored preferences override any modes the file carried.
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio364583_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist can move the new playlist's current index onto the track
					// the service is playing, and it does so before handing the playlist over.
					syncServicePlaylist(playlist);
					updateTrackInfoViews();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded playlist, now carrying the saved modes, is written back through
					// the manager.
					savePlaylistToFile();
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();
					// A service paused on this playlist gets the blinking current time, the same
					// as the Paused state broadcast and onServiceConnected give.
					if ((audioService != null) && isServicePlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expansion. That answer
				// comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// These are the same steps as PLAYLIST_LOADED, without the file save and without
				// refreshing the controls. The refresh spinner stops whether or not a playlist
				// arrived.
				boolean replaceServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio364583_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackInfoViews();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not declare. Only ERROR_EXPANDING changes the screen, by
					// stopping the spinner that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service holds a playlist matching this
			// screen's, so playback of a different playlist leaves these controls alone.
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name. Preparing zeroes the seek
				// bar and time and asks for the pause button, while Paused starts the blinking
				// time.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTrackInfo();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						resetTrackInfo();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop clears the seek bar field, so it may be null here and is looked
						// up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						resetTrackInfo();
						// On stop the title is blanked unless it already shows the no-track text,
						// so that text stays visible.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change, so the adapter rebinds its rows
				// against the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// The bar moves to the reported position, and the same value is formatted for
					// the current-time label.
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. A real text is blanked
				// instead while the service is stopped and the title is not the no-track string,
				// so a stopped player shows no stale title.
				if ((text != null) && (text.length() != 0)) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message leaves
				// the title unchanged.
				String text = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
    
	/**
	 * Builds a share line for one item. With a title, any of artist, album and year follow in
	 * parentheses, joined by commas: title Song, artist A, no album and year 1999 give Song (A,
	 * 1999). A remote item then gets a space and its uri appended. Without a title, only the uri
	 * is used. The result is always passed through R.string.listening_to, even for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			boolean hasTitle = (title != null) && (title.length() > 0);
			if (hasTitle) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist, hasAlbum, hasYear;
				hasArtist = (artist != null) && (artist.length() > 0);
				hasAlbum = (album != null) && (album.length() > 0);
				hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription = title + " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					}
					else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					}
					else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				else {
					trackDescription = title;
				}
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
			else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * This id is passed to ActivityNames.getName when no track text could be built for sharing.
	 */
	int shareSourceId = -1;
	
	/**
	 * These hold the permission request in progress and the row it is for; -1 means none. They
	 * outlast the system settings screen and the permission dialog, and every way out clears them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

    /**
     * This request code is for the write-settings screen and is checked in onActivityResult. The
     * three codes below double as storage permission request codes and select the sound type.
     */
    private static final int REQUEST_WRITE_PERMISSION_SETTINGS = 50;
	private static final int ASSET_STORE_PERMISSION_RINGTONE = 1;
	private static final int ASSET_STORE_PERMISSION_NOTIFICATION = 2;
	private static final int ASSET_STORE_PERMISSION_ALARM = 3;
	
	/**
	 * Sets a sound for a row once storage-write permission is held. If it is missing, the request
	 * goes out, possibly after a rationale dialog, and onRequestPermissionsResult finishes the job
	 * using the same code and pendingTrackIndex. If it is held, the code picks ringtone,
	 * notification or alarm at once and the pending state is cleared.
	 */
	private void loadPlaylistForRequest(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads pendingRequestCode rather
								// than the parameter. The two hold the same value unless another
								// request replaced it in the meantime.
								ActivityCompat.requestPermissions(Audio364583.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							} break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio364583.this, permissions, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case ASSET_STORE_PERMISSION_RINGTONE: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				} break;
				case ASSET_STORE_PERMISSION_NOTIFICATION: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case ASSET_STORE_PERMISSION_ALARM: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				} break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * The handler is created with the activity on the main thread, so posting to it moves work
	 * from loader callbacks onto the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The item whose info is being looked up; null means no lookup is pending.
	 */
	AudioItem pendingTrackItem;
	
	/**
	 * Holds the running track-info task. It is cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	Cancelable infoLoader;
	/**
	 * A live item whose uri equals this value is not fetched again and is shown with empty info.
	 * The value is kept in the instance state, and volatile makes a write from another thread
	 * visible to the main-thread check.
	 */
	volatile String lastBadHtml;

	/**
	 * needRefresh decides whether the refresh menu item exists. progressPending records a spinner
	 * start that was asked for before that item was created.
	 */
	private boolean needRefresh;
	private boolean progressPending;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	
	/**
	 * Holds the track to play once both the playlist and the service are ready, taken from the
	 * AutoPlayTrack intent extra; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	
	private boolean isDifferentFromLastBad(String checkHtml) {
		// A null html counts as not different, so an item without a uri is never fetched.
		return (checkHtml != null) && !checkHtml.equals(lastBadHtml);
	}
	
	/**
	 * May be called from a loader callback, so all UI work is posted to the main handler.
	 * infoLoader and pendingTrackItem are cleared first.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// These are cleared before posting, so a new lookup can start at once and the progress
		// dialog's cancel listener finds no loader left to cancel.
		infoLoader = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					String separator = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by identity to mark the no-data case. A
					// song title goes after two separators: station Radio X playing Tune gives
					// Radio X, then a blank line, then Tune.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// This builds one line each for online status, current and unique
						// listeners, peak listeners, max listeners and bitrate. A status of 0
						// means offline.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year stay blank for streams, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	
	/**
	 * The view lookup is lazy because onStop clears some cached views. If the view is missing, the
	 * call does nothing.
	 */
	private void setTimeCurrent(String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(value);
	}

	private void setTimeTotal(String value) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
			timeTotalView.setText(value);
	}

	/**
	 * Holds the last title text, even when no view shows it. It is saved in the instance state and
	 * compared with the no-track string to decide whether the title may be replaced.
	 */
	private String statusText;
	
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}

	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the resource arrays and to save it to the
		// json file. First, an empty playlist with the screen's key, the saved modes and the
		// class-name id is set as the manager's current playlist.
		Intent intent =new Intent("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364583_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Must stay equal to PLAYLIST_KEY, which the resource-built playlist in onCreate uses;
		// matches comparisons between the two depend on it.
		builder.key = "Audio364583/playlist_830305_710560_364583";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();
		Audio364583_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364583_track_files);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364583_track_titles);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364583_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364583_track_types);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364583_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshProgress();
	}

	/**
	 * Attaches the playlist to the list and restores the saved scroll row. With a connected
	 * service, a pending auto-play then runs. A requested track index plays when the service is
	 * stopped, or when it is paused on another playlist; a paused service on this playlist is left
	 * alone. autoPlayPending plays track 0 under the same rules.
	 */
	void updateTrackInfoViews() {
		PlaylistAdapter adapter = null;
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its click and context-menu
		// listener. Later calls only swap in the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364583));
		}
		else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// savePlaybackState writes listIndex; with no saved value the list scrolls to the top
			// row.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				// Auto-play a requested track, unless the service is holding this playlist paused
				if (autoPlayTrackIndex >= 0) {
					// For example, autoPlayTrackIndex 3 with the service paused on this same
					// playlist plays nothing, yet the index is still reset to -1, so the request
					// is used up.
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist()); 
					if (audioService.isStopped()) {
						playTrack(autoPlayTrackIndex);
					}
					else if (audioService.isPaused() && !isSamePlaylist) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				}
				else if (autoPlayPending) {
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist()); 
					if (audioService.isStopped()) {
						playTrack(0);
					}
					else if (audioService.isPaused() && !isSamePlaylist) {
						playTrack(0);
					}
				}
				else {
					// Nothing was requested, and autoPlayPending is already false, so it needs no
					// reset.
					return;
				}
				autoPlayPending = false;
			}
		}
	}
	
	private static String getAnalyticsEventName() {
		// The result is audio_event.
		return "Audio".toLowerCase() + "_event";
	}
	
	boolean showingTrackInfo;
	
	/**
	 * applyToolbarColors, which onCreate calls, replaces both colors. controlColor marks an active
	 * shuffle or repeat mode and accentColor an inactive one.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBindRequested stops a second bind between onStart and the connection callback. onStop
	 * unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * These switches control the context menu entries and the share action; all of them are on
	 * here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	
	/**
	 * These are the managed dialog ids passed to showDialog and removeDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Holds the display rotation read in onCreate; it is -1 until then.
	 */
	private int displayRotationValue = -1;

	/**
	 * Gives the label used in toast messages. Any type other than alarm, notification or ringtone
	 * throws.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * Checks everything before handing the work to SetRingtoneService. External storage must be
	 * mounted, a playlist and a valid index must exist, and live streams are refused. Only the
	 * phone ringtone needs telephony, so notification and alarm sounds can be set on devices
	 * without it.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			Playlist playlist = this.playlist;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			else {
				item = null;
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.trackType.isLive()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean blinkVisible = false;
	// Blinks the current time while playback is paused
	private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position through seekBar.postDelayed and reschedules itself after 1000 ms
	 * only while playing, so a pause ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int current = audioService.getPosition();
				if (current != -1) {
					seekBar.setProgress(current);
					setTimeCurrent(TimeFormatter.format(current));
				}
				else {
					seekBar.setProgress(current);
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * Stops the blink and forces the label visible. Both steps run only if the label has already
	 * been looked up.
	 */
	void resetTrackInfo() {
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The checker is static, so every instance of this screen shares it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored; any other tap plays that track.
		if (index < 0) {
			return;
		}
		playTrack(index);
		String activityType = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}
	
	/**
	 * Each context menu item carries its action as the group id and the track index as the item
	 * id, and onContextItemSelected reads both back.
	 */
	private final static int MENU_GROUP_SET_RINGTONE = 1;
	private final static int MENU_GROUP_SET_NOTIFICATION = 2;
	private final static int MENU_GROUP_SET_ALARM = 3;
	private final static int MENU_GROUP_SHARE_TRACK = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_PLAY_TRACK = 14;
	private final static int MENU_GROUP_PLAY_NOW = 15;
	private final static int MENU_GROUP_CACHE_TRACK = 11;
	private final static int MENU_GROUP_CACHE_ONLY_TRACK = 12;
	private final static int MENU_GROUP_CANCEL_CACHE_TRACK = 13;
	private final static int MENU_GROUP_PAUSE_NOW = 16;
	private final static int MENU_GROUP_STOP_NOW = 17;
	private final static int MENU_GROUP_RESTART_TRACK = 18;
	private final static int MENU_GROUP_DROP_CACHED_TRACK = 19;

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		Playlist playlist = this.playlist;
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
		}
		// The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
		menu.add(MENU_GROUP_PLAY_TRACK, index, 0, R.string.audio_context_menu_play);
		if (isServicePlayingPlaylist() && playlist.isCurrentIndex(index)) {
			menu.add(MENU_GROUP_PAUSE_NOW, index, 0, R.string.audio_context_menu_pause);
			menu.add(MENU_GROUP_STOP_NOW, index, 0, R.string.audio_context_menu_stop);
			menu.add(MENU_GROUP_RESTART_TRACK, index, 0, R.string.audio_context_menu_restart);
		}
		if ((item != null) && item.isRemote() && !item.trackType.isLive()) {
			menu.add(MENU_GROUP_CACHE_TRACK, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(MENU_GROUP_CACHE_ONLY_TRACK, index, 0, R.string.audio_context_menu_download);
			menu.add(MENU_GROUP_CANCEL_CACHE_TRACK, index, 0, R.string.audio_context_menu_cancel_download);
			menu.add(MENU_GROUP_DROP_CACHED_TRACK, index, 0, R.string.audio_context_menu_delete_download);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem selected;
		// The item id is the row index set in onCreateItemContextMenu; an id of -1 goes to the
		// superclass.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					// From API 23 on, changing system sounds needs write-settings access. Without
					// it, the user is sent to the settings page and the request resumes in
					// onActivityResult.
					if (canWriteSystemSettings()) {
						loadPlaylistForRequest(ASSET_STORE_PERMISSION_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(ASSET_STORE_PERMISSION_RINGTONE, index);
					}
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						loadPlaylistForRequest(ASSET_STORE_PERMISSION_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(ASSET_STORE_PERMISSION_NOTIFICATION, index);
					}
				}
				break;
			case MENU_GROUP_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						loadPlaylistForRequest(ASSET_STORE_PERMISSION_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(ASSET_STORE_PERMISSION_ALARM, index);
					}
				}
				break;
			case MENU_GROUP_SHARE_TRACK:
				if (shareEnabled) {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						selected = playlist.getItem(index);
						if (selected != null) {
							String name;
							name = describeTrack(selected);
							if (name.length() == 0) {
								name = getString(R.string.listening_to, ActivityNames.getName(this, shareSourceId));
							}
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, name);
							sendIntent.setType("text/plain");
							startActivity(sendIntent);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					selected = playlist.getItem(index);
					if (selected != null) {
						selected.trackType.isLive();
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// starts the lookup for it and posts the error runnable when it is null.
						pendingTrackItem = selected;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			} break;
			case MENU_GROUP_CACHE_TRACK:
				if (playlist != null) {
					selected = playlist.getItem(index);
					if (selected != null) {
						if (selected.isRemote() && !selected.trackType.isLive()) {
							// Builds a deferred play command for after the download. It is a
							// PendingIntent to AudioService with the track index, player type,
							// playlist id and manager prefix, plus a nested PendingIntent that
							// loads the playlist json file. Extras do not count when the system
							// matches PendingIntents, so each one gets a fresh IdGenerator request
							// code and does not replace an earlier one.
							int pendingId = IdGenerator.next();
							Playlist playlist = this.playlist;
							Intent autoPlayIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", index);
							autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", playlist.id);
							}
							autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX", Audio364583_PlaylistManager.getActionPrefix());
							String title = selected.title;
							if ((title != null) && !title.isEmpty()) {
								autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", title);
							}
							Intent loadIntent = Audio364583_PlaylistManager.createLoadIntent(this, "Audio364583_playlist.json");
							autoPlayIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, pendingId, autoPlayIntent, 0);
							if (autoPlayPendingIntent != null) {
								// The bound cache service is used when available. Otherwise it is
								// started with a DOWNLOAD intent that carries the same uri and the
								// auto-play intent.
								if (audioCacheService != null) {
									audioCacheService.download(selected.uri, false, true, autoPlayPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", selected.uri);
									downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									startService(downloadIntent);
								}
							} else {
								// If no PendingIntent was produced, an error toast is shown and
								// the item counts as handled.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							String analyticsEvent = getAnalyticsEventName();
							String analyticsEventTitle = getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case MENU_GROUP_CACHE_ONLY_TRACK:
				if (playlist != null) {
					selected = playlist.getItem(index);
					if (selected != null) {
						if (selected.isRemote() && !selected.trackType.isLive()) {
							// This downloads without auto-play and makes the same choice between
							// the bound service and an intent.
							if (audioCacheService != null) {
								audioCacheService.downloadSimple(selected.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_CACHE_TRACK:
				// Cancel has no intent fallback, so it does nothing while the cache service is
				// unbound.
				if ((playlist != null) && (audioCacheService != null)) {
					selected = playlist.getItem(index);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				break;
			case MENU_GROUP_DROP_CACHED_TRACK:
				if (playlist != null) {
					selected = playlist.getItem(index);
					if (selected != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(selected.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case MENU_GROUP_PLAY_TRACK:
			case MENU_GROUP_PLAY_NOW: {
				playTrack(index);
				String analyticsEvent = getAnalyticsEventName();
				String analyticsEventTitle = getActivityTitleForAnalytics();
			} break;
			case MENU_GROUP_PAUSE_NOW:
				// Pause, stop and restart act only when the service holds this playlist and is on
				// this row. startIndex is reset and auto-start turned off before the command is
				// sent.
				if ((audioService != null) &&
						(playlist != null) && playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			case MENU_GROUP_STOP_NOW:
				if ((audioService != null) &&
						(playlist != null) && playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			case MENU_GROUP_RESTART_TRACK:
				// On the service's current row, restart seeks to 0 and clears the saved cache
				// progress. On any other row only the cache progress is cleared, which needs the
				// cache service. The list redraws only if something changed.
				boolean needStateRefresh = false;
				if ((audioService != null) && (playlist != null)) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						needStateRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						needStateRefresh = true;
					}
					if (needStateRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * True when a service is connected and holds a playlist matching this one; it says nothing
	 * about whether audio is playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * The modes are stored under these names in the player preference file.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", 0);
	}
	
	/**
	 * valueOf throws for a stored name that is not a RepeatMode constant, so the fallback chain
	 * below runs only when no preferences object is returned. A missing key gives OFF.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * This follows the same rules as the repeat mode; a missing key gives SEQUENTIAL.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The shuffle indicator gets the accent color when sequential and the control color when
	 * shuffled.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton shuffleButton  = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a mode to this playlist and to the service's copy, stores it and shows a toast.
	 * Turning shuffle on reorders this playlist. The service copy is reshuffled only when its
	 * order differs from this playlist's, or when there is no local playlist.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlayList = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlayList != null) {
			servicePlayList.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlayList.hasSameOrder(playlist)) {
						servicePlayList.shuffle();
					}
				} else {
					servicePlayList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The repeat indicator shows the one-track icon for ONE_TRACK and the plain icon otherwise. It
	 * gets the control color for either repeat mode and the accent color when repeat is off.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatView  = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, while the local playlist field is set
	 * directly. The stored preference is what getSavedRepeatMode later returns.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. The
	 * cancel listener covers dismissals that press no button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * The pause button shows only when playback is active and the service holds this playlist;
	 * otherwise the play button shows. Each call leaves exactly one of the two visible.
	 */
	private void updatePlayPauseButtons(boolean activePlayback) {
		if (activePlayback && isServicePlayingPlaylist()) {
			activePlayback = true;
		} else {
			activePlayback = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activePlayback) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);			
			}
		}
		if (pauseButton == null) {
			pauseButton  = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activePlayback) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);			
			}
		}
	}
	
	/**
	 * Stores the pending request, then offers to open the system write-settings page for this
	 * package. onActivityResult resumes the request from there.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
						startActivityForResult(intent, REQUEST_WRITE_PERMISSION_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					} break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
	    SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
        	subMenu = item.getSubMenu();
        	if (subMenu != null) {
        		item = subMenu.findItem((getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	subMenu = item.getSubMenu();
        	if (subMenu != null) {
        		RepeatMode repeatMode = getSavedRepeatMode();
        		int menuId = R.id.repeat_mode_off;
        		switch (repeatMode) {
        			case ONE_TRACK:
        				menuId = R.id.repeat_mode_single;
        				break;
        			case ALL_TRACKS:
        				menuId = R.id.repeat_mode_all;
        				break;
        			default:
        				break;
        		}
        		item = subMenu.findItem(menuId);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh action item; it is null unless the options menu was built with needRefresh set.
	 */
	private MenuItem refreshItem;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service, and the cast requires AudioService to
			// bind with a ServiceBinder.
			ServiceBinder mBinder = (ServiceBinder) binder;
			audioService = (AudioService) mBinder.serviceRef.get();
			serviceBound = true;
			refreshPlayerControls();
			if ((audioService != null) && isServicePlayingPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service gets this playlist without starting. A service already
					// holding a matching playlist has its instance adopted here and in the
					// adapter, so both sides read one current index and state.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					else {
						// Adopt the service's copy of the same playlist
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
					// Both auto-play requests are cleared once used here, so
					// updateTrackInfoViews will not replay them.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder mBinder = (ServiceBinder) binder;
			// On connect, the cache service is pointed at its files and its cache is loaded, then
			// a sync reconciles the list with it.
			audioCacheService = (AudioCacheService) mBinder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.loadCache("Audio364583_cache.dat");
			runCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flags are reset here; audioCacheService keeps its last reference.
			cacheServiceBound = false;
			playbackHandle = null;
		}
	};

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		String activityType = null;
		String activityTitle = null;
		if (id == R.id.play) {
			// Play hands the service this playlist and starts it at the playlist's current index,
			// or at 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", track);
				playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				activityType = getAnalyticsEventName();
				activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (id == R.id.prev) {
			// Prev and next go to the service only when it holds this playlist. Otherwise they
			// move the local cursor and redraw the list, so the selection changes without anything
			// playing.
			if (isServicePlayingPlaylist()) {
				Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(playIntent);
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
			if (isServicePlayingPlaylist()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between sequential and shuffled. The repeat button cycles
			// OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
			ShuffleMode shuffleMode = getSavedShuffleMode();
			switch (shuffleMode) {
				case SEQUENTIAL:
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;
				default:
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
			}
		}
		else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	private CacheCallbacks playbackHandle;
	private boolean cacheServiceBound;
	/**
	 * This lets onStop unbind the cache service even before its connection has arrived.
	 */
	private boolean cacheServiceBindRequested;
	private AudioCacheService audioCacheService;
	private int toolbarColor;
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Re-reads the whole control strip from the service, looking up the seek bar each time because
	 * onStop clears it. When the service is not on this playlist, everything resets to no track.
	 * Otherwise the bar's maximum becomes the duration, a -1 position or duration shows 0:00, and
	 * the progress loop starts while playing. The title is taken from the service only when it is
	 * unset or shows the no-track text.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (!isServicePlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTrackInfo();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int current = audioService.getPosition();
			if (current != -1) {
				seekBar.setProgress(current);
				setTimeCurrent(TimeFormatter.format(current));
			}
			else {
				seekBar.setProgress(0);
				setTimeCurrent("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTimeTotal(TimeFormatter.format(duration));
			}
			else {
				setTimeTotal("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A new listener is set on every call. A drag by the user seeks the service only while it
		// holds this playlist, but the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && (audioService != null)) {
					if (isServicePlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setTimeCurrent(TimeFormatter.format(progress));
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
	
	private static final String PLAYLIST_KEY = "Audio364583/playlist_830305_710560_364583";
	
	/**
	 * Asks the manager to load the saved json playlist, with maxAgeMillis passed as the
	 * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.action.LOAD", null, this, Audio364583_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364583_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.action.SAVE", null, this, Audio364583_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364583_playlist.json");
		// This playlist is set as the manager's current one before the save intent is sent.
		Audio364583_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the loaded playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's playlist differs from this screen's but matches the new one,
				// the new playlist's current index is set to the track the service is playing. The
				// service's own current index is kept if it still points at that track; otherwise
				// the track is looked up by item, then by uri. For example, service index 4 whose
				// item no longer matches, with the playing track at 2 in the new list, gives 2. If
				// the lookup fails, the index is not changed.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing an unrelated playlist keeps it, because the method returns
					// before setPlaylist.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist whenever the
				// service already had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Marks the track as current. If the adapter has no item at that index, nothing plays. The
	 * service gets this playlist and a play command with the index. It is then bound if no binding
	 * exists yet; otherwise the controls refresh at once. trackTitleView is cleared so the next
	 * title update looks the view up again.
	 */
	private void playTrack(int index) {
		int pendingTrackIndex = index;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", pendingTrackIndex);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerControls();
			}
		}
	}
	
	private void startRefreshProgress() {
		// If no refresh item exists yet, the start is kept in progressPending and
		// onCreateOptionsMenu carries it out.
		progressPending = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	private void stopRefreshProgress() {
		progressPending = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
	}
	
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// One Toast is kept and its text replaced, so each new message reuses it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private Toast toast = null;

	/**
	 * A textColor of -1 means none was given, so the control color comes from the toolbar theme
	 * when one resolves. accentColor is the theme's secondary color derived from controlColor, or
	 * controlColor itself without a theme. Buttons and times get controlColor, and the shuffle and
	 * repeat indicators get accentColor until their update methods recolor them.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
			}
		}
		else {
			controlColor = textColor;
		}
		accentColor = controlColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeId), controlColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(controlColor);
		}
	}

	private boolean cachedFileExists(String path) {
		// False without a cache service or a non-empty path; otherwise checks whether a file
		// exists at the service's cached path.
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getCachedPath(path)).exists();
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Completes a storage permission request from loadPlaylistForRequest: a grant sets the chosen
	 * sound for pendingTrackIndex, and any other code goes to the superclass. The pending state is
	 * cleared after every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case ASSET_STORE_PERMISSION_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case ASSET_STORE_PERMISSION_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case ASSET_STORE_PERMISSION_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean canWriteSystemSettings() {
		// Before API 23 there is no runtime check for this, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private boolean hasPhoneService() {
		boolean result = true;
		// Without a TelephonyManager the device still counts as having phone service.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings page, the stored request resumes if access is now granted
		// and a request is pending; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_PERMISSION_SETTINGS) {
			if (canWriteSystemSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					loadPlaylistForRequest(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio364583_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean needLoadInfo = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio364583_activity_title);
		// The control strip is a ViewStub inflated here. setInflatedId(-1) lets the inflated view
		// keep its own id, so lookups such as R.id.play still find its children.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton  = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton  = (ImageButton) findViewById(R.id.pause);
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
		// Later code reads recyclerView without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		autoPlayTrackIndex = -1;
		// Restores the track-info and title state. A saved pending item, or an open track info
		// dialog, sets needLoadInfo, which forces the playlist load below to accept no stored age
		// (max age 0).
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			needLoadInfo = ((pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null);
			needLoadInfo = showingTrackInfo || needLoadInfo;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to play once the service and the playlist are ready; -1
			// means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not already loading, an expandable playlist is loaded from its saved
		// file. That file may be up to 86400000 ms (24 hours) old unless fresh data is needed. A
		// non-expandable playlist is built directly from the resource arrays. If a load is
		// running, none is started and the spinner resumes only while the manager is expanding.
		if (!Audio364583_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio364583_track_types, R.array.Audio364583_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo || needLoadInfo ? 0 : 86400000);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio364583_track_files, R.array.Audio364583_track_titles, R.array.Audio364583_track_descriptions, R.array.Audio364583_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.id = getClass().getName();
				// The built playlist is used right away, so no manager round trip is needed.
				this.playlist = resourceBuilder.build();
				updateTrackInfoViews();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio364583_track_types, R.array.Audio364583_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio364583_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}
		// 0xFFFFFFFF equals -1 as an int, so applyToolbarColors takes its theme branch here.
		int barColor = 0xFFFFFFFF;
		applyToolbarColors(barColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the foreground, an expanded playlist is expanded again and a saved one is
		// reloaded if no more than 24 hours old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio364583_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The parcelled item lets onCreate restart the lookup after recreation. The scroll offset
		// is read from the open dialog so it can be restored later.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private AudioService audioService;
	
	private LocalBroadcastManager broadcastManager;

	@Override
	protected void onStart() {
		super.onStart();
		// Binding is requested once per start, with the START action and player type 0. Receivers
		// are created and registered only when onStop has cleared them.
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
	        Intent serviceIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null, this, AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		cacheServiceBindRequested = true;
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app830305.Audio364583.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls from whatever service reference is held; onServiceConnected
		// refreshes them again once the bind completes.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless a save is already running.
		if (playlistExpandable) {
			if (!Audio364583_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both services are unbound and all four receivers unregistered, and each field is cleared
		// so onStart sets them up again.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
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
		// The blinker stops, the time label is shown, the cached views are dropped so the next
		// start looks them up again, and the spinner stops.
		if (blinker != null) {
			blinker.stop();
		}
		resetTrackInfo();
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch color of -1 means none was found, and the control strip then keeps its
		// background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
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
		// The refresh item exists only for playlists that need refreshing. A spinner requested
		// before the menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumedEvent = false;
		// Repeat changes need a playlist. The shuffle entries leave consumedEvent false, so the
		// superclass still sees them.
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumedEvent = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumedEvent = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumedEvent = true;
				}
			} break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			} break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
			} break;
			case R.id.stop: {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				consumedEvent = true;
			} break;
			case R.id.goto_current_track: {
				// goto_current_track only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumedEvent = true;
			} break;
			case R.id.share: {
				// The share text prefers the service's now-playing text plus the uri of a remote
				// current item. Without a service track, it describes the playlist's current item,
				// and with neither it names the screen.
				String trackDescription = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					boolean hasTitle = (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track));
					if (hasTitle) {
						trackDescription += getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					trackDescription = describeTrack(playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, ActivityNames.getName(this, shareSourceId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				consumedEvent = true;
			} break;
			case R.id.refresh: {
				// Refresh saves the scroll row first, then rebuilds the playlist from its sources.
				savePlaybackState();
				expandPlaylist();
				consumedEvent = true;
				String analyticsEvent = getAnalyticsEventName();
				String analyticsActivity = getActivityTitleForAnalytics();
			} break;
		}
		if (consumedEvent) {
			return true;
		}
		else if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, for
	 * updateTrackInfoViews to restore. Nothing is saved without a layout manager.
	 */
	private void savePlaybackState() {
		int scrollIndex = 0;
		if (layoutManager != null) {
			scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == -1) {
				scrollIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollIndex);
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
		// Saving on every pause keeps the scroll row that updateTrackInfoViews restores.
		savePlaybackState();
		// onRetainCustomNonConfigurationInstance sets the flag after this pause, so it stays true
		// only until the next pause.
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onDestroy() {
		// A running lookup is cancelled, and it is dropped along with the pending item and the
		// service reference.
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				final View dialogLayout = inflater.inflate(R.layout.audio_track_info, null);
				// Kept so onSaveInstanceState can reach the dialog's views.
				trackInfoView = dialogLayout;
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						 .setView(dialogLayout)
						 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int button) {
							 	showingTrackInfo = false;
							 }})
						 .setOnCancelListener(new DialogInterface.OnCancelListener() {
							 @Override
							 public void onCancel(DialogInterface dialog) {
							 	showingTrackInfo = false;
							 }})
						 .create();
			} break;
			case GETTING_TRACK_INFO_DIALOG_ID: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// This acts only while a loader is running. It removes the loader, the
						// pending item and the dialog, so the next lookup builds a fresh dialog.
						if (infoLoader != null) {
							infoLoader.cancel(true);
							infoLoader = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
			} break;
			default: {
				dialog = super.onCreateDialog(id);
			} break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				if (showingTrackInfo && (trackInfoView != null)) {
					View view = trackInfoView;
					final View sv = view.findViewById(R.id.scrollview);
					String title = trackInfoTitle;
					boolean hasTitle = (title != null) && (title.length() > 0);
					TextView titleView = (TextView) view.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title shows the no-title string instead.
						titleView.setText(hasTitle ? title : getString(R.string.track_has_no_title));
					}
					String other = trackInfoArtist;
					View otherHeading = view.findViewById(R.id.artist_heading);
					View otherLine = view.findViewById(R.id.artist_line);
					TextView otherView = (TextView) view.findViewById(R.id.artist_text);
					boolean showItem = (other != null) && (other.length() > 0);
					if (showItem) {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.VISIBLE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.VISIBLE);
						}
						if (otherView != null) {
							otherView.setText(other);
							otherView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.GONE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.GONE);
						}
						if (otherView != null) {
							otherView.setVisibility(View.GONE);
						}
					}
					other = trackInfoAlbum;
					otherHeading = view.findViewById(R.id.album_heading);
					otherLine = view.findViewById(R.id.album_line);
					otherView = (TextView) view.findViewById(R.id.album_text);
					showItem = (other != null) && (other.length() > 0);
					if (showItem) {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.VISIBLE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.VISIBLE);
						}
						if (otherView != null) {
							otherView.setText(other);
							otherView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.GONE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.GONE);
						}
						if (otherView != null) {
							otherView.setVisibility(View.GONE);
						}
					}
					other = trackInfoYear;
					otherHeading = view.findViewById(R.id.year_heading);
					otherLine = view.findViewById(R.id.year_line);
					otherView = (TextView) view.findViewById(R.id.year_text);
					showItem = (other != null) && (other.length() > 0);
					if (showItem) {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.VISIBLE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.VISIBLE);
						}
						if (otherView != null) {
							otherView.setText(other);
							otherView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.GONE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.GONE);
						}
						if (otherView != null) {
							otherView.setVisibility(View.GONE);
						}
					}
					other = trackInfoShoutcast;
					otherHeading = view.findViewById(R.id.shoutcast_heading);
					otherLine = view.findViewById(R.id.shoutcast_line);
					otherView = (TextView) view.findViewById(R.id.shoutcast_text);
					showItem = (other != null) && (other.length() > 0);
					if (showItem) {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.VISIBLE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.VISIBLE);
						}
						if (otherView != null) {
							otherView.setText(other);
							otherView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.GONE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.GONE);
						}
						if (otherView != null) {
							otherView.setVisibility(View.GONE);
						}
					}
					other = trackInfoDescription;
					otherHeading = view.findViewById(R.id.description_heading);
					otherLine = view.findViewById(R.id.description_line);
					otherView = (TextView) view.findViewById(R.id.description_text);
					showItem = (other != null) && (other.length() > 0);
					if (showItem) {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.VISIBLE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.VISIBLE);
						}
						if (otherView != null) {
							otherView.setText(other);
							otherView.setVisibility(View.VISIBLE);
							// The scroll to the saved offset is posted so it runs after the new
							// text is laid out. It is scheduled only when a description is shown.
							if (sv != null) {
							    sv.post(new Runnable() {
							        @Override
							        public void run() {
							        	sv.scrollTo(0, trackInfoScrollY);
							        }
							    });
							}
						}
					}
					else {
						if (otherHeading != null) {
							otherHeading.setVisibility(View.GONE);
						}
						if (otherLine != null) {
							otherLine.setVisibility(View.GONE);
						}
						if (otherView != null) {
							otherView.setVisibility(View.GONE);
						}
					}
				}
			} break;
			// Chooses a loader for pendingTrackItem. Live streams use RemoteInfoTask unless their
			// uri equals lastBadHtml, in which case empty info is shown at once. Assets read their
			// tags through an AssetFileDescriptor, and other items go to RemoteInfoLoader. Each
			// loader is stored in infoLoader so a cancel can reach it.
			case GETTING_TRACK_INFO_DIALOG_ID: {
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					if (item.trackType.isLive()) {
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackItem = item;
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio364583StationInfoListener(this, item));
							infoLoader = remoteInfoTask;
							remoteInfoTask.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}
					pendingTrackItem = item;
					InfoListener listener = new Audio364583TagInfoListener(this, item);
					if (item.isAsset()) {
						MetadataTask metadataLoader = new MetadataTask(listener);
						infoLoader = metadataLoader;
						try {
							String folder = (playlist != null) ? playlist.folder : null;
							String assetPath;
							// Asset path example: folder audio and uri a.mp3 give audio/a.mp3; a
							// null or empty folder uses the uri alone.
							if ((folder != null) && !"".equals(folder)) {
								assetPath = folder + "/" + item.uri;
							} else {
								assetPath = item.uri;
							}
							metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is dropped and
							// Audio364583TrackInfoShowRunnable is posted for the item instead.
							e.printStackTrace();
							infoLoader = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio364583TrackInfoShowRunnable(this, item));
							}
						}
						break;
					}
					RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(listener);
					infoLoader = remoteInfoLoader;
					remoteInfoLoader.execute(new String[] { item.uri });
				}
				else {
					if (mainHandler != null) {
						// With no pending item, the error runnable is posted in place of a lookup.
						mainHandler.post(new Audio364583TrackInfoErrorRunnable(this));
					}
				}
			} break;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * runCacheSync sets this before execute.
		 */
		Audio364583 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// storageReady must be true for a cached file to count as present, and canDownload
				// lets queued items start.
				boolean storageReady = NetworkState.isWifi();
				boolean canDownload = NetworkState.isConnected();
				if (audioService != null) {
					// When the service plays this playlist, the current item's row is set to
					// STREAMING, PLAYING or PAUSED from the service, and a stopped current item is
					// skipped. Rows still marked playing or streaming that are not current become
					// STOPPED.
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.sameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									// Reconciles the downloaded flag with the disk. A flagged item
									// whose file is gone loses the flag. An unflagged item in
									// DOWNLOADED state gains the flag if the file exists, or else
									// drops back to NONE.
									if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued remote items that are not live start downloading while
								// connected.
								if (canDownload && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !item.trackType.isLive()) {
										activity.audioCacheService.downloadSimple(item.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the downloaded flag and state are reconciled: no
					// playing states change and queued items are not started.
					int count = playlist.size();
					changed = false;
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// changed tells onPostExecute whether any cache entry was updated.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the UI thread and redraws the list only when something changed
			// and the task was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
