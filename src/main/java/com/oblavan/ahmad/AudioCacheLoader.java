/*
 * Runs on an IntentService worker thread, one intent at a time. It deserializes a cache map from
 * the app's private files, hands it to AudioCacheService's registry and announces the outcome by
 * local broadcast, so only receivers in this process hear it. The action name ends in the result,
 * as in the action ending .broadcast.LOADED.
 */
package com.oblavan.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new AudioCacheMap, registers it under that name and
 * replies LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise. Each reply carries FILENAME and
 * echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread when the service is destroyed and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(file);
                // Checked after the read, so a map that finishes reading while the service is
                // being destroyed is dropped instead of registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(fileName, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent reply = new Intent("com.oblavan.ahmad.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.oblavan.ahmad.extra.FILENAME", fileName);
        // An absent flag reads as false; the loader never acts on it and only carries the
        // request's value back to the receiver.
        reply.putExtra("com.oblavan.ahmad.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.oblavan.ahmad.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
