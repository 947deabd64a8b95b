/*
 * Writes a registered audio cache map to its app-private file from a foreground IntentService. The
 * outcome goes back by local broadcast as SAVED, CANCELLED or ERROR, with the file name.
 * onStartCommand puts the service in the foreground before the intent is queued. onHandleIntent
 * then looks the map up in AudioCacheService by the FILENAME extra and calls AudioCacheMap.save.
 * The notification builder is shared with AudioCacheUpdater.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Distinct from AudioCacheUpdater's 5302, so each service posts its own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 5301;
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so each start must go to the foreground (on the cache's channel).
    static Notification buildForegroundNotification(Context context) {
        // Channels exist only from Android O; creating one whose ID already exists does not add a
        // second, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        // On older versions the builder ignores the channel ID. Low importance, secret lock-screen
        // visibility and alert-once keep the notification quiet.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before IntentService queues the intent for
        // onHandleIntent.
        startForeground(NOTIFICATION_ID, buildForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // A null or unknown file name has no registered map, so nothing is written and ERROR goes
        // back.
        if (cacheMap == null) {
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        // Checked once, before writing, so a save already under way runs to the end.
        if (cancelled) {
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }

        try {
            // save holds the map's lock while it serializes and writes, so other threads' updates
            // to this map wait until the file is written.
            cacheMap.save(this, filename);
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
