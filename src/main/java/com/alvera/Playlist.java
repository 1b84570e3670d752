/*
 * Holds an ordered list of tracks with a cursor and play modes, plus two helpers. PlaylistExpander
 * gathers AudioItems from parallel string arrays, fetching M3U lists over HTTP when expanding, and
 * build copies them into a new Playlist. PlaylistLoader writes a Playlist and its modes to a
 * private JSON file and reads them back into a fresh Playlist. The list and cursor methods are
 * synchronized on the instance, so track order and cursor stay consistent across threads, while
 * the mode fields are volatile and read without the lock.
 */
package com.alvera;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its tracks, the current track and the play modes. It is built from the four parallel resource arrays
 * (files, titles, descriptions, types) by PlaylistExpander, and saved and loaded as JSON by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum Advance { MANUAL }

    /** The same for every build of the same list: it comes from the owner class and the list's name. */
    public String id;
    public String name;
    /** The assets folder of the asset tracks. */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Volatile so a mode set on one thread is seen by others without taking the playlist's lock.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Kept as passed to the constructor; shuffle reorders this list in place.
     */
    private final List<AudioItem> items;
    /**
     * Starts at -1, meaning no current track; setCurrentIndex turns any out-of-range index into
     * -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // The folder starts out as the name; PlaylistLoader overwrites it with the saved folder,
        // which may be null.
        this.folder = name;
        this.items = items;
    }

    /** No preparation is needed before a merge; kept for the screens that call it. */
    public static void prepare() {
    }

    /** True when an entry of the types array is an M3U playlist, which the manager expands. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Stops at the shorter array, so a type with no matching file entry is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.M3U) {
                return true;
            }
        }
        return false;
    }

    public synchronized AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing, so getCurrentItem is
        // null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        // With 3 tracks, setCurrentIndex(5) clears the current track to -1 rather than clamping it
        // to 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps isCurrentIndex(-1) false even while no track is current.
        return index >= 0 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs, while indexOfUri compares uri strings; both return the first
            // match.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive comparison; with duplicate URIs the first wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // Finds the current item's new position by equals; if it was at 0 and lands at 4, the
            // cursor becomes 4.
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves the cursor to the next track, wrapping at the end. */
    public synchronized void next(Advance advance) {
        if (!items.isEmpty()) {
            // From -1 the cursor goes to 0; with 3 tracks, index 2 wraps to 0.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /** Moves the cursor to the previous track, wrapping at the start. */
    public synchronized void previous() {
        if (!items.isEmpty()) {
            // From -1 or 0 the cursor goes to the last track; with 3 tracks, 0 becomes 2.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /** The same list (by id), not necessarily the same object; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Not synchronized, since it only reads id; two playlists with null ids are never the
        // same, even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Builds playlists. The screens use it as a builder from the resource arrays; the playlist managers use it to
     * expand a list's M3U entries into their tracks on a worker thread, where it can be cancelled.
     */
    public static class PlaylistExpander {

        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Null unless given to the two-argument constructor; when null, build derives the id from
         * ownerClassName and name.
         */
        private String id;
        /**
         * Accumulates over calls to addTracks and expand, in call order; build copies it, so later
         * additions do not change a built playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the loops in expand and readM3u.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        /**
         * Set when an M3U read throws IOException; build then returns null even though earlier
         * tracks were gathered.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            // The loop runs over files; at fills missing titles, descriptions or types with "".
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                        AudioItem.Type.parse(at(types, i))));
            }
            return this;
        }

        /** Adds the tracks, replacing each M3U entry by the entries of the playlist it names. Blocks on I/O. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running is true only while the loop works; the finally clears it on success, failure
            // or cancel.
            running = true;
            try {
                // Cancel is checked before each entry, so entries already added stay and build
                // still returns a playlist after a cancel.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(at(types, i));
                    if (type == AudioItem.Type.M3U) {
                        // The M3U entry's own title is not used; each of its tracks takes the
                        // entry's description and a title from the list's #EXTINF lines.
                        items.addAll(readM3u(files[i], at(descriptions, i)));
                    } else {
                        items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    }
                }
            } catch (IOException e) {
                // The catch sits outside the loop, so the first failing M3U ends the whole
                // expansion.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private List<AudioItem> readM3u(String url, String description) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                // Checking cancelled per line lets a long list stop mid-read; the lines read so
                // far are still returned.
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // For "#EXTINF:123,Artist - Song" the title is "Artist - Song", the text
                        // after the first comma; with no comma indexOf gives -1 and the whole line
                        // becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A URI line with no #EXTINF before it uses the URI as its title;
                        // resetting title lets one #EXTINF name only the next URI. Other lines
                        // starting with # are skipped.
                        entries.add(new AudioItem(title != null ? title : line, description, line,
                                AudioItem.Type.FILE));
                        title = null;
                    }
                }
            } finally {
                // Runs after the reader is closed, on success or failure.
                connection.disconnect();
            }
            return entries;
        }

        /** The new playlist, with the source list's id; null when the expansion failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // Owner class "Owner" and name "Rock" give the id "Owner:Rock" on every build.
            Playlist playlist = new Playlist(id != null ? id : ownerClassName + ":" + name, name,
                    new ArrayList<>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return false;
        }

        public boolean isRunning() {
            return running;
        }

        private static String at(String[] values, int i) {
            // Missing or null arrays give "" instead of throwing; three files with two titles
            // leave the third title "".
            return values != null && i < values.length ? values[i] : "";
        }
    }

    /** Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back. */
    public static class PlaylistLoader {

        public enum PlaylistLoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED; finish never overwrites that
         * value.
         */
        public volatile PlaylistLoadState state = PlaylistLoadState.PENDING;
        /** When the loaded playlist was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor for save, or by a load that parsed fully.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            state = PlaylistLoadState.RUNNING;
            // openFileInput reads the app's private files; a missing file throws
            // FileNotFoundException, which the IOException branch marks FAILED and rethrows.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked between 8 KB chunks; a cancelled load returns without a
                // playlist and without throwing.
                for (int n; (n = in.read(buffer)) > 0 && state != PlaylistLoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == PlaylistLoadState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<AudioItem> items = new ArrayList<>();
                // getJSONArray and getString throw JSONException when "items", "id", "type", a
                // mode or "timestamp" is missing, so such a file is rejected as a whole.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // save drops null fields, since org.json's put removes the key for a null
                    // value, so a null album or artist comes back as "" from optString.
                    items.add(new AudioItem(t.optString("title"), t.optString("description"), t.optString("album"),
                            t.optString("artist"), t.optString("year"), t.optString("uri"),
                            AudioItem.Type.valueOf(t.getString("type"))));
                }
                // The null fallback restores a name that was null when saved as null rather than
                // "".
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null), items);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                // playlist is replaced only after every field has parsed, so a failed load keeps
                // the previous playlist.
                playlist = loaded;
                finish(PlaylistLoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(PlaylistLoadState.FAILED);
                throw new IOException("Not a saved playlist: " + fileName, e);
            } catch (IOException e) {
                finish(PlaylistLoadState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = PlaylistLoadState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject saved = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("expandMode", playlist.expandMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("uri", item.uri).put("type", item.type.name()));
                }
                // The JSON is built in memory and written in one call, with "items" added last.
                out.write(saved.put("items", tracks).toString().getBytes(StandardCharsets.UTF_8));
                finish(PlaylistLoadState.DONE);
            } catch (JSONException e) {
                finish(PlaylistLoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(PlaylistLoadState.FAILED);
                throw e;
            }
        }

        private void finish(PlaylistLoadState end) {
            // Keeps CANCELLED sticky, so a cancel during load or save is not turned into DONE or
            // FAILED.
            if (state != PlaylistLoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoadState.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistLoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoadState.RUNNING;
        }
    }
}
