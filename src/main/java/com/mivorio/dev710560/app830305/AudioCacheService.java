/*
 * Keeps per-URL audio download state for the current queue file in an AudioCacheMap and drives
 * four helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by
 * starting them with intents. Inner receivers react to those services' local broadcasts by
 * updating the map and re-announcing results as AudioCache.broadcast actions. Requests arrive
 * either as started-service actions in onStartCommand or as direct calls through the binder. A
 * static registry maps queue file names to maps, so a map is registered under a name before the
 * saver is started with only that name. The instance shares currentFileName, cacheMap, queuedUrls
 * and the activeDownloads counter between callers and receivers, and onCreate must run first
 * because it sets up the broadcast manager, cache directory and receivers that the download and
 * broadcast paths use.
 */
package com.mivorio.dev710560.app830305;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {
    /**
     * Process-wide registry from queue file name to its AudioCacheMap, created lazily on the first
     * registerCache with a non-empty name and null until then. startSaver registers the map here
     * before starting the saver with only the file name in the intent, so the map is reached by
     * name rather than carried in the Intent; setCurrentFile and mergeAndDelete also look maps up
     * here.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * URLs whose download this service started, or whose DOWNLOADING broadcast it received;
     * created lazily by addQueued and reset to null whenever a removal empties it, so null and
     * empty both mean nothing is queued. download uses it to return early instead of starting a
     * second download of the same URL.
     */
    private Set<String> queuedUrls;
    /**
     * Queue file waiting to be loaded once the current save ends: the saver receiver starts a
     * loader for it after SAVED, CANCELLED or ERROR and then clears it, and startLoader clears it
     * when it starts that same file.
     */
    private String pendingFileName = "";
    /**
     * Queue file the current cacheMap belongs to, empty until setCurrent or a loader result picks
     * one. It is the fallback name for SAVE_CACHE and LOAD_CACHE, the name saveCurrentCache saves
     * under, and the tag put on downloader intents so their results can be matched back to the
     * current queue.
     */
    private String currentFileName = "";
    /**
     * Number of downloads holding the foreground notification. download increments it before
     * calling startForeground, and each terminal download result counted as queued decrements it;
     * it is clamped at zero, and reaching zero ends the foreground state and removes the
     * notification. Example: two downloads running give 2; the first DOWNLOADED leaves 1 and keeps
     * the notification, the second leaves 0 and stops it.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Queue file whose save is in flight, or empty when none. startSaver refuses a second save
     * under the same name, and the saver receiver ignores results for any other name before
     * resetting this to empty.
     */
    private String savingFileName;
    /**
     * Queue file whose load is in flight, or empty; startLoader skips a name equal to it, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR results for plain loads are acted on only when
     * their name matches it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    /**
     * Optional outside listener; statusListener forwards each item change to it after
     * broadcasting, and skips it while it is null.
     */
    private CacheLoadListener listener;
    /**
     * Set in onCreate; every broadcast helper and every receiver registration goes through it, so
     * they depend on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Map for currentFileName. The constructor and onCreate create one, setCurrentFile and
     * mergeAndDelete swap in a registered map, and onDestroy sets it to null, which is why the
     * public accessors check it first.
     */
    AudioCacheMap cacheMap;
    /**
     * Turns AudioCacheMap delete results into broadcasts: DELETED with the URL and path on
     * success, otherwise ERROR whose message is the unable_to_delete_file string formatted with
     * the path. It is handed to every map this service creates or adopts.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorFor(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Attached as each map's status listener; every item change stamps lastChangeTime, which makes
     * isChanged true until a save started after this change completes, then sends STATUS_CHANGE
     * and forwards the change to listener.
     */
    private CacheLoadListener statusListener = new CacheLoadListener() {
        @Override
        public final void onItemLoaded(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(key, state);
            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onItemLoaded(key, state);
        }
    };
    /**
     * lastChangeTime and lastSaveTime are compared by isChanged; saveStartTime records when the
     * current save began and is copied into lastSaveTime on SAVED. Copying the start time rather
     * than the finish time keeps changes made during a save marked unsaved: a save starting at
     * 1000, a change at 1500 and SAVED at 2000 leave lastSaveTime at 1000, and 1500 > 1000 still
     * reports a change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Starts with an empty map carrying only the delete listener; the status listener is attached
     * in onCreate.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
    }

    /**
     * Registers or unregisters a map under a queue file name: a null or empty name does nothing, a
     * null cache removes the entry, and otherwise the entry is replaced. The removal branch is
     * needed because ConcurrentHashMap rejects null values. Registering the same name twice keeps
     * only the last map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }

    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String queueFilename) {
        return queueFilename != null && queueFilename.length() > 0 && cacheMaps != null ? cacheMaps.get(queueFilename) : null;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the map, rather than failing on
     * the null map.
     */
    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * False whenever there is no map; contains and exists are separate AudioCacheMap queries, and
     * download and deleteCached rely on exists.
     */
    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public final boolean isInCache(String key) {
        return cacheMap != null && cacheMap.exists(key);
    }

    /**
     * Empty string rather than null when there is no map.
     */
    public final String getCachedPath(String url) {
        return cacheMap != null ? cacheMap.getPath(url) : "";
    }

    /**
     * Each bind gets a new ServiceBinder wrapped around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Order matters here: the broadcast manager must exist before receivers are registered, and
     * the cache directory and network state are set up before any download builds a path or checks
     * connectivity. Each receiver is created and registered only if its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkState reads the connectivity of this Context; downloads go to files/audio_cache.
        NetworkState.init(this);
        // Sets, through a static call on AudioCacheMap, the cache directory to audio_cache inside
        // the app's private files directory.
        AudioCacheMap.setDirectory(new File(this.getFilesDir(), "audio_cache").getPath());
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; the id audio_cache matches the one
        // getNotificationBuilder uses, and the channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration, so repeated progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            this.notificationManager.createNotificationChannel(chan);
        }

        // The constructor normally made a map already; a new one is built only if the field is
        // null or holds the shared emptyMap instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
        // Without this listener, item changes would neither reach STATUS_CHANGE broadcasts nor
        // stamp lastChangeTime for isChanged.
        this.cacheMap.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {
            // Receives the downloader's five broadcast actions, which FileDownloaderReceiver
            // handles.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev710560.app830305.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev710560.app830305.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev710560.app830305.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev710560.app830305.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev710560.app830305.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev710560.app830305.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addAction("com.mivorio.dev710560.app830305.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Starts with no save in flight.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev710560.app830305.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev710560.app830305.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so results arriving during teardown are no longer handled;
     * pending changes are then handed to a saver while cacheMap is still set, and only after that
     * are the listeners detached and the map dropped. The saver's own result broadcast is not
     * heard here any more, since its receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must come before cacheMap is nulled, since startSaver registers this.cacheMap and skips
        // a null map.
        saveCurrentCache();
        if (cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action: START only serves to get the service running, SET_ITEM and
     * unknown actions do nothing, and the single return of START_NOT_STICKY means a killed service
     * is not restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        if (action.equals("com.mivorio.dev710560.app830305.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev710560.app830305.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; if both are empty the
            // name stays empty and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                filename = this.currentFileName;

            // With ONLY_IF_CHANGED set, the save is skipped unless isChanged reports a change
            // since the last completed save; without it the save is attempted, subject to
            // startSaver's checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.isChanged())
                this.saveCache(filename);
        } else if (action.equals("com.mivorio.dev710560.app830305.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; startLoader ignores a null or empty result.
            filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                filename = this.currentFileName;

            this.startLoader(filename);
        } else if (!action.equals("com.mivorio.dev710560.app830305.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD")) {
                // Passes the URI, the overwrite and autoplay flags and the optional autoplay
                // PendingIntent straight to download; its boolean result is not used here.
                this.download(intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.mivorio.dev710560.app830305.AudioCache.action.DELETE")) {
                // The return value is not used; completed file deletions report through DELETED or
                // ERROR broadcasts.
                this.deleteCached(intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Persists a flag under the key notfound_ plus the queue name in the private preferences file
     * AudioCacheService, written with asynchronous apply; a null or empty name does nothing.
     * loadCache reads the same key and skips names flagged here, and nothing in this class clears
     * the flag.
     */
    private static void markNotFound(Context context, String queueFilename) {
        if (queueFilename != null && queueFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + queueFilename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFileName only when isChanged; an empty currentFileName, or a save already
     * running under it, makes startSaver do nothing.
     */
    private void saveCurrentCache() {
        if (this.isChanged()) {
            System.currentTimeMillis();
            startSaver(this.currentFileName, this.cacheMap);
        }

    }

    /**
     * Saves the current map under the given name without any change check.
     */
    private void saveCache(String queueFileName) {
        startSaver(queueFileName, this.cacheMap);
    }

    /**
     * Guards: a non-empty name, a map, and no save already in flight under that name, so a second
     * request for the same name while saving is dropped rather than queued. The map is registered
     * before the service starts because the intent carries only the name, and saveStartTime is
     * taken now so SAVED can advance lastSaveTime to it. On Android O and later
     * ContextCompat.startForegroundService starts it as a foreground service, which must then call
     * startForeground itself.
     */
    private void startSaver(String queueFileName, AudioCacheMap cache) {
        if (queueFileName != null && queueFileName.length() > 0 && cache != null && !queueFileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(queueFileName, cache);
            intent.putExtra("com.mivorio.dev710560.app830305.extra.FILENAME", queueFileName);
            this.savingFileName = queueFileName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless a load of that same name is already in
     * flight; loadingFileName is cleared by the loader receiver, not here. Starting a name equal
     * to pendingFileName consumes it, so the saver receiver will not start it a second time.
     */
    final void startLoader(String queueFilename) {
        if (queueFilename != null && queueFilename.length() > 0) {
            if (!queueFilename.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev710560.app830305.extra.FILENAME", queueFilename);
                this.loadingFileName = queueFilename;
                startService(intent);
                if (queueFilename.equals(this.pendingFileName))
                    this.pendingFileName = "";

            }
        }
    }

    /**
     * Makes filename current. With no registered map yet, a fresh empty map is registered under it
     * and a loader is started to fill it; when the loader's LOADED arrives for the current name,
     * the receiver calls this again with merge true, the registered entry is found and the else
     * branch runs. With a registered map, it takes over both listeners and, if merge is set and it
     * is a different object, first absorbs the entries of the map being replaced.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
            this.cacheMap.statusListener = this.statusListener;
            registerCache(filename, this.cacheMap);
            this.startLoader(filename);
        } else {
            cache.deleteListener = this.mapDeleteListener;
            cache.statusListener = this.statusListener;
            if (merge && this.cacheMap != null && cache != this.cacheMap)
                cache.mergeFrom(this.cacheMap);

            this.cacheMap = cache;
        }

        // Updated after the map swap; from here on, download results tagged with the previous name
        // are treated as not current.
        this.currentFileName = filename;
    }

    /**
     * No-op once the map is gone; how the byte total is stored is up to AudioCacheMap.
     */
    public final void setProgress(String url, int totalBytes) {
        if (this.cacheMap != null)
            this.cacheMap.setProgress(url, totalBytes);

    }

    /**
     * Switches the current queue file. An empty name or the name already current does nothing.
     * When no file was current, the existing map is merged into the new file's map so items
     * gathered before a file was chosen are kept. Otherwise the old map is registered and saved
     * under the old name first, then the new file is adopted without merging. With no map at all
     * it goes straight to setCurrentFile without saving.
     */
    public final void setCurrent(String mainfileName) {
        if (mainfileName.length() > 0) {
            if (this.cacheMap != null) {
                if (mainfileName.equals(this.currentFileName))
                    return;

                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.setCurrentFile(mainfileName, true);
                    return;
                }

                // Registering here keeps the old map reachable by its name even when startSaver
                // skips because a save of that name is already running; the save must start while
                // currentFileName still names the old file.
                registerCache(this.currentFileName, this.cacheMap);
                this.saveCache(this.currentFileName);
            }

            this.setCurrentFile(mainfileName, false);
        }

    }

    /**
     * False for a null URL or while nothing is queued.
     */
    final boolean isQueued(String url) {
        return this.queuedUrls != null && url != null && this.queuedUrls.contains(url);
    }

    /**
     * ArraySet keeps one entry per URL, so adding an already queued URL has no effect.
     */
    private void addQueued(String url) {
        if (this.queuedUrls == null)
            this.queuedUrls = new ArraySet<>();

        this.queuedUrls.add(url);
    }

    /**
     * True when a change was stamped after the start time of the last completed save; both fields
     * start at 0, so a fresh instance reports no change.
     */
    private boolean isChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for every download notification, so each caller sets its own content
     * text; it posts on the audio_cache channel as an ongoing, alert-once notification with the
     * system download icon and no timestamp.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new android.support.v4.app.NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Ends one download's hold on the foreground state; at or below zero it clamps to zero, stops
     * the foreground state and removes the notification.
     */
    private void releaseDownloadSlot() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
    }

    public final boolean downloadSimple(String url) {
        return this.download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already queued, already cached on disk, or a download was
     * started, and false otherwise. The service enters the foreground and counts a slot before the
     * remaining checks, so each branch that does not leave a download running must give the slot
     * back. Example: with no downloads active and the URL cached, the count goes from 0 to 1,
     * ALREADY_IN_CACHE is broadcast, and releaseDownloadSlot returns it to 0 and stops the
     * foreground state.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A queued URL returns before the slot is counted, so repeated requests do not inflate
        // activeDownloads.
        if (this.isQueued(url)) {
            return true;
        } else {
            // Content text is reset because the shared builder may still hold a file name from an
            // earlier progress update.
            Notification notification = this.getNotificationBuilder().setContentText("").build();
            ++this.activeDownloads;
            this.startForeground(R.id.audio_download_notification, notification);
            if (this.cacheMap != null && url != null && url.length() > 0) {
                // The cached shortcut needs both the map's entry and the file on disk; an entry
                // whose file has gone falls through and downloads again, and overwrite true skips
                // the shortcut entirely.
                if (!overwrite && this.cacheMap.exists(url)) {
                    String path = this.cacheMap.getPath(url);
                    File file = new File(path);
                    if (file.exists()) {
                        this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", url);
                        cachedIntent.putExtra("com.mivorio.dev710560.app830305.extra.TO_PATH", path);
                        this.broadcastManager.sendBroadcast(cachedIntent);
                        this.releaseDownloadSlot();
                        return true;
                    }
                }

                // Offline, a null map, or an empty URL all reach the slot release below and return
                // false.
                if (NetworkState.isConnected()) {
                    this.cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    String path = this.cacheMap.generatePath(url);
                    this.cacheMap.setPath(url, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.TO_PATH", this.cacheMap.getPath(url));
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", autoplay);
                    // Tags the request with the queue file current now; FileDownloaderReceiver
                    // compares it with currentFileName when results arrive, and a DOWNLOADED
                    // result for a file no longer current is forwarded to AudioCacheUpdater.
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.mivorio.dev710560.app830305.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", autoplayIntent);

                    intent.putExtra("com.mivorio.dev710560.app830305.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev710560.app830305.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    this.startService(intent);
                    // Marked queued only after the service start, so a later call for the same URL
                    // returns true from the first check.
                    this.addQueued(url);
                    return true;
                }
            }

            this.releaseDownloadSlot();
            return false;
        }
    }

    /**
     * Sends a CANCEL request only for URLs in QUEUED or DOWNLOADING state; the slot and queued set
     * are released later, when the downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String url) {
        if (this.cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getState(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev710560.app830305.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev710560.app830305.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev710560.app830305.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }

    }

    /**
     * Returns false with no map, an empty URL, no network connection, or a URL the map does not
     * hold; otherwise true, even while a file deletion is still running in the background. An
     * existing file is deleted asynchronously and reports DELETED or ERROR when done; a missing
     * file only resets the entry to not downloaded and READY, with no broadcast.
     */
    public final boolean deleteCached(String url) {
        if (this.cacheMap != null && url != null && url.length() > 0) {
            if (!NetworkState.isConnected())
                return false;

            if (this.cacheMap.exists(url)) {
                String path = this.cacheMap.getPath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        (new AsyncFileDeleter(new AsyncFileDeleter.OnDeleteListener() {
                            @Override
                            public final void onDelete(boolean successful) {
                                if (successful) {
                                    // On success the entry is reset the same way as for a missing
                                    // file before DELETED is sent.
                                    AudioCacheService.this.cacheMap.setDownloaded(url, false);
                                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(url, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorFor(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        })).execute(path);
                    } else {
                        this.cacheMap.setDownloaded(url, false);
                        this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (this.cacheMap != null)
            this.cacheMap.setDownloaded(url, downloaded);

    }

    public final void setStatus(String url, CacheItem.CacheState status) {
        if (this.cacheMap != null)
            this.cacheMap.setStatus(url, status);

    }

    /**
     * Asks the loader to read another queue file for merging, with MERGE_AND_DELETE set, so its
     * LOADED result goes to mergeAndDelete. Nothing happens for the current file or for a name
     * markNotFound flagged earlier, so through this method a file once found missing or already
     * merged is not requested again.
     */
    public final void loadCache(String queueFilename) {
        if (queueFilename.length() > 0) {
            boolean isMissing = false;
            if (queueFilename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    isMissing = prefs.getBoolean("notfound_" + queueFilename, false);
            }

            if (!isMissing && !queueFilename.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev710560.app830305.extra.FILENAME", queueFilename);
                intent.putExtra("com.mivorio.dev710560.app830305.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }

    }

    /**
     * Each broadcast helper below sends one local AudioCache.broadcast action with category
     * DEFAULT through broadcastManager; this one reports a loaded or merged queue file by name.
     */
    final void broadcastLoaded(String mainFileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.FILENAME", mainFileName);
        LocalBroadcastManager manager = this.broadcastManager;
        manager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.FILENAME", filename);
        LocalBroadcastManager manager = this.broadcastManager;
        manager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, sent for loader and saver errors and
     * for download errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.FILE", "");
        LocalBroadcastManager manager = this.broadcastManager;
        manager.sendBroadcast(intent);
    }

    /**
     * Callers pass the item's URL as filename, so FILE carries that URL next to the message.
     */
    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.FILE", filename);
        LocalBroadcastManager manager = this.broadcastManager;
        manager.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name, so receivers get strings such as READY or
     * DOWNLOADED.
     */
    final void broadcastStatusChanged(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev710560.app830305.extra.FILE", filename);
        LocalBroadcastManager manager = this.broadcastManager;
        manager.sendBroadcast(intent);
    }

    /**
     * FROM_URI holds the URL and TO_PATH the local file.
     */
    final void broadcastDownloaded(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.TO_PATH", path);
        LocalBroadcastManager manager = this.broadcastManager;
        manager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.TO_PATH", path);
        LocalBroadcastManager manager = this.broadcastManager;
        manager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while their queue file was not
     * current. Only URLs still in queuedUrls give back a download slot; when the last slot is
     * returned the current cache is saved if changed and the foreground state ends. SAVED also
     * fires the autoplay intent and announces DOWNLOADED whether or not the URL was queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasQueued;
            String url;
            if ("com.mivorio.dev710560.app830305.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.KEY");
                // A result without a key is ignored, including its autoplay request.
                if (url == null || url.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                        try {
                            // A cancelled PendingIntent is skipped silently and the bookkeeping
                            // below still runs.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                }

                wasQueued = AudioCacheService.this.isQueued(url);
                if (wasQueued) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(url);
                        if (AudioCacheService.this.queuedUrls.isEmpty())
                            AudioCacheService.this.queuedUrls = null;
                    }

                    AudioCacheService.this.broadcastDownloaded(url, path);
                    // Inlines releaseDownloadSlot and adds saveCurrentCache when the last download
                    // ends, so state gathered across a batch of downloads is saved once the batch
                    // is done.
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }

                    return;
                }

                AudioCacheService.this.broadcastDownloaded(url, path);
            } else if ("com.mivorio.dev710560.app830305.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.KEY");
                if (url != null && url.length() > 0) {
                    wasQueued = AudioCacheService.this.isQueued(url);
                    if (wasQueued) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty())
                                AudioCacheService.this.queuedUrls = null;
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830305.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.KEY");
                if (url != null && url.length() > 0) {
                    wasQueued = AudioCacheService.this.isQueued(url);
                    if (wasQueued) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty())
                                AudioCacheService.this.queuedUrls = null;
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader results. isCurrent tells whether the download was requested for the
     * queue file that is current now; such results, or any whose URL the current map holds, update
     * that map. DOWNLOADING, PROGRESS, CANCELLED and ERROR are ignored otherwise, while DOWNLOADED
     * for a non-current file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String localPath;
            String fileName;
            String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing or the current file changed since download was called,
            // for example a request tagged a arriving while b is current.
            boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFileName);
            String cacheKey;
            int progressBytes;
            int totalBytes;
            String localFile;
            if ("com.mivorio.dev710560.app830305.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                cacheKey = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(cacheKey))) {
                    localPath = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(cacheKey, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URL here makes its later terminal result count it as queued and
                    // give back a slot, even when it was not in the set before.
                    AudioCacheService.this.addQueued(cacheKey);
                    AudioCacheService.this.broadcastDownloading(cacheKey, localPath);
                }
            }

            // DOWNLOADING is handled by its own if above; the remaining actions form one chain
            // below.
            String url;
            if ("com.mivorio.dev710560.app830305.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Starts from isCurrent and becomes true also when the URL is in queuedUrls,
                    // so a DOWNLOADED result for the current file releases a slot. Example with b
                    // current: tag b and URL not queued gives true; tag a and URL queued gives
                    // true; tag a and URL not queued gives false.
                    boolean wasQueued = isCurrent;
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(url)) {
                        String localFileName = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(url, true);
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                        }

                        if (!wasQueued && !AudioCacheService.this.isQueued(url))
                            wasQueued = false;
                        else
                            wasQueued = true;

                        // Removal comes after wasQueued is captured, since isQueued would be false
                        // afterwards.
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty())
                                AudioCacheService.this.queuedUrls = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(url, localFileName);
                        if (wasQueued) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A result for another queue file is forwarded even if the current map held
                    // the URL too, so that file's saved cache is updated as well; filename, URL
                    // and path must all be non-empty.
                    if (!isCurrent) {
                        localFile = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && localFile != null && !localFile.isEmpty())
                            this.updateCache(filename, intent, url, localFile);
                    }
                }

            } else {
                boolean wasQueued;
                if ("com.mivorio.dev710560.app830305.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    cacheKey = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FROM_URI");
                    if (cacheKey != null && cacheKey.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(cacheKey))) {
                        // Byte counts arrive as longs and are narrowed with an int cast before
                        // being used as the progress bar's range.
                        progressBytes = (int) intent.getLongExtra("com.mivorio.dev710560.app830305.extra.PROGRESS_BYTES", 0L);
                        totalBytes = (int) intent.getLongExtra("com.mivorio.dev710560.app830305.extra.TOTAL_BYTES", 0L);
                        localFile = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.TO_PATH");
                        fileName = "";
                        int lastSlash;
                        // Shows only the last path segment: split at the last slash, else the last
                        // backslash, else the whole string. Example: /files/audio_cache/x.mp3
                        // gives x.mp3, and x.mp3 stays x.mp3; a null path leaves the text empty.
                        if (localFile != null) {
                            fileName = localFile;
                            lastSlash = localFile.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = localFile.lastIndexOf('\\');

                            if (lastSlash >= 0)
                                fileName = localFile.substring(lastSlash + 1);
                        }

                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress(totalBytes, progressBytes, false).build();
                        // Posting under the id given to startForeground replaces the foreground
                        // notification in place instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else if ("com.mivorio.dev710560.app830305.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    url = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FROM_URI");
                    if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(url))) {
                        // Cancelled and failed downloads use the same slot rule as DOWNLOADED: a
                        // current-file result or a queued URL gives one slot back.
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || AudioCacheService.this.isQueued(url)) {
                            wasQueued = true;
                        } else {
                            wasQueued = false;
                        }

                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty())
                                AudioCacheService.this.queuedUrls = null;
                        }

                        if (wasQueued) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if ("com.mivorio.dev710560.app830305.FileDownloader.broadcast.ERROR".equals(action)) {
                    url = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FROM_URI");
                    if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(url))) {
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
                        // cacheKey is reused to hold the downloader's message; a non-empty message
                        // is sent as the FILE extra of a new ERROR broadcast, and an empty one
                        // falls back to broadcastError.
                        cacheKey = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
                        if (cacheKey != null && cacheKey.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev710560.app830305.extra.FILE", cacheKey);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (isCurrent || AudioCacheService.this.isQueued(url)) {
                            wasQueued = true;
                        } else {
                            wasQueued = false;
                        }

                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty())
                                AudioCacheService.this.queuedUrls = null;
                        }

                        if (wasQueued) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }

        /**
         * Starts AudioCacheUpdater with action SET_DOWNLOADED for a queue file other than the
         * current one, copying every extra of the downloader's intent, autoplay extras included,
         * and then setting the file name, KEY and PATH. KEY and PATH are the names
         * AudioCacheUpdaterReceiver reads from the updater's results.
         */
        private void updateCache(String mainFileName, Intent downloadedIntent, String downloadedUrl, String mainPath) {
            Intent cacheIntent = new Intent("com.mivorio.dev710560.app830305.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
            if (downloadedIntent != null)
                cacheIntent.putExtras(downloadedIntent.getExtras());

            cacheIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUDIO_CACHE_FILENAME", mainFileName);
            cacheIntent.putExtra("com.mivorio.dev710560.app830305.extra.KEY", downloadedUrl);
            cacheIntent.putExtra("com.mivorio.dev710560.app830305.extra.PATH", mainPath);
            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads with MERGE_AND_DELETE come from loadCache and go to
     * mergeAndDelete; a plain load of the current file is adopted with merge, marked changed and
     * announced; a plain load of another name only clears loadingFileName if it matches.
     * Plain-load failures are announced only when they match loadingFileName, and a missing merge
     * source is flagged so loadCache skips it later.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheService.this.mergeAndDelete(filename);
                    } else if (filename.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFileName))
                            AudioCacheService.this.pendingFileName = "";

                        // Stamped after the merge so isChanged is true and the next
                        // saveCurrentCache writes the merged map back.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Flags the missing merge source without any broadcast; markNotFound ignores a
                    // null name.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped without a broadcast or a flag, so a later
                // loadCache may request the same file again.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Folds another queue file's loaded map into the current one: the other file's registered map
     * absorbs the current map's entries, becomes current and is registered under currentFileName;
     * the other file is then deleted from private storage, flagged not found and dropped from the
     * registry. Example: with a current and b merged, the map registered as b receives a's entries
     * and is registered as a, and b disappears. Nothing happens for the current name or when no
     * map is registered under the name.
     */
    private void mergeAndDelete(String queueFilename) {
        if (queueFilename != null && queueFilename.length() > 0 && !queueFilename.equals(this.currentFileName)) {
            AudioCacheMap cache = getCacheMap(queueFilename);
            if (cache != null) {
                cache.deleteListener = this.mapDeleteListener;
                cache.statusListener = this.statusListener;
                if (cache != this.cacheMap && this.cacheMap != null)
                    cache.mergeFrom(this.cacheMap);

                this.cacheMap = cache;
                registerCache(this.currentFileName, this.cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the deletion result below is ignored.
                File file = this.getFileStreamPath(queueFilename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    (new AsyncFileDeleter(new AsyncFileDeleter.OnDeleteListener() {
                        @Override
                        public final void onDelete(boolean successful) {
                        }
                    })).execute(path);
                }

                // Flagging the name keeps loadCache from requesting the deleted file again.
                markNotFound(this, queueFilename);
                if (queueFilename != null && queueFilename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(queueFilename);

                // Marking changed makes the next saveCurrentCache write the merged map under the
                // current name; LOADED carries the merged file's name, not the current one.
                this.lastChangeTime = System.currentTimeMillis();
                this.broadcastLoaded(queueFilename);
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the save in flight and ignores results for any other
     * name. Each of the three outcomes clears savingFileName and starts the pending load, if any;
     * only SAVED advances lastSaveTime, so after CANCELLED or ERROR isChanged stays true and a
     * later save is not skipped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev710560.app830305.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // startLoader already clears pendingFileName when it starts that name; the
                        // assignment below also covers a load of that name already running, where
                        // startLoader does nothing.
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app830305.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app830305.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Announces a completed save with the queue file name.
     */
    final void broadcastSaved(String queueFilename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.FILENAME", queueFilename);
        LocalBroadcastManager manager = this.broadcastManager;
        manager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports a download has begun; FROM_URI holds the URL and TO_PATH
     * the target path.
     */
    final void broadcastDownloading(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev710560.app830305.extra.TO_PATH", path);
        LocalBroadcastManager manager = this.broadcastManager;
        manager.sendBroadcast(intent);
    }


}
