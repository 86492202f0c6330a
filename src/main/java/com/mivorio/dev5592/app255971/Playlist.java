package com.mivorio.dev5592.app255971;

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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a podcast screen shows and AudioService plays, with the current index and the
 * repeat and shuffle modes. Built by PlaylistBuilder from the track resource arrays (expanding
 * podcast feeds into their episodes), saved and loaded as JSON by PlaylistFile.
 * A playlist's id is the class name of the activity that owns it.
 */
public class Playlist {

    /**
     * Track types of the Podcast*_track_types arrays: a podcast feed, expanded into its episodes,
     * and a live stream; any other type is a plain audio file.
     */
    private static final String TRACK_TYPE_PODCAST = "podcast";
    private static final String TRACK_TYPE_LIVE = "live";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL: feed entries are expanded only when the playlist manager is asked to (EXPAND).
     */
    public enum ExpandType {
        MANUAL
    }

    /**
     * Why the playlist moves on: the user asked (next), or the current track ended, when
     * RepeatMode.ONE_TRACK keeps the track.
     */
    public enum AdvanceTrigger {
        MANUAL,
        END_OF_TRACK
    }

    private static final Random RANDOM = new Random();

    public String id;
    public String type;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    /**
     * The asset folder that asset tracks are named relative to.
     */
    public String folder;
    public String itemClassName;
    /**
     * The activity that owns the playlist, by full class name and by simple name.
     */
    public String activityClassName;
    public String activityClassFragment;
    public ExpandType expandType = ExpandType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept up to date by AudioService while it plays this playlist.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /**
     * The shuffled order of the indexes while in SHUFFLE mode; rebuilt when it no longer holds
     * the current index.
     */
    private int[] shuffleOrder;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * True when the index is the current one.
     */
    public boolean isActive(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The first index whose item has this URI, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of this very item object, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, possibly another copy of it (by id).
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same object.
     */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    /**
     * Moves the current index to the track before, in the shuffled order when shuffling. At the
     * first track it wraps to the last only with RepeatMode.ALL_TRACKS; returns false when it
     * did not move.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int position = getShufflePosition();
            if (position > 0) {
                currentIndex = shuffleOrder[position - 1];
                return true;
            }
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            currentIndex = shuffleOrder[count - 1];
            return true;
        }
        if (currentIndex > 0) {
            currentIndex = Math.min(currentIndex, count) - 1;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        currentIndex = count - 1;
        return true;
    }

    /**
     * Moves the current index to the next track: the same one when a track ended under
     * RepeatMode.ONE_TRACK, else the next in order (the shuffled order when shuffling). After the
     * last track it starts over (reshuffled) unless the repeat mode is OFF; returns false when
     * there is no next track.
     */
    public boolean advance(AdvanceTrigger trigger) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (trigger == AdvanceTrigger.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int position = getShufflePosition();
            if (position + 1 < count) {
                currentIndex = shuffleOrder[position + 1];
                return true;
            }
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            int last = currentIndex;
            shuffleOrder = null;
            currentIndex = -1;
            getShufflePosition();
            // A new round does not start with the track that just ended.
            if (count > 1 && shuffleOrder[0] == last) {
                shuffleOrder[0] = shuffleOrder[1];
                shuffleOrder[1] = last;
            }
            currentIndex = shuffleOrder[0];
            return true;
        }
        if (currentIndex + 1 < count) {
            currentIndex = Math.max(currentIndex + 1, 0);
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /**
     * The position of the current index in the shuffled order, building a new order (starting
     * with the current track, if any) when there is none for this size or it lacks the index;
     * -1 when no track is current.
     */
    private int getShufflePosition() {
        int count = items.size();
        if (shuffleOrder != null && shuffleOrder.length == count) {
            for (int position = 0; position < count; position++) {
                if (shuffleOrder[position] == currentIndex) {
                    return position;
                }
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, RANDOM);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[count];
        for (int position = 0; position < order.size(); position++) {
            shuffleOrder[position] = order.get(position);
        }
        return isValidIndex(currentIndex) ? 0 : -1;
    }

    /**
     * True when a track type names a podcast feed (with a URL), so the playlist has to be
     * expanded by the playlist manager rather than built straight from the resources.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TRACK_TYPE_PODCAST.equals(types[i]) && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is shared between playlists that could go stale, so there is nothing to refresh;
     * callers ask before comparing a reloaded playlist with the running one.
     */
    public static void refresh() {
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types).
     * setResources takes them as they are; addTracks also expands each podcast feed into its
     * episodes, reading the feed over the network, so it must run off the main thread. build
     * gives null when an expansion failed.
     */
    public static class PlaylistBuilder {

        private enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        public String folder;
        public ExpandType expandType = ExpandType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClassName;
        public String title;
        public String author;
        public String description;
        public String imageUrl;

        private final String id;
        private final String type;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        /**
         * For the playlist of the activity given.
         */
        public PlaylistBuilder(Context context) {
            this(context.getClass().getName(), TRACK_TYPE_PODCAST);
        }

        /**
         * For a playlist with this id (the owning activity's class name) and type.
         */
        public PlaylistBuilder(String id, String type) {
            this.id = id;
            this.type = type;
        }

        /**
         * Adds the tracks of the four string arrays as they are, without expanding feeds.
         */
        public PlaylistBuilder setResources(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descArray = res.getStringArray(descs);
            String[] typeArray = res.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(newTrack(fileArray[i], entry(titleArray, i), entry(descArray, i), entry(typeArray, i)));
            }
            return this;
        }

        /**
         * Adds the tracks, each podcast feed replaced by its episodes and lending the playlist
         * its title, author, description and image. Stops early when cancelled; a feed that can't
         * be read or parsed makes the whole build fail.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                String type = entry(types, i);
                if (TRACK_TYPE_PODCAST.equals(type)) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        Log.w("Playlist", "Can't expand " + files[i], e);
                        state = State.FAILED;
                    }
                } else {
                    items.add(newTrack(files[i], entry(titles, i), entry(descs, i), type));
                }
            }
            synchronized (this) {
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            return this;
        }

        /**
         * Null when an expansion failed or was cancelled.
         */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.type = type;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.itemClassName = itemClassName;
            playlist.activityClassName = id;
            playlist.activityClassFragment = id != null ? id.substring(id.lastIndexOf('.') + 1) : null;
            playlist.expandType = expandType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            synchronized (this) {
                state = State.CANCELLED;
            }
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }

        private static AudioItem newTrack(String uri, String title, String description, String type) {
            AudioItem item = new AudioItem(uri, title, description);
            if (TRACK_TYPE_LIVE.equals(type)) {
                item.streamType = AudioItem.StreamType.LIVE;
            }
            return item;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    readFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads an RSS podcast feed: the channel's title, author, description and image, and one
         * track per item with an enclosure (title, description, date, enclosure URL, duration).
         */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem item = null;
            boolean inImage = false;
            String feedTitle = null;
            String feedAuthor = null;
            String feedDescription = null;
            String feedImage = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        if (item != null && item.uri != null && item.uri.length() > 0) {
                            item.author = feedAuthor;
                            item.album = feedTitle;
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(name)) {
                    item = new AudioItem(null, null, null);
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if ("enclosure".equals(name) && item != null) {
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("itunes:image".equals(name) && item == null) {
                    feedImage = parser.getAttributeValue(null, "href");
                } else if ("url".equals(name) && inImage && item == null) {
                    if (feedImage == null) {
                        feedImage = parser.nextText().trim();
                    }
                } else if ("title".equals(name) && !inImage) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.title = text;
                    } else if (feedTitle == null) {
                        feedTitle = text;
                    }
                } else if ("description".equals(name) || "itunes:summary".equals(name)) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        if (item.description == null || "description".equals(name)) {
                            item.description = text;
                        }
                    } else if (!inImage && (feedDescription == null || "description".equals(name))) {
                        feedDescription = text;
                    }
                } else if ("pubDate".equals(name) && item != null) {
                    item.date = parser.nextText().trim();
                } else if ("itunes:duration".equals(name) && item != null) {
                    item.duration = parseDuration(parser.nextText());
                } else if ("itunes:author".equals(name) && item == null) {
                    feedAuthor = parser.nextText().trim();
                }
            }
            if (feedTitle != null && feedTitle.length() > 0) {
                title = feedTitle;
            }
            if (feedAuthor != null && feedAuthor.length() > 0) {
                author = feedAuthor;
            }
            if (feedDescription != null && feedDescription.length() > 0) {
                description = feedDescription;
            }
            if (feedImage != null && feedImage.length() > 0) {
                imageUrl = feedImage;
            }
        }

        /**
         * "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.IDLE;
        /**
         * When the file was saved, in ms since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't
         * be read as a playlist; a cancel during the read leaves no playlist.
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            state = State.LOADING;
            byte[] data;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
                data = out.toByteArray();
            } finally {
                in.close();
            }
            if (state == State.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                if (state == State.CANCELLED) {
                    return;
                }
                timestamp = savedAt;
                playlist = loaded;
                state = State.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes to a temporary file first, so an old file is replaced only by a complete one.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            byte[] data;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | NullPointerException e) {
                state = State.FAILED;
                throw new IOException("Can't write the playlist", e);
            }
            File file = context.getFileStreamPath(filename);
            File temp = context.getFileStreamPath(filename + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (state == State.CANCELLED) {
                temp.delete();
                throw new IOException("Saving cancelled: " + filename);
            }
            if (!temp.renameTo(file)) {
                state = State.FAILED;
                throw new IOException("Can't replace " + file);
            }
            state = State.SAVED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * The playlist loaded (or given to save).
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("type", playlist.type);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("folder", playlist.folder);
            json.put("itemClassName", playlist.itemClassName);
            json.put("activityClassName", playlist.activityClassName);
            json.put("activityClassFragment", playlist.activityClassFragment);
            json.put("expandType", playlist.expandType.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("uri", item.uri);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("author", item.author);
                jsonItem.put("album", item.album);
                jsonItem.put("date", item.date);
                jsonItem.put("duration", item.duration);
                jsonItem.put("streamType", item.streamType.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.type = json.optString("type", null);
            playlist.title = json.optString("title", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.folder = json.optString("folder", null);
            playlist.itemClassName = json.optString("itemClassName", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.activityClassFragment = json.optString("activityClassFragment", null);
            playlist.expandType = ExpandType.valueOf(json.getString("expandType"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.optInt("currentIndex", -1);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.optString("title", null), jsonItem.optString("description", null));
                item.author = jsonItem.optString("author", null);
                item.album = jsonItem.optString("album", null);
                item.date = jsonItem.optString("date", null);
                item.duration = jsonItem.optInt("duration", 0);
                item.streamType = AudioItem.StreamType.valueOf(jsonItem.getString("streamType"));
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
