/*
 * Reads tags from an asset file descriptor on AsyncTask's background thread and hands the
 * resulting TrackInfo to an InfoListener on the main thread. A null descriptor or any runtime
 * failure yields TrackInfo.empty() instead of an error. Cancelling through the inherited
 * AsyncTask.cancel, which satisfies CancelableTask, drops the listener so no result is delivered.
 */
package com.mivorio.dev710560.app830305;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Loads metadata info on a background thread */
public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancelableTask {
    private InfoListener listener;

    public MetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    private static TrackInfo extractMetadata(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; its offset and length let the retriever read a region
        // inside a packed asset instead of the whole file.
        if (params[0] != null) {
            try {
                AssetFileDescriptor afd = params[0];

                retriever.setDataSource(
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                return new TrackInfo.Builder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // release() declares IOException since API 29; there is nothing left to free.
                    e.printStackTrace();
                }
            }
        }

        return TrackInfo.empty();
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation; clearing the field also
     * drops the reference to the listener.
     */
    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
