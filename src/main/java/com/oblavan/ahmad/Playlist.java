/*
 * Holds a serializable playlist and two helpers that produce one. PlaylistLoader reads or writes a
 * file that holds a long followed by the serialized Playlist, and tracks its progress in a
 * volatile state that another thread may set to CANCELLED. PlaylistExpander fills an empty
 * playlist from parallel arrays and applies the playback state only in build. PlaylistManager
 * drives both on its worker thread.
 */
package com.oblavan.ahmad;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its tracks and where playback stands in it. PlaylistLoader keeps one in a file of the
 * app's files folder, after the time it was saved; PlaylistExpander makes one from four arrays.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Track implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * These fields are final, so copies of a playlist can share Track objects.
         */
        public final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public int currentTrack;
    public long currentPosition;
    public boolean shuffle;
    public boolean repeat;
    public final ArrayList<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander, which fills in the fields itself.
     */
    private Playlist() {
    }

    /**
     * The playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must have read or been given a playlist; with none, saved is null and this
        // line throws NullPointerException. The context is not read.
        Playlist saved = loader.playlist;
        id = saved.id;
        name = saved.name;
        currentTrack = saved.currentTrack;
        currentPosition = saved.currentPosition;
        shuffle = saved.shuffle;
        repeat = saved.repeat;
        // A new list holding the same Track objects.
        tracks.addAll(saved.tracks);
    }

    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load or save
         * runs on its worker.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the app has no file of that name, and IOException when
         * it cannot be read as a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            // Setting LOADING replaces any earlier CANCELLED, so only a cancel made during the
            // read is seen.
            state = LoadState.LOADING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
                // Same order as save writes: the long first, then the object.
                timestamp = in.readLong();
                playlist = (Playlist) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                state = LoadState.FAILED;
                // FileNotFoundException is an IOException, so it passes through as itself and the
                // caller can tell it apart.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel during the read leaves CANCELLED, though timestamp and playlist are still
            // set.
            if (!isCancelled()) state = LoadState.LOADED;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces an existing file of that name.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                out.writeLong(timestamp);
                out.writeObject(playlist);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Overwrites any CANCELLED set during the write, so a save that does not throw always
            // ends SAVED.
            state = LoadState.SAVED;
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile ExpandState state = ExpandState.PENDING;
        public int currentTrack;
        public long currentPosition;
        public boolean shuffle;
        public boolean repeat;
        /**
         * Starts with no tracks; only expand adds any, and build returns this same object each
         * time.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One track for each index of the four arrays, which must be of one length; a cancel stops
         * it between tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            // A length mismatch adds nothing: 3 files with 2 titles gives FAILED, and build then
            // returns null.
            if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
                state = ExpandState.FAILED;
                return this;
            }
            state = ExpandState.RUNNING;
            // Each call appends to the same track list, and a cancel in mid-loop keeps the tracks
            // added so far while build refuses them.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) state = ExpandState.FINISHED;
            return this;
        }

        /**
         * The expanded playlist with the playback state set on this expander, or null unless the
         * expansion finished.
         */
        public Playlist build() {
            if (state != ExpandState.FINISHED) return null;
            // The playback fields are copied at build time, so values set on the expander after
            // expand still count.
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            return playlist;
        }
    }
}
