/*
 * Drives AudioCacheService under Robolectric for one download, the way Android would. It starts
 * and binds the service, picks a cache and queues DOWNLOAD. It then drains Robolectric's
 * started-service queue, sending intents for the cache service to the running instance and
 * creating, running and destroying any other service. Main-looper idles between steps deliver
 * local broadcasts and AsyncTask results. The other tests reuse these static helpers.
 */
package com.oblavan.ahmad;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. Robolectric is the app's host, and this class does the host's part, no more: it
 * starts AudioCacheService with START, binds it, selects a cache file and sends it DOWNLOAD for the
 * URL in -Durl, then runs each service that the app starts, with its intent, until none is left,
 * and delivers the local broadcasts. It prints each AudioCache broadcast and the cached file.
 *
 *   mvn -B -q test -Dtest=AppHost -Durl=http://127.0.0.1:8000/track.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Suffixes of the cache broadcast actions; listen joins each to the broadcast prefix, so a
     * name left out here is never received.
     */
    static final String[] CACHE_BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
            "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};

    @Test
    public void run() {
        String url = System.getProperty("url");
        assertNotNull("give the audio URL to fetch with -Durl=", url);
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the service starts, so no broadcast from START onward is missed.
        listen(intent -> System.out.println(intent.getAction() + " " + intent.getExtras()), "com.oblavan.ahmad.AudioCache.broadcast.", CACHE_BROADCASTS);

        AudioCacheService service = startCacheService();
        AudioCacheService bound = bind(service);
        bound.selectCache("audio_cache", true);
        app.startService(new Intent("com.oblavan.ahmad.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.oblavan.ahmad.extra.FROM_URI", url));
        // In Robolectric, startService only records the intent; nothing runs until this drains the
        // queue.
        runStartedServices(service);

        File file = new File(bound.getFilePath(url));
        System.out.println("cached file: " + file + " (" + file.length() + " bytes)");
    }

    /**
     * Creates AudioCacheService and sends it START, on a device whose external storage is mounted.
     */
    static AudioCacheService startCacheService() {
        // Set before the service is built, so its create and START both see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work of the app's AsyncTasks runs when it is asked for; results still come
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent start = new Intent("com.oblavan.ahmad.AudioCache.action.START");
        // Start id 1 goes to START; runStartedServices uses 2 for every later intent.
        return Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1).get();
    }

    @SuppressWarnings("unchecked")
    static AudioCacheService bind(AudioCacheService service) {
        // The cast relies on onBind returning a ServiceBinder of AudioCacheService; any other
        // binder fails here with ClassCastException.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(service, AudioCacheService.class))).getService();
    }

    /**
     * Runs each service started so far, and those they start, as Android would: the running
     * AudioCacheService gets its intents; any other is created, sent its intent, left to finish its
     * work and destroyed. The local broadcasts are delivered between services.
     */
    static void runStartedServices(AudioCacheService cacheService) {
        Application app = RuntimeEnvironment.getApplication();
        // Delivers broadcasts and posted results pending before the loop, which may themselves
        // start services.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is reread on each pass, so services started while an earlier intent was
        // handled run too; the loop ends only when none is queued.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            try {
                if (name.equals(AudioCacheService.class.getName())) {
                    // The running instance gets the intent directly, so its state carries across
                    // intents and no new service is created.
                    cacheService.onStartCommand(next, 0, 2);
                    shadowOf(Looper.getMainLooper()).idle();
                } else {
                    runService(Class.forName(name).asSubclass(Service.class), next);
                }
            } catch (ClassNotFoundException e) {
                // A started component whose class cannot be loaded stops the run with an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Creates the service, sends it the intents in order, waits for an IntentService's worker to
     * finish them, destroys the service and delivers the local broadcasts.
     */
    static <T extends Service> T runService(Class<T> type, Intent... intents) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        T service = controller.get();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count from 1 in intent order, as successive startService calls would give
            // them.
            service.onStartCommand(intents[i], 0, i + 1);
        }
        if (service instanceof IntentService) {
            // An IntentService queues onHandleIntent on its own worker looper, read from its
            // private field; idling that looper runs every queued intent before destroy.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        // Destroying before the main idle lets broadcasts and results sent from onDestroy be
        // delivered too.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    interface Receiver {
        void onReceive(Intent intent);
    }

    /**
     * Registers a local receiver for the actions prefix + each name; returns what it receives.
     */
    static List<Intent> listen(Receiver receiver, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(prefix + name);
        // Intents carrying the default category would not match a filter without it; intents with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // The receiver may be null when a caller wants only the returned list.
                if (receiver != null) receiver.onReceive(intent);
            }
        }, filter);
        return received;
    }
}
