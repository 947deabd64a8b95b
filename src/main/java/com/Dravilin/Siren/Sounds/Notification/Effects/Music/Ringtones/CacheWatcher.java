/*
 * Declares cache operations keyed by a source string or key, with query methods shaped like
 * AudioCacheMap's getters. It also holds StatusListener, the callback AudioCacheMap.changeState
 * invokes when an entry's state changes.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

public interface CacheWatcher {
    void update(String key, int value);

    void update(String key, int value, CacheItem.CacheState state);

    void setState(String key, CacheItem.CacheState state);

    boolean start(String from);

    boolean start(String from, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

    String getCacheDirectory();

    void setCached(String from, boolean cached);

    boolean delete(String from);

    CacheItem getItem(String key);

    boolean containsKey(String key);

    boolean isCached(String key);

    String getPath(String key);

    String getFileName(String key);

    interface StatusListener {
        /**
         * Called with the entry's key and its new state.
         */
        void onStatusChanged(String from, CacheItem.CacheState status);
    }
}
