/*
 * Tests RemoteInfoTask against a local HTTP server whose /7.html page each test sets. The
 * AsyncTask executor runs the work on the calling thread, and idling the main looper delivers the
 * outcome to a listener that collects results and errors in lists. A page without a status line
 * gives code -1, an unparsable field gives -3 and an unreachable server gives -2. On each error
 * the listener also gets ShoutcastInfo.empty() as a result.
 */
package com.mivorio.dev710560.app830305;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RemoteInfoTask against a stream server started here on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    private HttpServer server;
    /**
     * Read when the request arrives, so a test can change it between two fetches.
     */
    private String page;
    private final List<ShoutcastInfo> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            errors.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Background work then runs at once inside execute(), leaving only the main-thread
        // callback pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String stream() {
        // "/live" has no handler; the task reads the status from /7.html on the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private void fetch(String url) {
        new RemoteInfoTask(listener).execute(url);
        // Idling the main looper delivers the task's completion callback to the listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusLineGivesTheFields() {
        page = "<html><body>3,1,9,100,5,128,Band - Song, live</body></html>";
        fetch(stream());
        assertEquals(0, errors.size());
        ShoutcastInfo info = results.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // Everything after the sixth field, commas included, makes up the song title.
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusLineIsABadPage() {
        page = "<html><body><h1>Radio</h1></body></html>";
        fetch(stream());
        page = "<html><body>3,on air,9,100,5,128,Song</body></html>";
        fetch(stream());
        // The errors keep fetch order: the page with no status line first, then the non-numeric
        // status field.
        assertEquals(List.of(stream() + " -1", stream() + " -3"), errors);
        assertSame(ShoutcastInfo.empty(), results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));
    }

    @Test
    public void unreachableServerGivesTheIoCode() throws Exception {
        int port;
        // The socket is bound to get a free port and then closed, so nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/live";
        fetch(url);
        assertEquals(List.of(url + " -2"), errors);
        assertSame(ShoutcastInfo.empty(), results.get(0));
    }

    @Test
    public void cancelBeforeTheResultGivesNoCallback() {
        page = "<html><body>3,1,9,100,5,128,Song</body></html>";
        RemoteInfoTask task = new RemoteInfoTask(listener);
        task.execute(stream());
        // The background work has already run, but cancelling before the looper idles means
        // AsyncTask calls onCancelled instead of onPostExecute, so the listener hears nothing.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty() && errors.isEmpty());
    }
}
