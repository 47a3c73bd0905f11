/*
 * Drives the Audio364570 screen under Robolectric the way a user does, with the app's services
 * running. A loopback HttpServer serves one remote track and a status page. The shadow media
 * player prepares every source at once as 3 s long, and the network reports connected Wi-Fi. Each
 * test calls start, which waits until the list shows four rows, then acts through clicks, menu
 * items and row long-press menus, and waits through host on service state, files or dialogs.
 * tearDown closes the activity, stops host and the server, and clears static state that would
 * otherwise carry into the next test.
 */
package com.mivorio.dev710560.app830305;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist screen Audio364570 driven as a user does, with the app's services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio364570Test {
    /**
     * This is the name of the playlist file in the app's files directory. savePlaylist writes it,
     * and the first test watches it being written again.
     */
    private static final String FILE = "Audio364570_playlist.json";
    private static final String KEY = "Audio364570/playlist_830305_710560_364570";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * This is the body of the /7.html status page. It is volatile because the server's handler
     * thread reads it while a test may replace it before starting. The live-stream test expects
     * "Listeners: 3 (5 unique)" and a title ending in "Tone, the song", a title that holds a comma
     * of its own.
     */
    private volatile String statusLine = "3,1,7,100,5,128,Tone, the song";
    private Host host;
    private ActivityController<Audio364570> controller;
    private Audio364570 activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free loopback port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // 4000 zero bytes are enough here, because the shadow media player's info provider, not
        // the bytes, sets duration and preparation.
        server.createContext("/files/song_1.ogg", exchange -> answer(exchange, "audio/ogg", new byte[4000]));
        // The live-stream track info reads its status from this page. No context is registered for
        // base + "/live" itself.
        server.createContext("/7.html", exchange -> answer(exchange, "text/html",
                ("<html><body>" + statusLine + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The device: every track lasts 3 s and is prepared at once; the network is Wi-Fi.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Tests use host to wait, through runUntil and settle, and to reach a running service,
        // through service. It is stopped in tearDown.
        host = new Host();
    }

    @After
    public void tearDown() {
        // controller is still null when a test fails before start.
        if (controller != null)
            controller.pause().stop().destroy();
        host.stop();
        server.stop(0);
        // Registering null drops the cache index names kept in static state, and the next line
        // clears the current playlist. Without this, both would leak into later tests in the same
        // process.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio364570_cache.dat", null);
        Audio364570_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing the exact length sends a Content-Length header instead of chunked transfer.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A fresh playlist file whose remote tracks are on the test's server, as LOAD finds it. */
    private void savePlaylist() throws IOException {
        // Four tracks are given as parallel arrays of URI, title, description and kind. Index i of
        // each array becomes row i: rows 0 and 1 are asset tones, row 2 is the remote file and row
        // 3 is the live stream, both on the test server.
        Playlist playlist = new Playlist.PlaylistBuilder(Audio364570.class.getName(), KEY).addTracks(
                new String[] {"tone_1.ogg", "tone_2.ogg", base + "/files/song_1.ogg", base + "/live"},
                new String[] {"Low tone", "High tone", "Remote song", "Live stream"},
                new String[] {"Low", "High", "Remote", "Live"},
                new String[] {"asset", "asset", "remote", "live"}).build();
        // The file is written under FILE before start. The first test calls start without it and
        // still sees the same titles.
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
    }

    private void start() {
        // setup runs create, start and resume. The rows arrive later, so start waits through host
        // until the adapter holds all four.
        controller = Robolectric.buildActivity(Audio364570.class).setup();
        activity = controller.get();
        host.runUntil(() -> rows() == 4);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private int rows() {
        RecyclerView.Adapter adapter = list().getAdapter();
        // The adapter is null until the list is first filled, and that counts as no rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private View row(int position) {
        RecyclerView list = list();
        // RecyclerView only has view holders for laid-out children, so the list is measured and
        // laid out at 720x1200 before each lookup.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    /** The row's long-press menu entry of the group, picked as the user picks it. */
    private void pick(int position, int group) {
        // ContextMenuBuilder is the framework's own context menu. createContextMenu fills it with
        // the entries the row offers on long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by group id. The tests pass 1 for ringtone, 3 for alarm sound, 6
            // for track info, 12 for download and 19 for delete, as their names and asserts show.
            if (item.getGroupId() == group) {
                // The call is made directly, as the framework makes it once the user picks the
                // item.
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String trackTitle() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private int markerOf(int position) {
        ImageView marker = row(position).findViewById(R.id.play_marker);
        // Returns the drawable resource the marker shows, or 0 when it is hidden, so a row with no
        // marker compares equal to 0.
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
    }

    private TextView dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null until a dialog is up and showing, which lets runUntil poll for it.
        return dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
    }

    @Test
    public void expandsThePlaylistThroughItsManagerAndRefreshExpandsItAgain() {
        start();
        assertEquals("Low tone", rowTitle(0));
        assertEquals("Live stream", rowTitle(3));
        File saved = new File(app.getFilesDir(), FILE);
        // Waits for the manager's status to reach SAVED before expecting the file on disk.
        host.runUntil(() -> Audio364570_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        assertTrue(saved.exists());

        // With the file deleted, only the refresh item can bring it back. Seeing it again with
        // status SAVED shows that refresh ran the expansion and the save once more.
        saved.delete();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.runUntil(() -> saved.exists() && Audio364570_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollowsTheService() throws IOException {
        savePlaylist();
        start();
        row(1).performClick();
        host.runUntil(() -> player().isPlaying());
        host.settle();
        assertEquals("High tone", trackTitle());
        // The playing row shows the play-circle marker, and row 0 shows none.
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, markerOf(1));
        assertEquals(0, markerOf(0));

        click(R.id.pause);
        host.runUntil(() -> player().isPaused());
        host.settle();
        // Once paused, the same row switches to the pause-circle marker.
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, markerOf(1));

        click(R.id.next);
        // next moves from row 1 to row 2 and prev returns to row 1. Each step waits until the
        // named track is playing.
        host.runUntil(() -> player().isPlaying() && player().getCurrentItem().title.equals("Remote song"));
        click(R.id.prev);
        host.runUntil(() -> player().isPlaying() && player().getCurrentItem().title.equals("High tone"));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true. 1500 ms lies inside the
        // 3000 ms every track lasts in this test.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, player().getPosition(), 100);
        // TimeFormatter turns 1500 ms into 1 whole second, shown as "0:01".
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowAndLastAcrossARestart() throws IOException {
        savePlaylist();
        start();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // This is the indicator's filter while shuffle is off, kept to compare against after the
        // mode changes.
        PorterDuffColorFilter off = (PorterDuffColorFilter) shuffle.getColorFilter();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertNotEquals(off, shuffle.getColorFilter());
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The activity is fully torn down and a new one is started. The indicators still show
        // shuffle on and repeat-one, so both modes outlive the instance.
        controller.pause().stop().destroy();
        start();
        shuffle = activity.findViewById(R.id.indicator_shuffle);
        repeat = activity.findViewById(R.id.indicator_repeat);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void gotoCurrentTrackAndShare() throws IOException {
        savePlaylist();
        start();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, the item only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(2).performClick();
        host.runUntil(() -> player().isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to" followed by the track's title and its URI.
        assertEquals("Listening to Remote song " + base + "/files/song_1.ogg", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the row's track info, as the row menu does, and waits for the dialog. */
    private String trackInfo(int position) throws IOException {
        savePlaylist();
        start();
        // Group 6 opens the track info dialog. Its title view appears only once the info has been
        // read, which is what the wait checks for.
        pick(position, 6);
        host.runUntil(() -> dialogText(R.id.title_text) != null);
        return dialogText(R.id.title_text).getText().toString();
    }

    @Test
    public void trackInfoOfAnAsset() throws IOException {
        assertEquals("Low tone", trackInfo(0));
        assertEquals("Low", dialogText(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfARemoteFile() throws IOException {
        assertEquals("Remote song", trackInfo(2));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws IOException {
        // For the live stream, the title comes from the status page.
        assertTrue(trackInfo(3).endsWith("Tone, the song"));
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        // status is passed as the message so that a failure shows the text the dialog had.
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 (5 unique)"));
    }

    @Test
    public void aLiveStreamWhoseStatusCannotBeReadShowsTheTitleAlone() throws IOException {
        // Set before trackInfo starts the screen. A page with no readable status leaves the
        // playlist title and hides the status view.
        statusLine = "no status here";
        assertEquals("Live stream", trackInfo(3));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneAfterWriteSettingsAccessAndTheStoragePermission() throws IOException {
        // Storage is mounted and write-settings access is denied through AppOps. That makes the
        // dialog's positive button send the user to the manage-write-settings screen for a result.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        savePlaylist();
        start();
        // Group 1 on the first asset row asks to set it as the ringtone and shows an AlertDialog
        // first.
        pick(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Access is allowed before RESULT_OK is delivered, so the screen goes on to request the
        // storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED. The permission was also granted in the shadow,
        // so any later check agrees with this result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        // The ringtone is set only after both steps, shown by the system's default ringtone URI no
        // longer being null.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void aLiveStreamIsRefusedAsAlarmSound() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        savePlaylist();
        start();
        // Group 3 on the live-stream row asks for the alarm sound. A stream is refused at once
        // with a toast, and after settling the default alarm is still unset.
        pick(3, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        host.settle();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadThenDeleteThroughTheRowMenu() throws IOException {
        savePlaylist();
        start();
        // This is the cache service instance that host runs, so its entries reflect what the row
        // menu asked for.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "/files/song_1.ogg";
        // Group 12 downloads the remote row. Group 19 then deletes it, which clears downloaded and
        // removes the file named by fileName.
        pick(2, 12);
        host.runUntil(() -> cache.getCacheItem(uri).downloaded);
        File file = new File(cache.getCacheItem(uri).fileName);
        assertTrue(file.exists());

        pick(2, 19);
        host.runUntil(() -> !cache.getCacheItem(uri).downloaded);
        assertFalse(file.exists());
    }
}
