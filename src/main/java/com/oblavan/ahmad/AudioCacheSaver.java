/*
 * Persists a registered cache map on an IntentService worker thread and reports by local
 * broadcast, the action name ending in the result. It runs as a foreground service from onCreate
 * on, so the notification is up before the first intent is handled; AudioCacheUpdater reuses
 * enterForeground for the same purpose.
 */
package com.oblavan.ahmad;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name and replies
 * SAVED, ERROR (no map, or the write failed) or CANCELLED (stopped first), each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * For a service started with startForegroundService: enters the foreground on the cache
     * service's notification channel before any work.
     */
    static void enterForeground(Service service) {
        // Both this service and AudioCacheUpdater post under NOTIFICATION_ID 1 on the channel
        // "audio_cache", so they share one notification slot.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String fileName = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCacheMap(fileName);
        String result = "ERROR";
        // The cancel test comes before the write; once writeTo starts, it runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // writeTo locks the map, so entries cannot change mid-write, and the file is
                // replaced whole.
                map.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent("com.oblavan.ahmad.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.oblavan.ahmad.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
