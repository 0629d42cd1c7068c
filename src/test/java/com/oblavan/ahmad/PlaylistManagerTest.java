/*
 * Drives PlaylistManager as a service through AppHost.runService with action intents and records
 * every broadcast it sends through AppHost.listen. Each test compares the broadcast names and
 * STATUS extras against the expected sequence. It then checks the current playlist, the files
 * written to app storage and the status reported by readStatus. setUp installs an empty playlist
 * with id "p1" before each test, so expand and save have something to work on unless a test clears
 * it first.
 */
package com.oblavan.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extra keys are built by hand, so tests only pass while this prefix matches the keys the
     * service reads and writes.
     */
    private static final String EXTRA = "com.example.audioplayer.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so this list holds only the current test's broadcasts,
     * in the order they were sent.
     */
    private final List<Intent> received = AppHost.listen(null, PREFIX + "broadcast.",
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");

    @Before
    public void setUp() {
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander("p1", "Mine");
        // Expanding four empty arrays gives a playlist with no tracks.
        PlaylistManager.setCurrentPlaylist(empty.expand(new String[0], new String[0], new String[0], new String[0]).build());
    }

    /**
     * Several intents passed together run in one call, in order; the load and cancel tests depend
     * on that order.
     */
    private void run(Intent... intents) {
        AppHost.runService(PlaylistManager.class, intents);
    }

    private Intent action(String name, String fileName) {
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // The four resource-array IDs tell the service where to read track files, titles,
        // descriptions and types.
        return action("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Each broadcast's name with the STATUS it carries, if any. */
    private List<String> outcomes() {
        // Removes the broadcast prefix and appends the STATUS extra; a missing extra concatenates
        // as "null", as in "PLAYLIST_SAVED null".
        return received.stream().map(i -> i.getAction().substring((PREFIX + "broadcast.").length()) + " " + i.getStringExtra(EXTRA + "STATUS"))
                .collect(Collectors.toList());
    }

    private static List<String> titles(Playlist playlist) {
        return playlist.tracks.stream().map(t -> t.title).collect(Collectors.toList());
    }

    @Test
    public void expandMakesTracksFromArraysAndSaves() {
        run(expand("expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), outcomes());
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", current.id);
        assertEquals(Arrays.asList("Morning", "Evening", "Night"), titles(current));
        // The expanded playlist must be the same instance AudioService uses, not a copy.
        assertSame(current, AudioService.playlist);
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void savedPlaylistLoadsAsCurrent() {
        run(expand(""));
        run(action("SAVE", "saved"));
        // Clearing the current playlist first proves that the load, not the earlier expand,
        // supplies the tracks checked below.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "saved"));

        Intent loaded = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("Morning", "Evening", "Night"), titles(PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void loadsThatFindNoUsablePlaylistSayWhy() throws InterruptedException {
        run(action("SAVE", "old"));
        // After this pause the saved file is at least 20 ms old, older than the 5 ms
        // MAX_AGE_MILLISECS below, so that load reports STALE.
        Thread.sleep(20);
        // Three loads in one run: a stale file gives STALE, a missing file gives NOT_FOUND, and an
        // empty file name gives an ERROR broadcast with ERROR_LOADING.
        run(action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L), action("LOAD", "absent"), action("LOAD", ""));

        assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), outcomes());
        // No failed load may replace the playlist from setUp.
        assertEquals("p1", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void actionsWithoutPlaylistFail() {
        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, both expand and save must fail and no file may be written.
        run(expand(""), action("SAVE", "none"));

        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), outcomes());
        assertFalse(app.getFileStreamPath("none").exists());
    }

    @Test
    public void cancelEndsExpandCancelled() {
        // CANCEL runs before EXPAND, so the expand ends cancelled. The playlist keeps its zero
        // tracks, the stored status records the cancellation and the service no longer reports
        // loading or expanding.
        run(action("CANCEL", null), expand(""));

        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), outcomes());
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }
}
