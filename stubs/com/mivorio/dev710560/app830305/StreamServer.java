// Stand-in for the playlists' stream server (SHOUTcast v1): a folder's files, a live stream of its audio files and the /7.html status line, on 127.0.0.1.
package com.mivorio.dev710560.app830305;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Usage: StreamServer port folder [kbit/s, default 128]. /files/NAME serves the folder's file
 * NAME; /live plays the folder's audio files one after another, in a loop, at the given bitrate,
 * from the point the station has reached since the server started; /7.html gives
 * "current,status,peak,max,unique,bitrate,song title" for /live.
 */
public final class StreamServer {
    /**
     * The stub only reports this fixed maximum in the /7.html line and never turns a listener
     * away, unlike a SHOUTcast server, which refuses listeners beyond its configured maximum.
     */
    private static final int MAX_LISTENERS = 32;

    private final File folder;
    private final File[] tracks;
    private final int bitrate;
    private final long start = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private StreamServer(File folder, int bitrate) {
        this.folder = folder;
        this.bitrate = bitrate;
        File[] audio = folder.listFiles(file -> file.isFile() && type(file.getName()).startsWith("audio/"));
        tracks = audio != null ? audio : new File[0];
        Arrays.sort(tracks);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StreamServer port folder [kbit/s]");
            System.exit(2);
        }
        StreamServer station = new StreamServer(new File(args[1]),
            args.length > 2 ? Integer.parseInt(args[2]) : 128);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool()); // every listener holds a thread
        server.createContext("/files/", station::file);
        server.createContext("/live", station::live);
        server.createContext("/7.html", station::status);
        server.start();
        System.out.println("StreamServer: " + station.tracks.length + " audio files of " + args[1]
            + " at http://127.0.0.1:" + args[0] + "/live");
    }

    private static String type(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "flac": return "audio/flac";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, type(name), Files.readAllBytes(file.toPath()));
    }

    /** The station's place in its loop of tracks, in bytes from the start of the first. */
    private long position() {
        return (System.currentTimeMillis() - start) * bitrate / 8;
    }

    private long total() {
        long total = 0;
        for (File track : tracks) {
            total += track.length();
        }
        return total;
    }

    /** The track at a station position. */
    private int trackAt(long position) {
        long offset = position % total();
        int index = 0;
        while (offset >= tracks[index].length()) {
            offset -= tracks[index++].length();
        }
        return index;
    }

    /** Writes the station's bytes from one position up to another. */
    private void copy(long from, long to, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        while (from < to) {
            int index = trackAt(from);
            long offset = from % total();
            for (int i = 0; i < index; i++) {
                offset -= tracks[i].length();
            }
            int count = (int) Math.min(Math.min(to - from, tracks[index].length() - offset), buffer.length);
            try (RandomAccessFile in = new RandomAccessFile(tracks[index], "r")) {
                in.seek(offset);
                in.readFully(buffer, 0, count);
            }
            out.write(buffer, 0, count);
            from += count;
        }
    }

    private void live(HttpExchange exchange) throws IOException {
        if (total() == 0) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type(tracks[0].getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // This answers with an ordinary HTTP 200 and never inserts title metadata into the
            // stream, unlike a SHOUTcast v1 server, which answers ICY 200 OK and, for a client
            // sending Icy-MetaData: 1, interleaves titles every icy-metaint bytes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long sent = position();
            while (true) {
                Thread.sleep(100);
                long now = position();
                copy(sent, now, out);
                out.flush();
                sent = now;
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String title = "";
        boolean onAir = total() > 0;
        if (onAir) {
            String name = tracks[trackAt(position())].getName();
            title = name.substring(0, name.lastIndexOf('.'));
        }
        String line;
        synchronized (this) {
            line = currentListeners + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                + "," + uniqueListeners.size() + "," + bitrate + "," + title;
        }
        send(exchange, 200, "text/html; charset=UTF-8",
            ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
