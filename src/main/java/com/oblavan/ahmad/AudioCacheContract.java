/*
 * Declares the calls a bound client makes on the audio cache: starting or queueing downloads by
 * key, deleting entries, reading an entry's file and state, and setting its flag, progress and
 * status. A listener can be registered for status changes. Keys are the tracks' URIs, as in
 * AudioCacheMap.
 */
package com.oblavan.ahmad;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through its ServiceBinder) can call.
 */
public interface AudioCacheContract {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.ItemStatus status);
    }

    boolean download(String key);
    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteFromCache(String key);

    String getCacheDirectory();
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean hasCachedFile(String key);
    String getFilePath(String key);
    String getItemName(String key);

    void setItemFlag(String key, boolean downloaded);
    void setItemProgress(String key, int progress);
    void setItemStatus(String key, CacheItem.ItemStatus status);
    void setItemProgressStatus(String key, int progress, CacheItem.ItemStatus status);

    /**
     * Tells the listener of each status change on the current cache map, after its broadcast.
     */
    void setStatusListener(StatusListener listener);
}
