/*
 * Holds a playlist's six header strings and its tracks, and moves them to and from a private app
 * file. PlaylistFile keeps the same data as one flat list of strings. The Playlist(PlaylistFile,
 * ...) constructor reads that list in order, and PlaylistFile(Playlist) builds it back, so both
 * sides must agree on the order: id, name, title, description, artist, album, then four strings
 * per track. PlaylistExpander builds a Playlist in steps instead: id and name from its
 * constructor, tracks through build, then the four other header fields copied in by create.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A playlist: its id, names and tracks.
 */
public class Playlist {
    String id;
    String name;
    String title;
    String description;
    String artist;
    String album;
    /**
     * Each track is {file, title, description, type}.
     */
    final List<String[]> tracks = new ArrayList<>();

    /**
     * Only PlaylistExpander uses this empty form; every field stays null and tracks stays empty
     * until the expander fills them.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that the file has read.
     */
    Playlist(PlaylistFile file, Context context) {
        // Values are taken strictly in list order. A list shorter than six values, or one whose
        // track part is not a multiple of four, makes next() throw NoSuchElementException.
        Iterator<String> v = file.values.iterator();
        id = v.next();
        name = v.next();
        title = v.next();
        description = v.next();
        artist = v.next();
        album = v.next();
        while (v.hasNext()) {
            // Array elements are evaluated left to right, so each group of four values fills file,
            // title, description and type in that order. For example, 14 values give the six
            // header fields and two tracks.
            tracks.add(new String[]{v.next(), v.next(), v.next(), v.next()});
        }
    }

    /**
     * A playlist file in the app's files directory: the number of values, then each value in
     * modified UTF-8 (DataOutputStream.writeUTF): id, name, title, description, artist, album,
     * then file, title, description and type of each track.
     */
    static class PlaylistFile {
        enum FileState {READING, WRITING, LOADED, INTERRUPTED}

        /**
         * Setting INTERRUPTED from another thread stops a running read or write with an
         * InterruptedIOException.
         */
        volatile FileState state;
        /**
         * Taken from the file on disk as soon as it opens, before any value is read; it stays 0
         * for a file built from a Playlist.
         */
        long lastModified;
        /**
         * Flat value list used in both directions: filled from a Playlist or appended to by read,
         * and written out whole by write.
         */
        private final List<String> values = new ArrayList<>();

        PlaylistFile() {
        }

        PlaylistFile(Playlist p) {
            // The header order here must match the order the Playlist constructor reads.
            Collections.addAll(values, p.id, p.name, p.title, p.description, p.artist, p.album);
            for (String[] track : p.tracks) {
                // Adds the four strings of each track in array order, so the track's elements are
                // appended, not the array itself.
                Collections.addAll(values, track);
            }
        }

        boolean isLoaded() {
            return state == FileState.LOADED;
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        void read(Context context, String filename) throws IOException {
            // If opening or reading fails, state stays READING or INTERRUPTED. Only a full read
            // reaches LOADED, which is what isLoaded checks.
            state = FileState.READING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                // The leading count bounds the loop. A count of zero or less reads no values and
                // still ends LOADED. A file holding fewer strings than its count ends in
                // EOFException from readUTF.
                for (int n = in.readInt(); n > 0; n--) {
                    // Checked before each value, so an interrupt takes effect between strings, not
                    // inside one; values read before it stay in the list.
                    if (state == FileState.INTERRUPTED) throw new InterruptedIOException();
                    values.add(in.readUTF());
                }
                state = FileState.LOADED;
            }
        }

        /**
         * The count is written first so that read knows how many strings follow. MODE_PRIVATE
         * replaces any existing file, and closing the stream in try-with-resources flushes the
         * buffer.
         */
        void write(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(values.size());
                for (String value : values) {
                    if (state == FileState.INTERRUPTED) throw new InterruptedIOException();
                    out.writeUTF(value);
                }
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from four parallel string arrays of tracks.
     */
    static class PlaylistExpander {
        enum ExpanderState {PENDING, RUNNING}

        /**
         * Goes from PENDING to RUNNING when build starts; nothing in this class sets it back.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        String title;
        String description;
        String artist;
        String album;
        /**
         * Built in place and handed out by create; every create call returns this same instance.
         */
        private final Playlist playlist = new Playlist();
        /**
         * Volatile, so a cancel from another thread is seen by the build loop at its next check.
         */
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * A cancel stops adding tracks.
         */
        PlaylistExpander build(String[] filenames, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // The cancel flag is checked before each track, so tracks added before a cancel stay.
            // The loop length follows filenames; the other three arrays must be at least as long,
            // or indexing throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < filenames.length && !cancelled; i++) {
                playlist.tracks.add(new String[]{filenames[i], titles[i], descriptions[i], trackTypes[i]});
            }
            // Returns this so that create can be chained after build.
            return this;
        }

        Playlist create() {
            // Copies the header fields as they are at the time of the call; later changes to the
            // expander's fields reach the playlist only if create runs again.
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
