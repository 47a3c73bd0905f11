/*
 * Shows a playlist of audio tracks built from resource arrays in a RecyclerView, with play, pause,
 * previous, next, shuffle, repeat and seek controls, and hands playback to a bound AudioService
 * and downloads to a bound AudioCacheService. onCreate either builds the list directly or asks the
 * playlist manager service to load or expand it, and PlaylistManagerReceiver swaps the resulting
 * list into the playlist field and passes it on to the player service. onStart binds both services
 * and registers four local broadcast receivers, and onStop undoes all of it. The playlist field,
 * the two service references and the shuffle and repeat modes kept in a private preferences file
 * are the state that the controls, the context menu, the receivers and the background
 * CacheSyncTask all read and update. Ringtone actions from the context menu pass through a
 * write-settings request and then a storage permission request, and two pending fields hold the
 * user's choice until the system answers.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for its own control buttons and as the row-click and row-context-menu
 * callback for PlaylistAdapter, which receives this activity three times in refreshList.
 */
public class Audio364603 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener,
		PlaylistAdapter.ItemClickListener{

    /**
     * One checker is shared by every instance through the static field; isParentReachable passes
     * it this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the screen shows and edits. It is replaced by the manager's list on PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED, and by the service's own instance when the two match on connection,
     * after which position changes made by the service show up here without any copying.
     */
    private Playlist playlist;
	private TextView titleView;
    /**
     * Starting tint only; applyThemeColors, run at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both colors from the toolbar theme or the swatch text color.
     */
    private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;

    // Service binding.
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection; cacheBound, above, holds the bindService result from
     * onStart (and is set again on connection) and decides whether onStop unbinds the cache
     * connection.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart checks both so a second bind is not issued while one is
     * pending, and onStop unbinds when either is set so a bind still waiting to connect is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Broadcast receivers.
    private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

    // Handling of ringtone permissions on Android 6.0+
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType these hold the ringtone choice (1 ringtone, 2
     * notification, 3 alarm) and the row position while the write-settings screen or a permission
     * prompt is up; -1 in either means nothing is pending, and each denial, cancel or completed
     * attempt resets both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Request code for the write-settings screen, kept outside 1 to 3, the range reused as storage
     * permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Last text passed to setTitleText; it is saved across recreation and compared with the
     * no_track string to decide whether a new now-playing text may replace it.
     */
    private String statusText;

    // Controls at the bottom of the screen.
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    // Track info.
    int fallbackIndex = -1;
    /**
     * Vertical scroll of the details dialog; read from its ScrollView only in onSaveInstanceState,
     * restored in onCreate, reapplied in onPrepareDialog, and reset to 0 whenever a new item's
     * details are filled.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed dialog 2; they are filled either by the metadata callback in
     * onPrepareDialog or by setTrackInfo. An empty title falls back to a placeholder, and each
     * other empty or null one hides its heading, underline and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; it is saved as
     * a Parcelable, and a non-null value on restore makes onCreate treat the track info as still
     * wanted.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so onDestroy and a cancel of the progress dialog can stop it; the
     * completion paths set it back to null.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last live stream whose status fetch returned null or the empty info, so isNewHtml
     * can skip asking it again; only one URL is remembered, and volatile makes a write from any
     * thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel clears it;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

	
	/**
	 * Created by showToast on first use and reused afterwards.
	 */
	private Toast toast = null;
	
	/**
	 * Whether the track resource arrays need expanding by the playlist manager; it decides in
	 * onCreate between asking the manager and building the list directly, and gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts row 0; onCreate clears it.
	 */
	private boolean refreshPending;

    /**
     * refreshItem is the toolbar refresh entry, kept only when needRefreshAction is true;
     * startProgressWhenReady remembers a request to show the refresh spinner made before the menu
     * existed, and both flags are saved so the spinner survives recreation.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
	private int toolbarColor;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Set when a non-configuration instance is retained, and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private CacheCallbacks cacheLoader;
    /**
     * The one cache sync allowed to run; runCacheSync cancels it before starting another, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is what
     * the onStart checks rely on.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Make the current time in the song blink when paused.
    private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {
        // Each tick applies blinkState and then flips it, so starting from false the first tick
        // hides the time and the next shows it, alternating until stopBlinking or onStop makes it
        // visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetch callbacks run on the main thread, where the dialog calls they make take place.
     */
    private final Handler handler = new Handler();

    /**
     * A single named private file holds the shuffle and repeat keys; it is separate from
     * getPreferences, which holds the list scroll position and playback state written by
     * savePlaybackState.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", Context.MODE_PRIVATE);
    }
	
	/**
	 * Reads the saved repeat mode, defaulting to OFF when none was saved. Because getString has a
	 * default, mode is non-null whenever the preferences object exists, so the playlist and
	 * service fallbacks run only if getSharedPreferences returned null; a saved string that is not
	 * a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		
		Playlist.RepeatMode mode = null;
		if (preferences != null) {
			String repeatModeName = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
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
	 * Same lookup as getRepeatMode for the shuffle key, defaulting to SEQUENTIAL, with the same
	 * fallbacks and the same valueOf failure for an unknown saved name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		
		Playlist.ShuffleMode mode = null;
		if (preferences != null) {
			String playlistModeName = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(playlistModeName);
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
     * SHUFFLE only changes the tint and keeps whatever drawable the button has; SEQUENTIAL and any
     * other value reset the drawable to the plain shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }
	
	/**
	 * Applies the mode to both the activity's list and the service's list, redraws the indicator,
	 * persists the choice and shows the optional toast. Turning shuffle on reorders the activity's
	 * list right away; turning it off only changes the mode field, so an order already shuffled
	 * stays as it is here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// The service list is shuffled only when there is no activity list or when its order
		// differs from the activity list's, so a list whose order already agrees is not shuffled a
		// second time.
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		// commit writes before returning, and getShuffleMode reads the value back from this file.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF both use the plain repeat icon
	 * and differ in tint, active versus inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode rather than
	 * through its playlist; the activity list, the indicator and the saved preference are updated
	 * as well, and a null or empty toast message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Asks the playlist manager service to rebuild the list from the four track resource arrays
	 * and save the result to the JSON file. Before the intent is sent, the manager's static
	 * current playlist is set to a fresh list built with only this screen's key, id, source and
	 * saved modes; the receiver picks up the result on PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364603_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio364603/playlist_830305_710560_364603";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio364603_PlaylistManager.setCurrentPlaylist(builder.build());

		loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364603_track_files);
		loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364603_track_titles);
		loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364603_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364603_track_types);

        loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364603_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(loadIntent);
		// Shows the refresh spinner, or, if the menu has not been created yet, marks it to be
		// shown once it is.
		updateRefreshAction();
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing this activity and "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	/**
	 * The candidate parent classes come from a string-array resource rather than code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Lower-cases the literal and appends a suffix, yielding "audio_event".
	 */
	private static String getAnalyticsEventName() {
		String name = "Audio";
        name = name.toLowerCase();
		name = name + "_event";
		return name;
	}

    /**
     * The write-settings screen's result code is not consulted; canWriteSettings is checked
     * afresh, and if access was granted the parked choice resumes in applyRingtoneAfterPermission,
     * which may still have to ask for storage permission. A refusal clears the parked choice.
     * super runs last for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes 1 to 3 are the ringtone types used by applyRingtoneAfterPermission.
        if (requestCode >= 1 && requestCode <= 3) {
            // Besides the grant, the parked choice must still be set; otherwise, or on denial,
            // both pending fields are reset.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                applyRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Ignores null or empty text. The toast is created lazily with empty text and reused, so
	 * repeated taps on shuffle or repeat update one toast rather than stacking several.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Writing ringtones on Android 6 requires asking for the right permission.
    private void applyRingtoneAfterPermission(final int type, final int trackIndex) {
        // Parked before any check because the paths that request the permission return later
        // through onRequestPermissionsResult, which reads these fields to resume.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation should be shown, a confirm dialog comes first and
            // the system request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked type (1, 2 or 3) doubles as the request code, which
                                // is how onRequestPermissionsResult recognizes the answer.
                                ActivityCompat.requestPermissions(Audio364603.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Maps this screen's codes to RingtoneManager types: 1 is TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION, 3 TYPE_ALARM; any other value sets nothing but still clears the
            // parked choice below.
            switch (type) {
                case 1: setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not live, and that a ringtone is not requested on a device without
     * telephony; the first failed check shows a long toast and stops. On success the item, the
     * playlist's folder and the RingtoneManager type go to SetRingtoneService, and
     * SetRingtoneReceiver is registered for its result broadcasts.
     */
    private void setItemAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live items are refused, with the sound type's name from getSoundTypeName in
                    // the message.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into its display name for toast messages; any other type throws
     * IllegalArgumentException, and setItemAsSound only receives one of the three accepted
     * constants from applyRingtoneAfterPermission.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; dismissing the
     * dialog any other way goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true; from 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) return false;
        }
        return true;
    }

    /**
     * Parks the choice and asks the user, through a confirm dialog, to grant write-settings
     * access; OK opens the system screen and the answer comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS, while Cancel or dismissal drops the parked choice.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI limits the system screen to this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Dispatches by view id. Play, pause and stop do nothing until the player service is bound;
     * previous and next fall back to moving the activity list's cursor when the service is not
     * playing this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
				if (audioService != null) {
					// The service gets the activity list each time play is pressed, so the list
					// shown here replaces whatever the service held.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent selectIntent = new Intent(audioService.getPlayAction(), null, Audio364603.this, audioService.getClass());

					// Plays the list's current position, or 0 with no list; the PLAYER_TYPE extra
					// is 0.
					int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					selectIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", selectedTrack);
					selectIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
					startService(selectIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
            }
            else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
            else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
            else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
                else if (playlist != null) {
                    // With no service playing this list, only the list's cursor changes and the
                    // rows are redrawn; nothing starts playing.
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
            else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
                else if (playlist != null) {
                    // Same as previous, advancing with reason MANUAL.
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
            else if (viewId == R.id.indicator_shuffle) {
				// Toggles: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, each
				// with a confirming toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
            else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example two taps from
				// OFF leave ALL_TRACKS with the repeating_all_songs toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

    /**
     * Builds the long-press menu for row i. Each entry's group id names the action that
     * onContextItemSelected performs and its item id carries the row position, so one handler
     * serves every row. Nothing is added for an invalid index or when there is no playlist.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, final int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its allow flag; notification, alarm
            // and share depend only on their flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
			}

            // The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
            menu.add(14, i, 0, R.string.audio_context_menu_play);
            // Pause, stop and restart are offered only on the row the service is currently at, and
            // only while it plays this list.
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(i)) {
                menu.add(16, i, 0, R.string.audio_context_menu_pause);
                menu.add(17, i, 0, R.string.audio_context_menu_stop);
                menu.add(18, i, 0, R.string.audio_context_menu_restart);
            }
            // Download entries appear only for remote, non-live items; cancel and delete are
            // offered whatever the current cache state is.
            if (item != null && item.isRemote() && !item.trackType.isLive()) {
                menu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, i, 0, R.string.audio_context_menu_download);
                menu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, i, 0, R.string.audio_context_menu_delete_download);
            }
		}
	}
	
	/**
	 * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the row
	 * position.
	 */
	@Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is not a row position, so such items go straight to the base class.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
				// Groups 1 to 3 pass through write-settings access first, then storage permission,
				// before setItemAsSound runs; the type number travels with both requests.
				case 1: // Ringtone
					if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneAfterPermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
					}
					break;
				case 2: // Notification sound
					if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneAfterPermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
					}
					break;
				case 3: // Alarm
					if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneAfterPermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
					}
					break;
				// The share text comes from buildListeningText, with the screen name as fallback
				// when it is empty, and goes out as a plain-text ACTION_SEND; with no playlist or
				// no item a toast explains instead.
				case 4: // Share
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String listeningTo = buildListeningText(audioItem);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, ActivityNames.getName(this, fallbackIndex));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else {
								Toast.makeText(Audio364603.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio364603.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 6: // Track info
					// Starts the two-step info dialog: the item is stored and the progress dialog
					// (id 3) is shown, and onPrepareDialog for id 3 starts the fetch that later
					// shows dialog 2.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
                            audioItem.trackType.isLive();
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				// Builds a PendingIntent that asks AudioService to play this row from this list,
				// and passes it to the cache service as the autoplay intent; the bound instance is
				// used directly when available, otherwise the download is started by intent.
				case 11: // Download and autoplay
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
							// A fresh request code from IdGenerator keeps each PendingIntent
							// distinct; PendingIntents with equal intents and the same request
							// code are otherwise shared and keep the first extras.
							int requestId = IdGenerator.next();

							int pendingIntentFlags = 0;

							Playlist localPlaylist = playlist;
                            String itemTitle = audioItem.title;

							Intent playIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
							if (localPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", localPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX", Audio364603_PlaylistManager.getPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", itemTitle);
							}

							// The manager's load intent for the saved playlist file is wrapped in
							// its own PendingIntent, under another fresh request code, and rides
							// along as an extra of the play intent.
							Intent loadIntent = Audio364603_PlaylistManager.createLoadIntent(this, "Audio364603_playlist.json");
							playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent playIntentPending = PendingIntent.getService(this, requestId, playIntent, pendingIntentFlags);

							if (playIntentPending != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, playIntentPending);
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", playIntentPending);

									startService(downloadIntent);
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only: the same two delivery routes as group 11, without a play intent
				// and with AUTOPLAY false.
				case 12: // Download and cache only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
							if (cacheService != null) {
								cacheService.downloadSimple(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing is sent and the
				// event still counts as handled.
				case 13: // Cancel caching
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
                // Restarting the row the service is at seeks to 0 and zeroes the cache service's
                // stored progress; for any other row only the stored progress is zeroed. Rows are
                // redrawn and true returned only when something was reset and an adapter exists.
                case 18: // Start from beginning
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
				// Stop and pause act only on the row the service is at within this list; both
				// reset startIndex and turn auto-start off before sending the action.
				case 17: // Stop
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
					break;
				case 16: // Pause
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
					break;
				// Resume and play share one path through playTrack.
				case 15: // Resume
				case 14: // Play
                    playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				// Deletes the cached download through the bound service or, when it is not bound,
				// by a DELETE intent to the cache service.
				case 19: // Delete download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItem.uri);
								startService(downloadIntent);
							}
							return true;
						}
					}
					break;
				// Groups this menu never adds go to the base class.
				default:
					return super.onContextItemSelected(menuItem);
            }
            // Known groups that break out of the switch end here, so the event counts as handled
            // even when nothing was done, for example a share with no playlist.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the text for the save and update decisions, and looks the view up again whenever the
     * cached reference was cleared, as playTrack and onStop do.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
        if (titleView != null) {
			titleView.setText(text);
		}
    }
	
	/**
	 * Same lazy lookup as setTitleText, for the total-time label.
	 */
	private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
        if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }
	
	/**
	 * Same lazy lookup, for the current-time label that blinkTimer also toggles.
	 */
	private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }
	
    /**
     * Sets up the controls, restores dialog and status state, picks the playlist source and
     * applies theme colors. The playlist comes from one of three places: a manager load or
     * expansion already running, a new load request when the resource list needs expanding, or a
     * direct build from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364603_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so inflate keeps the id the layout gives its root instead of
            // assigning a new one.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// showTrackInfoNow becomes true when the dialog was up or an info fetch was running at
		// save time; it only changes the maximum age passed to loadPlaylist below.
		boolean showTrackInfoNow = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoNow = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) showTrackInfoNow = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a row to start once the service is connected or the list refreshed;
        // -1 means none.
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

		refreshPending = false;
		// A manager job already running is not started again; on a fresh start expandability and
		// the refresh action are still worked out, and an expansion in progress shows the refresh
		// spinner.
		if (Audio364603_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio364603_track_types, R.array.Audio364603_track_files);
				needRefreshAction = playlistExpandable;
			}
            if (Audio364603_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
            }
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio364603_track_types, R.array.Audio364603_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
                // The maximum age is 0 when track info is showing or pending, and one day,
                // 86,400,000 ms, otherwise.
                loadPlaylist(showingTrackInfo || showTrackInfoNow ? 0 : TimeUnit.DAYS.toMillis(1));
			}
			else {
				// Lists that need no expansion are built here from the four resource arrays with
				// the saved modes and shown at once by refreshList.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio364603/playlist_830305_710560_364603";

				builder = builder.fromResources(this, R.array.Audio364603_track_files, R.array.Audio364603_track_titles, 
				R.array.Audio364603_track_descriptions, R.array.Audio364603_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		}

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// Set up and show an ad if there should be one.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager winMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		Display display = winMgr.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Loads the ad into the same container again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to read the JSON playlist file, passing the allowed age in milliseconds;
     * the receiver handles PLAYLIST_LOADED and, on PLAYLIST_NOT_LOADED, falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.action.LOAD", null,
				this, Audio364603_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364603_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Moves the activity list's cursor even when nothing can be played, then plays only if the
     * adapter has an item at that position and the service reference is set. The play intent
     * carries just the track index; a bind is issued when the connection is not up yet, otherwise
     * the controls are refreshed right away.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio364603.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", position);
			startService(playIntent);
			titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stops a running info fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the dialog and status state that onCreate reads back; each key must match the one
     * onCreate uses, including the spelling of "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and saved only while the details dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Creates the two managed dialogs, each kept until removeDialog discards it: 2 shows the
	 * collected details, 3 is an indeterminate progress shown while they are fetched. Other ids go
	 * to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // Track info. 
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Either closing path clears showingTrackInfo so
								// onSaveInstanceState stops restoring the dialog.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			case 3: // Getting remote track info. 
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the fetch, clears the item and
							// discards the dialog, but only when a fetch is running; with none,
							// the item is left set.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				dialog = (Dialog)progress;
				break;
			default:
				dialog = null;
				break;
		}
		
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Runs before each showing of a managed dialog. For id 2 it copies the held strings into the
	 * views; for id 3 it works out how to get details for gettingTrackInfoItem, so each showing of
	 * dialog 3 starts over.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2: // Track info.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty or missing title shows the track_has_no_title text instead.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
							trackInfoTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(title);
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional field shows its heading, underline and text only when the
					// value is non-empty; otherwise all three are set to GONE so no blank section
					// remains.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistUnderline != null) artistUnderline.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistUnderline != null) artistUnderline.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumUnderline = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumUnderline != null) albumUnderline.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumUnderline != null) albumUnderline.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearUnderline = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearUnderline != null) yearUnderline.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearUnderline != null) yearUnderline.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastUnderline != null) shoutcastUnderline.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastUnderline != null) shoutcastUnderline.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionUnderline != null) descriptionUnderline.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the view has laid
								// out its text.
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
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionUnderline != null) descriptionUnderline.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // Get track info.
				// Captured in a final local because the callbacks below run later, when the field
				// may already have been cleared.
				final AudioItem finalItem = gettingTrackInfoItem;
				if (finalItem != null) {
					if (finalItem.trackType.isLive()) {
						// Live streams get a status query through RemoteInfoTask unless their URL
						// is the last one that failed; that URL goes straight to the basic details
						// with the empty stream info.
						if (isNewHtml(finalItem.uri)) {
							gettingTrackInfoItem = finalItem;
							RemoteInfoTask.ResultListener callbacks = new RemoteInfoTask.ResultListener() {
								public void onResult(final ShoutcastInfo result) {
									// Remember a stream whose status page could not be read.
									if (result == null || result == ShoutcastInfo.empty()) {
										lastBadHtml = finalItem.uri;
									}
									// A null result is replaced by the empty info, so setTrackInfo
									// then shows only the title and description.
									showTrackInfo(finalItem, result != null ? result : ShoutcastInfo.empty());
								}
								
								public void onError(String url, int code) {
								}
							};
							
							RemoteInfoTask task = new RemoteInfoTask(callbacks);
							trackInfoTask = task;
							task.execute(new String[] { finalItem.uri });
						}
						else {
							showTrackInfo(finalItem, ShoutcastInfo.empty());
						}
					}
					else {
						gettingTrackInfoItem = finalItem;
						
						// Non-live items get title, album, artist and year metadata; the callback
						// moves to the handler to clear the fetch state, discard the progress
						// dialog and show dialog 2. A missing or empty metadata title falls back
						// to the item's title, and the stream section is emptied.
						InfoListener metadataCallbacks = new InfoListener() {
							public void onTrackInfo(final TrackInfo metadata) {
								if (handler != null) {
									handler.post(
										new Runnable() { 
											@Override
											public void run() { 
												trackInfoTask = null;
												gettingTrackInfoItem = null;
												removeDialog(3);
												trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ?
													metadata.title : finalItem.title;
												trackInfoAlbum = metadata != null ? metadata.album : "";
												trackInfoArtist = metadata != null ? metadata.artist : "";
												trackInfoYear = metadata != null ? metadata.year : "";
												trackInfoShoutcast = "";
												trackInfoDescription = finalItem.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										}
									);
								}
							}
						};
						
						// Assets are opened from the app's assets with the playlist folder as a
						// prefix when it is set: uri "a.mp3" in folder "music" opens
						// "music/a.mp3".
						if (finalItem.isAsset()) {
							MetadataTask task = new MetadataTask(metadataCallbacks);
							trackInfoTask = task;
							try {
								String assetPath = finalItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[] { assetFd });
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(
										new Runnable() { 
											@Override
											public void run() { 
												showTrackInfo(finalItem, ShoutcastInfo.empty());
											}
										}
									);
								}
							}
						}
						else {
							// Items that are neither live nor assets are read remotely by
							// RemoteInfoLoader through the same callback.
							RemoteInfoLoader loader = new RemoteInfoLoader(metadataCallbacks);
							trackInfoTask = loader;
							loader.execute(new String[] { finalItem.uri });
						}
					}					
				}
				else {
					// With no item to fetch, the progress dialog is discarded on a later turn of
					// the handler rather than inside this prepare call.
					if (handler != null) {
						handler.post(
							new Runnable() { 
								@Override
								public void run() { 
									removeDialog(3);
								}
							}
						);
					}
				}
				break;
		}
	}

    /**
     * Clears the fetch state at once, then on the handler swaps the progress dialog for the
     * details dialog filled from the item and stream info.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live item. Album, artist and year are always cleared here,
     * since only the metadata path supplies them.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With stream info, the current song goes under the item title: title "Radio" and song
            // "Tune" give "Radio", two line separators, then "Tune". An empty song title leaves
            // just the item title.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The stream section lists online or offline (any non-zero status counts as online),
            // current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URL other than the one remembered as failed; a null URL counts as not
     * new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
	
	/**
	 * Builds the share text. A titled item becomes the title plus a bracketed, comma-separated
	 * list of whichever of album, artist and year are present, with the URI appended for remote
	 * items; an untitled item uses just its URI. The result is always wrapped by the listening_to
	 * string.
	 */
	private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // For example title "Song", album "Live", artist "Band" and no year give "Song
                // (Live, Band)"; with no album, artist or year no brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                listeningTo = title;

                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        // With no item, or no title and no URI, the inner text is empty but still wrapped.
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

	/**
	 * The body is empty and does not call super, so any handling of this hint in the base activity
	 * does not run for this screen.
	 */
	@Override
    protected void onUserLeaveHint() {
    }
	
	/**
	 * Items that set handled return true; the rest, including the two shuffle entries, are offered
	 * to the base class and return its answer.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				{
					String listeningTo = "";
					// Prefers what the service is playing, unless its text is the no_track
					// placeholder, and adds the URI for a remote current item; this applies
					// whichever list the service is playing. Otherwise the activity list's current
					// item is used, and the screen name is the last fallback.
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							listeningTo = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (listeningTo.length() > 0) listeningTo += " ";
							listeningTo += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningTo = buildListeningText(playlist.getCurrentItem());
					}

					if (listeningTo.length() == 0) {
						listeningTo = getString(R.string.listening_to, ActivityNames.getName(this, fallbackIndex));
					}

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					startActivity(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				{
					// The scroll position and playback state are saved before the list is rebuilt,
					// so refreshList can scroll back to the saved row.
					savePlaybackState();
					expandPlaylist();
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;
				
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
				
			// These two do not set handled, so after the mode change the base class also receives
			// the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			// Repeat entries do nothing without a playlist and then fall through to the base
			// class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio364603_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground, and
     * clears the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * -1 means no background color was found; the controls strip then keeps its color, but text
	 * colors are still reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
	}

    /**
     * Works out the active color and the secondary inactive color, then tints the controls: play,
     * pause, previous, next and the time and title labels get the active color, and the shuffle
     * and repeat indicators the inactive one until their update methods run again.
     */
    private void applyThemeColors(int textColor) {
        // When no text color is given, take it from the toolbar theme.
        if (textColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, resId));
            }
        }
        else {
            activeColor = textColor;
        }

        // Starts equal to the active color, so without a toolbar theme the two do not differ.
        inactiveColor = activeColor;

        // The inactive color is derived from the toolbar theme.
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, resId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Preference keys in the file returned by getAudioPreferences.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Row to start automatically, from the AutoPlayTrack intent extra; reset to -1 once
	 * playerConnection or refreshList uses it.
	 */
	private int autoPlayTrack = -1;

    /**
     * Allow flags read by the context menu builder and handler; an entry is neither offered nor
     * acted on while its flag is false.
     */
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Whether the share action appears in the toolbar; when false onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = true;

    /**
     * True only when both the service and the list exist and the service's list matches this one
     * by Playlist.matches, not by identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(resId);
				if (item != null) item.setChecked(true);
			}
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unexpected value check the repeat-off entry.
				int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
                        break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(resId);
				if (item != null) item.setChecked(true);
			}
        }
		
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, shows share as an icon action or removes it, and keeps the refresh entry
     * only when the list can be refreshed. If a spinner was requested before the menu existed, it
     * is applied now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	/**
	 * Binds the player and cache services and registers the receivers that onStop removes, then
	 * refreshes the controls from whatever state is known now.
	 */
	@Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        // The bind is skipped while one is bound or pending; it uses a START intent with player
        // type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it when this returned true.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        // Each receiver is registered only if its field is null, and onStop nulls the fields after
        // unregistering, so a start never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app830305.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
        }

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

        // The connections may not have arrived yet, so with no service this shows the idle state;
        // the player connection callback runs it again.
        updatePlaybackUi();
    }

    /**
     * On connect, stores the service, refreshes the controls and restarts the pause blink if
     * needed, then reconciles lists: an empty service list receives this screen's list, and a
     * matching one replaces the activity's list so both share one object. A pending autoplay row,
     * or row 0 after a refresh, is then played.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
			
			serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
			}

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(serviceList)) {
                    // From here the adapter also shows the service's instance, so position changes
                    // by the service appear in the rows.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
                }

                // autoPlayTrack takes precedence over refreshPending, and both are cleared once a
                // track is started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

			// Redrawn from the saved modes now that the service is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

		// serviceBound goes false, but the service reference stays set until onDestroy.
		@Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at its data files, loads this screen's cache file and runs a sync
     * so the rows reflect which tracks are cached.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
			
			cacheBound = true;
			
			cacheService.setCurrent("audio_cache.dat");
            cacheService.loadCache("Audio364603_cache.dat");
            runCacheSync();
        }

		@Override
        public void onServiceDisconnected(ComponentName name) {
			cacheLoader = null;
        }
    };

    /**
     * Any DOWNLOADED or DELETED broadcast from the cache service restarts the sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {
            runCacheSync();
		}
		
	}

    /** Starts a CacheSyncTask in place of any one still running. */
    private void runCacheSync() {
        // Cancelling with true interrupts the old task; its loop also stops at the next
        // isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Lets the service keep its position when it already plays an equivalent playlist.
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded list. When the service holds a list that is
        // not equal to the activity's current one and does not match the loaded one, it returns
        // early so playback of that other list continues.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if it still points at the item the
                    // service is on; otherwise the loaded list is searched for that item, then for
                    // its URI, and -1 means not found.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not valid in the loaded list leaves its own cursor untouched.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service already had a list and was not left alone above, the loaded
                // list takes over the service's playback state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // The start index is reset whenever the service receives a new list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False with no cache service or an empty name; otherwise checks whether a file exists at the
     * path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }
	
	/**
	 * Reconciles the cache service's records with the files on disk and the player's state, off
	 * the UI thread, and redraws the rows if any record changed. It reads activity fields directly
	 * through the activity reference set by runCacheSync.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio364603 activity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] unused) {
            // The list and service are read once, so a swap made on the UI thread during the loop
            // is not seen by it.
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
					// A record stays marked downloaded only while NetworkState.isWifi() is true
					// and its file exists; connected gates starting queued downloads.
					boolean storageReady = NetworkState.isWifi();
					boolean connected = NetworkState.isConnected();
					if (currentService != null) {
						boolean isCurrent = currentPlaylist.matches(currentService.getPlaylist());
						AudioItem currentItem;
						// When the service plays another list, isCurrent is false, and every check
						// below pairs currentTrack with isCurrent, so no row is treated as the
						// playing one.
						if (isCurrent) {
							currentItem = currentService.getCurrentItem();
						}
						else {
							currentItem = AudioItem.empty();
						}
						
						int trackCount = currentPlaylist.size();
						
						for (int i = 0; i < trackCount; ++i) {
							if (isCancelled()) {
								break;
							}
							
							AudioItem item = currentPlaylist.getItem(i);
							if (item != null) {
								String filePath = item.uri;
								boolean currentTrack = item.sameAs(currentItem);
								
								if (activity.cacheService.hasItem(filePath)) {
									CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
	                                // Two mismatches are repaired: a record flagged downloaded
	                                // without its file, or while isWifi is false, loses the flag,
	                                // and a record in DOWNLOADED state without the flag gets the
	                                // flag if the file exists or falls back to NONE.
	                                if (cacheItem.downloaded) {
										if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
											activity.cacheService.setDownloaded(filePath, false);
											changed = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
											activity.cacheService.setDownloaded(filePath, true);
										}
										else {
											activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
									
									CacheItem.CacheState state = cacheItem.state;
									
									// Queued remote, non-live items start downloading while a
									// connection exists.
									if (connected && state == CacheItem.CacheState.QUEUED) {
										if (item.isRemote() && !item.trackType.isLive()) {
											activity.cacheService.downloadSimple(item.uri);
										}
									}
									else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
											&& (!isCurrent || !currentTrack)) {
										// A PLAYING or STREAMING record for a row the service is
										// not on is set to STOPPED.
										activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
		
		                        // The service's current row gets STREAMING, PLAYING or PAUSED from
		                        // the service state; when it is neither playing nor paused, its
		                        // record is left as it is.
		                        if (isCurrent && currentTrack) {
									CacheItem.CacheState nextState;
									if (currentService.isPlaying()) {
										if (currentService.isStreaming()) {
											nextState = CacheItem.CacheState.STREAMING;
										}
										else {
											nextState = CacheItem.CacheState.PLAYING;
										}
									}
									else {
										if (!currentService.isPaused()) {
											continue;
										}
										nextState = CacheItem.CacheState.PAUSED;
									}
									activity.cacheService.setStatus(filePath, nextState);
									changed = true;
		                        }
							}
						}
					}
					else {
						// Without a player service only the downloaded-flag repair runs; no
						// playback states change.
						int trackCount = currentPlaylist.size();
						
						for (int i = 0; i < trackCount; ++i) {
							if (isCancelled()) {
								break;
							}
							
							AudioItem item = currentPlaylist.getItem(i);
							if (item != null) {
								String filePath = item.uri;
								
								if (activity.cacheService.hasItem(filePath)) {
									CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
		                            if (cacheItem.downloaded) {
										if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
											continue;
										}
										activity.cacheService.setDownloaded(filePath, false);
									}
									else {
										if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
											continue;
										}
										if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
											activity.cacheService.setDownloaded(filePath, true);
										}
										else {
											activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
										}
									}
									changed = true;
								}
							}			
						}
					}
                }
                else if (currentPlaylist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

			// The Boolean tells onPostExecute whether any record changed.
			return new Boolean(changed);
		}

		/**
		 * Redraws the rows only when a record changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean didChange = (Boolean)obj;
			if (! isCancelled()) {
				if (didChange && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	
	}

    /**
     * Shows the service position on the seek bar and current-time label, then reschedules itself
     * on the bar every 1000 ms for as long as the service reports playing; the chain ends at the
     * first run after playback stops.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar progressBar = Audio364603.this.progressBar;
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
                        progressBar.setProgress(pos);
						setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Visibility to apply on the blink timer's next tick; flipped after each one.
     */
    private boolean blinkState = false;

    /**
     * Stops blinking and makes the time visible, but only once the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-finds the seek bar and brings the controls in line with the service. When the service is
     * missing or playing another list, everything is reset to the idle look; otherwise the bar's
     * range is the track duration, position and times are filled in, and the progress updater is
     * started if playback is running.
     */
    private void updatePlaybackUi() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
				// Rows are redrawn on this idle path as well.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
            else {
                progressBar.setEnabled(true);

                String timeStr;
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced by the now-playing text only when none is shown yet or
                    // it is the no_track placeholder, so an error text set from the ERROR
                    // broadcast stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    }
					else {
                        progressBar.setProgress(0);
						timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    pos = audioService.getDuration();
                    timeStr = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                    setTotalTimeText(timeStr);

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
                // A new listener is set on each call; it reacts only to changes made by the user,
                // seeks only while the service plays this list, and moves the time label with the
                // drag in either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void	onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) { 
							if (isPlayingThisPlaylist()) {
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
                // Play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service plays this list, play
     * in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
			else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, then stops
     * the cache sync, unbinds both services, unregisters all receivers, and resets the blink,
     * cached views and refresh spinner. No broadcast reaches the screen again until onStart
     * registers the receivers anew.
     */
    @Override
    protected void onStop() {
        super.onStop();

		if (playlistExpandable && ! Audio364603_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Unbinding while a bind is still pending releases it too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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

        if (blinkTimer != null) blinkTimer.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * Hands the activity's list to the manager through its static current-playlist slot, then asks
     * it to write that list to the JSON file; the slot is set before the intent is sent.
     */
    private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.action.SAVE", null, 
			Audio364603.this, Audio364603_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364603_playlist.json");
        Audio364603_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	
	/**
	 * With a menu, puts the spinner layout in the refresh item's place; without one, sets
	 * startProgressWhenReady so onCreateOptionsMenu applies it later.
	 */
	private void updateRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
		else {
            startProgressWhenReady = true;
        }
	}

    /**
     * Restores the normal refresh entry and cancels any spinner still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the list through the adapter, creating it on first use, scrolls to the saved first
     * visible row, and may start a track. An autoplay row is started when the service is stopped,
     * or paused while on a different list; a pending refresh starts row 0 under the same
     * condition.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364603));
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

        boolean play;
		boolean playOnClip = false;

        if (playlist != null && audioService != null) {
            int trackToPlay = -1;

            if (autoPlayTrack >= 0) {
				play = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused and not on this list:
                // a service paused on this same list stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !play) {
                    playOnClip = true;
                    trackToPlay = autoPlayTrack;
                }

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                // For a refresh, row 0 is the target.
                trackToPlay = 0;

				play = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !play) {
					playOnClip = true;
                }

                refreshPending = false;
            }

            if (playOnClip) {
                playTrack(trackToPlay);
            }
        }
    }

    /**
     * Records in the activity's own preferences the first fully visible row, 0 when none is fully
     * visible, and with a list its player state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart;
     * neither branch changes the screen.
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
     * Handles the playlist manager's results. A loaded or expanded list becomes the activity's
     * list with the saved shuffle and repeat modes reapplied, is handed to the service and shown;
     * a failed load triggers expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playOnClip = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playOnClip stays true only when the service exists and either has no list or has
                // one matching the activity's current list; only then is the new list also given
                // to the service directly below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playOnClip = false;
                }
                // The saved modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio364603_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist may carry the service's current position into the new
                    // list, or leave a service playing another list alone.
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved straight back through the manager; the expanded path
                    // skips this since expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (playOnClip) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
					
					updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
					}
                }
            }
            else if ("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from the file is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playOnClip = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio364603_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playOnClip) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app830305.Audio364603.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes valueOf throw; loading and saving errors change
                    // nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls, but ignores every broadcast while
     * the service is not playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button and resets position and time before
                    // playback has begun.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets position and buttons and blanks the title, unless the title
                    // already shows the no_track placeholder.
                    case Stopped:
                        if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            setTitleText("");
                        }
                        break;

                    // Playing runs the full refresh, which also starts the progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    default:
                }

                // Each STATE_CHANGED broadcast that gets this far redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position arrives as the SEEK_POSITION extra, 0 when absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while the service is stopped a
                // real text is blanked instead, unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until a later state or text change sets it
                // again.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When the list is expandable, resumes ads and follows the manager's stored status: an
     * EXPANDED list is expanded again and a SAVED one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio364603_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
