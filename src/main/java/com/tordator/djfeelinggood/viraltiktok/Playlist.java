package com.tordator.djfeelinggood.viraltiktok;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its tracks, and the metadata the playlist managers carry over
 * when they expand it.
 */
public class Playlist {
    public String id, name;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    // metadata, kept as it is; the managers copy some of it into the expander
    public String creator, summary, artwork, category;
    public String config, options, properties, tags;
    public String description, author, version, mode;
    public int index;
    public long position;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, a private file of the app. The file holds the
     * time it was saved (a long, first), then the playlist's fields and tracks.
     */
    public static class PlaylistFileStore {
        public enum FileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /** set to CANCELLED from another thread to make a load stop early */
        public volatile FileState state = FileState.PENDING;
        /** when the file was saved, in milliseconds since the epoch */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the timestamp and the playlist from the file. A missing file throws
         * FileNotFoundException; unreadable data leaves the state FAILED and throws.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                timestamp = in.readLong();
                if (isCancelled()) {
                    return;
                }
                final Playlist result = new Playlist(readString(in), readString(in));
                result.creator = readString(in);
                result.summary = readString(in);
                result.artwork = readString(in);
                result.category = readString(in);
                result.config = readString(in);
                result.options = readString(in);
                result.properties = readString(in);
                result.tags = readString(in);
                result.description = readString(in);
                result.author = readString(in);
                result.version = readString(in);
                result.mode = readString(in);
                result.index = in.readInt();
                result.position = in.readLong();
                final int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    result.tracks.add(new AudioItem(readString(in), readString(in),
                            readString(in), readString(in)));
                }
                playlist = result;
                finish(FileState.DONE);
            } catch (IOException ex) {
                finish(FileState.FAILED);
                throw ex;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /** the playlist read by load, or the one given to the constructor */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the current time as the timestamp, then the playlist, to the file.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new BufferedOutputStream(
                        context.openFileOutput(filename, Context.MODE_PRIVATE)));
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.creator);
                writeString(out, playlist.summary);
                writeString(out, playlist.artwork);
                writeString(out, playlist.category);
                writeString(out, playlist.config);
                writeString(out, playlist.options);
                writeString(out, playlist.properties);
                writeString(out, playlist.tags);
                writeString(out, playlist.description);
                writeString(out, playlist.author);
                writeString(out, playlist.version);
                writeString(out, playlist.mode);
                out.writeInt(playlist.index);
                out.writeLong(playlist.position);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.path);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
                out.close();
                out = null;
                finish(FileState.DONE);
            } catch (IOException ex) {
                finish(FileState.FAILED);
                throw ex;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        // a cancel set from outside is kept
        private void finish(FileState value) {
            if (state != FileState.CANCELLED) {
                state = value;
            }
        }

        // a string is a present flag, then the string when present
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from rows of resource string arrays, keeping the metadata given to it.
     */
    public static class PlaylistExpander {
        public String creator, summary, artwork, category;
        public String config, options, properties, tags;
        public String description, author, version, mode;
        public int index;
        public long position;

        private final String id, name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistFileStore.FileState state = PlaylistFileStore.FileState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes a track of each row (file, title, description, track type), stopping when
         * cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistFileStore.FileState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = PlaylistFileStore.FileState.DONE;
            }
            return this;
        }

        /** the playlist with the id, name, metadata and tracks added so far */
        public Playlist build() {
            final Playlist playlist = new Playlist(id, name);
            playlist.creator = creator;
            playlist.summary = summary;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.config = config;
            playlist.options = options;
            playlist.properties = properties;
            playlist.tags = tags;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.mode = mode;
            playlist.index = index;
            playlist.position = position;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistFileStore.FileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileStore.FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFileStore.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileStore.FileState.RUNNING;
        }
    }
}
