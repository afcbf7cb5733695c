/*
 * Holds one playlist's metadata and tracks in public fields. PlaylistLoader turns a JSON file into
 * a Playlist and back. Its volatile state can be set to CANCELLED from another thread and is
 * checked between steps. PlaylistExpander fills its own Playlist from parallel arrays and hands it
 * out from build. The public constructor copies a finished load; the private one serves the two
 * nested classes.
 */
package com.lorlavik.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes one in a file of the app's files
 * folder, and PlaylistExpander builds one from arrays of track details.
 */
public class Playlist {

    /**
     * Immutable once made; any field may be null, both when loaded and when expanded.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String subtitle;
    public String description;
    public String artwork;
    public String category;
    /**
     * The list is final and only ever filled, never replaced.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Make a playlist from a finished load.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose playlist is set, either after a load that parsed fully or one built
        // from a playlist. Otherwise loaded is null and this line throws.
        final Playlist loaded = loader.playlist;
        this.id = loaded.id;
        this.title = loaded.title;
        this.subtitle = loaded.subtitle;
        this.description = loaded.description;
        this.artwork = loaded.artwork;
        this.category = loaded.category;
        // The list is new, but the Track objects are shared with the loaded playlist; their fields
        // are final.
        this.tracks.addAll(loaded.tracks);
    }

    /**
     * Loads a playlist from a file, or saves one to a file with the time of saving.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The time at which the loaded file was saved.
         */
        public long timestamp;
        /**
         * Set by load only after every track and the timestamp are read, or by the constructor for
         * a save.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return (this.state == LoadState.CANCELLED);
        }

        /**
         * Read the playlist in the app's file of the given name. A file that isn't a playlist
         * ends the load in state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before the call reads nothing and stays CANCELLED.
            if (this.isCancelled())
                return;
            this.state = LoadState.RUNNING;
            final String text;
            // The whole file is read before parsing. FileNotFoundException reaches the caller
            // unchanged.
            try (InputStream in = context.openFileInput(filename)) {
                text = AudioCacheMap.readText(in);
            }
            try {
                final JSONObject json = new JSONObject(text);
                final Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                // The tracks array and the timestamp are required. A file such as {"id":"a"}
                // throws JSONException here and ends FAILED.
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Returning here leaves the playlist and the timestamp as they were, with the
                    // state CANCELLED.
                    if (this.isCancelled())
                        return;
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                this.timestamp = json.getLong("timestamp");
                // Set even if a cancel arrived during parsing; the state then stays CANCELLED
                // rather than FINISHED.
                this.playlist = loaded;
                if (!this.isCancelled())
                    this.state = LoadState.FINISHED;
            } catch (JSONException e) {
                // The playlist field is not touched, so a fresh loader keeps it null.
                this.state = LoadState.FAILED;
            }
        }

        /**
         * Write the playlist and the time of saving to the app's file of the given name.
         */
        public void save(Context context, String filename) throws IOException {
            // Save does not check for a cancel. If an exception is thrown, the state stays
            // RUNNING.
            this.state = LoadState.RUNNING;
            final JSONObject json = new JSONObject();
            try {
                final JSONArray tracks = new JSONArray();
                // Needs a playlist, given by the one-argument constructor or by a finished load.
                for (Track track : this.playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                // org.json's put drops a key whose value is null, so null fields are left out and
                // load's optString gives null again. The timestamp is milliseconds since the
                // epoch, read back by load.
                json.put("timestamp", System.currentTimeMillis()).put("id", this.playlist.id)
                        .put("title", this.playlist.title).put("subtitle", this.playlist.subtitle)
                        .put("description", this.playlist.description)
                        .put("artwork", this.playlist.artwork)
                        .put("category", this.playlist.category).put("tracks", tracks);
            } catch (JSONException e) {
                // Nothing is written in this case.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Encoded as UTF-8 to match the decoding in AudioCacheMap.readText.
                out.write(json.toString().getBytes("UTF-8"));
            }
            this.state = LoadState.FINISHED;
        }
    }

    /**
     * Builds a playlist from arrays of track details.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        /**
         * Volatile because cancel can be called on another thread while addTracks runs.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String subtitle;
        public String description;
        public String artwork;
        public String category;
        /**
         * build returns this same instance on every call.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            this.playlist.id = id;
            this.playlist.title = title;
        }

        /**
         * Add a track for each entry of files, the arrays paired by index. Stops once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // RUNNING is set only when not cancelled, so an earlier cancel is kept.
            if (!this.isCancelled())
                this.state = ExpandState.RUNNING;
            // The files array sets the count; a shorter paired array throws. For example, three
            // files and two titles fail at index 2. Tracks added before a cancel stay.
            for (int i = 0; (i < files.length) && !this.isCancelled(); i++)
                this.playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            // Returned for chaining into build.
            return this;
        }

        public Playlist build() {
            // Each call copies the four metadata fields again, so changes made between calls take
            // effect.
            this.playlist.subtitle = this.subtitle;
            this.playlist.description = this.description;
            this.playlist.artwork = this.artwork;
            this.playlist.category = this.category;
            // A cancelled expander still returns the playlist, so callers check isCancelled
            // afterwards.
            if (!this.isCancelled())
                this.state = ExpandState.FINISHED;
            return this.playlist;
        }

        public void cancel() {
            // Works in any state, including after FINISHED.
            this.state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return (this.state == ExpandState.CANCELLED);
        }
    }
}
