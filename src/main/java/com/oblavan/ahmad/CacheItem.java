/*
 * A serializable value held in an AudioCacheMap, whose methods read and set these public fields
 * directly under the map's lock.
 */
package com.oblavan.ahmad;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the track's URI (its key), the name of its file in the cache
 * directory, whether that file holds the whole track, the download progress and the status.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    /**
     * Empty means no file yet; the map then gives an empty path and trim deletes nothing.
     */
    public String fileName = "";
    public boolean cached;
    public int progress;
    public ItemStatus status = ItemStatus.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Stands for an absent entry, so callers never get null.
     */
    public static CacheItem empty() {
        // A new instance on each call, so changes to it reach no map.
        return new CacheItem("");
    }
}
