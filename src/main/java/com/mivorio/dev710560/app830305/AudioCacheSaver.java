/*
 * Saves a registered cache index to its file on the IntentService worker thread while in the
 * foreground, then reports SAVED or ERROR by local broadcast with the file name. The map comes
 * from AudioCacheService.getCacheMap, so the index must be registered by the time the intent is
 * handled; an unregistered name ends in ERROR without opening any file. write defines the on-disk
 * format that AudioCacheLoader.read parses, and notification supplies the foreground notification
 * that AudioCacheUpdater also uses.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the cache index registered under extra.FILENAME (AudioCacheService.registerCache) to
 * that file in the app's files, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheService starts this with startForegroundService.
        startForeground(R.id.audio_cache_notification, notification(this));
        String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.mivorio.dev710560.app830305.AudioCacheSaver.broadcast.SAVED";
        try {
            if (map == null)
                throw new IOException("No cache registered as " + filename);
            // MODE_PRIVATE replaces the file's earlier content rather than appending to it.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                write(map, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev710560.app830305.AudioCacheSaver.broadcast.ERROR";
        }
        // Foreground ends before the reply is sent, on both the success and the error path.
        stopForeground(true);

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev710560.app830305.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The notification the cache services show while they are in the foreground. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download_done).build();
    }

    /** The index format: a count, then per entry its key, file, state, downloaded flag and progress. */
    static void write(AudioCacheMap map, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // Copied into a HashMap so that the count written and the entries iterated come from one
        // snapshot, even while other threads change the ConcurrentHashMap.
        Map<String, CacheItem> items = new HashMap<>(map.items);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        // Pushes the buffered bytes into the stream; closing it is left to the caller.
        out.flush();
    }
}
