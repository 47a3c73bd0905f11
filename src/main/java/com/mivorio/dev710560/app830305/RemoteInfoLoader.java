/*
 * Reads a remote file's tags with MediaMetadataRetriever on AsyncTask's background thread, then
 * hands the TrackInfo to the listener on the main thread. Execute it with the file's URL as the
 * first parameter; cancelling it clears the listener, so nothing is delivered.
 */
package com.mivorio.dev710560.app830305;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Loads the tags of a remote (not live) file on a background thread */
public final class RemoteInfoLoader extends AsyncTask<String, Void, TrackInfo> implements CancelableTask {
    /**
     * Not final, because onCancelled clears it so the task stops referring to the listener.
     */
    private InfoListener listener;

    public RemoteInfoLoader(InfoListener listener) {
        this.listener = listener;
    }

    /**
     * Reads tags from the first URL only. A null URL, or any runtime failure while reading,
     * yields TrackInfo.empty() and never null.
     */
    @Override
    protected TrackInfo doInBackground(String... params) {
        if (params.length == 0 || params[0] == null) {
            return TrackInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map means no extra request headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // Artist falls back to the album artist tag when the file has no artist tag.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.Builder()
                .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist(artist != null ? artist :
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                // Released in finally, so the retriever is freed on success and failure alike; its
                // IOException is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // AsyncTask calls onCancelled instead of this after a cancel; these checks keep a
        // cancelled or listenerless task silent anyway.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
