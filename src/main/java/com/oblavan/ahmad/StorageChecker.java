/*
 * Holds one static check; the private constructor blocks instances, and each call rereads the
 * mount state, so a change shows at once.
 */
package com.oblavan.ahmad;

import android.os.Environment;

public final class StorageChecker {
    private StorageChecker() {
    }

    /**
     * True when external storage, where the cache directory lives, is mounted for reading and
     * writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
