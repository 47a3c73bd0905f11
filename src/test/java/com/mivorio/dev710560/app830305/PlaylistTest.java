/*
 * Unit tests of Playlist and AudioItem on the four tracks of Audio364570's resource arrays. They
 * cover stepping under each repeat mode, shuffling, identity and order comparisons, index lookups,
 * whether a track list can be expanded, and parceling an item. playlist() builds a fresh list on
 * each call so that tests can compare two independent copies. steps() records the current index
 * after each advance or previous.
 */
package com.mivorio.dev710560.app830305;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist(String id, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Key, id and repeat mode are set on the builder before fromResources, so build() uses
        // them.
        builder.key = "Audio364570/playlist_830305_710560_364570";
        builder.id = id;
        builder.repeatMode = repeatMode;
        return builder.fromResources(app, R.array.Audio364570_track_files, R.array.Audio364570_track_titles,
                R.array.Audio364570_track_descriptions, R.array.Audio364570_track_types).build();
    }

    /**
     * Forward steps use the MANUAL reason; each recorded value is the index after that step.
     */
    private static int[] steps(Playlist p, boolean forward, int count) {
        int[] seen = new int[count];
        for (int i = 0; i < count; i++) {
            if (forward)
                p.advance(Playlist.AdvanceReason.MANUAL);
            else
                p.previous();
            seen[i] = p.getCurrentIndex();
        }
        return seen;
    }

    @Test
    public void advanceAndPreviousWrapOnlyUnderAllTracks() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            Playlist p = playlist("a", mode);
            // A fresh playlist has no current track.
            assertEquals(-1, p.getCurrentIndex());
            // From -1, five advances give 0, 1, 2, 3 and then either wrap to 0 under ALL_TRACKS or
            // stay on the last track, 3.
            assertEquals(mode.name(), wraps ? "[0, 1, 2, 3, 0]" : "[0, 1, 2, 3, 3]", Arrays.toString(steps(p, true, 5)));
            // Stepping back from 0 under ALL_TRACKS wraps to 3 and counts down to 0; the other
            // modes start from 3 and stop at 0.
            assertEquals(mode.name(), wraps ? "[3, 2, 1, 0]" : "[2, 1, 0, 0]", Arrays.toString(steps(p, false, 4)));
        }
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndPlaysEachTrackOnce() {
        Playlist p = playlist("a", Playlist.RepeatMode.OFF);
        // The current index is set before shuffle(), which is what the shuffled order must start
        // from.
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        for (int i : steps(p, true, 3))
            played.add(i);
        // The starting track plus three advances give four distinct indices, so each track is
        // visited once.
        assertEquals(4, played.size());
        // Three steps back return to index 2, the track that was current when shuffling began.
        assertEquals(2, steps(p, false, 3)[2]);
        // Item lookup still follows the resource order after shuffling.
        assertEquals("High tone", p.getItem(1).title);

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(0);
        // With SEQUENTIAL mode, stepping from 0 gives the plain order again.
        assertEquals("[1, 2]", Arrays.toString(steps(p, true, 2)));
    }

    @Test
    public void matchesTakesTheIdAndOrderTheTracks() {
        Playlist p = playlist("a", Playlist.RepeatMode.OFF);
        Playlist copy = playlist("a", Playlist.RepeatMode.OFF);
        assertTrue(p.matches(copy));
        assertFalse(p.matches(playlist("b", Playlist.RepeatMode.OFF)));
        assertFalse(p.matches(null));
        assertTrue(p.isEqualTo(p));
        // isEqualTo is false for a separately built copy with the same tracks, so it does not
        // compare content.
        assertFalse(p.isEqualTo(copy));
        assertTrue(p.hasSameOrder(copy));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean reordered = false;
        // A single shuffle may leave the order unchanged, so it is retried up to 20 times before
        // failing.
        for (int i = 0; i < 20 && !reordered; i++) {
            p.shuffle();
            reordered = !p.hasSameOrder(copy);
        }
        assertTrue(reordered);
        assertTrue(p.hasSameOrder(p));
    }

    @Test
    public void indexLookups() {
        Playlist p = playlist("a", Playlist.RepeatMode.OFF);
        Playlist copy = playlist("a", Playlist.RepeatMode.OFF);
        assertEquals(2, p.indexOf(p.getItem(2)));
        // indexOf finds only the same item object, while indexOfUri matches by URI, so a copy's
        // item is found by URI alone.
        assertEquals(-1, p.indexOf(copy.getItem(2)));
        assertEquals(2, p.indexOfUri(copy.getItem(2).uri));
        assertEquals(-1, p.indexOfUri("nothing.ogg"));
        assertEquals("http://127.0.0.1:8765/live", p.getUri(3));
        assertFalse(p.isValidIndex(-1));
        // Valid indices are 0 to 3, and getItem(4) returns null instead of throwing.
        assertFalse(p.isValidIndex(4));
        assertNull(p.getItem(4));
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
        p.setCurrentIndex(1);
        assertTrue(p.isCurrentIndex(1));
        assertEquals("High tone", p.getCurrentItem().title);
        assertTrue(AudioItem.areSame(p.getItem(1), copy.getItem(1)));
        assertFalse(p.getItem(1).sameAs(AudioItem.empty()));
    }

    /** A context whose track arrays are the given types, one file each. */
    private Context tracks(final String... types) {
        final Resources real = app.getResources();
        // Gives the types array for the types id and, for any other id, an array of nulls of the
        // same length, so the file list matches the types in count.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == R.array.Audio364570_track_types ? types : new String[types.length];
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void aPlaylistWithARemoteTrackIsExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio364570_track_types, R.array.Audio364570_track_files));
        // Two asset tracks are not expandable, but one live track among them is.
        assertFalse(Playlist.isExpandable(tracks("asset", "asset"), R.array.Audio364570_track_types, R.array.Audio364570_track_files));
        assertTrue(Playlist.isExpandable(tracks("asset", "live"), R.array.Audio364570_track_types, R.array.Audio364570_track_files));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        // Track 3 is the live stream; its artist is set after building to check that a changed
        // field survives the parcel.
        AudioItem item = playlist("a", Playlist.RepeatMode.OFF).getItem(3);
        item.artist = "Band";
        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader must be set before getParcelable, or the bundle cannot resolve
        // AudioItem when unparceling.
        read.setClassLoader(AudioItem.class.getClassLoader());
        AudioItem back = read.getParcelable("GettingTrackInfo");
        assertEquals(item.uri, back.uri);
        assertEquals("Live stream", back.title);
        assertEquals(item.description, back.description);
        assertEquals("Band", back.artist);
        assertTrue(back.trackType.isLive());
        // A live track also counts as remote.
        assertTrue(back.isRemote());
    }
}
