package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background. Results
 * are reported through local broadcasts.
 * 
 * The current status is stored in shared preferences so callers can query it
 * with {@link #readStatus(ContextWrapper)}.
 * 
 * Callers set up a BroadcastReceiver to receive the PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR events.
 * A CANCEL action stops any load or expand in progress.
 */
public class Audio364579_PlaylistManager extends IntentService {
	/**
	 * Loader used to load the playlist from disk
	 */
	volatile private Playlist.PlaylistLoader loader;

	/**
	 * Builder used to expand the playlist
	 */
	volatile private Playlist.PlaylistBuilder expander;

	/**
	 * Broadcaster for posting events
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Set to true when load/expand is cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * Status of the manager
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current playlist. Set by the load or expand methods
	 */
	private static Playlist currentPlaylist;

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio364579_PlaylistManager() {
		super("Audio364579_PlaylistManager");
	}

	/**
	 * Matches the prefix of the action and broadcast strings. Extra keys use a different prefix
	 * without the Audio364579 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.";
	}

	/**
	 * Helper method for creating load intents
	 * 
	 * @param c
	 *            Context to use when creating intent
	 * @param fileName
	 *            Filename from which to load the playlist
	 * @return Intent that can be passed in to {@link Context#startService}
	 */
	static Intent buildLoadIntent(Context c, String fileName) {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.action.LOAD",
				null, c, Audio364579_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME",
				fileName);
		// A max age of 0 disables the age check
		intent.putExtra(
				"com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0l);
		return intent;
	}

	/**
	 * Load the playlist from the given file.
	 * 
	 * @return the playlist, or null if it could not be loaded, loading was
	 *         cancelled or it is older than a positive maxAgeMilliSecs
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;

		if (loader != null) {
			try {
				long loadStart = System.currentTimeMillis();
				loader.load(this, fileName);
				boolean isCancelled = loader.isCancelled();
				if (!isCancelled) {
					boolean isError = loader.hasFailed();
					if (!isError) {
						// Age runs from the loader's timestamp to the start of this load. Example:
						// timestamp 1,000 and loadStart 61,000 give 60,000 ms, which is expired
						// under a max age of 30,000. A timestamp later than loadStart gives a
						// negative age, which also counts as expired.
						long timeSinceLoad = loadStart
								- loader.timestamp;
						boolean isExpired = false;
						// A max age of zero or less skips the check, so the 0 set by
						// buildLoadIntent always accepts the file.
						if (maxAgeMilliSecs > 0)
							isExpired = (timeSinceLoad < 0 || timeSinceLoad > maxAgeMilliSecs);
						if (isExpired) {
							// If we've expired the content then mark the status
							// as stale
							setStatus(PlaylistStatus.STALE);
						} else {
							// Only this path sets FRESH. If the loader is cancelled, the status
							// stays LOADING and null is returned.
							p = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(p);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, separate from other I/O failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Read the current playlist status from app storage. Returns UNKNOWN if
	 * status is not found
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context
				.getSharedPreferences(
						"com.mivorio.dev710560.app830305.Audio364579.PlaylistManager",
						Context.MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename) {
		Intent broadcastIntent = null;
		// A null playlist, or a null or empty filename, is treated as a save failure and still
		// broadcasts ERROR.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field. onDestroy checks for SAVING before it cancels the
			// loader.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME",
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}

	}

	/**
	 * Keeps the in-memory status and the stored STATUS value in step. Broadcasts read the
	 * in-memory copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev710560.app830305.Audio364579.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Set the new status
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers get the current status name, so they can tell which failure happened. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playListId) {
		Intent broadcastIntent = null;
		broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playListId != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID",
					playListId);
		}
		broadcaster.sendBroadcast(broadcastIntent);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts stay inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any load or expand still in progress; a running save is left
		// alone
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
				// When the extra is absent this defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms.
				// buildLoadIntent always sets it to 0.
				long maxAge = intent
						.getLongExtra(
								"com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000);
				// Read file settings and load playlist
				if (filename == null || "".equals(filename)) {
					// No file to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					// Load the playlist from file, and if found make sure it
					// hasn't expired. The loader is kept in a field so it can
					// be cancelled
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns. A playlist that finishes
					// loading just before a CANCEL is dropped and reported as CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// We were cancelled, don't do anything more
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (p == null) {
							// Couldn't load the playlist from the file
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME",
									filename);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							// Broadcast that we've loaded the playlist
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is static, so it outlives this instance;
								// IntentService stops itself once its queue is empty.
								Audio364579_PlaylistManager.currentPlaylist = p;
								broadcastIntent.putExtra(
										"com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME",
										filename);
								broadcastIntent.putExtra(
										"com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID",
										p.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = Audio364579_PlaylistManager.currentPlaylist;
				Playlist p = null;
				if (current != null) {
					// All four resource id extras default to 0 when absent, so callers must supply
					// each one.
					int audioIdsResId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
					// Save the playlist after expanding if filename is not "" and caller specifically
					// sets save after expansion
					boolean saveAfterExpand = (!"".equals(filename))
							&& intent.getBooleanExtra(
									"com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// The cancelled flag is never reset, so every later load or expand on this
					// instance reports cancellation.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						p = null;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so it can be
							// cancelled
							expander = new Playlist.PlaylistBuilder(
									current.id,
									current.folder);
							if (expander != null) {
								String[] files = resources
										.getStringArray(audioIdsResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.description = current.description;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								expander.author = current.author;
								p = expander
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before the expand has already been reported
					} else if (expander != null && expander.isCancelled()) {
						// We were cancelled, don't do anything more
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);

						// Broadcast that we've expanded the playlist
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Audio364579_PlaylistManager.currentPlaylist = p;
							broadcastIntent.putExtra(
									"com.mivorio.dev710560.app830305.PlaylistManager.extra.PLAYLIST_ID",
									p.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save starts only after the EXPANDED broadcast, so receivers see
						// EXPANDED before SAVED or ERROR.
						if (saveAfterExpand) {
							savePlaylist(p, filename);
						}
					} else {
						// The playlist expansion failed in some way
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, current.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Save the playlist to the specified location
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment. If it is null, the result
				// is ERROR_SAVING.
				savePlaylist(Audio364579_PlaylistManager.currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancel is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in the work queue so that it
		// reaches a load or expand that is already in progress
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app830305.Audio364579.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread. The volatile fields let the worker see this flag and the loader state.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to super, so it is also queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
