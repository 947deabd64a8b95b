/*
 * Holds a list of AudioItems, a current index into that list and an optional shuffled copy that
 * sets the play order. advance and previous work in play-order positions and map them back to item
 * indexes with mapIndex, which matches items by AudioItem.isSameItem and by occurrence count, so
 * duplicate items stay distinct. Builder makes a new playlist from resource arrays and takes the
 * id from radioName when none is given. CacheFile snapshots a playlist, stores the shuffle as item
 * indexes, and reads and writes it as JSON in the app's private files under a Mode that can be
 * cancelled. The CacheFile constructor rebuilds the shuffle and drops any order that does not fit
 * the items.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of an audio activity, with the current track and the play order (shuffle, repeat).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Origin { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * A single Random is shared by every shuffle.
     */
    private static final Random random = new Random();

    public String playlistId;
    public String radioName;
    public String title;
    public String category;
    public String description;
    public String genre;
    public String folder;           // assets sub-folder of the sounds, null for the assets root
    public String activityName;
    public Origin origin;
    public Builder.ItemsSource itemsSource;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public List<AudioItem> shuffledItems;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Index into items of the current track, -1 when there is none.
    private int currentIndex = -1;

    /**
     * Private, so a playlist is made from scratch only through Builder.
     */
    private Playlist() { }

    public Playlist(CacheFile cacheFile, Context ctx) {
        playlistId = cacheFile.playlistId;
        radioName = cacheFile.radioName;
        title = cacheFile.title;
        category = cacheFile.category;
        description = cacheFile.description;
        genre = cacheFile.genre;
        folder = cacheFile.folder;
        activityName = cacheFile.activityName;
        origin = cacheFile.origin;
        itemsSource = cacheFile.itemsSource;
        // Null modes in the file keep the defaults SEQUENTIAL, OFF and Stopped.
        if (cacheFile.shuffleMode != null) {
            shuffleMode = cacheFile.shuffleMode;
        }
        if (cacheFile.repeatMode != null) {
            repeatMode = cacheFile.repeatMode;
        }
        if (cacheFile.playerState != null) {
            playerState = cacheFile.playerState;
        }
        if (cacheFile.items != null) {
            items = new ArrayList<>(cacheFile.items);
        }
        // The order is used only with one index per item, all in range: [2,0,1] over three items
        // gives items 2, 0 and 1, while [0,3,1] leaves shuffledItems null and playOrder reshuffles
        // the next time it is needed.
        if (cacheFile.shuffleOrder != null && cacheFile.shuffleOrder.length == items.size()) {
            List<AudioItem> shuffled = new ArrayList<>();
            for (int index : cacheFile.shuffleOrder) {
                if (!isValidIndex(index)) {
                    shuffled = null;
                    break;
                }
                shuffled.add(items.get(index));
            }
            shuffledItems = shuffled;
        }
        // An out-of-range saved index, such as 5 with 3 items, becomes -1, meaning no current
        // track.
        currentIndex = isValidIndex(cacheFile.currentIndex) ? cacheFile.currentIndex : -1;
    }

    public static boolean hasSavedState(Context ctx) {
        // Audio530061.saveListPosition() writes the current track into the activity's preferences.
        return ctx instanceof Activity &&
                ((Activity) ctx).getPreferences(Context.MODE_PRIVATE).contains("currentTrack");
    }

    public final int currentIndex() { return currentIndex; }

    /**
     * There is no range check; with an out-of-range index, currentItem returns null.
     */
    public final void setCurrentIndex(int index) { currentIndex = index; }

    public final AudioItem currentItem() { return itemAt(currentIndex); }

    public final AudioItem itemAt(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public final String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public final int size() { return items != null ? items.size() : 0; }

    /**
     * With null items the size is 0, so every index is invalid.
     */
    public final boolean isValidIndex(int index) { return index >= 0 && index < size(); }

    public final boolean isPlayable(int index) {
        AudioItem item = itemAt(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public final boolean matches(Playlist other) {
        // Two null ids count as a match.
        return other != null &&
                (playlistId != null ? playlistId.equals(other.playlistId) : other.playlistId == null);
    }

    public final void shuffle() {
        // Shuffles a copy, so items keeps its stored order.
        List<AudioItem> shuffled = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
        Collections.shuffle(shuffled, random);
        shuffledItems = shuffled;
    }

    public final boolean previous() {
        final int count = size();
        if (count == 0) {
            return false;
        }
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) : -1;
        // Example: with 4 tracks, play position 0 wraps to 3 and position 2 goes to 1; with no
        // current track the last position is chosen.
        position = position <= 0 ? count - 1 : position - 1;
        currentIndex = itemIndexAt(position);
        return currentIndex != -1;
    }

    public final boolean advance(AdvanceReason reason) {
        final int count = size();
        if (count == 0) {
            return false;
        }
        // With no current track, either reason starts at play position 0, whatever the repeat
        // mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = itemIndexAt(0);
            return currentIndex != -1;
        }
        // ONE_TRACK applies only on completion; a manual skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = playPosition(currentIndex) + 1;
        // Example: 3 tracks, at position 2: COMPLETED without ALL_TRACKS returns false and keeps
        // currentIndex; MANUAL, or ALL_TRACKS, wraps to position 0.
        if (position >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;   // repeat is off: playback ends on the last track
            }
            position = 0;
        }
        currentIndex = itemIndexAt(position);
        return currentIndex != -1;
    }

    // The tracks in the order they play.
    private List<AudioItem> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A shuffle whose size no longer matches the items, as after they change, is rebuilt,
            // and the previous order is lost.
            if (shuffledItems == null || shuffledItems.size() != size()) {
                shuffle();
            }
            return shuffledItems;
        }
        return items;
    }

    // Position in the play order of the track at items[index].
    private int playPosition(int index) {
        return mapIndex(items, index, playOrder());
    }

    // Index in items of the track at the given play order position.
    private int itemIndexAt(int position) {
        List<AudioItem> order = playOrder();
        int index = mapIndex(order, position, items);
        if (index == -1 && order != items) {
            // The shuffle order does not hold these items (copied from another list): make a new one.
            shuffle();
            index = mapIndex(shuffledItems, position, items);
        }
        return index;
    }

    // Finds from[index] in the other list; equal items are told apart by their occurrence.
    static int mapIndex(List<AudioItem> from, int index, List<AudioItem> to) {
        // The same list object means the same positions, so no search is needed.
        if (from == to) {
            return index;
        }
        if (from == null || to == null || index < 0 || index >= from.size()) {
            return -1;
        }
        AudioItem item = from.get(index);
        // Example: from [A,B,A] at index 2 counts one earlier A; in to [B,A,A] the first A at 1
        // uses up that count and 2 is returned.
        int occurrence = 0;
        for (int i = 0; i < index; i++) {
            if (AudioItem.isSameItem(from.get(i), item)) {
                occurrence++;
            }
        }
        for (int i = 0; i < to.size(); i++) {
            if (AudioItem.isSameItem(to.get(i), item)) {
                if (occurrence == 0) {
                    return i;
                }
                occurrence--;
            }
        }
        // -1 when to holds fewer copies of the item than from.
        return -1;
    }

    public static class Builder {

        public enum ItemsSource { PENDING, RUNNING, RESOURCES }

        private String playlistId;
        public String radioName;
        public ItemsSource itemsSource;
        public Origin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityName;
        public String title;
        public String category;
        public String description;
        public String genre;

        // Progress of setItems().
        public volatile ItemsSource source = ItemsSource.PENDING;
        private volatile boolean cancelled;
        private List<AudioItem> items = new ArrayList<>();

        /**
         * showNotification later opens the activity by this class name.
         */
        public Builder(Context ctx) {
            // A playlist belongs to the activity that builds it.
            activityName = ctx != null ? ctx.getClass().getName() : null;
        }

        /**
         * activityName stays null here, so the playback notification for such a playlist has no
         * tap action.
         */
        public Builder(String playlistId, String radioName) {
            this.playlistId = playlistId;
            this.radioName = radioName;
        }

        public Builder setItems(String[] files, String[] titles, String[] descriptions, String[] typeNames) {
            // source moves from PENDING to RUNNING to RESOURCES; a cancelled run returns while
            // still RUNNING and keeps the previous items.
            source = ItemsSource.RUNNING;
            List<AudioItem> list = new ArrayList<>();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        return this;
                    }
                    // Shorter title or description arrays give null for the items past their end;
                    // the source defaults to ASSET.
                    String itemTitle = titles != null && i < titles.length ? titles[i] : null;
                    String itemDescription = descriptions != null && i < descriptions.length ?
                            descriptions[i] : null;
                    AudioItem.Source itemSource = AudioItem.Source.ASSET;
                    if (typeNames != null && i < typeNames.length && typeNames[i] != null &&
                            typeNames[i].length() > 0) {
                        // valueOf throws IllegalArgumentException for a name that is not a Source
                        // constant.
                        itemSource = AudioItem.Source.valueOf(typeNames[i]);
                    }
                    list.add(new AudioItem(files[i], itemTitle, itemDescription, itemSource));
                }
            }
            items = list;
            source = ItemsSource.RESOURCES;
            return this;
        }

        public final void cancel() { cancelled = true; }

        public final boolean isCancelled() { return cancelled; }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // A null or empty id falls back to radioName, so two builders with the same radioName
            // produce playlists that match().
            playlist.playlistId = playlistId != null && playlistId.length() > 0 ? playlistId : radioName;
            playlist.radioName = radioName;
            playlist.title = title;
            playlist.category = category;
            playlist.description = description;
            playlist.genre = genre;
            playlist.activityName = activityName;
            playlist.origin = origin;
            playlist.itemsSource = itemsSource;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The playlist gets its own list; folder and shuffledItems stay unset, so assets are
            // read from the root.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * A playlist as saved in the app's files dir (plain JSON).
     */
    public static class CacheFile {

        public enum Mode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel from another thread is seen by the read loop in load.
         */
        public volatile Mode mode = Mode.PENDING;
        /**
         * Lets load claim the work with a single compare-and-set from the mode it read.
         */
        private static final AtomicReferenceFieldUpdater<CacheFile, Mode> MODE =
                AtomicReferenceFieldUpdater.newUpdater(CacheFile.class, Mode.class, "mode");
        public long timestamp;

        String playlistId;
        String radioName;
        String title;
        String category;
        String description;
        String genre;
        String folder;
        String activityName;
        Origin origin;
        Builder.ItemsSource itemsSource;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        AudioService.PlayerState playerState;
        List<AudioItem> items;
        int currentIndex = -1;
        int[] shuffleOrder;     // indexes into items, in play order

        public CacheFile() { }

        public CacheFile(Playlist playlist) {
            playlistId = playlist.playlistId;
            radioName = playlist.radioName;
            title = playlist.title;
            category = playlist.category;
            description = playlist.description;
            genre = playlist.genre;
            folder = playlist.folder;
            activityName = playlist.activityName;
            origin = playlist.origin;
            itemsSource = playlist.itemsSource;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            playerState = playlist.playerState;
            // The list is copied but the AudioItem objects are shared with the playlist.
            items = playlist.items != null ? new ArrayList<>(playlist.items) : new ArrayList<AudioItem>();
            currentIndex = playlist.currentIndex();
            List<AudioItem> shuffled = playlist.shuffledItems;
            // Example: shuffled [C,A,B] over items [A,B,C] stores [2,0,1]; one missing item drops
            // the whole order.
            if (shuffled != null && shuffled.size() == items.size()) {
                int[] order = new int[shuffled.size()];
                for (int i = 0; i < order.length; i++) {
                    order[i] = mapIndex(shuffled, i, items);
                    if (order[i] == -1) {
                        order = null;
                        break;
                    }
                }
                shuffleOrder = order;
            }
        }

        public final boolean isCancelled() { return mode == Mode.CANCELLED; }

        public void load(Context ctx, String filename) throws IOException {
            Mode before = mode;
            // A mode changed by another thread between the read and the compare-and-set makes the
            // set fail, and load returns without reading; PENDING, DONE and FAILED all proceed.
            if (before == Mode.CANCELLED || !MODE.compareAndSet(this, before, Mode.RUNNING)) {
                return;     // cancelled before the load began, or while it was starting
            }
            String text;
            FileInputStream in = null;
            try {
                in = ctx.openFileInput(filename);   // FileNotFoundException when never saved
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int count;
                while ((count = in.read(chunk)) != -1) {
                    // A cancel during the read returns before parsing, so every field keeps its
                    // old value and the mode stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    buffer.write(chunk, 0, count);
                }
                // Decoded as UTF-8, the same charset save writes.
                text = buffer.toString("UTF-8");
            } catch (IOException e) {
                mode = Mode.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            try {
                JSONObject json = new JSONObject(text);
                // A missing timestamp makes getLong throw JSONException, which fails the load.
                timestamp = json.getLong("timestamp");
                playlistId = getString(json, "playlistId");
                radioName = getString(json, "radioName");
                title = getString(json, "title");
                category = getString(json, "category");
                description = getString(json, "description");
                genre = getString(json, "genre");
                folder = getString(json, "folder");
                activityName = getString(json, "activityName");
                String name = getString(json, "origin");
                origin = name != null ? Origin.valueOf(name) : null;
                name = getString(json, "itemsSource");
                itemsSource = name != null ? Builder.ItemsSource.valueOf(name) : null;
                name = getString(json, "shuffleMode");
                shuffleMode = name != null ? ShuffleMode.valueOf(name) : null;
                name = getString(json, "repeatMode");
                repeatMode = name != null ? RepeatMode.valueOf(name) : null;
                name = getString(json, "playerState");
                playerState = name != null ? AudioService.PlayerState.valueOf(name) : null;
                // Stays -1 when the key is absent.
                currentIndex = json.optInt("currentIndex", -1);

                JSONArray itemsArray = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject itemJson = itemsArray.getJSONObject(i);
                    name = getString(itemJson, "source");
                    AudioItem item = new AudioItem(getString(itemJson, "uri"),
                            getString(itemJson, "title"), getString(itemJson, "description"),
                            name != null ? AudioItem.Source.valueOf(name) : AudioItem.Source.ASSET);
                    item.artist = getString(itemJson, "artist");
                    item.album = getString(itemJson, "album");
                    item.year = getString(itemJson, "year");
                    list.add(item);
                }
                items = list;

                JSONArray orderArray = json.optJSONArray("shuffleOrder");
                if (orderArray != null) {
                    int[] order = new int[orderArray.length()];
                    for (int i = 0; i < order.length; i++) {
                        order[i] = orderArray.getInt(i);
                    }
                    shuffleOrder = order;
                }
            } catch (JSONException | IllegalArgumentException e) {
                mode = Mode.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }

            // A cancel during parsing keeps CANCELLED instead of DONE, even though the fields are
            // already filled.
            if (!isCancelled()) {
                mode = Mode.DONE;
            }
        }

        public void save(Context ctx, String filename) throws IOException {
            // Unlike load, save runs whatever the current mode, a cancelled one included.
            mode = Mode.RUNNING;
            final long now = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlistId", playlistId);
                json.put("radioName", radioName);
                json.put("title", title);
                json.put("category", category);
                json.put("description", description);
                json.put("genre", genre);
                json.put("folder", folder);
                json.put("activityName", activityName);
                json.put("origin", origin != null ? origin.name() : null);
                json.put("itemsSource", itemsSource != null ? itemsSource.name() : null);
                json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
                json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
                json.put("playerState", playerState != null ? playerState.name() : null);
                // Written even when it is -1, so a reload restores the lack of a current track.
                json.put("currentIndex", currentIndex);

                JSONArray itemsArray = new JSONArray();
                if (items != null) {
                    for (AudioItem item : items) {
                        JSONObject itemJson = new JSONObject();
                        itemJson.put("uri", item.uri);
                        itemJson.put("title", item.title);
                        itemJson.put("description", item.description);
                        itemJson.put("artist", item.artist);
                        itemJson.put("album", item.album);
                        itemJson.put("year", item.year);
                        itemJson.put("source", item.source != null ? item.source.name() : null);
                        itemsArray.put(itemJson);
                    }
                }
                json.put("items", itemsArray);

                if (shuffleOrder != null) {
                    JSONArray orderArray = new JSONArray();
                    for (int index : shuffleOrder) {
                        orderArray.put(index);
                    }
                    json.put("shuffleOrder", orderArray);
                }
                text = json.toString();
            } catch (JSONException e) {
                mode = Mode.FAILED;
                throw new IOException("Could not write playlist file " + filename, e);
            }

            FileOutputStream out = null;
            try {
                // MODE_PRIVATE overwrites any earlier file with the same name.
                out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                mode = Mode.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            // The timestamp changes only after the write succeeds, so it matches the value stored
            // in the file.
            timestamp = now;
            mode = Mode.DONE;
        }

        // A string value, null when the key is absent (JSONObject.put drops null values).
        private static String getString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
