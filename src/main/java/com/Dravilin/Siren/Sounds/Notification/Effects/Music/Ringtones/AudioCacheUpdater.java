/*
 * Records a finished download in an audio cache map and writes the map to its file, from a
 * foreground IntentService. A SET_DOWNLOADED request carries the cache file name, the entry key
 * and the downloaded file's path. The map registered with AudioCacheService is used when there is
 * one; otherwise the map is loaded from the file. SAVED, CANCELLED or ERROR goes back carrying all
 * the request's extras.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 5302;
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no reply.
        if (intent == null || !"com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String path = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
        // All three extras must be non-empty; otherwise the reply is ERROR and no map is touched.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }

        try {
            // The map in use for that cache file, else the one saved in it.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                try {
                    // A saved file holding more entries than the cache limit loses its oldest ones
                    // on this load, with their files deleted, and the trimmed map is what gets
                    // written.
                    cacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // Nothing saved in that cache file yet: start from an empty map.
                }
            }

            // On a registered map these writes are visible to other users at once, and setState
            // may notify its status listener; on a freshly loaded map they reach only the file.
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

            // Cancellation skips only the write to disk; the in-memory changes above already
            // stand.
            if (cancelled) {
                broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }

            cacheMap.save(this, filename);
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    // Answers with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
    private void broadcast(String action, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            // Copies every extra, including ones not read here, so receivers can match the reply
            // to their request.
            intent.putExtras(requestIntent.getExtras());
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
