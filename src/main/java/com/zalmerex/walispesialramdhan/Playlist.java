/*
 * Keeps one section's tracks in order, with repeat and shuffle modes and a cursor that previous,
 * advance and setCurrentIndex move. The track methods lock the instance, and PlaylistFile.write
 * takes the same lock while it copies the tracks. PlaylistExpander builds a playlist from four
 * parallel resource arrays and replaces PLAYLIST entries with the tracks of an M3U file read from
 * assets or the network. PlaylistFile saves a playlist as JSON and reads it back in two calls,
 * open then read. The static application Context, set by the expander's Context constructor, must
 * exist before an asset M3U is read.
 */
package com.zalmerex.walispesialramdhan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks of one audio section with a cursor, the current index (-1 for none). The
 * screen, AudioService and the playlist manager share one instance, and the cache tasks read it
 * off the main thread, so the track methods are synchronized.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user's next or previous; AUTOMATIC: the player finished a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Left by the builder of the template: an expander has only an id and a title, and reads
     * asset M3U files through this.
     */
    private static Context appContext;

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String source;
    public String category;
    public String version;
    public String language;
    /** The asset folder of the tracks, the id up to its last slash; "" is the assets root. */
    public String assetsFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The service's state while it plays this playlist; saved by name(), so never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no track. setCurrentIndex may store any value, and the getters treat out-of-range
     * values as no track.
     */
    private int currentIndex = -1;

    Playlist(final String id) {
        this.id = id;
        // Derived once from the id; a later change to id does not move it.
        this.assetsFolder = folderOf(id);
    }

    private static String folderOf(final String path) {
        // For audio/lists/a.m3u the folder is audio/lists; a name with no slash, or a null path,
        // gives an empty folder.
        final int slash = path != null ? path.lastIndexOf('/') : -1;
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * True when the arrays hold a playlist entry, which the manager expands.
     */
    public static boolean isExpandable(final Context c, final int trackTypesResId, final int filesResId) {
        // Returns at the first entry whose type maps to PLAYLIST.
        for (String type : c.getResources().getStringArray(trackTypesResId)) {
            if (TrackType.fromEntry(type) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the screen compares its playlist with the service's. Playlists keep no shared
     * state, so there is nothing to reset.
     */
    public static void prepare() {
    }

    /** The same playlist: the same id, which survives save, load and expansion. */
    public boolean isSameAs(final Playlist other) {
        // A null id never matches, not even against this same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(final Playlist other) {
        // Reference equality, stricter than isSameAs.
        return this == other;
    }

    /** The same track addresses in the same order. */
    public synchronized boolean hasSameTracks(final Playlist other) {
        // Takes only this lock; the other playlist's size and uris are read through its own
        // synchronized methods, one call at a time.
        if (other == null || other.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            final String url = items.get(i).url;
            // A null url matches only a null url at the same position.
            if (url == null ? other.getUri(i) != null : !url.equals(other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks; the current track stays current. */
    public synchronized void shuffle() {
        // Read before shuffling, then found again by the list's equality. With no current track
        // the index is left unchanged, for example -1.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        // Null when the cursor is -1 or out of range.
        return getItem(currentIndex);
    }

    /** Null for an index out of range. */
    public synchronized AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public synchronized int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs, unlike shuffle, which uses the list's own equality;
            // the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(final String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches; the first track with that url wins.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public synchronized boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized void setCurrentIndex(final int index) {
        // No range check, so callers can clear the cursor with -1.
        currentIndex = index;
    }

    public synchronized int size() {
        return items.size();
    }

    /** Back one track; from the first, ALL_TRACKS wraps to the last. */
    public synchronized void previous() {
        // With three tracks, 2 goes to 1. From 0 the cursor stays at 0 with OFF or ONE_TRACK and
        // goes to 2 with ALL_TRACKS. From -1 it goes to 2 with ALL_TRACKS, otherwise to 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * On one track by the repeat mode. A finished track repeats with ONE_TRACK; after the last,
     * ALL_TRACKS wraps to the first and OFF ends: -1 after a finished track, the last stays
     * current after a manual next.
     */
    public synchronized void advance(final AdvanceMode mode) {
        // ONE_TRACK holds the cursor only for AUTOMATIC with a valid index, so a manual next still
        // moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With three tracks and OFF, 1 goes to 2, and 2 stays 2 for MANUAL but becomes -1 for
        // AUTOMATIC. From -1 the cursor moves to 0.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (mode == AdvanceMode.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /**
     * Builds a section's playlist (the Context constructor) or expands one from the manager (the
     * id and title constructor), both from the four parallel track arrays.
     */
    public static class PlaylistExpander {
        /**
         * The public fields are set by the caller before build or expand. build reads only
         * filename and the two modes; expand reads the descriptive fields.
         */
        public String filename;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String parentClassName;
        public String description;
        public String artwork;
        public String author;
        public String source;
        public String category;
        public String version;
        public String language;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because expand runs on a worker thread while other threads poll these flags and
         * call cancel.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Null until expand finishes, and null again when an M3U cannot be read.
         */
        private Playlist playlist;

        public PlaylistExpander(final Context context) {
            this(null, null);
            // Stores the application Context, not the one passed in, in the static field, so no
            // activity is held by it. Every later asset M3U read uses it.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander setTracks(final Context c, final int filesResId, final int titlesResId,
                                          final int descriptionsResId, final int trackTypesResId) {
            final Resources res = c.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(trackTypesResId);
            // titles, descriptions and types are indexed by the files loop, so each must be at
            // least as long as files.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromEntry(types[i])));
            }
            return this;
        }

        /** The playlist identified by filename, with the tracks of setTracks, if it was called. */
        public Playlist build() {
            // The filename becomes the id, and so also sets assetsFolder.
            final Playlist p = new Playlist(filename);
            p.items.addAll(tracks);
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        /**
         * Runs on the manager's worker thread. Playlist entries are replaced by the tracks of their
         * M3U file; getPlaylist() is null when one cannot be read.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] trackTypes) {
            // started never clears, so isPending stays false for the rest of the expander's life.
            // running is reset in finally even when an exception leaves expand.
            started = true;
            running = true;
            try {
                final Playlist p = new Playlist(id);
                p.title = title;
                p.description = description;
                p.artwork = artwork;
                p.author = author;
                p.source = source;
                p.category = category;
                p.version = version;
                p.language = language;
                // A cancel stops the loop between entries; the tracks read so far still become the
                // playlist.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final TrackType type = TrackType.fromEntry(trackTypes[i]);
                    if (type == TrackType.PLAYLIST) {
                        // The entry's title is dropped, and its description is given to every
                        // track the M3U yields.
                        readM3u(p, files[i], descriptions[i]);
                    } else {
                        p.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                playlist = p;
            } catch (IOException e) {
                playlist = null;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Entries are relative to the M3U's own location. "#EXTINF:seconds,title" titles the next
         * entry, and seconds of -1 make a remote entry a live stream.
         */
        private void readM3u(final Playlist p, final String location, final String description) throws IOException {
            // Any location containing :// is fetched as a URL. Anything else is an asset under the
            // playlist's assetsFolder, which needs appContext.
            final boolean remote = location.contains("://");
            // With assetsFolder audio and location lists/a.m3u, the asset audio/lists/a.m3u is
            // opened.
            final InputStream in = remote ? new URL(location).openStream()
                    : appContext.getAssets().open(p.assetsFolder.length() > 0 ? p.assetsFolder + "/" + location : location);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                final String folder = folderOf(location);
                String entryTitle = null;
                boolean live = false;
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // #EXTINF:-1,Radio One gives live true and the title Radio One;
                        // #EXTINF:120 has no comma, so live is false and there is no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        final String url;
                        TrackType type = TrackType.URL;
                        if (line.contains("://")) {
                            url = line;
                        } else if (remote) {
                            // Resolved against the M3U's own url, so x.mp3 listed in a remote
                            // lists/a.m3u becomes lists/x.mp3 on the same host.
                            url = new URL(new URL(location), line).toString();
                        } else {
                            // Local entries stay relative to the M3U's folder: lists/a.m3u listing
                            // x.mp3 gives lists/x.mp3 as an ASSET track.
                            url = folder.length() > 0 ? folder + "/" + line : line;
                            type = TrackType.ASSET;
                        }
                        // Live marking applies only to URL tracks; an asset entry after #EXTINF:-1
                        // stays ASSET.
                        if (live && type == TrackType.URL) {
                            type = TrackType.STREAM;
                        }
                        p.items.add(new AudioItem(url, entryTitle != null ? entryTitle : line, description, type));
                        // The title and the live flag cover only the entry right after their
                        // #EXTINF line.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                // Closing the reader also closes the stream it wraps.
                reader.close();
            }
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        /**
         * True only until expand is first called.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Seen by expand between entries and between lines; it does not undo a playlist already
         * set.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist saved as JSON in the app's files dir, with its save time as the timestamp. open
     * reads the file and its timestamp, read builds the playlist; both give way to CANCELLED, which
     * another thread may set at any time.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { IDLE, READING, WRITING, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the read loops.
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /**
         * Filled by open from the file, in milliseconds since the epoch as write saved it.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Held between open and read; null until an open completes without a cancel.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isReading() {
            return state == PlaylistFileState.READING;
        }

        public boolean isWriting() {
            return state == PlaylistFileState.WRITING;
        }

        private boolean begin(final PlaylistFileState next) {
            // Once CANCELLED, no later step can leave that state, so a cancel is final for this
            // object.
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        /** Throws FileNotFoundException for a missing file, IOException for an unreadable one. */
        public void open(final Context c, final String filename) throws IOException {
            if (!begin(PlaylistFileState.READING)) {
                // A cancelled file reads nothing and leaves json null, so read then returns null.
                return;
            }
            final StringBuilder text = new StringBuilder();
            final FileInputStream in = c.openFileInput(filename);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                // Lines are joined without newlines before they are parsed as one JSON object.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line);
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // A missing or non-numeric timestamp fails here like bad JSON, setting FAILED.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                reader.close();
            }
        }

        /** The playlist of the opened file; null when cancelled or nothing was opened. */
        public Playlist read(final Context c) throws IOException {
            // open must run first; json is what it parsed.
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                final Playlist p = new Playlist(text(json, "id"));
                p.title = text(json, "title");
                p.description = text(json, "description");
                p.artwork = text(json, "artwork");
                p.author = text(json, "author");
                p.source = text(json, "source");
                p.category = text(json, "category");
                p.version = text(json, "version");
                p.language = text(json, "language");
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject t = tracks.getJSONObject(i);
                    // The stored type name must match a TrackType constant, or valueOf throws and
                    // the file counts as FAILED.
                    final AudioItem item = new AudioItem(text(t, "url"), text(t, "title"), text(t, "description"),
                            TrackType.valueOf(t.getString("type")));
                    item.album = text(t, "album");
                    item.artist = text(t, "artist");
                    item.year = text(t, "year");
                    p.items.add(item);
                }
                // Back to IDLE unless cancelled meanwhile; a cancel at any point discards the
                // partly built playlist.
                begin(PlaylistFileState.IDLE);
                return isCancelled() ? null : p;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        private static String text(final JSONObject o, final String key) {
            // Absent keys and JSON null both read as null; other values come back as their string
            // form.
            return o.isNull(key) ? null : o.optString(key);
        }

        public void write(final Context c, final String filename) throws IOException {
            // write needs the Playlist constructor; a cancelled file writes nothing.
            if (!begin(PlaylistFileState.WRITING)) {
                return;
            }
            try {
                final JSONObject o = new JSONObject();
                // The save time, which open later reads back as timestamp.
                o.put("timestamp", System.currentTimeMillis());
                // A null field is not stored, because put with a null value removes the key;
                // text() reads it back as null.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("artwork", playlist.artwork);
                o.put("author", playlist.author);
                o.put("source", playlist.source);
                o.put("category", playlist.category);
                o.put("version", playlist.version);
                o.put("language", playlist.language);
                final JSONArray tracks = new JSONArray();
                // The same lock as the playlist's synchronized methods, so the tracks cannot
                // change while they are copied.
                synchronized (playlist) {
                    for (AudioItem item : playlist.items) {
                        // Each track's type is stored by enum name, which read passes to valueOf.
                        tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                                .put("description", item.description).put("album", item.album)
                                .put("artist", item.artist).put("year", item.year).put("type", item.trackType.name()));
                    }
                }
                o.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                final FileOutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                begin(PlaylistFileState.IDLE);
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Unable to write " + filename, e);
            }
        }
    }
}
