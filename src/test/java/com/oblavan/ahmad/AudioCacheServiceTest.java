/*
 * Tests AudioCacheService end to end against a local HTTP server, driving it through AppHost. Each
 * test starts and binds a fresh service, sends intents or calls the bound instance, and drains
 * started services and the main looper. It then checks files on disk, item status and the
 * broadcast suffixes recorded in received, which setUp registers before the service starts.
 */
package com.oblavan.ahmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra prefixes of the service's broadcasts; actions strips BROADCAST so tests
     * compare bare suffixes.
     */
    static final String BROADCAST = "com.oblavan.ahmad.AudioCache.broadcast.";
    static final String EXTRA = "com.oblavan.ahmad.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every served .mp3 body is this array, so downloaded files are compared byte for byte against
     * it.
     */
    private final byte[] audio = new byte[150_000];
    private HttpServer server;
    private List<Intent> received;
    private AudioCacheService service, bound;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(audio, (byte) 7);
        // .mp3 paths answer audio, others an HTML page; paths under /missing answer 404.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? audio : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // A 404 still carries a full body, so a /missing download fails on the status alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Registered before the service starts, so broadcasts from START are recorded too.
        received = AppHost.listen(null, BROADCAST, AppHost.CACHE_BROADCASTS);
        service = AppHost.startCacheService();
        bound = AppHost.bind(service);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    static List<String> actions(List<Intent> received, String prefix) {
        // Cuts the shared prefix, so BROADCAST + "ERROR" becomes "ERROR".
        return received.stream().map(i -> i.getAction().substring(prefix.length())).collect(Collectors.toList());
    }

    private Intent cacheAction(String action, String key) {
        return new Intent("com.oblavan.ahmad.AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key);
    }

    /** An entry of the current map marked cached, whose file (or folder) is made in the cache directory. */
    private File cachedEntry(String key, String fileName, boolean asFolder) throws IOException {
        File file = new File(bound.getCacheDirectory(), fileName);
        // A non-empty folder is made so that a later delete of this entry fails, which the
        // capacity test checks.
        if (asFolder) {
            assertTrue(new File(file, "inner").mkdirs());
        } else {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), audio);
        }
        // The file name is set through the service's package-level cache map, while the cached
        // flag is set through the bound instance.
        service.cache.setFileName(key, fileName);
        bound.setItemFlag(key, true);
        return file;
    }

    @Test
    public void downloadFetchesTrackIntoCacheAndAutoplays() throws IOException {
        bound.selectCache("songs", false);
        String key = url("/song.mp3");
        // The service fires this broadcast when AUTOPLAY is set; the check below looks for its
        // action among the sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheAction("DOWNLOAD", key).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        AppHost.runStartedServices(service);

        String path = bound.getFilePath(key);
        assertTrue(path.startsWith(bound.getCacheDirectory()));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(bound.hasCachedFile(key));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, bound.getItem(key).status);
        assertTrue(actions(received, BROADCAST).contains("DOWNLOADED"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // The last task's end saves the current cache file.
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("songs")).isCached(key));

        received.clear();
        // A second request for a cached key reports it without downloading and ends the foreground
        // state.
        assertTrue(bound.download(key));
        AppHost.runStartedServices(service);
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions(received, BROADCAST));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsThatDoNotFinishLeaveNoFile() {
        // One URL answers an HTML page and one answers 404; both must end in ERROR with no file
        // left behind.
        for (String key : new String[] {url("/page"), url("/missing/song.mp3")}) {
            received.clear();
            assertTrue(bound.download(key));
            AppHost.runStartedServices(service);
            assertEquals(CacheItem.ItemStatus.ERROR, bound.getItem(key).status);
            assertTrue(actions(received, BROADCAST).contains("ERROR"));
            assertFalse(new File(bound.getFilePath(key)).exists());
        }
        // The last broadcast, from the 404 case, carries the HTTP status text in its FILE extra.
        assertEquals("HTTP 404", received.get(received.size() - 1).getStringExtra(EXTRA + "FILE"));

        // A downloader stopped on the way
        String key = url("/stopped.mp3");
        assertTrue(bound.download(key));
        // The queued downloader request is taken off the queue by hand instead of being drained.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = AppHost.runService(FileDownloader.class);
        // runService with no intents creates and destroys the downloader; handling the request
        // afterwards stops it mid-way, and the item must end CANCELLED.
        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.ItemStatus.CANCELLED, bound.getItem(key).status);
        assertFalse(new File(bound.getFilePath(key)).exists());

        // With storage unmounted, download refuses at once and returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(bound.download(url("/other.mp3")));
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException {
        File file = cachedEntry("song", "song.mp3", false);
        app.startService(cacheAction("DELETE", "song"));
        AppHost.runStartedServices(service);

        assertFalse(file.exists());
        assertFalse(bound.hasCachedFile("song"));
        assertEquals(CacheItem.ItemStatus.READY, bound.getItem("song").status);
        assertTrue(actions(received, BROADCAST).contains("DELETED"));
        // Deleting a key that never had a file returns false.
        assertFalse(bound.deleteFromCache("never-cached"));
    }

    @Test
    public void boundClientSetsAndReadsItemsAndHearsStatusChanges() {
        List<String> heard = new ArrayList<>();
        // Status changes reach this listener as well as the STATUS_CHANGE broadcast read from
        // received below.
        bound.setStatusListener((key, status) -> heard.add(key + " " + status));
        bound.setItemProgressStatus("song", 40, CacheItem.ItemStatus.QUEUED);
        // Idling delivers the queued local broadcast and any posted listener call before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(bound.hasItem("song"));
        assertEquals(40, bound.getItem("song").progress);
        assertEquals(CacheItem.ItemStatus.QUEUED, bound.getItem("song").status);
        assertEquals(Arrays.asList("song QUEUED"), heard);
        Intent change = received.get(0);
        assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("song", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsedAndItsFile() throws IOException {
        // Eviction order: after getItem touches first, second is least recently used. Adding
        // defaultCacheSize() - 1 more keys makes one entry too many, so second is dropped, and its
        // folder fails to delete, giving ERROR.
        File first = cachedEntry("first", "first.mp3", false);
        File second = cachedEntry("second", "second.mp3", true);
        bound.getItem("first");
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            bound.setItemFlag("key" + i, false);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bound.hasItem("second"));
        assertTrue(first.exists());
        Intent error = received.get(received.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals(app.getString(R.string.unable_to_delete_file, second.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // One more key pushes out the next oldest entry, first, whose plain file deletes and gives
        // DELETED.
        bound.setItemFlag("one-more", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.exists());
        assertEquals(BROADCAST + "DELETED", received.get(received.size() - 1).getAction());
    }
}
