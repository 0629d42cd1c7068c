/*
 * Keeps the cache entries in access order so the least recently used one can be evicted, and
 * deletes an evicted entry's cached file, telling the DeleteListener. Setters create a missing
 * entry through item, which may evict. Every public method that touches items holds the map's
 * lock, so the loader, saver, updater and other threads can share one instance. Status changes
 * reach the StatusListener while that lock is held.
 */
package com.oblavan.ahmad;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The cache entries by key (the track's URI), least recently used first. Past its capacity the
 * eldest entry is dropped and its cached file deleted. A cache file holds one map, written whole by
 * Java serialization; the listeners are not written.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onFileDeleted(String key, String file, boolean deleted);
    }

    /**
     * Holds nothing; a service replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Access order: get moves an entry to the newest end and containsKey does not, so getItem,
     * isCached, getName and getPath count as use and delay eviction.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Transient, so a map returned by readFrom has both listeners null until they are set; its
     * evictions then delete files without telling anyone.
     */
    transient AudioCacheContract.StatusListener statusListener;
    transient DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The file must hold one serialized AudioCacheMap, as writeTo leaves it; a wrong class or
     * unreadable content ends as an IOException.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    public synchronized void writeTo(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gives a fresh entry with an empty key that belongs to no map, so changing
        // it has no effect here.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.ItemStatus status) {
        item(key).status = status;
        // The listener runs on the caller's thread with this map locked, after the new status is
        // stored.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.ItemStatus status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The entry's file in the cache directory, or "" while it has no file name.
     */
    public synchronized String getPath(String key) {
        String name = getName(key);
        return name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The last segment of the key's path, made safe for a file name, with a number added while
     * a file or another entry already has that name.
     */
    public synchronized String createFileName(String key) {
        // Worked example: the key "music/song.mp3?x=1" loses its query, keeps "song.mp3" as its
        // last segment, and becomes "song-1.mp3", then "song-2.mp3", while the earlier names are
        // taken; "a b.mp3" becomes "a_b.mp3", and a key ending in "/" gives "track".
        String name = key.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        if (name.isEmpty()) name = "track";
        // A leading dot is not treated as an extension: ".mp3" has its dot at 0, so numbering
        // gives ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Both the disk and the other entries are checked, since an entry can own a name before
        // its file exists.
        for (int n = 1; new File(getDirectory(), candidate).exists() || isTaken(candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map, then the other. The added entries are the same CacheItem objects, so a
        // change made through either map shows in both.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                if (!items.containsKey(item.key)) items.put(item.key, item);
            }
        }
        // Merging can exceed capacity; trim then evicts the least recently used entries, which may
        // delete their files.
        trim();
    }

    private boolean isTaken(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) return true;
        }
        return false;
    }

    /**
     * The caller holds the lock. A new entry goes at the newest end, so trim evicts an older one
     * instead, unless capacity is 0: on EMPTY the new entry is dropped at once and the setter
     * writes to an entry no longer in the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<CacheItem> eldest = items.values().iterator();
        // Walks from the least recently used end until the size is within capacity; capacity 2
        // with three entries removes only the eldest.
        while (items.size() > capacity) {
            CacheItem item = eldest.next();
            eldest.remove();
            // An entry without a complete file or without a file name has nothing on disk to
            // delete.
            if (!item.cached || item.fileName.isEmpty()) continue;
            File file = new File(getDirectory(), item.fileName);
            // Counts as deleted when the file is gone either way, so an already missing file still
            // reports true.
            boolean deleted = file.delete() || !file.exists();
            if (deleteListener != null) deleteListener.onFileDeleted(item.key, file.getPath(), deleted);
        }
    }
}
