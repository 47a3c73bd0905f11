/*
 * Drives SetRingtoneService the way a screen would, with an intent carrying an AudioItem, a folder
 * key and the ringtone type, then checks which broadcast came back and what the media store now
 * holds. Before each test, one receiver is registered for both outcomes. It records each action
 * with the prefix cut off, so results reads like [RINGTONE_SET] or [ERROR]. The service's handler
 * runs directly on the test thread, and the main looper is then idled so that queued broadcasts
 * reach the receiver before any assertion. The success test compares the row behind the default
 * ringtone URI, and its bytes, with the source asset. The failure test checks that no default was
 * set.
 */
package com.mivorio.dev710560.app830305;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started as the screens start it; Robolectric's media provider is the device's media store. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of every action and extra name used here; the receiver cuts it off, so an action
     * ending in ERROR is recorded as "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev710560.app830305.SetRingtoneService.";
    /**
     * Asset folder that the item is looked up in; the success test also opens KEY + "/tone_1.ogg"
     * to get the bytes the copy must match.
     */
    private static final String KEY = "Audio364570/playlist_830305_710560_364570";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        // One filter covers both outcomes, so results keeps them in arrival order and a test can
        // check that exactly one broadcast came.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /**
     * Calls onHandleIntent itself on the created service instead of starting the service, so the
     * work is finished when this call returns.
     */
    private void set(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", KEY)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through a handler on the main looper; without idling it,
        // results would still be empty at the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
        set(new AudioItem("tone_1.ogg", "Low tone", null, AudioItem.TrackType.ASSET));
        assertEquals("[RINGTONE_SET]", results.toString());

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI must lead to the row the service inserted. That row is flagged
        // as a ringtone but not an alarm, lives under Ringtones/, and is named from the item's
        // title plus the asset's extension, so "Low tone" with "tone_1.ogg" gives "Low tone.ogg".
        try (Cursor cursor = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
            assertEquals("Ringtones/", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals("Low tone.ogg", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
        // The bytes served for the inserted row must equal the asset file byte for byte, so the
        // copy is complete and unaltered.
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open(KEY + "/tone_1.ogg")) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks; read returns -1 only at the end, and a short
     * read just writes fewer bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    @Test
    public void anItemWhoseFileIsMissingGivesError() {
        set(new AudioItem("missing.ogg", "Missing", null, AudioItem.TrackType.ASSET));
        // The folder has no such asset, so the service sends ERROR alone and leaves the default
        // ringtone unset (still null).
        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
