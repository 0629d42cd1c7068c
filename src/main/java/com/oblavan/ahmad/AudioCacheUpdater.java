/*
 * Marks one download as complete in a persisted cache map on an IntentService worker thread,
 * running in the foreground like AudioCacheSaver. It prefers the in-memory map registered under
 * the file name, so that map's status listener and readers see the change at once, and it writes
 * the map back to the app's file. The reply passes the autoplay request on to its receiver.
 */
package com.oblavan.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME (its registered map, else the map
 * read from the file) that KEY is downloaded to PATH, writes the file and replies SAVED; ERROR or
 * CANCELLED otherwise. Each reply carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a reply.
        if (intent == null || !"com.oblavan.ahmad.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String fileName = intent.getStringExtra("com.oblavan.ahmad.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.oblavan.ahmad.extra.KEY");
        String path = intent.getStringExtra("com.oblavan.ahmad.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getRegisteredCacheMap(fileName);
            // With no registered map the file is read instead, and the change then reaches only
            // that file; a missing or unreadable file leaves the result ERROR.
            if (map == null) map = AudioCacheMap.readFrom(file);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Order is name, then cached flag, then status: once the entry reads as cached it
                // already has its file name, and the DOWNLOADED listener call sees both. Each
                // setter may create the entry, which can evict the least recently used one and
                // delete its file.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                // If this write fails, the map stays changed in memory while the reply says ERROR.
                map.writeTo(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent reply = new Intent("com.oblavan.ahmad.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.oblavan.ahmad.extra.KEY", key);
        reply.putExtra("com.oblavan.ahmad.extra.PATH", path);
        reply.putExtra("com.oblavan.ahmad.extra.AUTOPLAY", intent.getBooleanExtra("com.oblavan.ahmad.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra("com.oblavan.ahmad.extra.AUTOPLAY_INTENT");
        reply.putExtra("com.oblavan.ahmad.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
