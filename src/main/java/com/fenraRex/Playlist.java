package com.fenraRex;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index (-1 = none), repeat and shuffle modes, the
 * asset folder its asset tracks live in, and the metadata the playlist managers carry over. In
 * shuffle mode previous and next follow a shuffled order of the tracks.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the list is expanded: AUTOMATIC lets the playlist manager expand it on its own. */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Why the cursor moves: MANUAL = the user asked; AUTOMATIC = the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static Random random;

    public String id;
    public String name;
    public String folder;
    public String activityClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String title;
    public String author;
    public String description;
    public String coverImage;
    public String copyright;
    public String category;
    public String version;
    public String firstSetting;
    public String secondSetting;
    public String thirdSetting;
    public String fourthSetting;

    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order (item indices); null when it was never shuffled. */
    private int[] order;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Makes sure the shared state the playlists use (the shuffle's random source) exists. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when a track in the arrays is a remote playlist file, which a playlist manager must
     * expand (so the screen loads or expands the list and offers a refresh).
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
            if (i < files.length && files[i].toLowerCase(Locale.US).endsWith(".m3u")) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The track's uri (the cache key), or null when the index is not valid. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new shuffled play order. The current track, if any, comes first in it, so next
     * goes on to a shuffled track rather than back to one already played.
     */
    public void shuffle() {
        ensureInitialized();
        int n = items.size();
        int[] newOrder = new int[n];
        for (int i = 0; i < n; i++) {
            newOrder[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < n; i++) {
                if (newOrder[i] == currentIndex) {
                    newOrder[i] = newOrder[0];
                    newOrder[0] = currentIndex;
                    break;
                }
            }
        }
        order = newOrder;
    }

    /**
     * Moves the cursor to the next track of the play order. When the track ended on its own
     * (AUTOMATIC), ONE_TRACK repeats it and the end of the list without ALL_TRACKS stops
     * (index -1); a MANUAL step wraps round to the first track.
     */
    public void next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        boolean automatic = advanceType == AdvanceType.AUTOMATIC;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int[] playOrder = getPlayOrder();
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
    }

    /** Moves the cursor to the previous track of the play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] playOrder = getPlayOrder();
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
    }

    /** The same playlist (same id); false for null. */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        return other == this || (id != null && id.equals(other.id));
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && hasSameTracks(playlist);
    }

    /** The same tracks in the same order, played in the same (shuffled) order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || !hasSameTracks(other)) {
            return false;
        }
        int[] mine = getPlayOrder();
        int[] theirs = other.getPlayOrder();
        for (int i = 0; i < mine.length; i++) {
            if (mine[i] != theirs[i]) {
                return false;
            }
        }
        return true;
    }

    private boolean hasSameTracks(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private int[] getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: from the track arrays at once (a screen), or by expanding them on a
     * playlist manager's worker thread, fetching each remote playlist file (M3U) over HTTP and
     * making its entries tracks.
     */
    public static class PlaylistExpander {

        private enum ExpanderState { PENDING, RUNNING, FINISHED }

        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String folder;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String title;
        public String author;
        public String description;
        public String coverImage;
        public String copyright;
        public String category;
        public String version;
        public String firstSetting;
        public String secondSetting;
        public String thirdSetting;
        public String fourthSetting;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile ExpanderState state = ExpanderState.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private Playlist playlist;

        /** For a screen that builds its fixed list, or a shell for a manager to expand. */
        public PlaylistExpander(Context context) {
        }

        /** For a playlist manager that expands the playlist with this id. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds a track for each row of the four parallel arrays. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromWord(types[i])));
            }
            return this;
        }

        /** The playlist of the tracks added so far; shuffled when shuffleMode is SHUFFLE. */
        public Playlist build() {
            Playlist result = new Playlist();
            result.id = id;
            result.name = name;
            result.folder = folder;
            result.activityClassName = activityClassName;
            result.expandMode = expandMode;
            result.shuffleMode = shuffleMode;
            result.repeatMode = repeatMode;
            result.title = title;
            result.author = author;
            result.description = description;
            result.coverImage = coverImage;
            result.copyright = copyright;
            result.category = category;
            result.version = version;
            result.firstSetting = firstSetting;
            result.secondSetting = secondSetting;
            result.thirdSetting = thirdSetting;
            result.fourthSetting = fourthSetting;
            result.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                result.shuffle();
            }
            return result;
        }

        /**
         * Blocking: turns the arrays into a playlist, fetching each PLAYLIST row's M3U file and
         * adding its entries as tracks. Afterwards getPlaylist() holds the playlist, or null when
         * a fetch failed or the expansion was cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = ExpanderState.RUNNING;
            playlist = null;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addM3uEntries(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (!cancelled) {
                    playlist = build();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /** The expanded playlist; null before expand, after a failure or a cancel. */
        public Playlist getPlaylist() {
            return playlist;
        }

        /** Stops an expansion in progress (from any thread). */
        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        private void addM3uEntries(String playlistUri, String entryDescription) throws IOException {
            URL base = new URL(playlistUri);
            String text = fetch(base);
            String entryTitle = null;
            for (String rawLine : text.split("\r?\n")) {
                String line = rawLine.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri = new URL(base, line).toString();
                    if (TextUtils.isEmpty(entryTitle)) {
                        entryTitle = line.substring(line.lastIndexOf('/') + 1);
                    }
                    items.add(new AudioItem(uri, entryTitle, entryDescription,
                            AudioItem.TrackType.REMOTE));
                    entryTitle = null;
                }
            }
        }

        private String fetch(URL url) throws IOException {
            HttpURLConnection current = (HttpURLConnection) url.openConnection();
            connection = current;
            try {
                current.setConnectTimeout(TIMEOUT_MILLIS);
                current.setReadTimeout(TIMEOUT_MILLIS);
                if (current.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + current.getResponseCode() + " for " + url);
                }
                return readText(current.getInputStream());
            } finally {
                connection = null;
                current.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON into the app's private files, or loads one back. The main thread
     * may set state to CANCELLED to stop a load.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved (for a load, read from the file). */
        public long timestampMillis;

        private Playlist playlist;

        /** For a load. */
        public PlaylistLoader() {
        }

        /** For a save of the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was there but held no playlist. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** The playlist after a load (null when none was loaded). */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Reads the playlist from the private file; FileNotFoundException when it is absent. */
        public void load(Context context, String file) throws IOException {
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(file), UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json);
                if (state != LoaderState.CANCELLED) {
                    timestampMillis = json.getLong("timestamp");
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /** Writes the playlist, with the time of saving, to the private file. */
        public void save(Context context, String file) throws IOException {
            state = LoaderState.SAVING;
            String text;
            try {
                timestampMillis = System.currentTimeMillis();
                text = toJson(playlist, timestampMillis).toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(UTF_8));
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("expandMode", playlist.expandMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("coverImage", playlist.coverImage);
            json.put("copyright", playlist.copyright);
            json.put("category", playlist.category);
            json.put("version", playlist.version);
            json.put("firstSetting", playlist.firstSetting);
            json.put("secondSetting", playlist.secondSetting);
            json.put("thirdSetting", playlist.thirdSetting);
            json.put("fourthSetting", playlist.fourthSetting);
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = optString(json, "id");
            playlist.name = optString(json, "name");
            playlist.folder = optString(json, "folder");
            playlist.activityClassName = optString(json, "activityClassName");
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.title = optString(json, "title");
            playlist.author = optString(json, "author");
            playlist.description = optString(json, "description");
            playlist.coverImage = optString(json, "coverImage");
            playlist.copyright = optString(json, "copyright");
            playlist.category = optString(json, "category");
            playlist.version = optString(json, "version");
            playlist.firstSetting = optString(json, "firstSetting");
            playlist.secondSetting = optString(json, "secondSetting");
            playlist.thirdSetting = optString(json, "thirdSetting");
            playlist.fourthSetting = optString(json, "fourthSetting");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(optString(itemJson, "uri"),
                        optString(itemJson, "title"), optString(itemJson, "description"),
                        AudioItem.TrackType.valueOf(itemJson.getString("type")));
                item.artist = optString(itemJson, "artist");
                item.album = optString(itemJson, "album");
                item.year = optString(itemJson, "year");
                playlist.items.add(item);
            }
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        /** The string under name, or null when it is absent or JSON null. */
        private static String optString(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /** Reads a stream to its end as UTF-8 text and closes it. */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }
}
