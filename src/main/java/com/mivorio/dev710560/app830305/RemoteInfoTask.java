package com.mivorio.dev710560.app830305;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status on a background thread: the SHOUTcast /7.html page of the
 * stream's server, one line "current,status,peak,max,unique,bitrate,song title".
 */
public final class RemoteInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements CancelableTask {
    /** Called on the main thread; onError comes first when the status could not be read. */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    // -1 and -3 mean the server answered with a page that is no status line: the screens
    // remember such a url and do not ask it again. The other codes may pass.
    private static final int NOT_A_STATUS_LINE = -1;
    private static final int IO_ERROR = -2;
    private static final int BAD_FIELD = -3;
    private static final int HTTP_ERROR = -4;
    private static final int TIMEOUT_MS = 15000;

    private ResultListener listener;
    private String url;
    private int errorCode;

    public RemoteInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    /** Reads the status of the first URL's server; any failure gives ShoutcastInfo.empty(). */
    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params.length > 0 ? params[0] : null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers answer a player with the stream itself, a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(HTTP_ERROR);
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(IO_ERROR);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The tags are stripped; the seventh field, the song title, keeps its commas. */
    private ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return fail(NOT_A_STATUS_LINE);
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(BAD_FIELD);
        }
    }

    private ShoutcastInfo fail(int code) {
        errorCode = code;
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    /** A failure reports its code, then the empty info, so the screen still shows the title. */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (isCancelled() || listener == null) {
            return;
        }
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onResult(info);
    }
}
