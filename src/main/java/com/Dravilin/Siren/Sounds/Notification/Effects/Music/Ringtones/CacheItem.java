/*
 * Holds one audio cache entry's state, flags, file location and position; AudioCacheMap keeps
 * these and hands out copies made with the copy constructor.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean streaming;
    public boolean cached;
    public String path = "";
    public String fileName = "";
    public int position;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        this.state = other.state;
        this.streaming = other.streaming;
        this.cached = other.cached;
        this.path = other.path;
        this.fileName = other.fileName;
        this.position = other.position;
    }

    /**
     * A new instance on every call, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
