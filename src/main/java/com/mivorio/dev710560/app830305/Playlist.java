package com.mivorio.dev710560.app830305;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one screen with the current track and the play modes. The list keeps the order
 * the rows show; in SHUFFLE mode next and previous follow a separate play order made by shuffle().
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** A manual step leaves the current track in every repeat mode. */
    public enum AdvanceReason { MANUAL }

    /** AUTOMATIC: the tracks come from the screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** The activity class name; managers and the service know a playlist by it. */
    public String id;
    /** Asset tracks are opened as folder + "/" + uri. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Copied from the service; the rows show a stop, pause or play marker from it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String imageUrl;
    public String link;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Play order in SHUFFLE mode: order[k] is the index of the k-th track to play. */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /**
     * A playlist is expandable, meaning its manager loads it from the JSON file, expands it from
     * the arrays and it can be refreshed, when one of its tracks is not an asset: remote files and
     * streams are refreshed from the network. A playlist of assets only is built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        int count = Math.min(types.length, resources.getStringArray(trackFilesResId).length);
        for (int i = 0; i < count; i++) {
            if (parseType(types[i]) != AudioItem.TrackType.ASSET)
                return true;
        }
        return false;
    }

    /**
     * Called before a screen compares its playlist with the service's. The playlists share no
     * state beyond the objects compared, so there is nothing to bring in step first.
     */
    public static void checkState() {
    }

    private static AudioItem.TrackType parseType(String word) {
        return AudioItem.TrackType.valueOf(word.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index, the key of its cache entry; null out of range. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The index of this very item, -1 if it is not in the list. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffled.add(i);
        Collections.shuffle(shuffled, new Random());
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int k = 0; k < order.length; k++)
            order[k] = shuffled.get(k);
    }

    /** Index of the k-th track to play in the current shuffle mode. */
    private int played(int k) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
    }

    private int playPosition(int index) {
        for (int k = 0; k < order.length; k++) {
            if (played(k) == index)
                return k;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. From no current track it moves to the first; at the
     * last one it wraps to the first under ALL_TRACKS and stays otherwise.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty())
            return;
        int k = playPosition(currentIndex);
        if (k == -1)
            k = 0;
        else if (k + 1 < items.size())
            k++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            k = 0;
        currentIndex = played(k);
    }

    /** The mirror of advance: at the first track it wraps to the last under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty())
            return;
        int k = playPosition(currentIndex);
        if (k == -1)
            k = 0;
        else if (k > 0)
            k--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            k = items.size() - 1;
        currentIndex = played(k);
    }

    /** The same playlist, maybe another copy of it: the ids are equal. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Both play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int k = 0; k < items.size(); k++) {
            if (!items.get(played(k)).sameAs(other.items.get(other.played(k))))
                return false;
        }
        return true;
    }

    /**
     * Makes a playlist. Screens set the key (the folder), the id and the modes and fill it from
     * their resource arrays; managers fill it from arrays they read and can cancel it meanwhile.
     */
    public static class PlaylistBuilder {
        public String key;
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String link;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        /** The base playlist's id and folder. */
        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.key = folder;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** The four arrays run in parallel, one entry a track. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(trackTypes[i])));
            running = false;
            return this;
        }

        /** Null once cancelled. In SHUFFLE mode the playlist starts with a shuffled play order. */
        public Playlist build() {
            if (cancelled)
                return null;
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = key;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            done = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's storage, with the time it was
     * written. A manager may set the state to CANCELLED from another thread at any time.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
        /** When the loaded file was written, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private Playlist loaded;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no file, IOException when it is broken. */
        public void load(Context context, String filename) throws IOException {
            if (!start())
                return;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    items.add(new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType"))));
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.folder = json.optString("folder", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.link = json.optString("link", null);
                if (p.shuffleMode == ShuffleMode.SHUFFLE)
                    p.shuffle();
                timestamp = json.getLong("timestamp");
                loaded = p;
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Broken playlist file " + filename, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            finish();
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist getPlaylist(Context context) {
            return isCancelled() ? null : loaded;
        }

        /** Writes the playlist given to the constructor, stamped with the present time. */
        public void save(Context context, String filename) throws IOException {
            if (!start())
                return;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("trackType", item.trackType.name());
                    array.put(i);
                }
                o.put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            finish();
        }

        private boolean start() {
            LoaderState s;
            do {
                s = state;
                if (s == LoaderState.CANCELLED)
                    return false;
            } while (!STATE.compareAndSet(this, s, LoaderState.RUNNING));
            return true;
        }

        private void finish() {
            STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
