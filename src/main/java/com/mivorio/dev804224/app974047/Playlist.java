/*
 * Holds the tracks of one screen together with a play order and the current track, and walks that
 * order for next and previous. PlaylistBuilder turns parallel resource arrays into tracks,
 * fetching podcast feeds over HTTP or from the assets and parsing them as RSS; build then copies
 * the collected tracks into a new Playlist. PlaylistLoader writes a playlist's fields and tracks
 * to a JSON file and reads them back into a fresh Playlist. The static appContext is shared state:
 * the builder's Context constructor or isExpandable must set it before a feed stored in the assets
 * can be opened.
 */
package com.mivorio.dev804224.app974047;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, its current track and its playback modes. In SHUFFLE mode the tracks
 * are played in the order of a shuffled index list; the list shown keeps the item order.
 */
public class Playlist {
    /**
     * trackAt reads this: SEQUENTIAL ignores the order array. Switching to SHUFFLE before
     * shuffle() has run still plays in item order, because the constructor fills order with the
     * identity.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only next reads this. ONE_TRACK applies to AUTOMATIC advances only, and ALL_TRACKS lets the
     * end of the order wrap to position 0.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Nothing in this file branches on it; build, save and toPlaylist only carry it along.
     */
    public enum LoadMode { AUTOMATIC, MANUAL }

    /**
     * AUTOMATIC is the end of a track, MANUAL a press of the next button.
     */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /**
     * Log tag for feed failures and the handover trace.
     */
    private static final String TAG = "Playlist";
    /** Opens podcast feeds kept in the assets; set by the screens' first builder or check. */
    private static Context appContext;

    /**
     * Identity used by isSamePlaylist; build also derives ownerClassName from it.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String copyright;
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * save does not write this, so a playlist rebuilt by toPlaylist always starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Never changed after construction. order has one slot per item and holds a permutation of
     * item indices.
     */
    private final List<AudioItem> items;
    private int[] order;
    /**
     * An item index, not a play position; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, so order[pos] == pos until shuffle() draws a new one.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index clears the current track to -1 instead of being clamped.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test matters: without it, isCurrentIndex(-1) would be true whenever nothing is
        // current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The cache key of a track, which is its uri.
     */
    public String getCacheEntry(int index) {
        // null for an invalid index, including -1.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Relies on List.indexOf, which compares with equals.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri returns -1 without scanning.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Playlists are the same when they have the same id, whatever their instances.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never match, not even the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very instance.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Compares track by track in play position, so under SHUFFLE each side is read through its own
     * order array. Checking size first keeps trackAt in range for both.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < order.length; pos++) {
            if (!AudioItem.areSame(getItem(trackAt(pos)), other.getItem(other.trackAt(pos)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order. The current track, if any, comes first so that it keeps playing.
     */
    public void shuffle() {
        // Example: with 4 items and current 2, the list [0,1,3] might shuffle to [3,0,1], and
        // prepending 2 gives the order [2,3,0,1]. With no current track all indices are shuffled
        // and nothing is prepended, so the list always has order.length entries.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        // A new Random on each call, so no two shuffles are tied to a shared seed.
        Collections.shuffle(shuffled, new Random());
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
        for (int pos = 0; pos < order.length; pos++) {
            order[pos] = shuffled.get(pos);
        }
    }

    /**
     * Maps a play position to an item index.
     */
    private int trackAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
    }

    /**
     * Linear scan. It returns -1 when nothing is current, so next then starts at position 0.
     */
    private int positionOfCurrent() {
        for (int pos = 0; pos < order.length; pos++) {
            if (trackAt(pos) == currentIndex) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index. At the end of a track ONE_TRACK repeats it;
     * past the last track ALL_TRACKS and a manual press start over, otherwise -1 ends playback and
     * the current track stays.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // A manual press under ONE_TRACK moves on instead of repeating.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example: 3 items in order, current 2: pos becomes 3. Under OFF with an AUTOMATIC advance
        // this returns -1 and currentIndex stays 2; under ALL_TRACKS or a MANUAL press it wraps to
        // position 0. Under SHUFFLE with order [2,0,1], current 1 sits at position 2 and wraps the
        // same way.
        int pos = positionOfCurrent() + 1;
        if (pos >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS && mode != AdvanceMode.MANUAL) {
                return -1;
            }
            pos = 0;
        }
        currentIndex = trackAt(pos);
        return currentIndex;
    }

    /**
     * Moves to the previous track, from the first to the last, and returns its index.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Ignores repeatMode and always wraps. With no current track positionOfCurrent gives -1,
        // so pos is -2 and becomes the last position.
        int pos = positionOfCurrent() - 1;
        if (pos < 0) {
            pos = order.length - 1;
        }
        currentIndex = trackAt(pos);
        return currentIndex;
    }

    /**
     * A playlist is expandable when one of its entries is a podcast feed.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Also stores the application context, so asset feeds can be opened by later builders.
        appContext = context.getApplicationContext();
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        // Types beyond the length of the files array are ignored.
        int count = Math.min(types.length, res.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs that a playlist is about to be handed to the service.
     */
    public static void traceState() {
        Log.v(TAG, "playlist handover");
    }

    /**
     * http and https uris go through HttpURLConnection with 15-second connect and read timeouts.
     * Any other uri is taken as a path inside the assets. The IOException thrown here reaches
     * expandFeed, which marks the builder failed.
     */
    private static InputStream open(String uri) throws IOException {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return connection.getInputStream();
        }
        if (appContext == null) {
            throw new IOException("No context to open " + uri);
        }
        return appContext.getAssets().open(uri);
    }

    /**
     * Builds a playlist from the resource arrays. A podcast-feed entry is expanded into one track
     * per item of its RSS feed; the channel's fields fill those of the builder that are unset.
     */
    public static class PlaylistBuilder {
        /**
         * These mirror Playlist's fields; parseFeed fills only those that are still null.
         */
        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String copyright;
        public String folder;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These three are volatile so that cancel and the state queries can run on threads other
         * than the one building; failed is read only by build.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean started;
        private boolean failed;

        /**
         * Leaves id and title null, so the first feed's channel fields fill them.
         */
        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Does not set appContext; an asset feed then depends on an earlier builder or check
         * having set it.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * files drives the loop. Shorter titles, descriptions or types arrays default to empty
         * strings, and cancellation is checked between entries. running is cleared in finally,
         * even if an entry throws.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : "");
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        // The feed's items replace this entry; the entry's own title and
                        // description are not used.
                        expandFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * A failure only marks the builder failed, and addTracks carries on with the remaining
         * entries.
         */
        private void expandFeed(String feedUri) {
            InputStream in = null;
            try {
                in = open(feedUri);
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns the prefixed name, which is what
                // lets parseFeed match "itunes:author".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the stream.
                parser.setInput(in, null);
                parseFeed(parser);
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Could not expand " + feedUri, e);
                failed = true;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing left to do
                    }
                }
            }
        }

        /**
         * item is non-null from an item start tag to its end tag, and channel fields are read only
         * outside items. inImage marks the channel's image element, so its title and link do not
         * overwrite the channel's.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem item = null;
            boolean inImage = false;
            String channelImage = null;
            // Cancellation is checked on each event; tracks already added stay in the builder.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName()) && item != null) {
                        // Items without an enclosure url are dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("item".equals(name)) {
                    // Every feed track is REMOTE_FILE, and its uri stays null until an enclosure
                    // is seen.
                    item = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE_FILE);
                } else if ("enclosure".equals(name) && item != null) {
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    // nextText consumes through the matching end tag, so the END_TAG branch never
                    // sees this title.
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.title = text;
                    } else if (!inImage && title == null) {
                        title = text;
                    }
                } else if ("description".equals(name)) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.description = text;
                    } else if (description == null) {
                        description = text;
                    }
                } else if (item == null) {
                    if ("image".equals(name)) {
                        inImage = true;
                    } else if ("url".equals(name) && inImage) {
                        channelImage = parser.nextText().trim();
                    } else if ("link".equals(name) && !inImage && link == null) {
                        link = parser.nextText().trim();
                    } else if ("copyright".equals(name) && copyright == null) {
                        copyright = parser.nextText().trim();
                    } else if (("itunes:author".equals(name) || "author".equals(name)) && author == null) {
                        author = parser.nextText().trim();
                    }
                }
            }
            // The channel image applies only when the builder has none; a later feed cannot
            // replace it.
            if (imageUrl == null) {
                imageUrl = channelImage;
            }
        }

        /**
         * Returns null when a feed could not be opened or parsed.
         */
        public Playlist build() {
            // A single failed feed discards the whole playlist, even though other tracks were
            // collected.
            if (failed) {
                return null;
            }
            // A copy, so tracks added after build do not change the returned playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.copyright = copyright;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            // An id such as "Audio564883/playlist_2" names its screen, which owns a playlist that
            // was rebuilt without an owner.
            if (playlist.ownerClassName == null && id != null && id.indexOf('/') > 0) {
                // Example: id "Audio564883/playlist_2" gives this package name plus
                // ".Audio564883". Requiring indexOf > 0 rules out an id that starts with a slash.
                playlist.ownerClassName = Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
            }
            playlist.loadMode = loadMode;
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

        /**
         * Becomes false once addTracks has begun, even if it added nothing.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files dir. The file carries
     * the time it was saved.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; load checks it after each chunk
         * and save checks it before opening the file.
         */
        public volatile State state = State.PENDING;
        /**
         * Read from the file by load; save writes the current time but leaves this field
         * unchanged.
         */
        public long timestamp;
        /**
         * null with the no-argument constructor; save reads its fields, so only a loader made with
         * a playlist can save.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file and its timestamp; toPlaylist then builds the playlist. A missing file
         * throws FileNotFoundException, an unreadable one IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            // If the file is missing, openFileInput throws before the try, leaving state RUNNING.
            state = State.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks and stops early on cancellation. The early return then
                // leaves json unset and the state CANCELLED.
                for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == State.CANCELLED) {
                    return;
                }
                // UTF-8 matches what save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException and ends in FAILED.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            } finally {
                in.close();
            }
        }

        /**
         * Returns null until a load has completed.
         */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.parse(o.optString("trackType")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.link = json.optString("link", null);
            p.copyright = json.optString("copyright", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // setCurrentIndex checks the index against the loaded items, so an out-of-range value
            // becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        /**
         * org.json's put removes a key whose value is null, so null fields are left out of the
         * file; toPlaylist's null fallbacks then restore them as null.
         */
        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                o.put("copyright", playlist.copyright);
                o.put("folder", playlist.folder);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("loadMode", playlist.loadMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    i.put("trackType", item.trackType.name());
                    array.put(i);
                }
                o.put("items", array);
                // Checked after the JSON is built but before the file is opened, so a cancelled
                // save leaves any earlier file unchanged.
                if (state == State.CANCELLED) {
                    return;
                }
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Could not write " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }
}
