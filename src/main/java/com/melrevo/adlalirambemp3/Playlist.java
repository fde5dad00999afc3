/*
 * Holds an immutable playlist and two ways to produce one: PlaylistBuilder fills its tracks from
 * parallel arrays, and PlaylistFile reads or writes the playlist as one JSON object in an
 * app-private file. Both expose pending, running and cancelled state so another thread can watch
 * the work and stop it. A cancelled builder returns null from build, and a PlaylistFile load
 * cancelled while reading tracks returns before setting its playlist.
 */
package com.melrevo.adlalirambemp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
    A playlist: its id and name, its play settings and its tracks in order
 */
public class Playlist {
    public final String id;
    public final String name;
    public final int startTrack;
    public final boolean shuffle;
    public final boolean repeat;
    public final boolean autoPlay;
    public final List<AudioItem> tracks;

    Playlist(String id, String name, int startTrack, boolean shuffle, boolean repeat,
             boolean autoPlay, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.startTrack = startTrack;
        this.shuffle = shuffle;
        this.repeat = repeat;
        this.autoPlay = autoPlay;
        // Copying before wrapping means that neither the builder's list nor a caller's list can
        // change the tracks afterwards, and any add or remove on tracks throws.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /*
        Builds a playlist from four parallel string arrays; cancel() may come from another thread
     */
    public static class PlaylistBuilder {
        /**
         * These settings are read as they stand when build runs; left unset they are 0 and false.
         */
        public int startTrack;
        public boolean shuffle;
        public boolean repeat;
        public boolean autoPlay;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * pending is true only until setTracks starts, and running is true only while its loop
         * runs; the flags are volatile so a watcher on another thread sees each change.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /*
            Entry i of each array makes track i; stops between tracks once cancelled
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            pending = false;
            running = true;
            // files sets the count, so titles, descriptions and trackTypes each need at least
            // files.length entries or the loop throws ArrayIndexOutOfBoundsException. A cancel
            // takes effect only before the next track: cancelling during track 3 of 10 still adds
            // track 3, then the loop stops with 3 tracks.
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            // running is cleared whether the loop finished or was cancelled, so isCancelled is
            // what tells the two apart.
            running = false;
            return this;
        }

        /*
            Returns null once cancelled
         */
        public Playlist build() {
            // Checked here as well, so a cancel that comes after setTracks has finished still
            // gives null, and callers must handle null.
            if (cancelled)
                return null;
            // build can be called more than once, and each Playlist gets its own copy of the
            // builder's tracks.
            return new Playlist(id, name, startTrack, shuffle, repeat, autoPlay, tracks);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /*
        Loads a playlist from, or saves one to, a private file of the app, as JSON
     */
    public static class PlaylistFile {
        /**
         * A PlaylistFile is PENDING until the first load or save; load and save set RUNNING, then
         * DONE or FAILED, and nothing in this class sets CANCELLED.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // set to CANCELLED from the main thread while a load runs on the worker
        public volatile LoadState state = LoadState.PENDING;
        // when the loaded file was saved, in ms
        public long savedTime;
        /**
         * save reads this, so an instance made with the no-argument constructor must load
         * successfully before it can save.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /*
            A missing file throws FileNotFoundException, unreadable content IOException
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel that comes before the start skips opening the file and throws nothing, so
            // callers check isCancelled.
            if (state == LoadState.CANCELLED)
                return;
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory before parsing, and the stream is closed even if
            // a read throws.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream; the data is copied in chunks of up to
                // 8192 bytes.
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            }
            try {
                // The bytes are decoded as UTF-8, the charset that save writes with.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    // Cancellation is checked once per track, before that track is parsed;
                    // returning here leaves playlist and savedTime as they were.
                    if (state == LoadState.CANCELLED)
                        return;
                    JSONObject item = items.getJSONObject(i);
                    // Each track needs all four string keys; a missing key throws JSONException,
                    // which the catch below turns into FAILED.
                    tracks.add(new AudioItem(item.getString("path"), item.getString("title"),
                            item.getString("description"), item.getString("type")));
                }
                // Only reached after every track has parsed.
                savedTime = json.getLong("savedTime");
                playlist = new Playlist(json.getString("id"), json.getString("name"),
                        json.getInt("startTrack"), json.getBoolean("shuffle"),
                        json.getBoolean("repeat"), json.getBoolean("autoPlay"), tracks);
            } catch (JSONException ex) {
                // a cancelled read may leave a partial file: it stays cancelled
                if (state == LoadState.CANCELLED)
                    return;
                state = LoadState.FAILED;
                throw new IOException(filename + " is not a playlist file", ex);
            }
            // A cancel that arrives after the loop leaves state CANCELLED even though playlist was
            // set, because DONE is written only while the state is still RUNNING.
            if (state == LoadState.RUNNING)
                state = LoadState.DONE;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                // Each track becomes an object with path, title, description and type, the keys
                // load reads back.
                for (AudioItem track : playlist.tracks)
                    items.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                // Recorded on this object before writing, so after a successful save savedTime
                // equals the stored value.
                savedTime = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("savedTime", savedTime)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("startTrack", playlist.startTrack).put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat).put("autoPlay", playlist.autoPlay)
                        .put("tracks", items);
                // openFileOutput with MODE_PRIVATE replaces any existing file of that name.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException | IOException ex) {
                state = LoadState.FAILED;
                // JSONException is a checked exception outside the signature, so it is wrapped; an
                // IOException is rethrown as it is.
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
            state = LoadState.DONE;
        }

        /*
            The playlist that was loaded, settings and tracks included
         */
        public Playlist createPlaylist(Context context) {
            // Null when neither the constructor nor a completed load supplied a playlist.
            return playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
