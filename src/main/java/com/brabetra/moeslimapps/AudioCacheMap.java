/*
 * Keeps a CacheItem for each audio address: its status, download flag, file path and saved
 * position. The items sit in an access-ordered LinkedHashMap capped at the size given to the
 * constructor. When a put takes the count past that size, the least recently used entry is
 * evicted. If that entry was downloaded, its file is deleted and the outcome goes to
 * deleteListener. Public accessors are synchronized on the map, and setters create an entry on
 * first use. save and load share one binary layout.
 */
package com.brabetra.moeslimapps;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached addresses of one cache file; past its size the least recently used entry is dropped
 * and its download deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void fileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloads are stored; AudioCacheService sets it from its context. */
    static String directory = "";

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (true) makes get as well as put move an entry to the newest end, so
        // eviction picks the least recently used one. Example: with size 2 holding a and b, get(a)
        // then put(c) drops b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert; with size 0, as in EMPTY, every new entry is evicted at
                // once.
                if (size() <= size)
                    return false;
                CacheItem item = eldest.getValue();
                // An entry not yet downloaded is dropped with no file touched; the listener is
                // told whether File.delete succeeded.
                if (item.downloaded && AudioCacheMap.this.deleteListener != null)
                    AudioCacheMap.this.deleteListener.fileDeleted(eldest.getKey(), item.path, new File(item.path).delete());
                return true;
            }
        };
    }

    /**
     * Not synchronized itself; it is called only from synchronized methods.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public String getCacheDirectory() {
        return directory;
    }

    /**
     * An unknown key gets what CacheItem.empty() returns and is not added to the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    /**
     * Linear search over all entries, which does not change access order; returns "" when no item
     * has that path.
     */
    public synchronized String getItemKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (entry.getValue().path.equals(path))
                return entry.getKey();
        return "";
    }

    /** The file a download of key goes to: a name made from the address, with its extension. */
    public String getItemTempPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // nameUUIDFromBytes gives the same name for the same address every time, so repeat
        // downloads of a key go to one file. An address ending in .mp3 maps to a UUID name plus
        // .mp3; when no extension is found, no dot is added.
        return new File(directory, UUID.nameUUIDFromBytes(key.getBytes())
                + (extension.isEmpty() ? "" : "." + extension)).getPath();
    }

    public synchronized void setItemPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        // filename is kept in step with path here and in load.
        item.filename = new File(path).getName();
    }

    /** Stores the saved play position of key. */
    public synchronized void setItemProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        setItemProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /** Sets the status of key and reports it to the status listener when it changed. */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Setting the same status again notifies no one.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.statusChanged(key, status);
        }
    }

    /** Takes in every item of other, replacing this map's item for the same address. */
    public synchronized void addCache(AudioCacheMap other) {
        // Locks other too so its items cannot change while copied; past this map's size the oldest
        // entries are evicted as usual.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Adds the items of a file that save wrote; a bad status name throws IllegalArgumentException. */
    synchronized void load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // The layout is a count, then for each item its address, status name, downloaded flag,
            // path and progress, in save's order. An existing entry with the same address is
            // replaced, and eviction still applies.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.path = in.readUTF();
                // An empty path gives an empty filename rather than a name taken from File.
                item.filename = item.path.isEmpty() ? "" : new File(item.path).getName();
                item.progress = in.readInt();
                items.put(key, item);
            }
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // Entries are written oldest access first, so a later load puts them back in the same
            // least-recently-used order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.path);
                out.writeInt(item.progress);
            }
        }
    }
}
