/*
 * Tests MetadataTask, which reads tags through an asset descriptor, and RemoteInfoLoader, which
 * reads them from a URL, against Robolectric's metadata retriever. Tags are registered for a data
 * source before a task runs, and the task sees them only if it sets that same source. In @Before,
 * each AsyncTask's background work is forced onto the calling thread. The main looper is then
 * idled so that the posted result reaches the listener, which collects every TrackInfo delivered.
 * Untagged sources must give empty strings, and a retriever failure must give TrackInfo.empty().
 */
package com.mivorio.dev710560.app830305;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** MetadataTask and RemoteInfoLoader, with Robolectric's metadata retriever as the device. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Only a key for the shadow's registered tags; nothing is fetched over the network.
     */
    private static final String URL = "http://stream.test/files/song.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<TrackInfo> delivered = new ArrayList<>();
    private final InfoListener listener = delivered::add;

    @Before
    public void runTasksInPlace() {
        // Makes execute run the background work at once on this thread, leaving only the delivery
        // of the result queued on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Writes 64 bytes to a temporary file and wraps the whole file in a descriptor (offset 0,
     * length 64); the content is never parsed, because the shadow matches the source only by
     * descriptor, offset and length.
     */
    private AssetFileDescriptor asset() throws Exception {
        File file = folder.newFile("song.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
    }

    /**
     * Fails unless exactly one TrackInfo arrived, which catches a task that reports twice or not
     * at all.
     */
    private TrackInfo only() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    private static void assertTags(TrackInfo info) {
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Record", info.album);
        assertEquals("1999", info.year);
        assertEquals("Jazz", info.genre);
    }

    @Test
    public void metadataTaskDeliversTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor afd = asset();
        // The source is built from the descriptor's own offset and length, so the tags are found
        // only if the task passes those same values to the retriever.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        new MetadataTask(listener).execute(afd);
        assertTags(only());
    }

    @Test
    public void remoteInfoLoaderDeliversTheTagsOfARemoteFile() {
        tag(DataSource.toDataSource(URL));
        new RemoteInfoLoader(listener).execute(URL);
        assertTags(only());
    }

    @Test
    public void untaggedOrUnreadableFileGivesEmptyInfo() throws Exception {
        new MetadataTask(listener).execute(asset());
        TrackInfo info = only();
        // Joining the five fields gives "" only if each one is the empty string; a null field
        // would add "null".
        assertEquals("", info.title + info.artist + info.album + info.year + info.genre);

        // Cleared so that only() counts just the loader's delivery.
        delivered.clear();
        // Setting this URL as a source now throws; the loader must still deliver exactly one
        // result, equal to TrackInfo.empty().
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL), new IllegalArgumentException());
        new RemoteInfoLoader(listener).execute(URL);
        assertEquals(TrackInfo.empty(), only());
    }
}
