/*
 * Tests how the service saves, loads and merges cache map files in app storage. It also checks
 * that a download finishing after a cache switch is written to the file it started under. Each
 * test starts its own service through AppHost and reads the recorded broadcast suffixes.
 */
package com.oblavan.ahmad;

import static com.oblavan.ahmad.AudioCacheServiceTest.BROADCAST;
import static com.oblavan.ahmad.AudioCacheServiceTest.EXTRA;
import static com.oblavan.ahmad.AudioCacheServiceTest.actions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered when the test instance is made, before any service starts, so the first ERROR
     * after selectCache is caught.
     */
    private final List<Intent> received = AppHost.listen(null, BROADCAST, "SAVED", "LOADED", "ERROR", "DOWNLOADED");

    @Test
    public void savedCacheFileLoadsInFreshServiceAndMerges() throws IOException, InterruptedException {
        AudioCacheService first = AppHost.startCacheService();
        AppHost.bind(first).selectCache("mine", false);
        AppHost.runStartedServices(first);
        assertEquals(Arrays.asList("ERROR"), actions(received, BROADCAST)); // no such file yet

        first.setItemFlag("song", true);
        Intent save = new Intent("com.oblavan.ahmad.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "mine");
        // The save is started directly, so the change below can land while its work may still be
        // running.
        first.onStartCommand(save, 0, 2);
        Thread.sleep(5);
        first.setItemProgressStatus("song", 30, CacheItem.ItemStatus.READY); // while the save runs
        AppHost.runStartedServices(first);
        // The expected list below shows this ONLY_IF_CHANGED save still sending SAVED after the
        // change made during the first save.
        app.startService(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        AppHost.runStartedServices(first);
        first.onDestroy();
        AudioCacheService.registerCacheMap("mine", null); // as in a new process

        AudioCacheService second = AppHost.bind(AppHost.startCacheService());
        app.startService(new Intent("com.oblavan.ahmad.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "mine"));
        AppHost.runStartedServices(second);
        // Order: ERROR from the missing file, one SAVED per save intent, then LOADED in the new
        // service.
        assertEquals(Arrays.asList("ERROR", "SAVED", "SAVED", "LOADED"), actions(received, BROADCAST));
        assertTrue(second.hasCachedFile("song"));
        // Progress 30 comes back, so the loaded file holds the change made during the first save.
        assertEquals(30, second.getItem("song").progress);

        // A loaded file merged into the current map, then dropped
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setCached("other", true);
        other.writeTo(app.getFileStreamPath("other"));
        // The loader runs on its own; MERGE_AND_DELETE adds the file's entries to the current map
        // and removes the file, as the checks below show.
        AppHost.runService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(second.hasCachedFile("other") && second.hasCachedFile("song"));
        assertFalse(app.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsRecordedInItsOwnFile() throws IOException {
        File source = new File(app.getCacheDir(), "song.mp3");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // A file: URI keeps the download local, without the HTTP server.
        String key = source.toURI().toString();

        AudioCacheService service = AppHost.bind(AppHost.startCacheService());
        service.selectCache("a", false);
        assertTrue(service.download(key));
        // The switch happens after the download is queued but before it runs.
        service.selectCache("b", false);
        AppHost.runStartedServices(service);

        AudioCacheMap a = AudioCacheMap.readFrom(app.getFileStreamPath("a"));
        assertTrue(a.isCached(key));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, a.getItem(key).status);
        assertEquals(3, new File(a.getPath(key)).length());
        assertTrue(actions(received, BROADCAST).contains("DOWNLOADED"));
        // The item lands in cache a only; the current map, b, never gets it.
        assertFalse(service.hasItem(key));
    }
}
