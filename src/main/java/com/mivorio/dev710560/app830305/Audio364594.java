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
 * Playlist screen that mirrors playback from AudioService. Its `playlist` and the service's
 * playlist are kept in step by content (`matches`), and once they match they share one instance.
 * Broadcasts are acted on only while the service plays this list.
 */
public class Audio364594 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {

	static private boolean defaultFlag = true;

	/**
	 * Static, so one ParentChecker is shared by every instance of this screen; isParentReachable
	 * is its only user here.
	 */
	static private MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Passed to ActivityNames.getName to name the screen in a share message when no track text was
	 * built; this class never reassigns it.
	 */
	int fallbackStringId = -1;

	// Permissions -----------------------------------------------------------------------------------

	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, remembers which ringtone kind (a PLAYLIST_SETTING_
	 * constant) and which row a permission request is for, across the settings screen and the
	 * system permission dialog. The value -1 in either field means nothing is pending, and
	 * onActivityResult resumes only when both are set.
	 */
	private int permissionTrackIndex = -1;

	// Player type -----------------------------------------------------------------------------------

	private PlayerType playerType = PlayerType.STREAM;

	// Toast display ---------------------------------------------------------------------------------

	private Toast toast = null;

	// Track ui --------------------------------------------------------------------------------------

	private int iconColor = 0xDFFFFFFF;
	/**
	 * Both colours start as white with alpha 0xDF. applyToolbarColors replaces iconColor with the
	 * toolbar text colour and derives tintColor from the toolbar theme; tintColor marks shuffle
	 * and repeat in their off state, and iconColor marks them on.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Set from the toolbar swatch and used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether to overwrite the title, and it is
	 * saved and restored with the instance state.
	 */
	private String statusText;

	// Audio service - player ------------------------------------------------------------------------

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice and
	 * onStop still unbinds when the connection never completed; serviceBound is true only between
	 * onServiceConnected and a disconnect or onStop.
	 */
	private boolean bindRequested = false;

	/**
	 * Connection for the AudioService binding made in onStart or in playTrack; on connect it syncs
	 * the controls, the playlist and any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The service instance is taken from the binder's serviceRef; each step below still
			// checks audioService for null before use.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;

			// Runs first so the seek bar, title and buttons show the service's current state, or
			// the reset no-track state, before the playlist is reconciled.
			bindSeekBar();
			// A service that is paused on this list makes the current-time text blink, just as a
			// Paused broadcast does.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service adopts this screen's list, with startIndex 0 and auto-start
				// off, so binding alone does not start playback. When the lists differ by content,
				// neither list is changed here.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else {
					// Check song lists match
					if (playlist.matches(serviceList)) {
						// After a content match the screen adopts the service's own instance, so
						// index and order changes made by the service show up in the rows; the
						// adapter is pointed at the same object.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// A track index from the launching intent's AutoPlayTrack extra wins over
				// autoPlayFirst. Both requests are cleared after use so a later reconnect does not
				// replay them, and playTrack hands the local list to the service.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}

			}

			// Icons are drawn from the persisted modes, not from the service list.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receiver for AudioService player broadcasts, registered with the LocalBroadcastManager in
	 * onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			// isPlayingThisPlaylist is false while audioService or playlist is still null, so
			// broadcasts arriving before binding or loading finish are dropped.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(actionName)) {
				// PlaybackState.valueOf throws if the STATE extra is missing or names no constant,
				// so the sender must put an exact constant name.
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing resets the bar and time to zero and shows the pause button ahead
					// of the Playing broadcast.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Assume button is play since we'll start playing automatically
						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// bindSeekBar reads duration and position from the service again and schedules
					// progressUpdater while playing.
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts the blinking of the current-time
					// text; stopBlinking ends it on the next state.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// seekBar is nulled in onStop, so it is looked up again before being reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopBlinking();

						// The title is blanked only when it shows something other than the
						// no_track text, so a no_track label survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					default:
						break;
				}
				// Every state change redraws all rows so each row's playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(actionName)) {
				// The position extra is in the same units as AudioService.getPosition and is
				// formatted by TimeFormatter for the time label.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track string. Otherwise, while the
				// service is stopped and the title shows real text, the new text becomes empty,
				// matching the blank title the Stopped case leaves.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(actionName)) {
			}
			else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(actionName)) {
				// Error text replaces the track title; a null message leaves the title as it is.
				String msg = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	// Audio service - cache -------------------------------------------------------------------------

	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	/**
	 * Same roles as serviceBound and bindRequested, for the AudioCacheService binding that onStart
	 * makes on every start.
	 */
	private boolean cacheBindRequested = false;

	/**
	 * Connection for AudioCacheService; on connect it points the cache at its files and starts a
	 * sync of the rows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheBound = true;
			// Order matters: the cache is pointed at CACHE_FILENAME and loaded from this screen's
			// own data file before the first sync reads it.
			audioCacheService.setCurrent(CACHE_FILENAME);
			audioCacheService.loadCache("Audio364594" + "_cache.dat");
			runCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			serviceLink = null;
		}
	};

	/**
	 * Any DOWNLOADED or DELETED cache broadcast triggers a full resync; nothing is read from the
	 * intent itself.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, so cancelling and replacing cacheTask never races with
			// another receiver call.
			runCacheSync();
		}
	}

	private AudioCacheServiceReceiver cacheReceiver;

	/** Starts a CacheUpdateTask in place of any one still running. */
	private void runCacheSync() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a superseded run
		// cannot refresh the list with stale results.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheUpdateTask();
		// The task reads playlist and both services through this field in doInBackground, so it
		// must be set before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	// Cache ui --------------------------------------------------------------------------------------

	private static final String CACHE_FILENAME = "audio_cache.dat";

	private CacheUpdateTask cacheTask;

	// Dialog ----------------------------------------------------------------------------------------

	private static final int SHOW_TRACK_INFO = 2;
	/**
	 * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
	 * progress dialog stays up while track info is fetched.
	 */
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog to fill the sections and by
	 * onSaveInstanceState to capture the scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text for the info dialog sections; a null or empty value hides that section's heading, line
	 * and text in onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the info dialog is meant to be visible; cleared by its OK button or cancel, and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose info is being fetched; set before the progress dialog is shown and cleared when
	 * results arrive. It is saved as a parcelable so the fetch can be started again after
	 * recreation.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or the screen is
	 * destroyed.
	 */
	Cancelable currentTask;
	/**
	 * URI of the last live stream whose lookup produced no info; a new request for the same URI
	 * skips the network lookup and shows the title alone.
	 */
	volatile String lastBadHtml;

	// Playlist --------------------------------------------------------------------------------------

	private boolean playlistExpandable;
	/**
	 * Stays null until built from resources in onCreate or delivered by a PlaylistManager
	 * broadcast; most handlers check it first.
	 */
	private Playlist playlist;
	/**
	 * Request to start row 0 once the list and service are both ready; onCreate clears it and
	 * every consumer clears it after one use.
	 */
	private boolean autoPlayFirst;
	private boolean configChanging;

	// RecyclerView ----------------------------------------------------------------------------------

	protected RecyclerView recyclerView;
	/**
	 * layoutManager is kept so savePlaybackState can read the first fully visible row and
	 * refreshAdapter can scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	private CacheCallbacks serviceLink;

	// Options ---------------------------------------------------------------------------------------

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Preference keys holding enum constant names; getShuffleMode and getRepeatMode turn them back
	 * with valueOf.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// Refresh ---------------------------------------------------------------------------------------

	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu exists, so onCreateOptionsMenu can
	 * start it; refreshMenuItem is non-null only when needRefreshAction kept the refresh item.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Music controls --------------------------------------------------------------------------------

	private ImageButton playButton;
	/**
	 * These views are looked up lazily; trackTitleView and seekBar are nulled in onStop so the
	 * next lookup finds the current layout.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Gates for the context menu entries, checked again in onContextItemSelected; this class never
	 * changes them from true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	/**
	 * The persisted name wins; getString already falls back to SEQUENTIAL for a missing key, so
	 * mode stays null only when getPrefs returns null, and then the local list, the service and
	 * SEQUENTIAL are tried in turn.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws for a stored name that is not a ShuffleMode constant.
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * SHUFFLE keeps the current drawable and uses iconColor; SEQUENTIAL and any other mode reset
	 * the drawable and use the dimmer tintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (newMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, redraws the icon, persists the
	 * choice and shows the toast. The service list is shuffled only when its order differs from
	 * the freshly shuffled local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;
			// Shuffle only if different from local playlist
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// Example: after onServiceConnected adopted the service's instance, playlist and
				// serviceList are one object; the local shuffle already reordered it, hasSameOrder
				// is true and it is not shuffled a second time.
				boolean doShuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
				if (doShuffle)
					serviceList.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, newMode.name());
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the fallback for a missing key.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Each repeat mode picks its drawable and colour: ONE_TRACK uses the repeat-one drawable,
	 * ALL_TRACKS the plain repeat drawable, both in iconColor; OFF and any other value use
	 * tintColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode newMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (newMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int style = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					view.setColorFilter(style);
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated through its setter while the local list's field is set directly; when
	 * both point at one instance, both writes land on it.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private getPreferences file used for listIndex and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * statusText is recorded even when the view cannot be found, so later no_track comparisons
	 * still see the last requested title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up once and cached; setTotalTimeText below follows the same pattern.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Sets the local current index, then hands the whole local list to the service and sends a
	 * play intent carrying the row index. Nothing is sent unless the adapter returns an item for
	 * the row and audioService is non-null, though the local index still moves.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				// startService keeps the service running after this screen unbinds; the action and
				// class come from the service itself.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", index);
				startService(intent);
				// Forces the next setTrackTitle to look the title view up again.
				trackTitleView = null;
				// Binds with the same intent when no binding exists yet; otherwise the already
				// bound service's state is reflected through bindSeekBar.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else
					bindSeekBar();
			}
		}
	}

	/**
	 * Each tick flips the current-time text between visible and invisible; the timer is started on
	 * pause and stopped by stopBlinking.
	 */
	private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Also restores visibility, so stopping mid-blink does not leave the time hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkVisible = false;

	/**
	 * True for a non-null value that differs from the last bad URI; while lastBadHtml is null, any
	 * non-null value differs.
	 */
	private boolean differsFromLastBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Resolves the cache name through the bound cache service; false when the service is unbound
	 * or the name is null or empty.
	 */
	private boolean cacheFileExists(String cachedPath) {
		return audioCacheService != null && cachedPath != null && cachedPath.length() > 0
				&& new File(audioCacheService.getCachedPath(cachedPath)).exists();
	}

	/**
	 * Fills the info dialog fields for a live stream and shows it, posted to the main thread since
	 * callers may run elsewhere. It closes the progress dialog and clears currentTask and
	 * pendingAudioItem first.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		currentTask = null;
		pendingAudioItem = null;
		final Handler handler = uiHandler;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
							String shoutcastText = "";
							// The comparison is by reference, so only the exact instance returned
							// by ShoutcastInfo.empty() counts as no info.
							if (info != null && info != ShoutcastInfo.empty()) {
								final String eol = System.getProperty("line.separator");
								trackInfoTitle = info.getSongTitle().length() > 0 ?
										item.title + eol + eol + info.getSongTitle() : item.title;
								// One line each for online status (any non-zero status reads as
								// online), current and unique listeners, peak and maximum
								// listeners and bitrate, joined with the platform line separator.
								shoutcastText =
										getString(info.status != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline) + eol +
												getString(R.string.metadata_current_listeners,
														info.currentListeners,
														info.uniqueListeners) + eol +
												getString(R.string.metadata_peak_listeners,
														info.peakListeners) + eol +
												getString(R.string.metadata_max_listeners,
														info.maxListeners) + eol +
												getString(R.string.metadata_bitrate,
														info.bitrate);
							}
							else {
								trackInfoTitle = item.title;
							}
							trackInfoShoutcast = shoutcastText;
							// Streams carry no tag metadata here, so these sections are emptied
							// and onPrepareDialog hides them.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(SHOW_TRACK_INFO);
							differsFromLastBadHtml(item.uri);
						}
					}
			);
		}
	}

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it may touch views.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Stores the pending request, asks for confirmation, and on OK opens the system write-settings
	 * screen for this package with request code 50; Cancel or dismissal clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int index, final int position) {
		permissionRequestCode = index;
		permissionTrackIndex = position;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final String packageName = "com.mivorio.dev710560.app830305";
						// The result comes back to onActivityResult under request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + packageName));
						// The following activity will be handled by onActivityResult
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * From API 23 the system must grant write-settings access; earlier releases need no grant, so
	 * true is returned.
	 */
	private boolean canWriteSettings() {
		int appVersion = android.os.Build.VERSION.SDK_INT;
		if (appVersion >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Also true when no TelephonyManager is available; false only for a device reporting
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasCellularService() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Second permission stage for setting a ringtone. The ringtone kind doubles as the
	 * requestPermissions request code, so onRequestPermissionsResult can switch on it. With
	 * storage access already granted, the ringtone is set at once.
	 */
	private void ensureWritePermission(final int index, final int position) {
		permissionRequestCode = index;
		permissionTrackIndex = position;

		// Three paths: granted sets the ringtone now; a needed rationale shows a confirmation
		// first; otherwise the system dialog is requested directly.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// permissionRequestCode equals the index stored above unless
								// cancelled meanwhile.
								ActivityCompat.requestPermissions(Audio364594.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);

				// OK sequence handled in onRequestPermissionsResult
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						index);
				// OK sequence handled in onRequestPermissionsResult
			}
		}
		else {
			// Permission has already been granted
			switch (index) {
				// Only the three PLAYLIST_SETTING_ kinds act; any other index just clears the
				// pending state below.
				case PLAYLIST_SETTING_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PLAYLIST_SETTING_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PLAYLIST_SETTING_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private int displayRotation = -1;

	private int autoPlayTrack = -1;

	/**
	 * One Toast is reused, so quick toggles replace the shown text instead of queuing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The same listener serves both buttons; its which argument tells OK from Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog adb = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create();
		adb.show();
	}

	/**
	 * Code 50 is the return from the write-settings screen. If access was granted and a request is
	 * pending, flow continues to the storage permission stage with the stored kind and row;
	 * otherwise the pending state is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
						ensureWritePermission(permissionRequestCode, permissionTrackIndex);
				}
				else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the ringtone kind from ensureWritePermission, and the stored row is used
	 * for the ringtone.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PLAYLIST_SETTING_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PLAYLIST_SETTING_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PLAYLIST_SETTING_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, including codes this screen does not
		// handle.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing is reported and the
	 * service plays this list, play in all other cases.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean hidePlay = play && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hidePlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (hidePlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks Audio364594_PlaylistManager to expand the resource track arrays into a full list and
	 * save it to the JSON file; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * and the refresh spinner runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio364594_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio364594/playlist_830305_710560_364594";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The stub list carries only key, source, modes and id; it is handed to the manager as its
		// current list before the expand request is sent.
		Playlist tempList = builder.build();
		Audio364594_PlaylistManager.setCurrentPlaylist(tempList);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio364594_track_files);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio364594_track_titles);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio364594_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio364594_track_types);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364594_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Asks the manager to load the saved JSON list subject to maxAgeInMillis; the result is a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.action.LOAD", null,
				this, Audio364594_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364594_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * The list is passed through the manager's static setter before the SAVE request, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.action.SAVE", null,
				this, Audio364594_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364594_playlist.json");
		// A null playlist is passed as it is.
		Audio364594_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and later only swaps its list, scrolls to the persisted first
	 * visible row, then serves any pending auto-play request once both the list and the service
	 * are present.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio364594);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState; 0 is used when nothing was saved.
			int persistedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(persistedIndex);
		}

		// Start a requested track once both the playlist and the service are available
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// The requested track starts only when the service is stopped, or paused on a
				// different list; a service playing anything, or paused on this list, is left
				// alone. The request is dropped in either case.
				boolean serviceSameAsPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !serviceSameAsPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean serviceSameAsPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !serviceSameAsPlaylist) {
					playTrack(0);
				}
			}
			// Cleared whenever list and service are both present, even if nothing was started.
			autoPlayFirst = false;
		}
	}

	// Moves the current index of the loaded playlist to the service's current track
	private void indexOfPlaylistHelper(Playlist newList) {
		// Runs before the new list replaces the service's list; without a service or list it does
		// nothing.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// When the service list is the current local list, index copying is skipped. A
				// different service list must match newList by content, or the method returns
				// without handing newList to the service.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newList))
						return;
					// Trusts the service list's index only while it still points at the service's
					// current item; otherwise newList is searched by item, then by URI. Example:
					// index 3 holds another item, the current item is found at 5 in newList, so 5
					// is used.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1)
								index = newList.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					// -1 or an out-of-range index leaves newList's own current index unchanged.
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// Copying the player state lets savePlaybackState store it by name.
				newList.playerState = audioService.getState();
			}
			// Reached also when the service had no list, so the service always ends up holding
			// newList.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds the event name from the activity type in lower case plus a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the action as its group id and the row position as its item id;
	 * onContextItemSelected depends on that pairing.
	 */
	@Override public void onCreateItemContextMenu(ContextMenu menu, int contextMenuPosition) {
		if (playlist == null || !playlist.isValidIndex(contextMenuPosition))
			return;
		AudioItem item = playlist.getItem(contextMenuPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(PLAYLIST_INFO, contextMenuPosition, 0,
					R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs a phone radio, matching the check in setRingtone.
		if (ringtoneAllowed && hasCellularService())
			menu.add(PLAYLIST_SETTING_RINGTONE, contextMenuPosition, 0,
					R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(PLAYLIST_SETTING_NOTIFICATION, contextMenuPosition, 0,
					R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(PLAYLIST_SETTING_ALARM, contextMenuPosition, 0,
					R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(PLAYLIST_SHARE, contextMenuPosition, 0,
					R.string.audio_context_menu_share);
		// The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
		menu.add(AUDIOITEM_PLAY, contextMenuPosition, 0, R.string.audio_context_menu_play);
		// Pause, stop and restart are offered only for the current row of a list the service is
		// playing.
		if (isPlayingThisPlaylist() && playlist.isCurrentIndex(contextMenuPosition)) {
			menu.add(AUDIOITEM_PAUSE, contextMenuPosition, 0, R.string.audio_context_menu_pause);
			menu.add(AUDIOITEM_STOP, contextMenuPosition, 0, R.string.audio_context_menu_stop);
			menu.add(AUDIOITEM_RESET, contextMenuPosition, 0, R.string.audio_context_menu_restart);
		}
		// Download entries appear only for remote tracks that are not live streams.
		if (item != null && item.isRemote() && !item.trackType.isLive()) {
			menu.add(AUDIOITEM_CACHE_AUTOPLAY, contextMenuPosition, 0, R.string.audio_context_menu_download_and_play);
			menu.add(AUDIOITEM_CACHE, contextMenuPosition, 0, R.string.audio_context_menu_download);
			menu.add(AUDIOITEM_CANCEL_CACHE, contextMenuPosition, 0, R.string.audio_context_menu_cancel_download);
			menu.add(AUDIOITEM_DELETE_CACHE, contextMenuPosition, 0, R.string.audio_context_menu_delete_download);
		}
	}

	/*
	 * Context menu
	 */

	private static final int PLAYLIST_SETTING_RINGTONE = 1;
	/**
	 * Values 1 to 3 also serve as permission request codes for the ringtone kinds.
	 */
	private static final int PLAYLIST_SETTING_NOTIFICATION = 2;
	private static final int PLAYLIST_SETTING_ALARM = 3;
	private static final int PLAYLIST_SHARE = 4;
	private static final int PLAYLIST_INFO = 6;

	/**
	 * Group ids for the playback and cache entries, kept apart from the 1 to 6 playlist groups.
	 */
	private static final int AUDIOITEM_CACHE_AUTOPLAY = 11;
	private static final int AUDIOITEM_CACHE = 12;
	private static final int AUDIOITEM_CANCEL_CACHE = 13;
	private static final int AUDIOITEM_PLAY = 14;
	private static final int AUDIOITEM_QUEUE_PLAY = 15;
	private static final int AUDIOITEM_PAUSE = 16;
	private static final int AUDIOITEM_STOP = 17;
	private static final int AUDIOITEM_RESET = 18;
	private static final int AUDIOITEM_DELETE_CACHE = 19;

	/**
	 * Every case that breaks falls through to the final return true, so the framework treats the
	 * entry as handled even when nothing was done.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position set in onCreateItemContextMenu.
		int contextMenuPosition = item.getItemId();
		if (contextMenuPosition == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		AudioItem audioItem;
		String uri;

		switch (item.getGroupId()) {
			// Write-settings access is checked first; without it the settings screen is requested
			// and onActivityResult continues with the storage stage.
			case PLAYLIST_SETTING_RINGTONE:
				if (!ringtoneAllowed)
					break;
				if (canWriteSettings()) {
					ensureWritePermission(PLAYLIST_SETTING_RINGTONE, contextMenuPosition);
				}
				else {
					requestWriteSettingsPermission(PLAYLIST_SETTING_RINGTONE, contextMenuPosition);
				}
				break;

			case PLAYLIST_SETTING_NOTIFICATION:
				if (!notificationAllowed)
					break;
				if (canWriteSettings()) {
					ensureWritePermission(PLAYLIST_SETTING_NOTIFICATION, contextMenuPosition);
				}
				else {
					requestWriteSettingsPermission(PLAYLIST_SETTING_NOTIFICATION, contextMenuPosition);
				}
				break;

			case PLAYLIST_SETTING_ALARM:
				if (!alarmAllowed)
					break;
				if (canWriteSettings()) {
					ensureWritePermission(PLAYLIST_SETTING_ALARM, contextMenuPosition);
				}
				else {
					requestWriteSettingsPermission(PLAYLIST_SETTING_ALARM, contextMenuPosition);
				}
				break;

			// Sends plain text through ACTION_SEND; a missing row or list shows an error toast
			// instead.
			case PLAYLIST_SHARE:
				if (!shareAllowed)
					break;
				if (playlist != null) {
					AudioItem ai = playlist.getItem(contextMenuPosition);
					if (ai != null) {
						String shareMsg = buildNowPlayingText(ai);
						if (shareMsg.length() == 0)
							shareMsg = getString(R.string.listening_to,
									ActivityNames.getName(this, fallbackStringId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null) {
					this.startActivity(intent);
					return true;
				}
				break;

			// Only marks the item as pending and shows the progress dialog; the fetch itself
			// starts in onPrepareDialog.
			case PLAYLIST_INFO:
				if (playlist != null) {
					AudioItem loadItem = playlist.getItem(contextMenuPosition);
					if (loadItem != null) {
						loadItem.trackType.isLive();
						pendingAudioItem = loadItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;

			// Queue play behaves exactly like play here.
			case AUDIOITEM_PLAY:
			case AUDIOITEM_QUEUE_PLAY:
				playTrack(contextMenuPosition);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause acts only when the lists match and the row is the current one, mirroring the
			// menu condition.
			case AUDIOITEM_PAUSE:
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean hasTrack = playlist.matches(serviceList)
							&& playlist.isCurrentIndex(contextMenuPosition);
					if (hasTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			case AUDIOITEM_STOP:
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean hasTrack = playlist.matches(serviceList)
							&& playlist.isCurrentIndex(contextMenuPosition);
					if (hasTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			// Restart seeks the service to 0 when the row is the current playing track and also
			// zeroes its saved progress in the cache; for other rows only the cache progress is
			// zeroed.
			case AUDIOITEM_RESET:
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean hasTrack = false;
					if (playlist.matches(serviceList) && playlist.isCurrentIndex(contextMenuPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(contextMenuPosition), 0);
						hasTrack = true;
					}
					else if (audioCacheService != null) {
						// Without a bound cache service, a non-current row cannot be reset and the
						// case ends with the default true.
						audioCacheService.setProgress(playlist.getUri(contextMenuPosition), 0);
						hasTrack = true;
					}
					if (hasTrack) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Downloads a remote, non-live track and plays it afterwards: a PLAY intent for
			// AudioService is wrapped in a PendingIntent that the cache service fires once the
			// download completes.
			case AUDIOITEM_CACHE_AUTOPLAY:
				if (playlist == null)
					break;
				audioItem = playlist.getItem(contextMenuPosition);
				if (audioItem == null || !audioItem.isRemote() || audioItem.trackType.isLive())
					break;
				// Fresh request codes from IdGenerator keep each PendingIntent distinct, because
				// intents differing only in extras would otherwise share one.
				int tid = IdGenerator.next();
				Playlist list = playlist;
				// This local shadows the statusText field, which is not changed here.
				String statusText = audioItem.title;
				intent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", contextMenuPosition);
				intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
				if (list != null)
					intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", list.id);
				intent.putExtra("com.mivorio.dev710560.app830305." +
						"extra.PLAYLIST_MANAGER_PREFIX", Audio364594_PlaylistManager
						.getPrefix());
				if (statusText != null && !statusText.isEmpty())
					intent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", statusText);
				// The nested PendingIntent lets the service reload the saved JSON list, since the
				// PLAY intent carries only the list id and row.
				Intent loadIntent = Audio364594_PlaylistManager.createLoadIntent(this,
						"Audio364594_playlist.json");
				intent.putExtra("com.mivorio.dev710560.app830305." +
						"extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
						IdGenerator.next(), loadIntent, 0));
				PendingIntent pendingIntent = PendingIntent.getService(this,
						tid, intent, 0);
				if (pendingIntent != null) {
					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY true carries the same PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, pendingIntent);
					}
					else {
						Intent serviceIntent = new Intent(
								"com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev710560.app830305." +
								"extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.mivorio.dev710560.app830305." +
								"extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev710560.app830305." +
								"extra.AUTOPLAY_INTENT", pendingIntent);
						startService(serviceIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Plain download without playback, through the bound service when available or else a
			// DOWNLOAD intent with AUTOPLAY false.
			case AUDIOITEM_CACHE:
				if (playlist == null)
					break;
				audioItem = playlist.getItem(contextMenuPosition);
				if (audioItem == null || !audioItem.isRemote() || audioItem.trackType.isLive())
					break;
				if (audioCacheService != null) {
					audioCacheService.downloadSimple(audioItem.uri);
					return true;
				}
				intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItem.uri);
				intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
				startService(intent);
				return true;

			// Cancelling needs the bound cache service; without it nothing is sent.
			case AUDIOITEM_CANCEL_CACHE:
				if (playlist == null || audioCacheService == null)
					break;
				audioItem = playlist.getItem(contextMenuPosition);
				if (audioItem == null)
					break;
				audioCacheService.cancelDownload(audioItem.uri);
				return true;

			// Deletion goes through the bound service or, when unbound, through a DELETE intent to
			// the cache service.
			case AUDIOITEM_DELETE_CACHE:
				if (playlist == null)
					break;
				audioItem = playlist.getItem(contextMenuPosition);
				if (audioItem == null)
					break;
				uri = audioItem.uri;
				if (audioCacheService != null) {
					audioCacheService.deleteCached(uri);
				}
				else {
					intent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", uri);
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the text for listening_to. Example: title T, no album, artist A, year Y gives "T (A,
	 * Y)", followed by a space and the URI for a remote track. An item without a title gives just
	 * its URI, and a null item an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		StringBuilder textBuilder = new StringBuilder();
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumGiven = album != null && album.length() > 0;
				boolean artistGiven = artist != null && artist.length() > 0;
				boolean yearGiven = year != null && year.length() > 0;
				textBuilder.append(title);
				// The parenthesised part joins whichever of album, artist and year are present
				// with commas, in that order.
				if (albumGiven || artistGiven || yearGiven) {
					textBuilder.append(" (");
					if (albumGiven) {
						textBuilder.append(album);
						if (artistGiven)
							textBuilder.append(", ").append(artist);
						if (yearGiven)
							textBuilder.append(", ").append(year);
					}
					else {
						if (artistGiven) {
							textBuilder.append(artist);
							if (yearGiven)
								textBuilder.append(", ").append(year);
						}
						else {
							if (yearGiven)
								textBuilder.append(year);
						}
					}
					textBuilder.append(")");
				}
				if (item.isRemote())
					textBuilder.append(textBuilder.length() > 0 ? " " : "").append(item.uri);
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					textBuilder.append(item.uri);
			}
		}
		return getString(R.string.listening_to, textBuilder.toString());
	}

	/**
	 * Without a refresh item yet, the request is recorded so onCreateOptionsMenu can start the
	 * spinner later.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Compares by content through matches, not by identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Looks the bar up afresh each time, since onStop nulls it. Without a service playing this
	 * list, the controls are reset to the no-track state; otherwise the bar range, position, times
	 * and title come from the service.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// The reset also redraws the rows, so no row keeps a playing marker.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);

		// Without a loaded track only the progress is zeroed; the bar stays enabled.
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// Position and duration of -1 are treated as unknown and shown as 0:00.
			if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			seekBar.setProgress(position != -1 ? position : 0);
			setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			int total = audioService.getDuration();
			setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		// A fresh listener is attached on each call, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser filters out progress set by broadcasts and progressUpdater, so those
				// updates never seek the service.
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private static final long PROGRESS_UPDATE_MILLISECS = 1000L;

	/**
	 * Reads the position every PROGRESS_UPDATE_MILLISECS (1000 ms) and re-posts itself only while
	 * the service is playing; it stops once playback stops or the service or bar is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// An unknown position is shown as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
			}
		}
	};

	/**
	 * Checks external storage, a valid row, a non-live track and, for ringtones only, a phone
	 * radio, then hands the item, its folder and the kind to SetRingtoneService. Each failed check
	 * shows a toast.
	 */
	private void setRingtone(int contextMenuPosition, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(contextMenuPosition) ?
					playlist.getItem(contextMenuPosition) : null;
			if (audioItem != null) {
				if (audioItem.trackType.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are still allowed on devices without a phone
				// radio.
				if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					return;
				}
				// The work runs in SetRingtoneService; its results come back to
				// SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if ("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
			}
			else if ("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR".equals(actionName)) {
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for any kind other than ringtone, notification or alarm;
	 * setRingtone is called only with these three.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
		}
		if (name != null)
			return name;

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * A colour of -1 means none was supplied: the text colour of the toolbar theme is used, and
	 * iconColor is kept when that attribute does not resolve. tintColor is then derived, and both
	 * are applied to the controls.
	 */
	private void applyToolbarColors(int color) {
		if (color != -1) {
			iconColor = color;
		}
		else {
			int style =
					ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (style != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, style));
				iconColor = color;
			}
		}

		// Shuffle and repeat indicators use a tint blended from the toolbar theme
		tintColor = iconColor;
		// Without a toolbar theme, tintColor equals iconColor, so the off and on states look the
		// same.
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, theme), iconColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Reconciles each row's cache entry in the background and reports through its Boolean result
	 * whether anything changed. With a bound player it also marks the service's current item as
	 * playing, streaming or paused; without one it only checks the downloaded flags.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio364594 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the activity's fields from the worker thread; the list may be replaced on the
			// main thread while this runs.
			Playlist playlist = activity.playlist;
			boolean wasChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Network state is sampled once per run.
				boolean hasWifi = NetworkState.isWifi();
				boolean canDownload = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean sameList = playlist.matches(activity.audioService.getPlaylist());
					// For a different list, an empty item stands in for the current one, so no row
					// is treated as playing.
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int m = playlist.size();
					for (int j = 0; j < m && !isCancelled(); j++) {
						AudioItem audioItem = playlist.getItem(j);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean isCurrent = audioItem.sameAs(current);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A downloaded flag is kept only with Wi-Fi and the file present.
							// Example: the file was deleted, so the flag is cleared and the rows
							// redraw.
							if (cacheItem.downloaded) {
								if (!(hasWifi && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(uri, false);
									wasChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasWifi && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								wasChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are started only when `NetworkState.isConnected()` is
							// true, and never for live streams.
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.trackType.isLive())
									activity.audioCacheService.downloadSimple(audioItem.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!sameList || !isCurrent)) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								wasChanged = true;
							}
						}

						// Override status for current item
						if (sameList && isCurrent) {
							// A stopped current item is skipped without flagging a change.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
							}
							else if (activity.audioService.isPaused())
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							else
								continue;
							wasChanged = true;
						}
					}
				}
				else {
					// Without a player, only the downloaded flags are reconciled, using the same
					// Wi-Fi and file test as above.
					int m = playlist.size();
					for (int j = 0; j < m && !isCancelled(); j++) {
						AudioItem audioItem = playlist.getItem(j);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (hasWifi && activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setDownloaded(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (hasWifi && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							wasChanged = true;
						}
					}
				}
			}
			// Boxed because the untyped AsyncTask passes its result as an Object.
			return new Boolean(wasChanged);
		}

		/**
		 * Redraws the rows only for a run that was not cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean wasChanged = ((Boolean) result).booleanValue();
			if (isCancelled() || !wasChanged)
				return;

			final RecyclerView listView = activity.recyclerView;
			if (listView != null) {
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio364594_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/*
	 * Activity lifecycle
	 */

	@Override
	protected void onToolbarSwatchReady(int bgColor, int contentColor) {
		// A bgColor of -1 leaves the controls background as it is; contentColor is passed on,
		// where -1 makes applyToolbarColors use the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(contentColor);
	}

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each broadcast receiver of this screen is registered through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio364594_activity_title);

		// The stub is inflated with the music controls layout; NO_ID leaves the inflated root's
		// own id in place.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		View view = findViewById(R.id.prev);
		if (view != null)
			view.setOnClickListener(this);
		view = findViewById(R.id.next);
		if (view != null)
			view.setOnClickListener(this);
		view = findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setOnClickListener(this);
		view = findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setOnClickListener(this);
		// The row list is required: it is dereferenced without a null check here and in several
		// handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingInfo = false;
		// Restores the info dialog fields, the title text and the refresh flags saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending fetch counts as showing info, which makes the playlist load below
			// use a maximum age of 0.
			if (pendingAudioItem != null)
				showingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// If the manager is not already loading or expanding, the list is either requested from
		// the manager or built from resources at once. Otherwise the running job's broadcast will
		// deliver it.
		if (!Audio364594_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio364594_track_types, R.array.Audio364594_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while a track info
				// dialog is being restored.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			}
			else {
				// Fixed lists need no manager: the builder reads the four track arrays and the
				// list is shown immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio364594/playlist_830305_710560_364594";
				builder = builder.fromResources(this,
						R.array.Audio364594_track_files,
						R.array.Audio364594_track_titles,
						R.array.Audio364594_track_descriptions,
						R.array.Audio364594_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// Flags are derived only on a fresh start; after recreation the restored values stand.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio364594_track_types, R.array.Audio364594_track_files);

			// The spinner resumes when an expansion is still running.
			if (Audio364594_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Theme colours are applied before any toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case SHOW_TRACK_INFO:
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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

			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling abandons the fetch and removes the dialog, so the next showDialog
				// builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingAudioItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For the info dialog, each section is shown only when its text is non-empty. For the progress
	 * dialog, the fetch for pendingAudioItem starts: live streams use RemoteInfoTask, assets a
	 * MetadataTask, others RemoteInfoLoader; with no pending item the dialog is closed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO) {
			// Runs only while showingTrackInfo is set and the view exists, which covers a dialog
			// restored after recreation.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == PROGRESS_DIALOG) {
			// The restored pendingAudioItem makes the fetch start again when the dialog is shown
			// after recreation.
			final AudioItem item = pendingAudioItem;
			if (item != null) {
				// A live stream whose URI was the last bad one skips the lookup and shows the
				// title alone.
				if (item.trackType.isLive()) {
					if (differsFromLastBadHtml(item.uri)) {
						pendingAudioItem = item;
						RemoteInfoTask.ResultListener shoutcastListener = new RemoteInfoTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								// No info records the URI as bad, so the next request for it goes
								// straight to the dialog.
								if (info == null || info == ShoutcastInfo.empty())
									lastBadHtml = item.uri;
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
							}
						};
						RemoteInfoTask task = new RemoteInfoTask(shoutcastListener);
						currentTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingAudioItem = item;
				// Tag results are copied into final locals and shown from the main thread through
				// uiHandler.
				InfoListener metadataListener = new InfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						final String title = info.title;
						final String artist = info.artist;
						final String album = info.album;
						final String year = info.year;
						currentTask = null;
						pendingAudioItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(PROGRESS_DIALOG);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(SHOW_TRACK_INFO);
								}
							});
						}
					}
				};
				// Asset tracks are read from the APK through an AssetFileDescriptor.
				if (item.isAsset()) {
					MetadataTask task = new MetadataTask(metadataListener);
					currentTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// An unreadable asset still opens the dialog, with the item's title and
						// description only.
						e.printStackTrace();
						currentTask = null;
						pendingAudioItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				RemoteInfoLoader task = new RemoteInfoLoader(metadataListener);
				currentTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Nothing to fetch, so the progress dialog is closed.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Cancels the info fetch and the blink timer and drops the service reference; unbinding and
	 * receiver removal happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingAudioItem = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		// Cleared after the fetch is cancelled, so later callbacks see no service.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Play hands the local list to the service with its current index, or 0 without a list. Prev
	 * and next drive the service only while it plays this list; otherwise they move the local
	 * index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// With no service bound, play does nothing.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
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
	}

	/**
	 * Share is pinned to the toolbar or removed; refresh is kept only when needRefreshAction is
	 * set, and a spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		final int shareId = R.id.share;
		MenuItem item;
		if (shareMenuShown) {
			item = menu.findItem(shareId);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(shareId);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				updateRefreshItem();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu on to the base class with false as its last argument.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here return true; the shuffle entries and repeat entries with a null playlist
	 * keep default processing, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doDefaultProcessing = true;
		switch (item.getItemId()) {
			/* Refresh action */
			case R.id.refresh:
				// Scroll position and player state are saved before the list is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				doDefaultProcessing = false;
				break;

			// Prefers the service's now-playing text plus a remote URI; without a service track it
			// describes the local current item, and with no text at all it names the screen.
			case R.id.share:
				String msg = "";
				if (audioService != null && audioService.hasTrack()) {
					String eventItem = audioService.getNowPlayingText();
					if (eventItem != null && eventItem.length() > 0 &&
							!eventItem.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, eventItem);
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (msg.length() > 0)
							msg += " ";
						msg += ai.uri;
					}
				}
				else {
					// Without a service track, the local current item is described, if the list
					// has one.
					if (playlist != null && playlist.getCurrentIndex() != -1)
						msg = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, ActivityNames.getName(this, fallbackStringId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				doDefaultProcessing = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				doDefaultProcessing = false;
				break;

			// Shuffle/repeat options
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist == null)
					break;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				doDefaultProcessing = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist == null)
					break;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				doDefaultProcessing = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist == null)
					break;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				doDefaultProcessing = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				doDefaultProcessing = false;
				break;

			default:
				break;
		}
		if (!doDefaultProcessing) {
			return true;
		}
		else {
			if (super.onOptionsItemSelected(item))
				return true;
		}
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each pause stores scroll position and player state; configChanging is reset here.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Marks a configuration change; the value is cleared again in the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable lists, an EXPANDED status leads to a new expansion and SAVED to a reload with
	 * a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio364594_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the player state name and the current index in the
	 * activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible; 0 is stored instead. Example: row 7 first fully
			// shown stores 7, and refreshAdapter scrolls back to it.
			int persistedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (persistedIndex == -1)
				persistedIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", persistedIndex);
					if (playlist != null) {
						// Stored by name, so reading it back with valueOf needs the same enum.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The info dialog's scroll offset is captured from the live view only while it is shown;
	 * otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingAudioItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the player only when no binding exists or is pending; the cache service is bound on
	 * every start since onStop always unbinds it. Receivers are registered only when null, and
	 * onStop nulls them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// The START action and player type let the service set up before the connection callback.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// cacheBindRequested makes onStop unbind even if the connection never completed.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		cacheBindRequested = true;

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
		}

		// Refreshes the controls with whatever audioService is held; the connection callback
		// refreshes them again once bound.
		bindSeekBar();
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Saves the list if needed, cancels the cache sync, unbinds both services and removes all four
	 * receivers, then drops cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so a running job is not interrupted by
		// a second write.
		if (playlistExpandable) {
			if (!Audio364594_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested covers a bind still pending, so the connection is always released.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// Both views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * Activity setup
	 */

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Playlist manager
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED replace the playlist with the manager's current one; NOT_LOADED
			// expands from resources; ERROR stops the spinner only for an expansion failure.
			String actionName = intent.getAction();
			if ("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
				// Update current playlist with loaded playlist, if it was already playing
				// and make sure button is correct initially
				final Audio364594 activity = Audio364594.this;
				// Computed before the swap: true when the service has no list or plays the old
				// local list, in which case it is given the new instance below.
				boolean sameAsPlaylist = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().matches(activity.playlist));
				// The persisted modes are read before the swap and override whatever the loaded
				// list carried.
				Playlist.RepeatMode repeatMode = Audio364594.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio364594.this.getShuffleMode();
				Playlist playlist2 = Audio364594_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					activity.playlist = playlist2;
					activity.playlist.repeatMode = repeatMode;
					activity.playlist.shuffleMode = shuffleMode;
					// Carries the service's current track over to the new list before the adapter
					// shows it.
					indexOfPlaylistHelper(activity.playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager.
					savePlaylist();
					if (sameAsPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.startIndex = 0;
					}
					bindSeekBar();

					if (activity.audioService != null && Audio364594.this.isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = activity.audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
				// A missing or too old saved list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(actionName)) {
				// Update current playlist with expanded playlist, if it was already playing
				// and make sure button is correct initially
				final Audio364594 activity = Audio364594.this;
				boolean sameAsPlaylist = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().matches(activity.playlist));
				Playlist.RepeatMode repeatMode = Audio364594.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio364594.this.getShuffleMode();
				Playlist playlist2 = Audio364594_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					activity.playlist = playlist2;
					activity.playlist.repeatMode = repeatMode;
					activity.playlist.shuffleMode = shuffleMode;
					indexOfPlaylistHelper(activity.playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (sameAsPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not a list arrived.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
			}
			else if ("com.mivorio.dev710560.app830305.Audio364594.PlaylistManager.broadcast.ERROR".equals(actionName)) {
				String statusName =
						intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus error = PlaylistStatus.valueOf(statusName);
					switch (error) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	private SetRingtoneReceiver setRingtoneReceiver;
}
