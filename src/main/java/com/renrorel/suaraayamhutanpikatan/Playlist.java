/*
 * Holds one playlist, plus two helpers that produce it. PlaylistExpander builds the track list
 * from parallel arrays, and PlaylistFile reads it from an app file or writes it to a stream. Each
 * helper has a volatile state that another thread can set to CANCELLED, which stops the work
 * between tracks. The file layout is six UTF strings (id, name, category, icon, date, imageUrl),
 * an int track count, then four UTF strings per track; write and load must keep this order.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, category, icon, date, image URL and tracks. PlaylistExpander builds one
 * from the app's string arrays; PlaylistFile keeps one in an app file.
 */
public class Playlist {
    final String id;
    final String name;
    final String category;
    final String icon;
    final String date;
    final String imageUrl;
    /**
     * The constructor taking a PlaylistFile shares this list with the file's playlist, whereas
     * build() and load give each playlist its own list.
     */
    final List<AudioItem> tracks;

    private Playlist(String id, String name, String category, String icon, String date, String imageUrl,
                     List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.icon = icon;
        this.date = date;
        this.imageUrl = imageUrl;
        this.tracks = tracks;
    }

    /** An empty playlist, to be expanded. */
    Playlist(String id, String name) {
        this(id, name, "", "", "", "", new ArrayList<AudioItem>());
    }

    /** The playlist that the file has loaded. */
    Playlist(PlaylistFile file, Context context) {
        // Shares the loaded playlist's track list; used before a load has set file.playlist, it
        // throws NullPointerException.
        this(file.playlist.id, file.playlist.name, file.playlist.category, file.playlist.icon,
                file.playlist.date, file.playlist.imageUrl, file.playlist.tracks);
    }

    /**
     * Builds a playlist's tracks from parallel arrays: one track for each file.
     */
    static class PlaylistExpander {
        /**
         * expand moves PENDING to RUNNING and then to EXPANDED, unless cancel has set CANCELLED in
         * between.
         */
        enum PlaylistExpanderState { PENDING, RUNNING, EXPANDED, CANCELLED }

        private final String id;
        private final String name;
        public String category = "";
        public String icon = "";
        public String date = "";
        public String imageUrl = "";
        /**
         * Volatile so that a cancel from another thread is seen by the loop in expand.
         */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Track i takes files[i] and the title, description and track type at the same index. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistExpanderState.RUNNING;
            // titles, descriptions and trackTypes need at least files.length entries, or
            // ArrayIndexOutOfBoundsException is thrown. With 3 files and a cancel after the second
            // track, 2 tracks are kept and the state stays CANCELLED. Tracks from an earlier
            // expand call stay in the list and new ones are appended.
            for (int i = 0; i < files.length && state == PlaylistExpanderState.RUNNING; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // The check and the set happen under the same lock as cancel, so a cancel that races
            // with the end of the loop is never overwritten by EXPANDED.
            synchronized (this) {
                if (state == PlaylistExpanderState.RUNNING) state = PlaylistExpanderState.EXPANDED;
            }
            return this;
        }

        Playlist build() {
            // The copy keeps a built playlist unchanged by any later expand.
            return new Playlist(id, name, category, icon, date, imageUrl, new ArrayList<>(tracks));
        }

        synchronized void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        /** True only once cancelled: the manager counts it as cancellation, not as a normal end. */
        boolean isFinished() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist in an app file: its fields as UTF strings, the track count, then each track's
     * path, title, description and track type.
     */
    static class PlaylistFile {
        enum PlaylistFileState { NEW, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread stops the loop in load.
         */
        public volatile PlaylistFileState state = PlaylistFileState.NEW;
        public long lastModified;
        private Playlist playlist;

        PlaylistFile() {}

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the app's private file; FileNotFoundException when it is missing. */
        void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                String id = in.readUTF();
                String name = in.readUTF();
                // Java evaluates arguments from left to right, so the four readUTF calls take
                // category, icon, date and imageUrl in file order; the same holds for each track
                // below.
                Playlist loaded = new Playlist(id, name, in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                        new ArrayList<AudioItem>());
                // A cancel stops the loop early: with a count of 5 and a cancel after 2 tracks,
                // the playlist is still set with those 2 tracks, and the state stays CANCELLED.
                for (int count = in.readInt(); count > 0 && state != PlaylistFileState.CANCELLED; count--) {
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = loaded;
                // Only LOADING moves to LOADED, so a cancel made during the load is kept.
                if (state == PlaylistFileState.LOADING) state = PlaylistFileState.LOADED;
            } catch (IOException e) {
                // A missing or broken file: the caller reports it.
                if (state == PlaylistFileState.LOADING) state = PlaylistFileState.ERROR;
                // Rethrown so that the caller sees the failure, for example FileNotFoundException
                // for a missing file.
                throw e;
            }
        }

        /**
         * Writes the layout that load reads, and leaves state unchanged. writeUTF throws
         * NullPointerException for a null field, and UTFDataFormatException for a string over
         * 65535 encoded bytes. The caller opens and closes the stream.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.name);
            out.writeUTF(playlist.category);
            out.writeUTF(playlist.icon);
            out.writeUTF(playlist.date);
            out.writeUTF(playlist.imageUrl);
            out.writeInt(playlist.tracks.size());
            for (AudioItem track : playlist.tracks) {
                out.writeUTF(track.path);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.trackType);
            }
        }

        /** True only once cancelled (state CANCELLED), as for PlaylistExpander. */
        boolean isFinished() {
            return state == PlaylistFileState.CANCELLED;
        }
    }
}
