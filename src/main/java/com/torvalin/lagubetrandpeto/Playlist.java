/*
 * Holds a screen's tracks with the current index, saved position, shuffle order and repeat mode,
 * and moves through them in sequential or shuffled order. Builder turns a screen's parallel
 * resource arrays into a playlist. PlaylistBuilder does the same but replaces each .pls or .m3u
 * entry with the streams it lists, read from assets or over HTTP. PlaylistStore saves a playlist
 * as JSON in app storage and loads it back, and the store constructor adopts what it loaded.
 * Expansion reads assets through the static context, so a Builder must have been made with a
 * context first.
 */
package com.torvalin.lagubetrandpeto;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A screen's list of tracks, with its current track, play order, repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Where a playlist comes from: AUTOMATIC ones are made from a screen's resources.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * The application context that expansion reads assets through; set by every Builder.
     */
    private static Context assetContext;

    String id;
    String title;
    String ownerClassName;
    String folder = "";
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Playback position within the current track; every move to a track, or a repeat of one,
     * resets it to 0.
     */
    int position;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of track indices that gives the play order under SHUFFLE; it is null until
     * first shuffled.
     */
    List<Integer> shuffleOrder;
    /**
     * -1 until a track is chosen; setCurrentIndex accepts only indices in range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that a store has loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        // Adopts the loaded playlist field by field. items and shuffleOrder are the same list
        // objects, not copies, so changes through either playlist show in both. playerState isn't
        // taken and stays Stopped.
        Playlist loaded = store.playlist;
        id = loaded.id;
        title = loaded.title;
        ownerClassName = loaded.ownerClassName;
        folder = loaded.folder;
        source = loaded.source;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        position = loaded.position;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Whether the other playlist is the same screen's playlist, whatever its tracks.
     */
    public boolean matches(Playlist other) {
        // Tracks, title and modes are not compared, and two null ids with two null owner names
        // match.
        return (other != null) && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /**
     * Makes a new random play order of all the tracks.
     */
    public void shuffle() {
        // For 4 tracks this gives a permutation of 0..3 such as [2, 0, 3, 1]. The entries are
        // track indices, not slots.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Returns null in sequential mode, where play order is the track order itself.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A missing order, or one left from a different number of tracks, is replaced by a fresh
        // random one.
        if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the list wraps round under ALL_TRACKS, and otherwise stays.
     *
     * @return Whether there is a track to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended repeats; a MANUAL advance under ONE_TRACK moves on as usual.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            position = 0;
            return true;
        }
        List<Integer> order = playOrder();
        // step is the next slot in play order, and with no current track (-1) it is 0. For
        // example, sequential with 3 tracks and current 2 gives step 3. That wraps to 0 under
        // ALL_TRACKS; otherwise the method returns false with track 2 still current.
        int step = ((order != null) ? order.indexOf(currentIndex) : currentIndex) + 1;
        if (step >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        // Under SHUFFLE the slot maps back to a track: with order [2, 0, 1] and current 0, step is
        // 2 and the new current track is 1.
        currentIndex = (order != null) ? order.get(step) : step;
        position = 0;
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps round under
     * ALL_TRACKS, and otherwise stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder();
        // With order [2, 0, 1] and current 2, step is -1. That gives slot 2 (track 1) under
        // ALL_TRACKS, or slot 0 (track 2 itself) otherwise.
        int step = ((order != null) ? order.indexOf(currentIndex) : currentIndex) - 1;
        if (step < 0) {
            step = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = (order != null) ? order.get(step) : step;
        position = 0;
    }

    /**
     * Playlists keep no shared state of their own, so there is nothing to check.
     */
    public static void verifyState() {
    }

    /**
     * Whether the screen's own track files hold a .pls or .m3u list that expansion turns into
     * tracks; its arrays are found by the screen's class name.
     */
    public static boolean isExpandable(Context context) {
        // The array name comes from the class of the context passed in, so that context must be
        // the screen rather than the application context. getIdentifier returns 0 when no such
        // array exists, which counts as not expandable.
        int filesId = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files",
                "array", context.getPackageName());
        if (filesId != 0) {
            for (String file : context.getResources().getStringArray(filesId)) {
                if (isListFile(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isListFile(String file) {
        // Only the URI's path is tested, ignoring case. A path ending /radio.PLS qualifies even
        // with a query after it, while a query ending in .m3u doesn't, and no path gives false.
        String path = Uri.parse(file).getPath();
        path = (path != null) ? path.toLowerCase(Locale.US) : "";
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    private static String at(String[] values, int index) {
        // Lets the title, description and type arrays be null or shorter than the files array,
        // giving an empty string for missing entries.
        return ((values != null) && (index < values.length)) ? values[index] : "";
    }

    /**
     * Builds a playlist from a screen's four track arrays.
     */
    public static class Builder {
        public enum Origin {
            RESOURCES
        }

        String id;
        String title;
        String ownerClassName;
        String folder = "";
        Origin origin;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex;
        int position;
        final List<AudioItem> items = new ArrayList<>();

        /**
         * Each builder replaces the shared asset context with this context's application context;
         * a null context keeps the previous one.
         */
        public Builder(Context context) {
            if (context != null) {
                assetContext = context.getApplicationContext();
            }
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Replaces any earlier tracks; the files array alone decides how many tracks there
            // are.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType(at(trackTypes, i))));
            }
            return this;
        }

        static AudioItem.TrackType trackType(String name) {
            // An empty name gives FILE. Any other name is upper-cased, so file gives FILE, and a
            // name matching no constant makes valueOf throw IllegalArgumentException.
            return AudioItem.TrackType.valueOf(name.length() > 0 ? name.toUpperCase(Locale.US) : AudioItem.TrackType.FILE.name());
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            playlist.items = new ArrayList<>(items);
            // A playlist with no tracks yet keeps the index for the expansion that fills it.
            playlist.currentIndex = items.isEmpty() ? currentIndex : Math.max(0, Math.min(currentIndex, items.size() - 1));
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A shuffled playlist starts with a fresh random order; currentIndex still names a
                // track, not a slot in that order.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a screen's track arrays: an entry whose file is a .pls or .m3u list, read from the
     * assets or over HTTP, becomes one track for each stream URL it lists. Cancellable from
     * another thread.
     */
    public static class PlaylistBuilder extends Builder {
        public enum BuilderSource {
            EXPANDING,
            EXPANDED
        }

        /**
         * volatile because another thread may read it. It is EXPANDING while addTracks runs and
         * EXPANDED once it returns, even after a cancel.
         */
        volatile BuilderSource state;
        /**
         * Set by cancel from another thread and read before each entry, so it is volatile.
         */
        private volatile boolean cancelled;
        /**
         * Set when any list can't be read; the remaining entries are still expanded, but build
         * then gives null.
         */
        private boolean failed;

        public PlaylistBuilder(String id, String name) {
            super(assetContext);
            this.id = id;
            this.title = name;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Appends to the tracks already held rather than replacing them. Once cancelled it stops
         * before the next entry, but an entry already being read finishes first.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuilderSource.EXPANDING;
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                AudioItem.TrackType type = trackType(at(trackTypes, i));
                if (!isListFile(files[i])) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    for (String[] entry : readList(files[i])) {
                        // Each stream takes its title from the list when that title is non-empty,
                        // else the entry's title; all of an entry's streams share its description
                        // and type.
                        String entryTitle = (entry[1] != null) && (entry[1].length() > 0) ? entry[1] : at(titles, i);
                        items.add(new AudioItem(entry[0], entryTitle, at(descriptions, i), type));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            state = BuilderSource.EXPANDED;
            return this;
        }

        /**
         * A cancelled expansion, or one whose list could not be read, builds nothing.
         */
        @Override
        public Playlist build() {
            return (cancelled || failed) ? null : super.build();
        }

        private List<String[]> readList(String file) throws IOException {
            InputStream in;
            HttpURLConnection connection = null;
            // Any URI with a scheme is opened as an HTTP connection. A plain name is an asset
            // under folder when one is set, so folder radio and file a.pls open radio/a.pls.
            if (Uri.parse(file).getScheme() != null) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                in = assetContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
            }
            // The stream is closed and the connection dropped whether parsing succeeds or throws.
            try {
                return parseList(new BufferedReader(new InputStreamReader(in, "UTF-8")));
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads a .pls (FileN= and TitleN= keys) or .m3u list (a URL a line, #EXTINF titles) into
         * {url, title} pairs in list order.
         */
        static List<String[]> parseList(BufferedReader reader) throws IOException {
            List<String[]> entries = new ArrayList<>();
            Map<Integer, String[]> plsEntries = new TreeMap<>();
            String extinfTitle = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Matching is done on a lower-cased copy, so FILE1= and file1= are the same key,
                // while values keep their case.
                line = line.trim();
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("#extinf")) {
                    int comma = line.indexOf(',');
                    // The text after the first comma, as in #EXTINF:123,Artist - Song, becomes the
                    // title for the next URL line only; no comma means no title.
                    extinfTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) {
                    // Blank lines, other # comments and section headers such as [playlist] carry
                    // no entries.
                    continue;
                } else if (lower.matches("(file|title)\\d+=.*")) {
                    int equals = line.indexOf('=');
                    boolean isFile = lower.startsWith("file");
                    // The number sits between the key (4 letters for file, 5 for title) and the
                    // '=', so File12=x gives 12. A File line and a Title line with the same number
                    // fill one {url, title} pair.
                    int number = Integer.parseInt(line.substring(isFile ? 4 : 5, equals));
                    String[] entry = plsEntries.get(number);
                    if (entry == null) {
                        entry = new String[2];
                        plsEntries.put(number, entry);
                    }
                    entry[isFile ? 0 : 1] = line.substring(equals + 1).trim();
                } else if (!line.contains("=")) {
                    entries.add(new String[]{line, extinfTitle});
                    extinfTitle = null;
                }
            }
            // The TreeMap sorts by number, so File2 comes before File10. Pls entries follow any
            // m3u entries, and a number with a title but no File line is dropped.
            for (String[] entry : plsEntries.values()) {
                if (entry[0] != null) {
                    entries.add(entry);
                }
            }
            return entries;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back. A file that can't be read as
     * a playlist is deleted.
     */
    public static class PlaylistStore {
        public enum StoreState {
            LOADING,
            VALID,
            CANCELLED,
            DELETED
        }

        /**
         * volatile because load reads it on every chunk. Setting it to CANCELLED from another
         * thread makes load stop and leave playlist unchanged.
         */
        volatile StoreState state;
        long lastModified;
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            state = StoreState.VALID;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public void load(Context context, String fileName) throws IOException {
            state = StoreState.LOADING;
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Stops at end of file or once cancelled; the chunk read just before the cancel is
                // seen is discarded.
                while (((count = in.read(buffer)) > 0) && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load returns with state CANCELLED and the previous playlist still in
            // place.
            if (isCancelled()) {
                return;
            }
            try {
                Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                if (!isCancelled()) {
                    playlist = loaded;
                    state = StoreState.VALID;
                }
            } catch (JSONException | IllegalArgumentException e) {
                file.delete();
                state = StoreState.DELETED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            String json;
            try {
                json = toJson(playlist).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            File file = context.getFileStreamPath(fileName);
            TextFiles.write(file, json);
            // Read after writing so lastModified matches the file on disk.
            lastModified = file.lastModified();
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(item.toJson());
            }
            // Enums are stored by name, and shuffleOrder only when one exists, so a playlist never
            // shuffled loads with a null order.
            JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("ownerClassName", playlist.ownerClassName).put("folder", playlist.folder)
                    .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("position", playlist.position).put("items", items);
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // id, title and ownerClassName may be absent (null), folder defaults to empty and
            // position to 0. source, both modes, currentIndex and items are required and throw
            // JSONException when missing.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.folder = json.optString("folder", "");
            // valueOf throws IllegalArgumentException for a name matching no constant, which load
            // also treats as an unreadable file.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.position = json.optInt("position");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                playlist.items.add(AudioItem.fromJson(items.getJSONObject(i)));
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            return playlist;
        }
    }
}
