/*
 * Keeps an ordered list of audio items with a current position, and the play order and repeat mode
 * that decide where advance and previous move that position. PlaylistBuilder gathers the items,
 * either straight from resource arrays or by fetching RSS feeds and PLS or M3U station lists over
 * HTTP, and build copies them into a new Playlist. PlaylistLoader writes a playlist to a JSON file
 * in the app's files dir and reads it back: readHeader first, then load, which rebuilds it through
 * a PlaylistBuilder. Both helpers keep a volatile state that another thread may set to CANCELLED;
 * their loops check it between steps, and setState never overwrites it.
 */
package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index. The players, the AudioService and the
 * playlist managers share one instance.
 */
public class Playlist {

    /**
     * MANUAL moves on even under ONE_TRACK; any other cause replays the current track under
     * ONE_TRACK.
     */
    public enum AdvanceCause { MANUAL, COMPLETED }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /**
     * previous wraps from the first item to the last under any mode but OFF, ONE_TRACK included.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { MANUAL, AUTOMATIC }

    /**
     * Has a null id, so isSameAs matches it only with itself.
     */
    private static final Playlist DEFAULT = new PlaylistBuilder(null, null).build();

    /**
     * Used only by advance under SHUFFLE.
     */
    private static final Random random = new Random();

    /** The playlist's id. */
    public String database;
    public String title;
    public String path;
    public PlaylistType type;
    public PlayOrder playOrder;
    public RepeatMode repeatMode;
    /**
     * Starts as Stopped; PlaylistLoader neither saves nor restores it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Asset sub-folder of the ASSET items, or null. */
    public String folder;
    public String logo;
    public String author;
    public String description;
    public String link;
    public String album;
    public String genre;
    /** Class name of the screen that built the playlist. */
    public String managerQualifier;
    /** Simple class name of that screen; "" when unknown. */
    public String activitySimpleName;

    /**
     * A copy of the builder's list, so later adds to the builder do not reach it; this class never
     * adds or removes items after construction.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 (no current item) or a valid index, because setCurrentIndex refuses anything else
     * and advance and previous only move within the list.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        database = builder.database;
        title = builder.title;
        path = builder.path;
        type = builder.type;
        playOrder = builder.playOrder;
        repeatMode = builder.repeatMode;
        folder = builder.folder;
        logo = builder.logo;
        author = builder.author;
        description = builder.description;
        link = builder.link;
        album = builder.album;
        genre = builder.genre;
        managerQualifier = builder.managerQualifier;
        // "com.example.PlayerActivity" gives "PlayerActivity"; with no dot, lastIndexOf returns -1
        // and the whole name is kept.
        activitySimpleName = managerQualifier == null ? "" : managerQualifier.substring(managerQualifier.lastIndexOf('.') + 1);
        items = new ArrayList<>(builder.items);
    }

    /** An empty playlist shared as a placeholder. */
    public static Playlist getDefault() {
        return DEFAULT;
    }

    /**
     * True when the track-types array holds an entry that expands (a feed or a station playlist)
     * beside a file to expand.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array; an unknown type name makes TrackType.valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An expandable entry with an empty file name does not count.
            if (TrackType.valueOf(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** Same playlist: the same instance, or the same id. False for null. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are the same only when they are one instance.
        return other != null && (other == this || (database != null && database.equals(other.database)));
    }

    /** Same instance. */
    public boolean matches(Object other) {
        return other == this;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range (-1 included). */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        // A null uri fails the loop test at once, so the result is -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal-looking item from another list is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when there is no current item. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other value is ignored and the current index stays as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 is never current, since isValidIndex rejects it.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the previous item; from the first one to the last only when repeating.
     * @return true when the current index changed
     */
    public boolean previous() {
        // With 3 items: from 2 this gives 1; from 0 under ALL_TRACKS it gives 2, under OFF it
        // returns false and keeps 0. From -1 with repeat on it also jumps to the last item.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (items.size() > 0 && repeatMode != RepeatMode.OFF) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next item. A finished track (COMPLETED) is played again under ONE_TRACK; after
     * the last item the list starts over unless the repeat mode is OFF. SHUFFLE picks another item
     * at random.
     * @return true when there is a current item to play, false at the end of the list
     */
    public boolean advance(AdvanceCause cause) {
        final int size = items.size();
        if (size == 0) {
            return false;
        }
        // The index is left as it is, so the same track plays again.
        if (cause != AdvanceCause.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (playOrder == PlayOrder.SHUFFLE && size > 1) {
            // Adds an offset of 1 to size-1 modulo size, so the pick never lands on the current
            // item: size 5, current 3, nextInt(4)=2 gives (3+1+2)%5=1. From -1 any item may come
            // first. Under SHUFFLE with more than one item this branch always returns true,
            // whatever the repeat mode.
            currentIndex = currentIndex < 0 ? random.nextInt(size) : (currentIndex + 1 + random.nextInt(size - 1)) % size;
        } else if (currentIndex + 1 < size) {
            // A one-item list under SHUFFLE also comes here.
            currentIndex++;
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            // Under ALL_TRACKS, and under ONE_TRACK for a MANUAL advance, the list starts over.
            currentIndex = 0;
        }
        return true;
    }

    /** States shared by the loader and the builder, which other threads may cancel. */
    private static boolean isOver(PlaylistLoader.LoaderState state) {
        // FAILED and CANCELLED are final: no setState call moves the builder out of them.
        return state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED;
    }

    /**
     * Builds a playlist from the four track resource arrays (withResources) or, expanding feeds
     * and station playlists over HTTP, from their contents (addTracks). A running addTracks can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public String database;
        public String title;
        public String path;
        public PlaylistType type = PlaylistType.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder;
        public String logo;
        public String author;
        public String description;
        public String link;
        public String album;
        public String genre;
        public String managerQualifier;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel runs on another thread; connection is kept so that cancel can
         * disconnect a blocked read.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // Keeps the Context's class name; database and title stay null.
            managerQualifier = context.getClass().getName();
        }

        public PlaylistBuilder(String database, String title) {
            this.database = database;
            this.title = title;
        }

        /** Adds one item per entry of the arrays, as they are (nothing is expanded). */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                // at() gives null for a missing title or description; a types array shorter than
                // files gives TrackType.valueOf(null), which throws NullPointerException.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), TrackType.valueOf(at(types, i))));
            }
            return this;
        }

        /**
         * Adds one item per entry, expanding a FEED entry into its episodes and a STATION_PLAYLIST
         * entry into its streams. A failed fetch fails the whole build (build() gives null).
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Has no effect after a cancel, since setState keeps CANCELLED.
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                // A cancel stops the loop before the next entry; items already added stay in the
                // list.
                for (int i = 0; i < files.length && !isOver(state); i++) {
                    final TrackType type = TrackType.valueOf(at(trackTypes, i));
                    if (type == TrackType.FEED) {
                        parseFeed(fetch(files[i]));
                    } else if (type == TrackType.STATION_PLAYLIST) {
                        parseStations(fetch(files[i]), at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                setState(PlaylistLoader.LoaderState.DONE);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A cancel disconnects the open connection, so the read usually throws here; no
                // trace is printed then, and setState below leaves CANCELLED in place.
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                // RuntimeException also covers a track type name that TrackType does not know.
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The playlist, or null when addTracks failed or was cancelled. */
        public Playlist build() {
            // After only withResources the state is still PENDING, which builds normally.
            return isOver(state) ? null : new Playlist(this);
        }

        public void cancel() {
            // The state is set before disconnecting, so fetch and the catch in addTracks see the
            // cancel when the read fails.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read into a local once, because fetch may clear the field at any moment.
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            // Keeps FAILED and CANCELLED, so a late DONE or RUNNING cannot undo them.
            if (!isOver(state)) {
                state = newState;
            }
        }

        private static String at(String[] array, int i) {
            // A null or too short array gives null instead of throwing.
            return array != null && i < array.length ? array[i] : null;
        }

        /** The body of a GET of url, or IOException for an answer outside 2xx or a cancel. */
        private String fetch(String url) throws IOException {
            final HttpURLConnection c = Downloads.open(url, null, null, 15000, 15000);
            // Published so that cancel can disconnect this connection.
            connection = c;
            try {
                // Checked after publishing the connection, so a cancel that came just before it
                // was stored still stops here.
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                try (InputStream in = c.getInputStream()) {
                    return new String(Downloads.readAll(in), StandardCharsets.UTF_8);
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** RSS 2.0: one REMOTE_FILE item per item with an enclosure. */
        private void parseFeed(String feed) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns prefixed names as they are, which is how
            // "itunes:duration" below can match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(feed));
            AudioItem item = null;
            String channelTitle = null;
            // A cancel ends parsing quietly; the loop in addTracks then stops, and its
            // setState(DONE) is ignored.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isOver(state); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, TrackType.REMOTE_FILE);
                    } else if ("enclosure".equals(name) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        final String text = parser.nextText().trim();
                        if (item != null) {
                            item.title = text;
                        } else if (channelTitle == null) {
                            channelTitle = text;
                        }
                    } else if (item != null && "description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if (item != null && "pubDate".equals(name)) {
                        item.dateText = parser.nextText().trim();
                    } else if (item != null && "itunes:duration".equals(name)) {
                        item.durationSeconds = parseDuration(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    // Items without an enclosure url are dropped.
                    if (item != null && item.uri != null && item.uri.length() > 0) {
                        items.add(item);
                    }
                    item = null;
                }
            }
            // The channel title is used only when the builder has no title yet.
            if (title == null) {
                title = channelTitle;
            }
        }

        /** PLS ([playlist] with FileN= and TitleN=) or M3U (one URL a line): LIVE_STREAM items. */
        private void parseStations(String list, String title, String description) {
            // A list that does not start with "[playlist]" is read as M3U.
            final boolean pls = list.trim().toLowerCase(java.util.Locale.US).startsWith("[playlist]");
            final List<String> uris = new ArrayList<>();
            final List<String> titles = new ArrayList<>();
            String m3uTitle = null;
            for (String line : list.split("\r?\n")) {
                line = line.trim();
                final int eq = line.indexOf('=');
                if (pls && eq > 0) {
                    final String key = line.substring(0, eq).toLowerCase(java.util.Locale.US);
                    final int n = key.startsWith("file") ? 4 : key.startsWith("title") ? 5 : -1;
                    if (n > 0 && key.substring(n).matches("\\d+")) {
                        final int entry = Integer.parseInt(key.substring(n)) - 1;
                        final List<String> target = n == 4 ? uris : titles;
                        // Pads with nulls so numbers can come in any order or with gaps.
                        while (target.size() <= entry) {
                            target.add(null);
                        }
                        target.set(entry, line.substring(eq + 1).trim());
                    }
                } else if (!pls && line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    m3uTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    uris.add(line);
                    titles.add(m3uTitle);
                    m3uTitle = null;
                }
            }
            for (int i = 0; i < uris.size(); i++) {
                final String uri = uris.get(i);
                // Gaps left by the padding are skipped.
                if (uri != null && uri.length() > 0) {
                    final String own = i < titles.size() ? titles.get(i) : null;
                    // A non-empty title from the resource entry wins over the list's own titles,
                    // so every stream of that entry gets it.
                    items.add(new AudioItem(uri, title != null && title.length() > 0 ? title : own, description, TrackType.LIVE_STREAM));
                }
            }
        }

        /** "HH:MM:SS", "MM:SS" or seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            // "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723; "90" gives 90; an empty text splits to
            // one empty part, whose parseInt throws, giving 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files dir. readHeader reads the file
     * and its save time (timestamp); load then gives the playlist. Setting state to CANCELLED from
     * another thread stops a running load. Failures throw IOException, FileNotFoundException when
     * there is no file.
     */
    public static class PlaylistLoader {

        /**
         * Shared with PlaylistBuilder, which uses the same values.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public so another thread can set CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Held between readHeader and load; load returns null until readHeader has filled it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void readHeader(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = new FileInputStream(file(context, filename))) {
                json = new JSONObject(new String(Downloads.readAll(in), StandardCharsets.UTF_8));
                // A missing timestamp throws JSONException and so becomes an IOException;
                // FileNotFoundException is rethrown as it is.
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** The playlist read by readHeader, or null when cancelled. */
        public Playlist load(Context context) throws IOException {
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                final PlaylistBuilder builder = new PlaylistBuilder(string(json, "database"), string(json, "title"));
                builder.path = string(json, "path");
                // An unknown enum name throws IllegalArgumentException, which the catch below also
                // turns into IOException.
                builder.type = PlaylistType.valueOf(json.getString("type"));
                builder.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.folder = string(json, "folder");
                builder.logo = string(json, "logo");
                builder.author = string(json, "author");
                builder.description = string(json, "description");
                builder.link = string(json, "link");
                builder.album = string(json, "album");
                builder.genre = string(json, "genre");
                builder.managerQualifier = string(json, "managerQualifier");
                final JSONArray array = json.getJSONArray("items");
                // A cancel is checked before each item.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            TrackType.valueOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.dateText = string(o, "dateText");
                    // A missing value reads as 0.
                    item.durationSeconds = o.optInt("durationSeconds");
                    builder.items.add(item);
                }
                if (isCancelled()) {
                    return null;
                }
                // The new builder is still PENDING, so build does not return null here.
                playlist = builder.build();
                // A saved index out of range is ignored by setCurrentIndex and leaves -1.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                setState(LoaderState.DONE);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                timestamp = System.currentTimeMillis();
                final JSONObject o = new JSONObject();
                // A null value given to put leaves the key out, and string() reads a missing key
                // back as null, so null fields survive the round trip.
                o.put("timestamp", timestamp);
                o.put("database", playlist.database);
                o.put("title", playlist.title);
                o.put("path", playlist.path);
                o.put("type", playlist.type.name());
                o.put("playOrder", playlist.playOrder.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("folder", playlist.folder);
                o.put("logo", playlist.logo);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("link", playlist.link);
                o.put("album", playlist.album);
                o.put("genre", playlist.genre);
                o.put("managerQualifier", playlist.managerQualifier);
                // Saved so that load can restore the position.
                o.put("currentIndex", playlist.currentIndex);
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("dateText", item.dateText);
                    entry.put("description", item.description);
                    entry.put("durationSeconds", item.durationSeconds);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                o.put("items", array);
                // FileOutputStream replaces any earlier file of that name.
                try (OutputStream out = new FileOutputStream(file(context, filename))) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                // A JSONException is wrapped, so callers only ever see IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private void setState(LoaderState newState) {
            // Here only CANCELLED is kept; FAILED can become RUNNING again on the next readHeader
            // or save.
            if (!isCancelled()) {
                state = newState;
            }
        }

        private static File file(Context context, String filename) {
            return new File(context.getFilesDir(), filename);
        }

        private static String string(JSONObject o, String key) {
            // optString also turns non-string values into text, so a number 5 comes back as "5".
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
