/*
 * Loads a saved cache index on the IntentService worker thread and registers it with
 * AudioCacheService under its file name. A missing file replies FILE_NOT_FOUND, while a read
 * failure or an unknown state name replies ERROR; otherwise the reply is LOADED. The local
 * broadcast carries the file name and the request's MERGE_AND_DELETE flag.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file extra.FILENAME from the app's files, registers it under that name
 * (AudioCacheService.registerCache) and replies LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FILENAME");
        String action = "com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.LOADED";
        try {
            // openFileInput throws FileNotFoundException when the app's private files hold no such
            // file, and the first catch turns that into FILE_NOT_FOUND.
            InputStream in = openFileInput(filename);
            try {
                // Registered before the reply, which the service answers with getCacheMap.
                AudioCacheService.registerCache(filename, read(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = "com.mivorio.dev710560.app830305.AudioCacheLoader.broadcast.ERROR";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev710560.app830305.extra.FILENAME", filename);
        // MERGE_AND_DELETE is false when the request lacks it, and it is only echoed back.
        reply.putExtra("com.mivorio.dev710560.app830305.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Reads what AudioCacheSaver.write wrote. */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less yields an empty map. Each entry is read in write's order: key,
        // file, state, downloaded flag, progress. A truncated file raises an EOFException, which
        // is reported as ERROR.
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for a name no CacheState has, and
            // onHandleIntent reports that as ERROR.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
