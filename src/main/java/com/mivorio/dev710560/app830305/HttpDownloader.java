package com.mivorio.dev710560.app830305;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** Fetches a URL over HTTP into a file, in buffers whose size the callback chooses. */
public final class HttpDownloader {
    public interface DownloadCallback {
        int getBufferSize();

        /** Called after each full buffer and at the end; returning true stops the transfer. */
        boolean onProgress(long readBytes);

        void setTotalBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /** Opens a GET request; an answer other than 2xx is thrown as an IOException. */
    public static HttpURLConnection open(String url, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (accept != null)
            conn.setRequestProperty("Accept", accept);
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());

        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return conn;
    }

    /** True when the answer's content type (without parameters) is one of mimeTypes. */
    public static boolean isUnacceptable(HttpURLConnection conn, Collection<String> mimeTypes) {
        String type = conn.getContentType();
        if (type == null)
            return false;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0)
            type = type.substring(0, semicolon);
        return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the body to dest. When the callback stops the transfer, or reading fails, the
     * partial file is deleted, so no half file is later taken for a downloaded one.
     */
    public static void download(HttpURLConnection conn, File dest, DownloadCallback callback) throws IOException {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            callback.setTotalBytes(conn.getContentLength());
            byte[] buffer = new byte[callback.getBufferSize()];
            in = conn.getInputStream();
            out = new FileOutputStream(dest);
            long total = 0;
            int filled = 0;
            int read;
            while ((read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                filled += read;
                if (filled == buffer.length) {
                    out.write(buffer, 0, filled);
                    total += filled;
                    filled = 0;
                    if (callback.onProgress(total))
                        return;
                }
            }
            out.write(buffer, 0, filled);
            complete = !callback.onProgress(total + filled);
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            conn.disconnect();
            if (!complete)
                dest.delete();
        }
    }
}
