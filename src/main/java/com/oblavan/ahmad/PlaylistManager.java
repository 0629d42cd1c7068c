/*
 * Receives LOAD, EXPAND, SAVE and CANCEL intents. LOAD reads a saved playlist through a
 * PlaylistLoader and accepts it only if it is young enough. EXPAND rebuilds the current playlist's
 * tracks from four string-array resources with a PlaylistExpander and may then save it, and SAVE
 * writes the current playlist. Each step sets a PlaylistStatus, kept both in a field and in shared
 * preferences, and every outcome is announced by local broadcast; a successful load or expansion
 * replaces the static current playlist and goes to AudioService.
 */
package com.oblavan.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.oblavan.ahmad.Playlist.PlaylistExpander.ExpandState;
import com.oblavan.ahmad.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist on its worker thread, one
 * intent at a time. The volatile fields are shared between that thread and the main thread, where
 * onStartCommand and onDestroy run.
 */
public class PlaylistManager extends IntentService {
    /**
     * The last status set here; broadcastError and the PLAYLIST_NOT_LOADED reply send its name, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so CANCEL and onDestroy reach whichever one ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each EXPAND and kept afterwards; LOAD's cancel test also reads it, so a
     * cancelled earlier expansion makes a later load on this instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written only by CANCEL and never cleared, so on this instance every later LOAD or EXPAND
     * that reaches its check ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * the static accessors.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist pls) {
        currentPlaylist = pls;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so every broadcast method can rely on this.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled on destroy; only a loader still loading or
        // saving is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (LoadState.LOADING == loader.state || LoadState.SAVING == loader.state) {
                    loader.state = LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // A finished, failed or already cancelled expander keeps its state.
            if (ExpandState.PENDING == expander.state || ExpandState.RUNNING == expander.state) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because queued intents wait for the running
        // one; flagging the loader and expander lets the busy worker stop early.
        if (intent != null) {
            final String action = intent.getAction();

            if ((PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is flagged even while it saves; save ignores the flag and ends
                    // SAVED if the write succeeds.
                    loader.state = LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super, which queues it like any other;
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // The status must be set before any broadcastError call, because the error
                // broadcast carries the current status name.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // The default age limit is one day.
                long maxAgeMillisecs = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null for a missing, failed, stale or cancelled load, and the status it
                // leaves tells which, except that a cancelled load leaves LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading, so a cancel that arrived while loadPlaylist ran wins over
                // any result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // If the load was fresh, AudioService already got the playlist inside
                    // loadPlaylist; the current playlist is still not replaced and no
                    // PLAYLIST_LOADED goes out.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status stays FRESH on success; no separate loaded status is set.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers that read it get the new one.
                        setCurrentPlaylist(playlist);
                        bIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
                        bIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    Intent bIntent = new Intent();
                    bIntent.setAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS names the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    bIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
                    bIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(bIntent);
                }
            } else if ((PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a current playlist, set by an earlier LOAD or EXPAND or by
                // setCurrentPlaylist; without one it fails at once with no playlist id.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured now for the error broadcasts below, which name the playlist being
                // expanded.
                final String playlistId = playlist.id;

                // The four array resource ids default to 0, so callers must supply all of them for
                // getStringArray to find the arrays.
                final int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");

                // An empty filename turns saving off. A null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // A CANCEL handled earlier on this instance stops the expansion before any
                // resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // The new playlist keeps the current one's id and name but starts with no
                        // tracks, so its tracks come only from the resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Playback state is copied over so the expanded playlist resumes at
                            // the same track, position and modes.
                            expander.currentTrack = playlist.currentTrack;
                            expander.currentPosition = playlist.currentPosition;
                            expander.shuffle = playlist.shuffle;
                            expander.repeat = playlist.repeat;

                            // build returns null unless expand finished, for example when the
                            // arrays differ in length, and that null leads to ERROR_EXPANDING
                            // below.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand wins even when expand produced a result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The player gets the expanded playlist before the current playlist is
                    // replaced and the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        bIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(bIntent);
                    }

                    // Saving changes the status again, to SAVED or ERROR_SAVING, after EXPANDED
                    // was broadcast, and sends its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself; this earlier set makes the status SAVING
                // even when savePlaylist fails at once.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ((PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails or is too old, or the file is missing. Only a
     * fresh load sets status FRESH and builds a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader each time, stored in the field before load starts so that a CANCEL can flag
        // it during the read.
        loader = new Playlist.PlaylistLoader();
        Playlist pls = null;

        if (loader != null) {
            try {
                // Taken before the read, so age is measured from when the load began.
                long startMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && LoadState.FAILED != loader.state) {
                    // Age of the stored playlist at load start. A timestamp in the future gives a
                    // negative value, which is treated as stale.
                    long diffMillis = (startMillis - loader.timestamp);

                    // maxAgeMillisecs of zero or less accepts any age; createLoadIntent relies on
                    // this by passing 0.
                    if (maxAgeMillisecs <= 0 || (diffMillis >= 0 && diffMillis <= maxAgeMillisecs)) {
                        pls = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist reaches the player; a stale one is read but
                        // dropped.
                        AudioService.onPlaylistLoaded(pls);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other read errors by its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(pls);
    }

    /**
     * Reports SAVED only on success. A null playlist, a null or empty filename or an IOException
     * all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVE has already set this, while EXPAND arrives here with EXPANDED, which this
            // replaces.
            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field so cancel and onDestroy can reach the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // save stamps the current time into the file, and a later LOAD measures the
                    // playlist's age from it.
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached when an argument is missing or the write threw; the filename, if there is one,
        // goes in the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus val) {
        // Kept in memory and also persisted, so readStatus can report it from other components
        // without a service instance.
        status = val;

        persistStatus("STATUS", val);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // The status is stored under the key STATUS in this named preferences file; readStatus
        // must use the same name.
        SharedPreferences prefs = getSharedPreferences("com.example.audioplayer.Audioplayer_1608083083_b35921b44f.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus that follows sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when no status was ever written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.audioplayer.Audioplayer_1608083083_b35921b44f.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // valueOf throws if the stored name is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return(status);
    }

    public static String getActionPrefix() {
        // Actions and broadcasts use this prefix, while extras use the separate prefix
        // "com.example.audioplayer.PlaylistManager.extra."; senders and receivers must use the
        // same strings.
        return "com.example.audioplayer.Audioplayer_1608083083_b35921b44f" + ".PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they need no running service, but they
        // report the last status written, which survives the process.
        return( PlaylistStatus.EXPANDING == PlaylistManager.readStatus(context) );
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.readStatus(context);

        return(PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.readStatus(context);

        return(PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service class, so only it receives the LOAD.
        Intent loadIntent = new Intent(PlaylistManager.getActionPrefix() + "action.LOAD", null,
                context, PlaylistManager.class);

        loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);

        // 0 disables the age check in loadPlaylist, so the saved playlist is accepted however old
        // it is.
        loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return(loadIntent);
    }

    private void broadcastSaved(String filename) {
        Intent bIntent = new Intent();
        // Sent only after the write succeeded and the status is SAVED.
        bIntent.setAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always sent, but FILENAME and PLAYLIST_ID only when known, so receivers must
        // allow them to be absent.
        bIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            bIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            bIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(bIntent);
    }
}
