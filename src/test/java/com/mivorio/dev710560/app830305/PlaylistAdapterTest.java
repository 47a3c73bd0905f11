/*
 * Binds PlaylistAdapter rows by hand and reads their views: each row gets a new holder in a bare
 * FrameLayout parent and is bound to one position. The tests check the text a row shows and which
 * row carries the play marker for each player state. Playlists are built in memory from asset
 * entries, so only the given titles and descriptions vary.
 */
package com.mivorio.dev710560.app830305;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String[] titles, String[] descriptions) {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < files.length; i++) {
            // Every track gets an asset file name and type; only titles and descriptions matter to
            // these tests.
            files[i] = "tone_" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("id", "folder").addTracks(files, titles, descriptions, types).build();
    }

    private View row(PlaylistAdapter adapter, int position) {
        // A new holder per call means each row is bound from scratch with the playlist's current
        // state.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private PlaylistAdapter adapter(Playlist playlist) {
        // Click and menu callbacks do nothing, since only binding is checked.
        return new PlaylistAdapter(app, position -> { }, (menu, position) -> { }, playlist, R.layout.audio_list_row_audio364570);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTitleAndDescriptionOrANumberedTitle() {
        PlaylistAdapter adapter = adapter(playlist(new String[] {"Low tone", ""}, new String[] {"Short", ""}));
        assertEquals(2, adapter.getItemCount());
        View first = row(adapter, 0);
        assertEquals("Low tone", text(first, R.id.title));
        assertEquals("Short", text(first, R.id.description));
        View second = row(adapter, 1);
        // An empty title falls back to a numbered title, counting from 1, so position 1 shows
        // "Track 2".
        assertEquals("Track 2", text(second, R.id.title));
        // An empty description hides its view entirely, with GONE.
        assertEquals(View.GONE, second.findViewById(R.id.description).getVisibility());

        adapter.setPlaylist(playlist(new String[] {""}, new String[] {""}));
        // With a single track, an empty title uses the string resource instead of a number.
        assertEquals(app.getString(R.string.single_track_default_title), text(row(adapter, 0), R.id.title));
    }

    @Test
    public void onlyTheCurrentRowShowsAMarkerForThePlayerState() {
        Playlist playlist = playlist(new String[] {"a", "b"}, new String[] {"", ""});
        PlaylistAdapter adapter = adapter(playlist);
        // Row 1 is current, so only its marker changes with playerState.
        playlist.setCurrentIndex(1);
        int[][] markers = {
            {AudioService.PlaybackState.Stopped.ordinal(), R.drawable.ic_stop_black_24dp},
            {AudioService.PlaybackState.Paused.ordinal(), R.drawable.ic_pause_circle_outline_black_24dp},
            {AudioService.PlaybackState.Playing.ordinal(), R.drawable.ic_play_circle_outline_black_24dp},
            {AudioService.PlaybackState.Preparing.ordinal(), R.drawable.ic_play_circle_outline_black_24dp},
        };
        for (int[] marker : markers) {
            playlist.playerState = AudioService.PlaybackState.values()[marker[0]];
            // Rows are rebound after each state change, so the bind reads the new playerState.
            ImageView current = row(adapter, 1).findViewById(R.id.play_marker);
            assertEquals(View.VISIBLE, current.getVisibility());
            assertEquals(marker[1], shadowOf(current.getDrawable()).getCreatedFromResId());
            // Other rows keep their marker INVISIBLE rather than GONE.
            assertEquals(View.INVISIBLE, row(adapter, 0).findViewById(R.id.play_marker).getVisibility());
        }
    }
}
