/*
 * Loads a saved audio cache map from an app-private file on the IntentService worker thread and
 * reports the outcome by local broadcast. The FILENAME extra names the file, and
 * AudioCacheMap.load reads it. Unless the service was destroyed meanwhile, the map is then
 * registered with AudioCacheService under that name. One of LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR goes back. The MERGE_AND_DELETE flag is not acted on here, only echoed in every reply.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set from onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked only after the load has finished.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
        // A missing or empty name gets an ERROR reply whose FILENAME may be null.
        if (filename == null || filename.length() == 0) {
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }

        // A fresh map sized by the service's limit; loading more saved entries than that limit
        // evicts the earliest ones and deletes their files, with no removal listener to tell
        // anyone.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            cacheMap.load(this, filename);
            if (cancelled) {
                broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            } else {
                AudioCacheService.registerCacheMap(filename, cacheMap);
                broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
            }
        } catch (FileNotFoundException e) {
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", mergeAndDelete);
        localBroadcastManager.sendBroadcast(intent);
    }
}
