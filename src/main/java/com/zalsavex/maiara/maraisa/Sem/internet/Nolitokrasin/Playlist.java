/*
 * Models an ordered track list with repeat, shuffle and playback modes, plus its saved form. next
 * and previous walk either items or shuffledItems, then translate back to an index into items
 * through find, which matches by identity first; this is why shuffledItems must hold the same
 * objects as items. Storage turns a Playlist into JSON and back, saving shuffledItems as indexes
 * into items. PlaylistExpander builds a fresh Playlist from parallel string arrays, replacing each
 * PLAYLIST entry with the streams listed in the fetched .pls or .m3u. Both workers expose a
 * volatile state that another thread can set to CANCELLED.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a playlist with its modes and current index. The current index always points
 * into items; in SHUFFLE mode next/previous walk shuffledItems and map back to items.
 */
public class Playlist {

    /**
     * OFF stops after the last track on completion, ONE_TRACK repeats the current track on
     * completion only, and ALL_TRACKS wraps to the first track.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaybackMode { AUTOMATIC, MANUAL }

    /**
     * Tells next whether the user asked for the move (MANUAL) or a track ended (COMPLETION); only
     * COMPLETION honours ONE_TRACK and OFF.
     */
    public enum Trigger { MANUAL, COMPLETION }

    public String id;
    public String name;
    public String title;
    public String sourcePath;
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of items holding the same objects; order() regenerates it whenever its size
     * differs from items.
     */
    public List<AudioItem> shuffledItems = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    public long timestamp;
    public String settings;
    public String options;
    public String extras;
    public PlaylistExpander.Source source = PlaylistExpander.Source.RESOURCES;
    /**
     * -1 means no current track; setCurrentIndex keeps it either valid or -1.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Builds the playlist a Storage has loaded. */
    public Playlist(Storage storage, Context context) {
        Playlist p = storage.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        sourcePath = p.sourcePath;
        folder = p.folder;
        items = p.items;
        shuffledItems = p.shuffledItems;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        playbackMode = p.playbackMode;
        timestamp = p.timestamp;
        settings = p.settings;
        options = p.options;
        extras = p.extras;
        source = p.source;
        currentIndex = p.currentIndex;
    }

    /** True when the bundled track types hold a playlist-file entry. */
    public static boolean isExpandable(Context context) {
        // Reads the bundled track-type array and looks for the PLAYLIST type name in it.
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio476969_track_types))
                .contains(AudioItem.Type.PLAYLIST.name());
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the selection: with 3 items, setCurrentIndex(3) or
        // setCurrentIndex(-2) leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean matches(Playlist other) {
        // A null id never matches, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    public void shuffle() {
        // Shuffles a fresh copy and swaps it in, so items keeps its order.
        List<AudioItem> copy = new ArrayList<>(items);
        Collections.shuffle(copy);
        shuffledItems = copy;
    }

    /** Moves to the next track and returns its index, or -1 when playback should stop. */
    public int next(Trigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only a completed track repeats in ONE_TRACK mode; a manual next still advances.
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<AudioItem> order = order();
        // With no current item, find gives -1, so the walk starts at position 0, the first track
        // in play order.
        int position = find(order, getCurrentItem()) + 1;
        if (position >= order.size()) {
            if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        // Maps the chosen item back to its index in items: with items [A,B,C] shuffled as [C,A,B]
        // and current A, the next item is B, index 1 in items.
        currentIndex = find(items, order.get(position));
        return currentIndex;
    }

    /** Moves to the previous track, wrapping from the first to the last, and returns its index. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<AudioItem> order = order();
        // Repeat mode is not consulted here. With no current item the position is -2, which also
        // wraps to the last track in play order.
        int position = find(order, getCurrentItem()) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = find(items, order.get(position));
        return currentIndex;
    }

    /**
     * Switching to SHUFFLE or a changed item count makes a new shuffle, so after items grows from
     * 4 to 5 the old 4-entry order is replaced; a same-size list is reused. This reshuffle can
     * happen inside next and previous.
     */
    private List<AudioItem> order() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return items;
        }
        if (shuffledItems == null || shuffledItems.size() != items.size()) {
            shuffle();
        }
        return shuffledItems;
    }

    /**
     * If two entries are equal by equals, the identity pass still returns the slot of the very
     * object given; only when no reference matches does indexOf fall back to equals. A null item
     * returns a null slot if the list has one, else -1.
     */
    private static int find(List<AudioItem> list, AudioItem item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return item == null ? -1 : list.indexOf(item);
    }

    /** Reads and writes a playlist as JSON in the app's files directory. */
    public static class Storage {

        /**
         * State of one load: NEW becomes RUNNING on start, then DONE or FAILED, or CANCELLED when
         * set from outside, which load never overwrites.
         */
        public enum State { NEW, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED written by another thread is seen by the checks inside load.
         */
        public volatile State state = State.NEW;
        public long timestamp;
        /**
         * Null until load succeeds or the constructor is given a playlist; write and
         * Playlist(Storage, Context) both need it set.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is absent, IOException when it is not a playlist. */
        public void load(Context context, String fileName) throws IOException {
            if (state == State.NEW) {
                state = State.RUNNING;
            }
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                // Integer.MAX_VALUE means the whole file is read.
                text = new String(readAll(in, Integer.MAX_VALUE), StandardCharsets.UTF_8);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException | RuntimeException e) {
                failUnlessCancelled();
                throw new IOException("Not a playlist: " + fileName, e);
            }
            // Mirrors the playlist's timestamp, the same copy that write makes.
            timestamp = playlist.timestamp;
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /** Writes the playlist as JSON, with its own timestamp (when it was built or expanded). */
        public void write(DataOutputStream out) throws IOException {
            timestamp = playlist.timestamp;
            try {
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = State.FAILED;
            }
        }

        /**
         * org.json drops a key whose value is null, so null strings are absent from the text and
         * optString with a null default reads them back as null. shuffledItems is written as
         * indexes into items, so items [A,B,C] shuffled as [C,A,B] gives [2,0,1].
         */
        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            JSONArray shuffled = new JSONArray();
            for (AudioItem item : p.shuffledItems) {
                shuffled.put(find(p.items, item));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("sourcePath", p.sourcePath).put("folder", p.folder)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("playbackMode", p.playbackMode.name()).put("source", p.source.name())
                    .put("settings", p.settings).put("options", p.options).put("extras", p.extras)
                    .put("currentIndex", p.currentIndex).put("timestamp", timestamp)
                    .put("items", items).put("shuffledItems", shuffled);
        }

        /**
         * The enums, timestamp, items, shuffledItems, currentIndex and each item's type are
         * required, and a missing one throws JSONException; the string fields are optional.
         */
        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.title = o.optString("title", null);
            p.sourcePath = o.optString("sourcePath", null);
            p.folder = o.optString("folder", null);
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playbackMode = PlaybackMode.valueOf(o.getString("playbackMode"));
            p.source = PlaylistExpander.Source.valueOf(o.getString("source"));
            p.settings = o.optString("settings", null);
            p.options = o.optString("options", null);
            p.extras = o.optString("extras", null);
            p.timestamp = o.getLong("timestamp");
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
                        j.optString("description", null), AudioItem.Type.valueOf(j.getString("type")));
                item.artist = j.optString("artist", null);
                item.album = j.optString("album", null);
                item.year = j.optString("year", null);
                p.items.add(item);
            }
            JSONArray shuffled = o.getJSONArray("shuffledItems");
            for (int i = 0; i < shuffled.length(); i++) {
                // Rebuilds the shuffle from the same objects now in p.items, which keeps find's
                // identity match working.
                p.shuffledItems.add(p.items.get(shuffled.getInt(i)));
            }
            // Goes through setCurrentIndex so that a stored index outside the items becomes -1.
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }
    }

    /**
     * Builds a playlist from the bundled arrays, putting the entries of each PLAYLIST item
     * (a .pls or .m3u fetched over HTTP) in its place.
     */
    public static class PlaylistExpander {

        public enum Source { RESOURCES }

        /**
         * There is no failure state: an entry that cannot be fetched is dropped and the build
         * still ends DONE.
         */
        public enum State { NEW, RUNNING, DONE, CANCELLED }

        public String assetPath;
        public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public Source source = Source.RESOURCES;
        public String settings;
        public String options;
        public String extras;
        /**
         * volatile, so a cancel from another thread is seen by the checks in build between tracks.
         */
        public volatile State state = State.NEW;
        String id;
        /**
         * The unexpanded entries, in order; build reads them but never changes them.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * The connection of the fetch in progress, null between fetches; cancel reads it to abort
         * that fetch.
         */
        private volatile HttpURLConnection connection;

        /** The context is not needed to build; the parameter keeps the callers' form. */
        public PlaylistExpander(Context context) {
        }

        /**
         * Replaces any earlier tracks, whereas addTracks appends.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * The four arrays are parallel and read up to files.length, so a shorter titles,
         * descriptions or types array throws ArrayIndexOutOfBoundsException. Each type must be an
         * AudioItem.Type name, or valueOf throws.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /** Returns null when cancelled. */
        public Playlist build() {
            if (state == State.NEW) {
                state = State.RUNNING;
            }
            Playlist p = new Playlist();
            // Without a set id, the id joins the two fields, so "Main" and "radio" give
            // "Main/radio"; unset fields appear as "null".
            p.id = id != null ? id : activityClassName + "/" + assetPath;
            p.name = assetPath;
            p.folder = assetPath;
            p.playbackMode = playbackMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.source = source;
            p.settings = settings;
            p.options = options;
            p.extras = extras;
            for (AudioItem track : tracks) {
                // Once cancelled, build returns null rather than a partial playlist.
                if (isCancelled()) {
                    return null;
                }
                if (track.type == AudioItem.Type.PLAYLIST) {
                    try {
                        p.items.addAll(expand(track));
                    } catch (IOException e) {
                        // The entry is dropped; the other tracks stay.
                    }
                } else {
                    p.items.add(track);
                }
            }
            if (isCancelled()) {
                return null;
            }
            p.timestamp = System.currentTimeMillis();
            // Selects the first track, or -1 when every entry was dropped and items is empty.
            p.setCurrentIndex(0);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled once here, after all expansions, so the permutation covers the expanded
                // streams.
                p.shuffle();
            }
            state = State.DONE;
            return p;
        }

        public void cancel() {
            // The state is set first, so when the disconnect breaks the fetch and expand throws,
            // build drops that entry and then sees the cancel at its next check.
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Fetches a .pls or .m3u and returns its entries as live streams. */
        private List<AudioItem> expand(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Published before the request starts, so cancel can disconnect it while
            // getResponseCode or the read is blocked.
            connection = c;
            String text;
            try {
                c.setConnectTimeout(3000);
                c.setReadTimeout(5000);
                // Any final status other than 200 drops this entry.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + entry.uri);
                }
                try (InputStream in = c.getInputStream()) {
                    // Reads roughly the first 64 KiB; readAll can overshoot by one buffer, and the
                    // rest of a larger file is ignored.
                    text = new String(readAll(in, 65536), StandardCharsets.UTF_8);
                }
            } finally {
                // Cleared before the disconnect, so a later cancel does not act on a finished
                // connection.
                connection = null;
                c.disconnect();
            }
            List<String> uris = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            // A body whose first non-blank text is "[playlist]" is parsed as .pls; anything else
            // is parsed as M3U.
            boolean pls = text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]");
            String pendingTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.ROOT) : "";
                    // Only FileN and TitleN keys count, so the header and other keys are skipped.
                    // For example, "File2=s2" sets uris slot 1 and pads slot 0 with null.
                    if (key.matches("(file|title)\\d+")) {
                        int n = Integer.parseInt(key.replaceAll("\\D", ""));
                        List<String> list = key.startsWith("file") ? uris : titles;
                        while (list.size() < n) {
                            list.add(null);
                        }
                        list.set(n - 1, line.substring(eq + 1).trim());
                    }
                } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    // The #EXTINF title is the text after the first comma and applies only to the
                    // next URI line.
                    pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Any other non-blank line that is not a comment is a URI, paired with the
                    // pending title or null.
                    uris.add(line);
                    titles.add(pendingTitle);
                    pendingTitle = null;
                }
            }
            List<AudioItem> result = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                if (uris.get(i) == null) {
                    // Skips numbering gaps: a .pls with only File1 and File3 leaves slot 1 null.
                    continue;
                }
                // Falls back to the playlist entry's own title when the file gave none or an empty
                // one.
                String t = i < titles.size() && titles.get(i) != null && !titles.get(i).isEmpty()
                        ? titles.get(i) : entry.title;
                // Relative entries resolve against the playlist URL; a malformed one throws
                // MalformedURLException and drops the whole entry.
                result.add(new AudioItem(new URL(url, uris.get(i)).toString(), t, entry.description,
                        AudioItem.Type.LIVE_STREAM));
            }
            return result;
        }
    }

    /** The manager's builder: keeps the given id, and the name is the asset path. */
    public static class Expander extends PlaylistExpander {

        public Expander(String id, String name) {
            // Passing null works because the PlaylistExpander constructor ignores its context.
            super(null);
            // id is package-private in PlaylistExpander, so build takes it as given instead of
            // forming activityClassName/assetPath.
            this.id = id;
            this.assetPath = name;
        }
    }

    /**
     * limit is checked before each read, so the result can exceed it by up to 8191 bytes; without
     * a limit hit, reading stops only at end of stream.
     */
    private static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (out.size() < limit && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
