/*
 * Keeps one in-memory audio cache map as the current one and drives worker services that download,
 * save and load cache files, learning their results through receivers on the local broadcast
 * manager. Requests come as intents in onStartCommand or as direct calls through the binder.
 * enqueueDownload marks an item QUEUED, raises activeTaskCount and shows the foreground
 * notification; the downloader receiver then moves the item to DOWNLOADING, DOWNLOADED, CANCELLED
 * or ERROR and rebroadcasts under the AudioCache prefix. When the last counted download ends, the
 * current map is saved if lastChangeTime is newer than lastSaveTime, and the service leaves the
 * foreground. Maps reach the save and load services through the static cacheRegistry, while
 * savingFileName and loadingFileName block a repeat request for the same name.
 */
package com.oblavan.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheContract {
    /**
     * Used both for the channel created in onCreate and by getNotificationBuilder; on Android O
     * and later a notification posts only to a channel that exists, so the two must match.
     */
    private static final String CHANNEL_ID = "audio_cache";

    // In-memory cache maps, keyed by their cache file name
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Like the three receivers below, this is created and registered in onCreate only while the
     * field is null, and is unregistered and set to null in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each holds the name of the file a save or load is running for, or is empty when none is.
     * startSaver and startLoader refuse a second request for the same name, and the receivers
     * ignore results whose FILENAME differs.
     */
    private String savingFileName, loadingFileName;
    /**
     * Set in onCreate, and every registration and broadcast goes through it, so nothing here can
     * broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Empty until selectCache sets it. enqueueDownload stamps it on each request as
     * AUDIO_CACHE_FILENAME, which is how downloader replies are matched to the map in use.
     */
    String currentFileName = ""; // Also the key in the cache registry

    /**
     * Each path that ends a counted download clamps the count at zero; on reaching zero it saves
     * the current map if it has changes and leaves the foreground.
     */
    private int activeTaskCount; // Incremented per download request, decremented as downloads finish

    private String pendingLoadName = ""; // Stores a filename to be loaded when saving finishes

    // A status listener for forwarding cache status changes
    private AudioCacheContract.StatusListener statusForwarder = new AudioCacheContract.StatusListener() {
        // Carries the status as its enum name under STATUS and the file under FILE, with
        // CATEGORY_DEFAULT like every broadcast sent here.
        @Override
        public final void onStatusChanged(String fileName, CacheItem.ItemStatus status) {
            // hasUnsavedChanges compares this stamp with lastSaveTime, so any status change
            // reported by the map marks it as needing a save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.oblavan.ahmad.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.oblavan.ahmad.extra.STATUS", status.name());
            intent.putExtra("com.oblavan.ahmad.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);

            // Called after the local broadcast; it is null until setStatusListener is called.
            if (externalStatusListener != null) externalStatusListener.onStatusChanged(fileName, status);
        }
    };
    /**
     * Only one external listener is held, and each setStatusListener call replaces the previous
     * one.
     */
    private AudioCacheContract.StatusListener externalStatusListener;

    /**
     * Keys of downloads this service is tracking. The set is null rather than empty when nothing
     * is pending: every removal path sets it back to null once it empties, and isPendingDownload
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Attached to every map the service makes current, so a deletion reported by a map becomes a
     * DELETED broadcast, or an ERROR broadcast whose message names the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, file, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, file);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
        }
    };

    /**
     * All three are in milliseconds from currentTimeMillis. lastSaveTime takes saveStartTime only
     * when SAVED arrives. For example, a save starts at 1000, a change comes at 1500 and SAVED
     * arrives at 2000: lastSaveTime becomes 1000, which is below 1500, so the map still counts as
     * changed.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    /**
     * The field initializer gives the service a usable map before onCreate runs; onCreate replaces
     * it only if it is null or EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come before the receivers below, since they all register with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one is low importance, with
        // no badge, lights or vibration, and is hidden on the lock screen, so progress updates
        // stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the statusListener assignment below never lands on a null map or on the
        // shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // From here on, status changes reported by the map reach statusForwarder and become
        // broadcasts.
        cache.statusListener = statusForwarder;

        if (downloaderReceiver == null) {
            // An intent that carries a category matches only filters that list that category. Each
            // filter here adds CATEGORY_DEFAULT, and the broadcasts this class sends add it too.
            IntentFilter intentFilter = new IntentFilter("com.oblavan.ahmad.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.oblavan.ahmad.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.oblavan.ahmad.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.oblavan.ahmad.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.oblavan.ahmad.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.oblavan.ahmad.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.oblavan.ahmad.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.oblavan.ahmad.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty name means no save is running, so startSaver accepts the next request.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.oblavan.ahmad.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.oblavan.ahmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.oblavan.ahmad.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.oblavan.ahmad.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty name means no load is running, so startLoader accepts the next request.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Carries results for downloads that were handed to the updater because they belonged
            // to a cache file other than the current one.
            IntentFilter intentFilter = new IntentFilter("com.oblavan.ahmad.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.oblavan.ahmad.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.oblavan.ahmad.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Dispatches on the action string. START and SET_ITEM do nothing here beyond bringing the
        // service up.
        if (action.equals("com.oblavan.ahmad.AudioCache.action.START")) {
        } else if (action.equals("com.oblavan.ahmad.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a change is newer than the start of
            // the last confirmed save. An empty FILENAME falls back to currentFileName; if that is
            // empty too, startSaver does nothing.
            if (!intent.getBooleanExtra("com.oblavan.ahmad.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                // Saves changes
                saveCache(key);
            }
        } else if (action.equals("com.oblavan.ahmad.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFileName as SAVE_CACHE does. startLoader ignores an empty name
            // and a name that is already loading.
            String key = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            startLoader(key);
        } else if (action.equals("com.oblavan.ahmad.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.oblavan.ahmad.AudioCache.action.DOWNLOAD")) {
            // Extras map one to one onto enqueueDownload's parameters. OVERWRITE defaults to
            // false, so an item that is cached and still on disk is reported as ALREADY_IN_CACHE
            // rather than fetched again.
            enqueueDownload(intent.getStringExtra("com.oblavan.ahmad.extra.FROM_URI"), intent.getBooleanExtra("com.oblavan.ahmad.extra.OVERWRITE", false), intent.getBooleanExtra("com.oblavan.ahmad.extra.AUTOPLAY", false), intent.getParcelableExtra("com.oblavan.ahmad.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.oblavan.ahmad.AudioCache.action.DELETE")) {
            // The URI extra is the cache key; deleteFromCache removes the cached file for it, not
            // the item itself.
            deleteFromCache(intent.getStringExtra("com.oblavan.ahmad.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void showForegroundNotification(Notification notification) {
        // Raised on every call, even while the service is already in the foreground, so each
        // download started has one matching decrement.
        ++activeTaskCount;
        // Calling startForeground again with the same id replaces the notification. The PROGRESS
        // branch posts under this id too, so progress updates reuse this notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save below, so no further result broadcasts reach
        // this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save only if there are changes since the last confirmed save. Its SAVED result
        // is not received here, because the saver receiver is already gone.
        saveCurrentIfChanged();

        // A map may remain in the static cacheRegistry, so its listeners are cleared to keep it
        // from calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder around this service, through which clients call
        // the public methods below directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    static int defaultCacheSize() {
        // The size argument passed to each AudioCacheMap this service creates.
        return 1024;
    }

    // Broadcasts

    final void broadcastDownloaded(String key, String path) {
        // FROM_URI holds the cache key, which is the source URI, and TO_PATH holds the local file
        // path. DOWNLOADING and DELETED use the same pair.
        Intent local = new Intent();
        local.setAction("com.oblavan.ahmad.AudioCache.broadcast.DOWNLOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.oblavan.ahmad.extra.FROM_URI", key);
        local.putExtra("com.oblavan.ahmad.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(local);
    }
    private void broadcastAlreadyInCache(String key, String path) {
        // Sent only by enqueueDownload when the file already exists and overwrite is off; no
        // download starts and activeTaskCount is unchanged.
        Intent local = new Intent();
        local.setAction("com.oblavan.ahmad.AudioCache.broadcast.ALREADY_IN_CACHE");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.oblavan.ahmad.extra.FROM_URI", key);
        local.putExtra("com.oblavan.ahmad.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(local);
    }
    final void broadcastLoaded(String fileName) {
        Intent local = new Intent();
        local.setAction("com.oblavan.ahmad.AudioCache.broadcast.LOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.oblavan.ahmad.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(local);
    }
    final void broadcastCancelled(String fileName) {
        Intent local = new Intent();
        local.setAction("com.oblavan.ahmad.AudioCache.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.oblavan.ahmad.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(local);
    }
    final void broadcastDeleted(String key, String path) {
        Intent local = new Intent();
        local.setAction("com.oblavan.ahmad.AudioCache.broadcast.DELETED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.oblavan.ahmad.extra.FROM_URI", key);
        local.putExtra("com.oblavan.ahmad.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(local);
    }
    final void broadcastError() {
        // Generic error with an empty FILE extra, used when no message or key is available.
        Intent local = new Intent();
        local.setAction("com.oblavan.ahmad.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.oblavan.ahmad.extra.FILE", "");
        broadcastManager.sendBroadcast(local);
    }
    final void broadcastErrorMessage(String key, String message) {
        // Used for failed deletions, with the key under FILE and a localized message under
        // ERROR_MESSAGE.
        Intent local = new Intent();
        local.setAction("com.oblavan.ahmad.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.oblavan.ahmad.extra.ERROR_MESSAGE", message);
        local.putExtra("com.oblavan.ahmad.extra.FILE", key);
        broadcastManager.sendBroadcast(local);
    }

    // Receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Echoes the currentFileName that enqueueDownload stamped on the request, so it may
            // differ from the current name if another cache was selected since.
            String cacheFileName = intent.getStringExtra("com.oblavan.ahmad.extra.AUDIO_CACHE_FILENAME");

            // Whether the download was requested for the cache file in use
            boolean isCurrent = null != cacheFileName && cacheFileName.equals(currentFileName);

            // A DOWNLOADING event counts only when the request came from the current file or the
            // key is already in this map. The key is recorded as pending so the later DOWNLOADED,
            // CANCELLED and ERROR branches treat it as this service's download.
            if ("com.oblavan.ahmad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.oblavan.ahmad.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    String path = intent.getStringExtra("com.oblavan.ahmad.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingDownload(key);

                    Intent local = new Intent();
                    local.setAction("com.oblavan.ahmad.AudioCache.broadcast.DOWNLOADING");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.oblavan.ahmad.extra.FROM_URI", key);
                    local.putExtra("com.oblavan.ahmad.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(local);
                }
            }

            if ("com.oblavan.ahmad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.oblavan.ahmad.extra.FROM_URI");
                // An event without a key cannot be matched to any item, so it is dropped.
                if (key == null || key.length() == 0) return;

                if (isCurrent || cache.contains(key)) {
                    String downloadPath = intent.getStringExtra("com.oblavan.ahmad.extra.TO_PATH");
                    // The cached flag is set first, then the status, and the DOWNLOADED status
                    // reaches statusForwarder, which also stamps lastChangeTime.
                    cache.setCached(key, true);
                    cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("com.oblavan.ahmad.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.oblavan.ahmad.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A cancelled PendingIntent only skips autoplay; the cache update and
                            // broadcasts below still run.
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // This is read before the key leaves pendingDownloads, since afterwards
                    // isPendingDownload would return false.
                    boolean wasPending = isCurrent || isPendingDownload(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, downloadPath);
                    // Only tracked downloads lower the count. With two downloads enqueued the
                    // count is 2: the first DOWNLOADED brings it to 1 with no further effect, and
                    // the second brings it to 0, which triggers the save and stopForeground.
                    if (wasPending) {
                        --activeTaskCount;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This also runs when the block above ran because the key was in this map, so a
                // key present in both the current map and the requesting file is updated in both.
                if (!isCurrent) {
                    // The download belongs to another cache file; let the updater record it there
                    String downloadPath = intent.getStringExtra("com.oblavan.ahmad.extra.TO_PATH");
                    // The updater needs both the target file name and the downloaded path; without
                    // either, nothing is recorded for the other file.
                    if (cacheFileName != null && !cacheFileName.isEmpty() && downloadPath != null && !downloadPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.oblavan.ahmad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied, so flags such as AUTOPLAY
                            // and AUTOPLAY_INTENT travel with the request; KEY and PATH are then
                            // set under the names the updater reads.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.oblavan.ahmad.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updaterIntent.putExtra("com.oblavan.ahmad.extra.KEY", key);
                        updaterIntent.putExtra("com.oblavan.ahmad.extra.PATH", downloadPath);
                        // ContextCompat uses startForegroundService on API 26 and later and
                        // startService on older versions.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            if ("com.oblavan.ahmad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.oblavan.ahmad.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                // Progress for requests from other files, for keys not in this map, is not shown.
                if (!isCurrent && !cache.contains(key)) return;

                // Both values default to 0 when the extra is absent.
                long progressBytes = intent.getLongExtra("com.oblavan.ahmad.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.oblavan.ahmad.extra.TOTAL_BYTES", 0);

                String path = intent.getStringExtra("com.oblavan.ahmad.extra.TO_PATH");
                String fileName = "";
                if (path != null) {
                    // Takes the text after the last separator as the label, for example a path
                    // ending in "/audio/a.mp3" gives "a.mp3". A backslash is looked for only when
                    // there is no slash, and a path with neither is used whole.
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        fileName = path.substring(pos + 1);
                    } else {
                        fileName = path;
                    }
                }
                // Byte counts are cast to int for setProgress. When TOTAL_BYTES is absent both
                // values are 0, and setProgress(0, 0, false) removes the progress bar.
                Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            if ("com.oblavan.ahmad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.oblavan.ahmad.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!isCurrent && !cache.contains(key)) return;

                // The status is set for any matching key, even one this service is not counting.
                cache.setStatus(key, CacheItem.ItemStatus.CANCELLED);

                // The count is lowered only for the current file or a tracked key, so an untracked
                // cancellation does not end the foreground state early.
                if (!isCurrent && !isPendingDownload(key)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                --activeTaskCount;
                if (activeTaskCount <= 0) {
                    activeTaskCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
                return;
            }

            if ("com.oblavan.ahmad.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.oblavan.ahmad.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!isCurrent && !cache.contains(key)) return;

                cache.setStatus(key, CacheItem.ItemStatus.ERROR);

                String message = intent.getStringExtra("com.oblavan.ahmad.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE is sent on in its own ERROR broadcast; otherwise the
                // generic broadcastError is used.
                if (message != null && message.length() > 0) {
                    Intent local = new Intent();
                    local.setAction("com.oblavan.ahmad.AudioCache.broadcast.ERROR");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.oblavan.ahmad.extra.FILE", message);
                    broadcastManager.sendBroadcast(local);
                } else {
                    broadcastError();
                }

                // As with CANCELLED, the count is lowered only for the current file or a tracked
                // key.
                if (!isCurrent && !isPendingDownload(key)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                --activeTaskCount;
                if (activeTaskCount <= 0) {
                    activeTaskCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean mergeAndDelete;

            String action = intent.getAction();

            if ("com.oblavan.ahmad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) return;

                // With MERGE_AND_DELETE set, the loaded file is folded into the current cache and
                // then removed, instead of being selected.
                mergeAndDelete = intent.getBooleanExtra("com.oblavan.ahmad.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merging the current file into itself is refused.
                    if (fileName == null || fileName.length() == 0 || fileName.equals(currentFileName)) return;
                    AudioCacheMap cache = getRegisteredCacheMap(fileName);
                    // The loaded map must already be in the registry under its name; if it is
                    // absent, nothing is merged.
                    if (cache == null) return;

                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusForwarder;
                    if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                        // The current map is merged into the loaded map; the loaded map then
                        // becomes current under currentFileName.
                        cache.merge(AudioCacheService.this.cache);
                    }

                    AudioCacheService.this.cache = cache;
                    // Registered under the current name, so a later save of currentFileName writes
                    // the merged contents.
                    registerCacheMap(currentFileName, AudioCacheService.this.cache);

                    // The merged cache file is no longer needed
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                            // The outcome of deleting the merged-away file is not acted on.
                            @Override
                            public final void onDeleteFinished(boolean deleted) {
                            }
                        };

                        FileDeleteTask task = new FileDeleteTask(deleteCallback);
                        task.execute(path);
                    }

                    // Records notfound_ plus the merged name in this service's preferences.
                    markNotFound(AudioCacheService.this, fileName);
                    if (fileName != null && fileName.length() > 0) {
                        if (cacheRegistry != null) {
                            // The old name's registry entry goes away, so getRegisteredCacheMap
                            // returns null for it afterwards.
                            cacheRegistry.remove(fileName);
                        }
                    }

                    // Marks the merged map as changed, so hasUnsavedChanges is true until a later
                    // save is confirmed.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);

                    return;
                }

                // With no file in use yet, the loaded one becomes current.
                if (currentFileName != null && currentFileName.length() > 0 && !fileName.equals(currentFileName)) return;

                // If the name is not registered, selectCache installs an empty map and calls
                // startLoader. Because loadingFileName still equals this name at this point, that
                // call returns at once. If the name is registered, the current map is merged into
                // the registered one.
                selectCache(fileName, true);

                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(fileName);

                // Cleared only after selection, which is why the startLoader call inside
                // selectCache above was refused.
                loadingFileName = "";
                return;
            }
            if ("com.oblavan.ahmad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
                if (key == null) return;

                // Only a cancellation of the load in flight is reported; others are ignored.
                if (!key.equals(loadingFileName)) return;

                broadcastCancelled(key);

                loadingFileName = "";
            }
            if ("com.oblavan.ahmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.oblavan.ahmad.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing file in a merge request is only recorded in the preferences; no
                    // error is broadcast.
                    markNotFound(AudioCacheService.this, key);

                    return;
                }
                if (key == null) return;

                // For a direct load, an error is broadcast only when it concerns the load in
                // flight.
                if (!key.equals(loadingFileName)) return;

                broadcastError();
                loadingFileName = "";
            }
            if ("com.oblavan.ahmad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.oblavan.ahmad.extra.MERGE_AND_DELETE", false);
                // Errors in merge requests are not broadcast, and loadingFileName is left
                // unchanged.
                if (!mergeAndDelete) {
                    if (key == null || !key.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblavan.ahmad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
                // Results for names other than the save in flight are ignored, so an earlier
                // save's late result cannot clear savingFileName.
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Changes made after the save started are not counted as saved.
                lastSaveTime = saveStartTime;
                // Rebroadcast as AudioCache SAVED with the same FILENAME.
                Intent local = new Intent();
                local.setAction("com.oblavan.ahmad.AudioCache.broadcast.SAVED");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                local.putExtra("com.oblavan.ahmad.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(local);

                savingFileName = "";

                // Any load waiting in pendingLoadName is started now that the save is over; the
                // CANCELLED and ERROR branches do the same.
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }

                return;
            }

            if ("com.oblavan.ahmad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // lastSaveTime is left unchanged here, so the changes still count as unsaved.
                broadcastCancelled(fileName);

                savingFileName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }

                return;
            }

            if ("com.oblavan.ahmad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.oblavan.ahmad.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // As with a cancellation, lastSaveTime is untouched, so the next
                // saveCurrentIfChanged tries again.
                broadcastError();

                savingFileName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

          // The updater has written the download into another cache file. Autoplay is handled here
          // because the downloader's DOWNLOADED branch fires it only for current keys or keys in
          // this map.
          if ("com.oblavan.ahmad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
              String key = intent.getStringExtra("com.oblavan.ahmad.extra.KEY");

              if ((key == null) || key.isEmpty()) return;
              String path = intent.getStringExtra("com.oblavan.ahmad.extra.PATH");

              if (intent.getBooleanExtra("com.oblavan.ahmad.extra.AUTOPLAY", false)) {
                  PendingIntent pendingIntent = intent.getParcelableExtra("com.oblavan.ahmad.extra.AUTOPLAY_INTENT");
                  if (pendingIntent != null) {
                      try {
                          pendingIntent.send();
                      } catch (PendingIntent.CanceledException ignored) {
                      }
                  }
              }

              // A key still pending here was not in this map when DOWNLOADED arrived, since in
              // that case the DOWNLOADED branch would already have removed it and lowered the
              // count. Only then does this branch lower the count.
              if (isPendingDownload(key)) {
                  if (pendingDownloads != null) {
                      pendingDownloads.remove(key);
                      if (pendingDownloads.isEmpty()) {
                          pendingDownloads = null;
                      }
                  }

                  broadcastDownloaded(key, path);
                  --activeTaskCount;
                  if (activeTaskCount <= 0) {
                      activeTaskCount = 0;
                      saveCurrentIfChanged();
                      stopForeground(true);
                  }
              } else {
                  // The broadcast is sent in both cases, so listeners hear of downloads that
                  // finish for other files as well.
                  broadcastDownloaded(key, path);
              }
          } else if ("com.oblavan.ahmad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
              String key = intent.getStringExtra("com.oblavan.ahmad.extra.KEY");

              if ((key == null) || key.isEmpty()) return;

              // Failures report nothing here; they only release a tracked key from the count.
              if (isPendingDownload(key)) {
                  if (pendingDownloads != null) {
                      pendingDownloads.remove(key);
                      if (pendingDownloads.isEmpty()) {
                          pendingDownloads = null;
                      }
                  }

                  activeTaskCount--;
                  if (activeTaskCount <= 0) {
                      activeTaskCount = 0;
                      saveCurrentIfChanged();
                      stopForeground(true);
                  }
              }
          } else if ("com.oblavan.ahmad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
              String key = intent.getStringExtra("com.oblavan.ahmad.extra.KEY");

              if ((key == null) || key.isEmpty()) return;

              if (isPendingDownload(key)) {
                  if (pendingDownloads != null) {
                      pendingDownloads.remove(key);
                      if (pendingDownloads.isEmpty()) {
                          pendingDownloads = null;
                      }
                  }

                  activeTaskCount--;
                  if (activeTaskCount <= 0) {
                      activeTaskCount = 0;
                      saveCurrentIfChanged();
                      stopForeground(true);
                  }
              }
          }
        }
    }

    // Saving and loading

    final void saveCache(String fileName) {
        // Saves the current map under whatever name is given, not necessarily currentFileName.
        startSaver(fileName, cache);
    }
    private void saveCurrentIfChanged() {
        // Compares lastChangeTime with lastSaveTime; with no change since the start of the last
        // confirmed save, nothing starts.
        if (!hasUnsavedChanges()) return;
        startSaver(currentFileName, cache);
    }

    private void startSaver(String key, AudioCacheMap mapToSave) {
        // A null or empty key or a missing map silently does nothing.
        if (null == key || key.length() < 1 || mapToSave == null) return;
        // A save already running for the same name blocks another one.
        if (key.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map is registered first under that name.
        registerCacheMap(key, mapToSave);
        intent.putExtra("com.oblavan.ahmad.extra.FILENAME", key);
        savingFileName = key;
        // Recorded so the SAVED handler can move lastSaveTime to the moment the save began, not
        // the moment it ended.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    final void startLoader(String fileName) {
        if (null == fileName || fileName.length() < 1) return;
        if (fileName.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.oblavan.ahmad.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // Started with plain startService, unlike the saver, which is started as a foreground
        // service.
        startService(intent);
        // Starting the load directly makes a pending entry for the same name redundant, so it is
        // cleared.
        if (fileName.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    // Flags a cache file name as not found in the preferences
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() < 1) return;

        // Uses a preferences file named after this class's simple name, private to the app.
        SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (null == preferences) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (null == editor) return;
        editor.putBoolean("notfound_" + fileName, true);
        // apply writes asynchronously, so the flag may not be on disk when this method returns.
        editor.apply();
    }

    // Cache maps

    // A null map removes the entry
    public static void registerCacheMap(String key, AudioCacheMap mapToSave) {
        if (null == key || key.length() < 1) return;
        // Created on first registration.
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheRegistry == null) return;

        if (mapToSave != null) {
            cacheRegistry.put(key, mapToSave);
        } else {
            cacheRegistry.remove(key);
        }
    }

    public static AudioCacheMap getRegisteredCacheMap(String fileName) {
        // Returns null for an empty name, for a registry not yet created, and for an unregistered
        // name alike.
        if (null == fileName || fileName.length() < 1) return null;
        if (cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    final void selectCache(String key, boolean saveCurrent) {
        // Two cases. If the name is not registered, the current map is dropped without merging and
        // a fresh empty map is registered and loaded. If it is registered, that map becomes
        // current, with the old current map merged into it when saveCurrent is set.
        AudioCacheMap mapToLoad = getRegisteredCacheMap(key);
        if (mapToLoad == null) { // Not loaded yet
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cache.statusListener = statusForwarder;
            registerCacheMap(key, cache);
            startLoader(key);
        } else {
            // Listeners are attached again because onDestroy clears them on maps that may still
            // sit in the registry.
            mapToLoad.deleteListener = deleteListener;
            mapToLoad.statusListener = statusForwarder;
            if (saveCurrent && cache != null && mapToLoad != cache) {
                mapToLoad.merge(cache);
            }
            cache = mapToLoad;
        }

        // Set in both cases, so later downloads are stamped with the new name even before the load
        // finishes.
        currentFileName = key;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change stamped in the same millisecond that a save started does
        // not count as unsaved.
        return (lastChangeTime > lastSaveTime);
    }

    // Downloads

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet keeps duplicates out, so adding a key twice still needs only one removal.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused; callers change its content text on each use, so the last value
        // set stays on the shared builder.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle(getString(R.string.status_downloading))              .setCategory(NotificationCompat.CATEGORY_SERVICE)              .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean download(String key) {
        // Same as a request with overwrite, autoplay and the autoplay intent all off.
        return (enqueueDownload(key, false, false, null));
    }

    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a key already pending reports success without raising the count
        // again.
        if (isPendingDownload(key)) return true;

        // Check if there is a map and that URI is not NULL
        if (null == cache || null == key || key.length() <= 0) return false;

        // A cached flag counts only if the file still exists on disk; otherwise the item is
        // downloaded again.
        if (!overwrite && cache.isCached(key)) {
            String path = cache.getPath(key);
            if (new File(path).exists()) {
                cache.setStatus(key, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // Returns false before any notification or count change when storage is unavailable.
        if (!StorageChecker.isAvailable()) return false;

        // Each call that starts a download adds one to activeTaskCount here.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        // The QUEUED status reaches statusForwarder, which also marks the map as changed.
        cache.setStatus(key, CacheItem.ItemStatus.QUEUED);

        File directory = new File(cache.getDirectory());
        // The result of mkdirs is not checked; the downloader gets the path either way.
        directory.mkdirs();

        String path = cache.createFileName(key);

        // The generated name is stored before the request is built, so getPath below returns the
        // new target path.
        cache.setFileName(key, path);

        Intent fileDownload = new Intent(this, FileDownloader.class);
        fileDownload.putExtra("com.oblavan.ahmad.extra.FROM_URI", key);
        fileDownload.putExtra("com.oblavan.ahmad.extra.TO_PATH", cache.getPath(key));
        fileDownload.putExtra("com.oblavan.ahmad.extra.ACCEPT_HEADER", "audio/*");
        fileDownload.putExtra("com.oblavan.ahmad.extra.AUTOPLAY", autoplay);
        // The downloader echoes this name back, which lets FileDownloaderReceiver tell current
        // requests from ones for other files.
        fileDownload.putExtra("com.oblavan.ahmad.extra.AUDIO_CACHE_FILENAME", currentFileName);
        fileDownload.putExtra("com.oblavan.ahmad.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            fileDownload.putExtra("com.oblavan.ahmad.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        fileDownload.putExtra("com.oblavan.ahmad.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        fileDownload.putStringArrayListExtra("com.oblavan.ahmad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(fileDownload);

        // Added after the service start, so the key is tracked from here until DOWNLOADED,
        // CANCELLED or ERROR removes it.
        addPendingDownload(key);

        return (true);
    }

    public final boolean deleteFromCache(String key) {
        // Returns false when there is no map, when the key is empty, when storage is unavailable,
        // or when nothing is cached for the key.
        if ((null == cache) || (null == key || key.length() <= 0)) return false;
        if (!StorageChecker.isAvailable()) return false;

        if (!cache.isCached(key)) return false;

        final String path = cache.getPath(key);
        // A cached item with no path reports success with no change.
        if ((path == null) || path.isEmpty()) return true;

        File file = new File(path);
        if (file.exists()) {
            FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                    if (!deleted) {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    } else {
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.ItemStatus.READY);

                        broadcastDeleted(key, path);
                    }
                }
            };
            FileDeleteTask task = new FileDeleteTask(deleteCallback);
            task.execute(path);
        } else {
            // A file already gone from disk just clears the flags, with no DELETED broadcast.
            cache.setCached(key, false);
            cache.setStatus(key, CacheItem.ItemStatus.READY);
        }
        // True means a deletion was started or no file was left to delete, not that the file is
        // gone yet.
        return true;
    }

    public final String getCacheDirectory() {
        // These accessors fall back to empty values when the map is null, as it is after
        // onDestroy.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }
    public final boolean hasCachedFile(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Setters do nothing when there is no map; otherwise they act on the current map, whose status
     * changes reach statusForwarder.
     */
    public final void setItemFlag(String key, boolean downloaded) {
        if (cache != null) {
            cache.setCached(key, downloaded);
        }
    }
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
    public final void setItemProgressStatus(String key, int progress, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getItemName(String key) {
        if (cache != null) {
            return cache.getName(key);
        }
        return "";
    }

    public final void setStatusListener(AudioCacheContract.StatusListener listener) {
        // Passing null removes the external listener, and statusForwarder then only broadcasts.
        externalStatusListener = listener;
    }
}
