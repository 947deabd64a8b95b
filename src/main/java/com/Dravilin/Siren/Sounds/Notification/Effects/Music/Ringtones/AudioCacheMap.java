/*
 * Keeps per-key records for audio (state, cached flag, file path, position) in a size-bounded map
 * and persists them as JSON in an app-private file. The backing LinkedHashMap is access-ordered,
 * so get and put move an entry to the newest end. Inserting beyond maxItems drops the least
 * recently used entry and deletes its file. Public accessors synchronize on the map object, and
 * merge copies the other map's entries under that map's lock before taking this one's. Listeners
 * hear about state changes and about evictions of entries that have a path.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AudioCacheMap {
    /**
     * With a limit of zero, every entry it creates is evicted by the same put: obtain returns an
     * item the map no longer holds, and getters answer with their defaults.
     */
    static final AudioCacheMap INVALID = new AudioCacheMap(0, null);

    public interface RemovalListener {
        void onRemoved(String from, String path, boolean success);
    }

    /**
     * Told from changeState only when a key's state really changes, on the changing thread and
     * while this map's lock is held.
     */
    public CacheWatcher.StatusListener statusListener;
    public RemovalListener removalListener;
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxItems, RemovalListener removalListener) {
        this.maxItems = maxItems;
        this.removalListener = removalListener;
        // The third argument, true, selects access order instead of insertion order.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every put. With maxItems 2 and keys a and b present, putting c
                // makes the size 3, so a, the least recently used, is removed and its file
                // deleted.
                if (size() > AudioCacheMap.this.maxItems) {
                    onEvicted(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    // The oldest entry leaves the map: its file goes with it.
    private void onEvicted(String from, CacheItem item) {
        // Entries with no path have no file, so nothing is deleted and the listener is not told.
        if (item != null && item.path != null && item.path.length() > 0) {
            File file = new File(item.path);
            // A file that is already gone counts as removed; success is false only when delete
            // fails.
            boolean success = !file.exists() || file.delete();
            if (removalListener != null) {
                removalListener.onRemoved(from, item.path, success);
            }
        }
    }

    /**
     * Callers hold the lock; creating the item here may evict another entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies both the entries and their items under this map's lock, so the caller can iterate
     * without holding it and without sharing mutable items.
     */
    private List<Map.Entry<String, CacheItem>> copyEntries() {
        synchronized (this) {
            List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
            }
            return entries;
        }
    }

    public final void merge(AudioCacheMap other) {
        if (other != null && other != this) {
            List<Map.Entry<String, CacheItem>> entries = other.copyEntries();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : entries) {
                    // Entries already present here win; only keys this map lacks are added, in the
                    // other map's order, and each insert may evict.
                    if (!items.containsKey(entry.getKey())) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    public final synchronized void setState(String key, CacheItem.CacheState state) {
        if (key != null && key.length() > 0 && state != null) {
            changeState(key, obtain(key), state);
        }
    }

    private void changeState(String key, CacheItem item, CacheItem.CacheState state) {
        // The streaming flag follows every call, but listeners fire only when the state differs
        // from the stored one.
        item.streaming = state == CacheItem.CacheState.STREAMING;
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public final synchronized CacheItem.CacheState getState(String key) {
        // A get counts as an access, so even this read makes the key the most recently used.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public final synchronized void setCached(String key, boolean cached) {
        if (key != null && key.length() > 0) {
            obtain(key).cached = cached;
        }
    }

    public final synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    public final synchronized boolean containsKey(String key) {
        // Unlike get, containsKey leaves the access order as it is.
        return key != null && items.containsKey(key);
    }

    public final synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    public final synchronized void setPath(String key, String path) {
        if (key != null && key.length() > 0) {
            CacheItem item = obtain(key);
            // A null path is stored as "", and fileName becomes its last name component, so
            // "/x/song.mp3" gives "song.mp3" and "" gives "".
            item.path = path != null ? path : "";
            item.fileName = new File(item.path).getName();
        }
    }

    // A path in the cache directory named after the URL's last segment, used by no file and no entry.
    public final synchronized String createPath(String from) {
        String name = null;
        if (from != null) {
            name = Uri.parse(from).getLastPathSegment();
        }
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // For a URL ending in song.mp3 the base is song and the extension .mp3; if that name is
        // taken, song-1.mp3, song-2.mp3 and so on are tried.
        String base = name;
        String extension = "";
        // A dot at index 0 does not count, so ".mp3" keeps no extension and its variants become
        // ".mp3-1", ".mp3-2".
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        String directory = getDirectory();
        File file = new File(directory, name);
        // Checks disk and entries alike but creates nothing, so until a file is written or setPath
        // runs, a second call returns the same path.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); ++i) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Not synchronized itself; it relies on createPath holding the lock.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    public final String getDirectory() {
        // Rooted at the external storage directory; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones/cache/audio").getPath();
    }

    public final synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A copy, so changes to the returned item do not reach the map; a missing key gives a
        // fresh empty item.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public final synchronized String getFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.fileName : "";
    }

    public final synchronized void update(String key, int position) {
        if (key != null && key.length() > 0) {
            obtain(key).position = position;
        }
    }

    public final synchronized void update(String key, int position, CacheItem.CacheState state) {
        if (key != null && key.length() > 0) {
            CacheItem item = obtain(key);
            item.position = position;
            if (state != null) {
                changeState(key, item, state);
            }
        }
    }

    // Writes the entries, oldest first, as JSON into the app's file.
    final synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating does not reorder entries, and load puts them back in file order, so the
        // recency order survives a save and load.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("state", item.state.name());
            object.put("streaming", item.streaming);
            object.put("cached", item.cached);
            object.put("path", item.path);
            object.put("fileName", item.fileName);
            object.put("position", item.position);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Reads the entries that save() wrote into this map; FileNotFoundException when there is no such file.
    final synchronized void load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject root = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
        JSONArray array = root.getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // Missing fields fall back to the defaults of a new CacheItem; a missing key makes
            // getString throw JSONException.
            item.state = CacheItem.CacheState.valueOf(object.optString("state", CacheItem.CacheState.NONE.name()));
            item.streaming = object.optBoolean("streaming", false);
            item.cached = object.optBoolean("cached", false);
            item.path = object.optString("path", "");
            item.fileName = object.optString("fileName", "");
            item.position = object.optInt("position", 0);
            // Puts go through the eviction rule, so a file with more than maxItems entries keeps
            // only the last maxItems and deletes the others' files; keys already here are
            // overwritten.
            items.put(object.getString("key"), item);
        }
    }
}
