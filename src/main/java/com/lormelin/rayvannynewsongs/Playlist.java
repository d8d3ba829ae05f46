/*
 * Holds a screen's tracks and the cursor over them, builds them from resource arrays or device
 * folders, and reads and writes them as JSON files. The index is the current track, or -1 for
 * none. advance and previous move it in play order, which is the list order or, when shuffling, a
 * permutation redrawn whenever its size stops matching the tracks. PlaylistBuilder and
 * PlaylistLoader each keep a load state that another thread may set to CANCELLED, and both check
 * it between tracks so a long build or load stops early. AudioService holds one Playlist and
 * replaces it with loaded copies matched by id.
 */
package com.lormelin.rayvannynewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes that choose
 * the next one.
 */
public class Playlist {

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Track type of a folder on the device whose audio files become the tracks when it is expanded. */
    static final String TYPE_FOLDER = "folder";

    /**
     * Extensions are compared after lowercasing, so "SONG.MP3" counts.
     */
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            "mp3", "ogg", "wav", "m4a", "aac", "flac", "mid", "amr", "opus");

    /** The class name of the screen that owns the playlist. */
    String id;
    String name;
    /** The asset folder of the playlist's asset tracks. */
    String folder;
    long crc;
    long modified;
    String description;
    String genres;
    ExpandMode expandMode;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this playlist, as the screen last saw it. */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * Always -1 or a valid index into items: setIndex enforces this, and advance and previous only
     * assign values from itemAt with an in-range position.
     */
    private int index = -1;
    /** Play order of the item indexes while shuffling. */
    private List<Integer> order = new ArrayList<>();

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Whether the tracks of the arrays must be expanded at run time by the playlist manager: true
     * when one of them is a folder.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only positions present in both arrays are checked; the files array serves only to bound
        // the loop.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (TYPE_FOLDER.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    /** Whether the track at i is the current one, the one the player's controls act on. */
    public boolean isSelectable(int i) {
        // With no current track nothing is selectable, not even i = -1.
        return i != -1 && i == index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int i) {
        // Any index out of range, including every index of an empty playlist, clears the current
        // track instead of throwing: on a three-track list, 3 gives -1.
        index = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrent() {
        return getItem(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Returns the first track that matches by uri, title and source, so later duplicates
            // are never found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether this is the very instance given, as the player holds it. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean isSameContent(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Playlists of the same screen are the same playlist, whatever their tracks. */
    public boolean isSameAs(Playlist other) {
        // Two playlists that both have null ids also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Draws a new play order for the shuffle mode. */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        // Each call draws a new order, and the index still points at the same track because only
        // play positions move.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. A completed track is repeated with ONE_TRACK; past the
     * last track only ALL_TRACKS and a manual step wrap around. Returns false when there is no next
     * track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only completed tracks: a manual next still moves on, and with no
        // current track the repeat does not apply.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && index != -1) {
            return true;
        }
        // With no current track position() is -1, so the step lands on play position 0. With three
        // tracks at index 2 and repeat OFF, COMPLETED gives position 3 and returns false with the
        // index kept, while MANUAL wraps to position 0.
        int position = position() + 1;
        if (position >= items.size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        index = itemAt(position);
        return true;
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From position 0, or with no current track, the step wraps to the last position: with
        // three tracks, -1 becomes 2.
        int position = position() - 1;
        index = itemAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    private boolean shuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The order is redrawn lazily when the track count changed or it was never drawn, so
        // switching to SHUFFLE needs no explicit shuffle call.
        if (order.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int position() {
        // Turns the item index into its play position; without shuffle they are equal. With order
        // [2, 0, 1] and index 0, the position is 1.
        return shuffling() && index != -1 ? order.indexOf(index) : index;
    }

    private int itemAt(int position) {
        // Inverse of position(): with order [2, 0, 1], position 0 plays item 2.
        return shuffling() ? order.get(position) : position;
    }

    /**
     * Builds a playlist: for a screen from its resource arrays, or in the playlist manager, which
     * expands the arrays of a playlist given by id and name.
     */
    public static class PlaylistBuilder {
        String playlistId;
        String folder;
        ExpandMode expandMode;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        long crc;
        long modified;
        String description;
        String genres;

        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because cancel may be called from another thread while addTracks runs.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * Leaves id and name null, so the built playlist has a null id, which
         * AudioService.takePlaylist ignores.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds a track for each file; a folder adds the audio files in it, in name order (a relative
         * folder is taken under the device's external storage). Stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a pending builder moves to RUNNING, so a cancelled one stays cancelled and the
            // loop below adds nothing.
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                // Shorter parallel arrays give "" for missing entries, so the files array alone
                // sets how many entries are read.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                String type = i < trackTypes.length ? trackTypes[i] : "";
                if (TYPE_FOLDER.equals(type)) {
                    addFolder(files[i], description);
                } else {
                    // Source.of infers the source from the file's form when the type names none.
                    items.add(new AudioItem(files[i], title, description, AudioItem.Source.of(type, files[i])));
                }
            }
            return this;
        }

        private void addFolder(String path, String description) {
            // listFiles returns null when the path is not a readable directory, and then the
            // folder adds nothing.
            File dir = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            // File compares paths lexicographically and, on Android, case-sensitively, so "B.mp3"
            // comes before "a.mp3".
            Arrays.sort(files);
            for (File file : files) {
                if (isCancelled()) {
                    return;
                }
                String fileName = file.getName();
                int dot = fileName.lastIndexOf('.');
                // A name with no dot or only a leading one, such as ".mp3", is skipped, as are
                // directories.
                if (file.isFile() && dot > 0 && AUDIO_EXTENSIONS.contains(fileName.substring(dot + 1).toLowerCase())) {
                    // The title is the name without its last extension: "my.song.mp3" becomes
                    // "my.song".
                    items.add(new AudioItem(file.getPath(), fileName.substring(0, dot), description,
                            AudioItem.Source.FILE));
                }
            }
        }

        public Playlist build() {
            // The list is copied, so tracks added after build do not change the playlist built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.name = name;
            playlist.folder = folder;
            playlist.crc = crc;
            playlist.modified = modified;
            playlist.description = description;
            playlist.genres = genres;
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A cancelled builder stays CANCELLED after build, so callers can still tell a partial
            // list from a full one.
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's internal files. The managers set
     * loadState to CANCELLED from another thread to stop a load between two tracks.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

        volatile LoadState loadState = LoadState.PENDING;
        /** Modification time of the file last loaded, in milliseconds. */
        long modified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            // 0 when the file is missing, in which case openFileInput then throws
            // FileNotFoundException.
            modified = context.getFileStreamPath(filename).lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing, since JSONObject is built
                // here from a string.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); ++i) {
                    // A cancel between tracks returns with playlist unchanged, so createPlaylist
                    // gives the previous playlist or null.
                    if (loadState == LoadState.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Source.valueOf(track.getString("source"))));
                }
                Playlist loaded = new Playlist(items);
                // optString with a null default keeps absent keys null rather than turning them
                // into "".
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.crc = json.optLong("crc");
                loaded.modified = json.optLong("modified");
                loaded.description = json.optString("description", null);
                loaded.genres = json.optString("genres", null);
                // Unlike the optional fields, the modes are required: a missing key throws
                // JSONException and an unknown name throws IllegalArgumentException, and both end
                // in ERROR.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // The saved index passes through setIndex, so one out of range for the loaded
                // tracks becomes -1.
                loaded.setIndex(json.optInt("index", -1));
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                loadState = LoadState.ERROR;
                return;
            }
            // Only a RUNNING load becomes FINISHED; a CANCELLED state set during the last steps
            // survives.
            if (loadState == LoadState.RUNNING) {
                loadState = LoadState.FINISHED;
            }
        }

        public Playlist createPlaylist(Context context) {
            // Returns the last playlist loaded or the one given to the constructor; a new loader
            // returns null before any successful load.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // save needs a playlist, from the constructor or from an earlier load.
            loadState = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and load reads them back as null.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("crc", playlist.crc).put("modified", playlist.modified)
                        .put("description", playlist.description).put("genres", playlist.genres)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("index", playlist.index).put("tracks", tracks);
                // MODE_PRIVATE replaces the whole file rather than appending.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                loadState = LoadState.ERROR;
                throw new IOException(e);
            }
            // Set only after the file has been written, and it overwrites any state set meanwhile.
            loadState = LoadState.FINISHED;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return loadState == LoadState.ERROR;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }
    }
}
