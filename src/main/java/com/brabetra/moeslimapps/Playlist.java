package com.brabetra.moeslimapps;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, shuffle and repeat modes. Nested are its
 * builder, its JSON file store and the expander that makes one from the resource arrays.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user skips; AUTOMATIC: a track reached its end. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** How the list was made. */
    public enum Type { AUTOMATIC, MANUAL }

    public String id, title, description, artworkUri, author, category, folder, path;
    public Type type;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public long timestamp;
    public Builder.State loadState;
    public List<AudioItem> items;
    /** A permutation of the item indices, followed in SHUFFLE mode. */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex;

    private Playlist(Builder b) {
        id = b.id;
        title = b.title;
        description = b.description;
        artworkUri = b.artworkUri;
        author = b.author;
        category = b.category;
        path = b.path;
        folder = b.folder != null ? b.folder : b.path;
        type = b.type;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        timestamp = b.timestamp;
        loadState = b.state;
        items = b.items != null ? b.items : new ArrayList<AudioItem>();
        currentIndex = items.isEmpty() ? -1 : 0;
        if (shuffleMode == ShuffleMode.SHUFFLE)
            shuffle();
    }

    /** The list a store has loaded, with its saved current index and shuffle order. */
    public Playlist(PlaylistStore store, Context context) {
        this(store.builder);
        if (store.shuffleOrder != null)
            shuffleOrder = store.shuffleOrder;
        setCurrentIndex(store.currentIndex);
    }

    /**
     * A managed (saved and refreshed) list is used only when new items can be fetched, that is
     * when a network is connected.
     */
    public static boolean isExpandable(Context context) {
        return ConnectivityChecker.isAvailable(context);
    }

    /** Marks the start of a field-by-field comparison; no static state needs preparing. */
    public static void beginCompare() {
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null when out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when the list is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Ignores an invalid index. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none (past the end with
     * RepeatMode.OFF). ONE_TRACK stays on the track when it ended by itself.
     */
    public int next(AdvanceType advanceType) {
        if (repeatMode == RepeatMode.ONE_TRACK && advanceType == AdvanceType.AUTOMATIC)
            return currentIndex;
        return move(1);
    }

    /** Moves to the previous track and returns its index, or -1 when there is none. */
    public int previous() {
        return move(-1);
    }

    private int move(int delta) {
        int n = size();
        if (n == 0)
            return -1;
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != n))
            shuffle();
        int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
        if (position < 0 || position >= n) {
            if (repeatMode == RepeatMode.OFF)
                return -1;
            position = (position + n) % n;
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /** Makes a fresh random shuffle order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Same list: same id, path and item uris in order; index and modes don't matter. */
    public boolean isSameAs(Playlist other) {
        if (other == null || !EqualsUtils.equal(id, other.id) || !EqualsUtils.equal(path, other.path)
                || size() != other.size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!EqualsUtils.equal(getItemUri(i), other.getItemUri(i)))
                return false;
        }
        return true;
    }

    /** Fields to fill before build(). The context is not kept. */
    public static class Builder {
        public enum State { PENDING, STARTED, FINISHED, CANCELLED }

        public String id, title, description, artworkUri, author, category, folder, path;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;
        public State state = State.PENDING;

        public Builder(Context context) {
        }

        /** The folder defaults to the path; SHUFFLE gets a shuffle order. */
        public Playlist build() {
            return new Playlist(this);
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's files directory. */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        /** The saved timestamp of the loaded list. */
        public long timestampMillis;
        private Playlist playlist;
        private Builder builder;
        private List<Integer> shuffleOrder;
        private int currentIndex;

        public PlaylistStore() {
        }

        /** A store that saves this playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * parsed; stops with state CANCELLED when cancelled between items.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            state = StoreState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                try (Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                    char[] buffer = new char[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        text.append(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString());
                Builder b = new Builder(context);
                b.id = json.optString("id", null);
                b.title = json.optString("title", null);
                b.description = json.optString("description", null);
                b.artworkUri = json.optString("artworkUri", null);
                b.author = json.optString("author", null);
                b.category = json.optString("category", null);
                b.folder = json.optString("folder", null);
                b.path = json.optString("path", null);
                b.type = Type.valueOf(json.getString("type"));
                b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                b.timestamp = json.getLong("timestamp");
                b.state = Builder.State.FINISHED;
                JSONArray array = json.getJSONArray("items");
                b.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject o = array.getJSONObject(i);
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = o.optString("uri", null);
                    item.title = o.optString("title", null);
                    item.description = o.optString("description", null);
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    item.type = AudioItem.Type.valueOf(o.getString("type"));
                    b.items.add(item.build());
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++)
                        shuffleOrder.add(order.getInt(i));
                }
                currentIndex = json.optInt("currentIndex", 0);
                builder = b;
                timestampMillis = b.timestamp;
                state = StoreState.FINISHED;
            } catch (JSONException | RuntimeException e) {
                state = StoreState.FAILED;
                throw new IOException("Can't parse " + filename, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist given to the constructor (MODE_PRIVATE). */
        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                Playlist p = playlist;
                JSONObject json = new JSONObject();
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("artworkUri", p.artworkUri);
                json.put("author", p.author);
                json.put("category", p.category);
                json.put("folder", p.folder);
                json.put("path", p.path);
                json.put("type", p.type.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("timestamp", p.timestamp);
                json.put("currentIndex", p.currentIndex);
                if (p.shuffleOrder != null)
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                JSONArray array = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.getItem(i);
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = StoreState.FINISHED;
            } catch (JSONException | RuntimeException e) {
                state = StoreState.FAILED;
                throw new IOException("Can't save " + filename, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }
    }

    /** Builds a playlist from the four parallel resource arrays; can be cancelled. */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description, artworkUri, author, category;
        /** The playlist's folder of assets; the folder follows it. */
        public String path;
        private final String id, title;
        private List<AudioItem> items;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Makes an item per entry; the arrays must have the same length, and each type must name
         * an AudioItem.Type constant.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (isCancelled())
                return this;
            state = ExpanderState.RUNNING;
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled())
                        return this;
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = AudioItem.Type.valueOf(types[i]);
                    items.add(item.build());
                }
            }
            state = ExpanderState.FINISHED;
            return this;
        }

        /** The expanded playlist, or null when the arrays did not match. */
        public Playlist toPlaylist() {
            if (items == null)
                return null;
            Builder b = new Builder(null);
            b.id = id;
            b.title = title;
            b.description = description;
            b.artworkUri = artworkUri;
            b.author = author;
            b.category = category;
            b.path = path;
            b.type = Type.AUTOMATIC;
            b.timestamp = System.currentTimeMillis();
            b.items = items;
            b.state = isCancelled() ? Builder.State.CANCELLED : Builder.State.FINISHED;
            return b.build();
        }
    }
}
