package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a finished download (extra.KEY, extra.PATH) as downloaded in a cache index that is not
 * the service's current one (extra.AUDIO_CACHE_FILENAME) and saves that index. The reply, SAVED
 * or ERROR, carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheService starts this with startForegroundService.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.KEY");
        String action = "com.mivorio.dev710560.app830305.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The index in memory if it is registered, else the one in its file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map = AudioCacheLoader.read(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev710560.app830305.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                AudioCacheSaver.write(map, out);
            } finally {
                out.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = "com.mivorio.dev710560.app830305.AudioCacheUpdater.broadcast.ERROR";
        }
        stopForeground(true);

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
