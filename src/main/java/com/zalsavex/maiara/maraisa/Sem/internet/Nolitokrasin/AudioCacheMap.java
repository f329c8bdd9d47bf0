/*
 * Holds the download cache's entries keyed by track URI, in insertion order, and persists them in
 * a versioned binary format. AudioCacheLoader fills a map through load, and AudioCacheSaver and
 * AudioCacheUpdater write one through save. Setters change entries under the map's lock, while
 * listeners run after the lock is released. Downloaded files live in one external folder; an entry
 * stores only the file name, and getFilePath joins it with that folder.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by track URI. Methods lock the map, since AudioCacheSaver and
 * AudioCacheUpdater read it on their worker threads; listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface AudioCacheMapListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    /**
     * A single shared instance with no map listener, so any change made through it is seen by
     * every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Written first in every cache file; read rejects a file that starts with any other value.
     */
    private static final int VERSION = 1;

    /**
     * Volatile so that a listener set on one thread is seen by the worker threads that call the
     * setters, which read it outside the lock.
     */
    volatile AudioCacheController.AudioCacheListener listener;
    volatile AudioCacheMapListener mapListener;
    /**
     * LinkedHashMap keeps insertion order, so write stores entries in the order they were first
     * created.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(AudioCacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * The folder of downloaded files in external storage.
     */
    static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A copy of the entry, or an empty one.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returning a copy keeps callers from changing an entry outside the lock; a missing key
        // gives CacheItem.empty instead of null.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the entry has a downloaded file.
     */
    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        // Requires both the external flag and a non-empty file name; an entry with the flag set
        // but no name reports false.
        return item != null && item.external && item.fileName.length() > 0;
    }

    /**
     * The full path of the entry's file, "" when it has none.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // For example, fileName 1f3_song.mp3 gives the AudioCache folder path ending in
        // /1f3_song.mp3. Unlike isInCache, the external flag is not checked here.
        return (item == null || item.fileName.length() == 0) ? "" : new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The status is written under the lock, but the listener is read once into a local and called
     * after the lock is released, so the callback never runs while the map is locked.
     */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            // obtain creates the entry when it is absent, so every setter works on a key that has
            // never been seen before.
            obtain(key).status = status;
        }
        AudioCacheController.AudioCacheListener l = listener;
        if (l != null) l.onStatusChanged(key, status);
    }

    synchronized void setFlag(String key, boolean external) {
        obtain(key).external = external;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Stores the file name of path. A different file the entry had before is deleted, and the
     * result goes to mapListener.
     */
    void setPath(String key, String path) {
        // Only the last path component is stored; the folder always comes from getDirectory.
        String name = new File(path).getName();
        String old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.fileName;
            item.fileName = name;
        }
        // Deletes the old file outside the lock, and only when the old name is non-empty and
        // differs from the new one, so recording the same file again keeps it. A missing old file
        // is skipped without a listener call.
        if (old.length() > 0 && !old.equals(name)) {
            File file = new File(getDirectory(), old);
            if (file.exists()) {
                boolean ok = file.delete();
                AudioCacheMapListener l = mapListener;
                if (l != null) l.onDeleteResult(key, file.getAbsolutePath(), ok);
            }
        }
    }

    /**
     * A path in the cache folder named after the URI, kept apart from same-named files of other
     * URIs by the URI's hash.
     */
    String createPath(String key) {
        // guessFileName derives a name from the URI's last segment, and the hex hash prefix
        // separates two URIs that end in the same name. For example, a hash of 0x1f3 gives
        // 1f3_track.mp3; a negative hash prints as eight hex digits.
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes in other's entries, which win; a downloaded file this map knows is kept when other's
     * entry has none (callers check files against the disk).
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // Copies other's entries under other's own lock first, so the two locks are never held
        // together and two maps merging into each other cannot deadlock.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // Copied so the two maps never share an entry object.
                CacheItem item = e.getValue().copy();
                // For example, if this map's entry is external with a.mp3 and the incoming one is
                // not, the result takes the incoming status and progress but keeps a.mp3 and the
                // external flag. When both entries are external, the incoming file name wins.
                if (mine != null && mine.external && !item.external) {
                    item.fileName = mine.fileName;
                    item.external = true;
                }
                items.put(e.getKey(), item);
            }
        }
    }

    /**
     * Callers must already hold the lock. It inserts a fresh CacheItem for an unknown key and
     * returns the live entry, not a copy.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The layout is: version, entry count, then for each entry its key, status name, file name,
     * external flag and progress; read expects exactly this order. writeUTF throws for a string
     * longer than 65535 encoded bytes.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.external);
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        if (in.readInt() != VERSION) throw new IOException("Unknown cache file version");
        // Entries go in through obtain, so reading into a non-empty map overwrites matching keys
        // and keeps the others. A failure partway leaves the entries read so far in place.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = obtain(in.readUTF());
            try {
                // An unknown status name becomes an IOException, so callers handle it like any
                // other damaged file.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            // a download that was running when the file was written is queued again
            if (item.status == CacheItem.Status.DOWNLOADING) item.status = CacheItem.Status.QUEUED;
            item.fileName = in.readUTF();
            item.external = in.readBoolean();
            item.progress = in.readInt();
        }
    }

    /**
     * Reads a cache file of the app's files folder; FileNotFoundException when it is absent.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // getFileStreamPath resolves the name in the app's private files folder, and the
        // try-with-resources closes the stream even when read throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Writes map to a cache file of the app's files folder through a temporary file, one
     * writer at a time.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // Being static synchronized, the method locks the class, so saves from all services run
        // one after another.
        File file = context.getFileStreamPath(filename);
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            map.write(out);
        }
        // The target is replaced only after the temporary file has been fully written and closed,
        // so an interrupted write leaves the previous file intact. On a failed rename the
        // temporary file is removed.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
