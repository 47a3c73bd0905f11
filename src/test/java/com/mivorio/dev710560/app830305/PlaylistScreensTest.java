/*
 * Runs each playlist screen listed in the root screen's array through the same user actions, with
 * one parameterized run per screen. setUp starts a loopback HTTP server for the remote song and
 * the live stream's status page. It also gives every track a fake media duration, reports a
 * connected network and creates the Host whose services the tests query. Most tests save a
 * four-track playlist that points at that server, start the screen and wait for four rows. They
 * then act through row clicks, long-press menu entries or the options menu, and wait on a service,
 * a dialog, a toast or a file for the result. tearDown destroys the activity before it stops the
 * host and the server.
 */
package com.mivorio.dev710560.app830305;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each playlist screen on the root screen's list other than Audio364570 (which has a test of
 * its own), driven as a user does with the app's services running: its playlist from its
 * manager, playing and pausing a row, the shuffle menu, a live stream's status and a download.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * The "{0}" name puts each screen's class name into its run's test name, so a failure shows
     * which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws IOException {
        // Read from the resource file itself: the parameters are made before the app exists.
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        List<Object[]> screens = new ArrayList<>();
        // Group 1 is the simple class name of each array item that ends with a class in this
        // package named Audio plus digits; for an item ending "app830305.Audio123</item>" it is
        // "Audio123", and only the exact name Audio364570 is dropped.
        Matcher screen = Pattern.compile("app830305\\.(Audio\\d+)</item>").matcher(arrays);
        while (screen.find()) {
            if (!screen.group(1).equals("Audio364570"))
                screens.add(new Object[] {screen.group(1)});
        }
        return screens;
    }

    /**
     * Simple class name from the parameter; it also prefixes the playlist key and the saved file
     * name.
     */
    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private Host host;
    /**
     * Stays null until start() runs, which is why tearDown checks it.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlaylistScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and the backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The remote track's body is 4000 zero bytes typed as audio; the download test only checks
        // that a file appears and is then removed.
        server.createContext("/files/song_1.ogg", exchange -> answer(exchange, "audio/ogg", new byte[4000]));
        // Status line in the field order RemoteInfoTaskTest checks: 3 current listeners, status 1,
        // peak 7, max 100, 5 unique, bitrate 128, then the song title, which may itself contain
        // commas.
        server.createContext("/7.html", exchange -> answer(exchange, "text/html",
                "<html><body>3,1,7,100,5,128,Tone, the song</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
        // The live track's URL is base + "/live", which has no handler; its status is read from
        // /7.html on the same host, as RemoteInfoTaskTest shows.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every data source reports a 3000 ms duration and no preparation delay, so the shadow
        // player can prepare and play any track, assets included.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connectivity check the screens make then sees a connected wifi network, so remote
        // and live tracks are not refused for being offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host = new Host();
    }

    @After
    public void tearDown() {
        // Pause, stop, then destroy follows the lifecycle order; the activity goes before the host
        // so the screen is gone before its services stop.
        if (controller != null)
            controller.pause().stop().destroy();
        host.stop();
        server.stop(0);
        // Sets the static registration for "audio_cache.dat" back to null, because static state
        // outlives each Robolectric test's application and would carry into the next run.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        // Headers must be set before sendResponseHeaders, which commits them.
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing body.length sends a fixed Content-Length instead of chunked encoding.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String id() {
        // "Audio123" gives "123", the suffix of the playlist key.
        return screen.substring("Audio".length());
    }

    /** A fresh playlist file whose remote tracks are on the test's server, as LOAD finds it. */
    private void savePlaylist() throws IOException {
        // Tracks 0 and 1 are assets, track 2 is the song on this server and track 3 is the live
        // stream, so the tests can reach each track type by row position.
        Playlist playlist = new Playlist.PlaylistBuilder(app.getPackageName() + "." + screen,
                screen + "/playlist_830305_710560_" + id()).addTracks(
                new String[] {"tone_1.ogg", "tone_2.ogg", base + "/files/song_1.ogg", base + "/live"},
                new String[] {"Low tone", "High tone", "Remote song", "Live stream"},
                new String[] {"Low", "High", "Remote", "Live"},
                new String[] {"asset", "asset", "remote", "live"}).build();
        // Saved under the same "<screen>_playlist.json" name that the first test waits for in the
        // files directory.
        new Playlist.PlaylistLoader(playlist).save(app, screen + "_playlist.json");
    }

    private void start() throws ClassNotFoundException {
        // asSubclass fails at once with ClassCastException if the array names a class that is not
        // an activity.
        Class<? extends Activity> type = Class.forName(app.getPackageName() + "." + screen).asSubclass(Activity.class);
        // setup() drives create, start, postCreate, resume and makes the activity visible.
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        // The adapter can be missing until loading ends, so rows() counts that as 0 and the wait
        // goes on until all four tracks are shown.
        host.runUntil(() -> rows() == 4);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private int rows() {
        RecyclerView.Adapter adapter = list().getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private View row(int position) {
        RecyclerView list = list();
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's long-press menu entry of the group, or with the title if group is 0. */
    private void pick(int position, int group, int title) {
        // The builder collects whatever entries the row's context menu creation adds, and these
        // are the items that get selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // When group is nonzero the title side is not evaluated, so the title 0 is never
            // passed to getString; the first matching entry wins.
            if (group != 0 ? item.getGroupId() == group : item.getTitle().toString().equals(app.getString(title))) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private void pick(int position, int group) {
        pick(position, group, 0);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private TextView dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog is showing, so runUntil can poll it; the cast assumes the
        // view with that id is a TextView.
        return dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
    }

    @Test
    public void expandsItsPlaylistThroughItsManager() throws Exception {
        start();
        // Nothing was saved first, so these rows come from the screen's own playlist, whose first
        // title is also "Low tone".
        assertEquals("Low tone", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        // Passes only once the screen has written its playlist to the app's files directory.
        host.runUntil(() -> new File(app.getFilesDir(), screen + "_playlist.json").exists());
    }

    @Test
    public void playsAndPausesARow() throws Exception {
        savePlaylist();
        start();
        row(1).performClick();
        host.runUntil(() -> player().isPlaying());
        // Settles the host before the title is read, once playback has begun.
        host.settle();
        assertEquals("High tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        activity.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player().isPaused());
        host.settle();
        // Compares the resource the row's marker drawable was created from, since drawables
        // themselves are not compared by value.
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp,
                shadowOf(((android.widget.ImageView) row(1).findViewById(R.id.play_marker)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shuffleFromTheMenuShowsOnItsIndicator() throws Exception {
        savePlaylist();
        start();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The indicator's colour filter before the menu click, which may be null; the click must
        // change it.
        Object off = shuffle.getColorFilter();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertNotEquals(off, shuffle.getColorFilter());
    }

    @Test
    public void showsAnAssetTracksInfo() throws Exception {
        savePlaylist();
        start();
        pick(0, 6);
        host.runUntil(() -> dialogText(R.id.title_text) != null);
        assertEquals("Low tone", dialogText(R.id.title_text).getText().toString());
    }

    @Test
    public void showsALiveStreamsStatus() throws Exception {
        savePlaylist();
        start();
        pick(3, 6);
        host.runUntil(() -> dialogText(R.id.shoutcast_text) != null);
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        // "Listeners: 3 (5 unique)" takes the first (3) and fifth (5) fields of the status line
        // served at /7.html.
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 (5 unique)"));
    }

    @Test
    public void setsAnAssetAsRingtoneAndRefusesALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted and the permission granted up front, the asset needs no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        savePlaylist();
        start();
        // Row 3 is the live stream, which is refused with a toast naming the ringtone instead of
        // being set.
        pick(3, 0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        pick(0, 0, R.string.audio_context_menu_ringtone);
        // Passes once the system's default ringtone URI is set.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void setsARingtoneOnceTheStoragePermissionIsGranted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        savePlaylist();
        start();
        pick(0, 0, R.string.audio_context_menu_ringtone);
        // The permission is not granted here, so the screen requests it instead of setting the
        // ringtone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant goes into the shadow first, so a permission check after the result passes.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void downloadsAndDeletesARemoteTrack() throws Exception {
        savePlaylist();
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "/files/song_1.ogg";
        // Row 2 is the remote track; the wait ends when its cache item is marked downloaded.
        pick(2, 12);
        host.runUntil(() -> cache.getCacheItem(uri).downloaded);
        File file = new File(cache.getCacheItem(uri).fileName);
        assertTrue(file.exists());
        // A second entry on the same row must clear the flag and remove the file again.
        pick(2, 19);
        host.runUntil(() -> !cache.getCacheItem(uri).downloaded);
        assertFalse(file.exists());
    }
}
