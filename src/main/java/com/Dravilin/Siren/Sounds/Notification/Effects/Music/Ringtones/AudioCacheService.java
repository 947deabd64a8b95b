/*
 * Runs the Android service that owns the active audio cache map, starts file downloads into it and
 * tracks them until they finish, are cancelled or fail. Saving, loading, off-map updates and the
 * downloads themselves are handed to separately started services (AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater, FileDownloader). Those services report back through local
 * broadcasts, which four inner receivers turn into map updates, guard resets and AudioCache
 * broadcasts for the rest of the app. A static registry keyed by cache file name holds map
 * instances that any code can fetch through getCacheMap. A foreground notification is posted when
 * a download starts and removed once the count of counted downloads drops to zero, at which point
 * the map is saved if it changed after the last save.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheWatcher by delegating each call to the active cacheMap, with empty, false or
 * no-op results while no map is set, as after onDestroy.
 */
public class AudioCacheService extends Service implements CacheWatcher{
    /**
     * Process-wide registry of maps by cache file name, created lazily on first registration;
     * being static, it outlives any one service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Extra listener that cacheStatusListener forwards each status change to after broadcasting
     * it; while null, only the broadcast is sent.
     */
    private CacheWatcher.StatusListener statusListener;
    /**
     * Name of the cache file whose save is in flight, or "" when none is; startSaver uses it to
     * skip a duplicate start, and the saver receiver uses it to ignore results for any other file.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose load is in flight, or "" when none is; loadCache skips a
     * request for this name, and the loader's CANCELLED and ERROR results only count when they
     * match it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads holding the foreground notification; showForeground adds one per started
     * download, and each finished, cancelled or failed counted download removes one, with the
     * value clamped at zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock millis of the last status change or load into the active map; compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Wall-clock millis of the last successful save reported by the saver; cancelled or failed
     * saves leave it unchanged.
     */
    private long lastSaveTime;
    /**
     * Source keys of downloads this instance is waiting on, or null when there are none, so
     * isPending must check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate; every broadcast sent or received by this class goes through it, so
     * nothing may use it before onCreate runs.
     */
    LocalBroadcastManager localBroadcastManager;


    /**
     * Capacity given to every AudioCacheMap this service creates, so all of them share one limit.
     */
    static int getMaxCacheSize() {
        return 1024;
    }
    /**
     * Counts one more active download and posts the notification under the same id that progress
     * updates use, so each update replaces it in place; each call must be balanced by one
     * decrement in a receiver, or stopForeground is never reached.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * An empty or null name is ignored, and a null map removes that name's entry; both checks
     * matter because ConcurrentHashMap rejects null keys and values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound from this class's private preferences, under the key
     * "notfound_" plus the name; an empty name, or a name never flagged, gives false.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the not-found flag that wasNotFound reads; apply writes asynchronously, and nothing in
     * this class clears the flag again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }
    /**
     * Name of a cache file to load once the current save ends; the saver receiver loads it on
     * SAVED, CANCELLED or ERROR, and loadCache clears it when it starts loading that same name.
     */
    private String queuedFileName = "";

    /**
     * Given to every map this service makes active, so each removal result becomes a DELETED
     * broadcast or an ERROR broadcast carrying the localized "unable to delete" text.
     */
    private AudioCacheMap.RemovalListener deleteListener = (from, path, success) ->
    {
        if (success)
            broadcastDeleted(from, path);
        else
            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * The active map. It is built by this initializer before onCreate, replaced by selectCacheFile
     * and by merge loads, and set to null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Name of the cache file the active map belongs to, "" until selectCacheFile runs; start
     * stamps it on each download so the downloader receiver can tell whether a result belongs to
     * this map.
     */
    String currentFileName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be obtained before the receiver registrations below, which all use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; this low-importance, silent channel
        // hidden from the lock screen uses the id "audio_cache", the same id
        // getNotificationBuilder uses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map already; this replaces a missing one or
        // the INVALID sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.INVALID)
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        // Attaches the listener so every state change in the map updates lastChangeTime and is
        // re-broadcast as STATUS_CHANGE.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is created and registered at most once per instance; onDestroy unregisters
        // it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh instance starts with no save in flight, so the first startSaver call for
                // any file goes ahead.
                this.savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // A fresh instance starts with no load in flight, so the first loadCache call for
                // any file goes ahead.
                this.loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a save of the same file already in flight.
     * Starting a save for a different file overwrites the guard, so the earlier file's result is
     * then ignored: while saving "a", startSaver("b") sets savingFileName to "b", and "a"'s SAVED
     * broadcast fails the equality check.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, so
                // getCacheMap(filename) returns it while the save runs.
                registerCacheMap(filename, cacheMap);
                saveIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                this.savingFileName = filename;
                // From API 26 on, a service started this way is expected to call startForeground
                // soon after it starts.
                ContextCompat.startForegroundService(this, saveIntent);
            }

        }
    }

    /**
     * Attached to each map this service makes active; turns every item state change into a
     * STATUS_CHANGE broadcast carrying the state name and the item key.
     */
    private CacheWatcher.StatusListener cacheStatusListener = new CacheWatcher.StatusListener() {
        @Override
        public void onStatusChanged(String from, CacheItem.CacheState status) {
            // The timestamp is taken first, so a save triggered by a later completion sees
            // hasChangedSinceSave as true.
            lastChangeTime = System.currentTimeMillis();


            Intent batchUpdateIntent = new Intent();
            batchUpdateIntent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            batchUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            batchUpdateIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
            batchUpdateIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", from);
            localBroadcastManager.sendBroadcast(batchUpdateIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(from, status);
            }
        }
    };

    /**
     * Saves only the current file; while currentFileName is still "", startSaver rejects the call
     * and nothing happens.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Returns null for an empty or null name, before any map has been registered, or for a name
     * that has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }
    /**
     * Saves the active map whatever its own file, so a name other than currentFileName writes the
     * active map under that name and registers it there.
     */
    final void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Handles results from AudioCacheSaver only for the file in savingFileName. Each of the three
     * outcomes clears that guard and then starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                } else {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent batchUpdateIntent = new Intent();
                    batchUpdateIntent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    batchUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    batchUpdateIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(batchUpdateIntent);

                    // The guard is cleared before the queued load, so a later startSaver for this
                    // or any other file is not skipped.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadCache clears queuedFileName itself when it starts; the assignment
                        // below also clears it when loadCache skipped because that file was
                        // already loading.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                } else {
                    // A cancelled save is reported without touching lastSaveTime.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                } else {
                    // The generic error broadcast carries an empty FILE extra, so listeners cannot
                    // tell from it which save failed.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A MERGE_AND_DELETE load folds another file's map into
     * the active one and removes that file; a normal load is applied only when it is for
     * currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                        // Stays false when the loaded name is the current file or no map is
                        // registered under it; in that case no LOADED broadcast is sent.
                        boolean updated = false;
                        // Takes over the map loaded from another cache file, merging the current entries into it, and deletes that file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                            if (loadedMap != null) {
                                // Rebinds the listeners so deletions and state changes in the
                                // adopted map reach this service.
                                loadedMap.removalListener = deleteListener;
                                loadedMap.statusListener = cacheStatusListener;
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    // The in-memory entries are merged into the loaded map, which
                                    // then becomes the active map; when both are the same
                                    // instance, the merge is skipped.
                                    loadedMap.merge(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // The merged map now answers for the current file name; the source
                                // name's entry is removed a few steps below.
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleter((boolean deleted) ->
                                    {
                                        if (!deleted) {
                                            broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                                        }
                                    })).execute(path);
                                }
                                // Flags the merged source so wasNotFound reports it from now on,
                                // whether or not the file existed.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // The source name no longer has its own map; its entries now
                                    // live under the current file name.
                                    cacheMaps.remove(filename);
                                }
                                updated = true;
                            }
                        }
                        if (updated) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With merge true, selectCacheFile adopts the map registered under this
                        // name and merges the in-memory entries into it. If no map is registered,
                        // it creates one and calls loadCache, which returns at once because
                        // loadingFileName still equals this name until the reset below.
                        selectCacheFile(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marks the merged result as changed so it is saved when the last download
                        // ends or the service is destroyed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // The guard is cleared last, so another load of the same file can be
                        // started later.
                        loadingFileName = "";
                    }
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A cancellation is reported only for the load this instance is tracking.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // For a merge load, a missing source file is only flagged as not found, with no
                // error broadcast; for a normal load it becomes an error and clears the load
                // guard.
                if (intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Errors from merge loads send no broadcast; only a normal load that is being
                // tracked reports an error and clears its guard.
                if (intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }

                }
            }
        }
    }

    /**
     * Makes the map registered under filename the active one. If none is registered, it creates an
     * empty map, registers it and starts loading the file asynchronously. With merge set, the
     * current entries are copied into the selected map first. currentFileName is always updated,
     * so downloads started afterwards carry the new name.
     */
    final void selectCacheFile(String filename, boolean merge) {
        AudioCacheMap selectedMap = AudioCacheService.getCacheMap(filename);
        if (selectedMap == null) {
            // On this path the previous active map is not merged; it is replaced by an empty map
            // until the load reports back.
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            // Registered before loadCache, so getCacheMap(filename) finds this map while the load
            // is running.
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            selectedMap.removalListener = deleteListener;
            selectedMap.statusListener = cacheStatusListener;
            // A merge happens only when requested and when the two maps are different instances.
            if (merge && cacheMap != null && selectedMap != cacheMap) {
                selectedMap.merge(cacheMap);
            }
            cacheMap = selectedMap;
        }
        this.currentFileName = filename;
    }

    /**
     * Tells listeners that a download request was satisfied by a cached file that still exists at
     * the given path.
     */
    private void broadcastAlreadyInCache(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * A strict comparison, so equal timestamps count as saved; both fields start at 0, so a new
     * instance reports no change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files other than
     * the active one; items are identified by the KEY extra rather than FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (from != null && from.length() > 0) {
                    String toPath = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    // The autoplay PendingIntent is fired even though the item is not in the
                    // active map; if it was cancelled, the exception is swallowed and nothing
                    // plays.
                    if (intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Only a download this instance is still waiting on releases a share of the
                    // foreground count; otherwise the result is just re-broadcast.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty, and addPendingDownload recreates
                                // it on demand.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, toPath);
                        --activeDownloads;
                        // Clamping at zero means an extra decrement cannot push the count
                        // negative; when the last counted download ends, the map is saved if
                        // changed and the notification is removed (true).
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, toPath);
                    }
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast; it only releases its share of the
                // foreground count.
                String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                    }
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update sends no broadcast either; only the pending and count
                // bookkeeping happens.
                String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                    }
                }
            }
        }
    }
    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so the
     * notification always shows the file from the most recent update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. A result is "active" when its AUDIO_CACHE_FILENAME equals
     * currentFileName, the name start stamps on each download; results for other files are still
     * applied when the active map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean active = false;
            String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFileName)) {
                active = true;
            }
            if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // The DOWNLOADING state is set on the map, and the key is added to pending;
                    // ArraySet ignores a key that is already present.
                    if (active || cacheMap.containsKey(from)) {
                        String toPath = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (active || cacheMap.containsKey(from)) {
                        String toPath = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The item is marked cached before its state changes, so listeners
                        // reacting to DOWNLOADED see a cached item.
                        cacheMap.setCached(from, true);
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because after removal
                        // isPending would return false and the download would never be counted
                        // down.
                        boolean countedDownload = active || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, toPath);
                        if (countedDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file; let the updater record it there.
                    if (!active) {
                        // When the file differs but the active map also holds the key, both the
                        // block above and this one run, so the item is updated in both places.
                        String toPath = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // All four values must be non-empty; otherwise nothing is sent to the
                        // updater.
                        if (filename != null && filename.length() > 0 && from != null && from.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay ones, and
                                // then sets the three keys the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", from);
                            updaterIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (active || cacheMap.containsKey(from)) {
                        long progressBytes = intent.getLongExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                        String name = "";
                        String toPath = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // Takes the last path segment for display, with '/' tried before '\\':
                        // "/files/audio/song.mp3" gives "song.mp3", a path with no separator is
                        // used whole, and a null path gives "".
                        int slash;
                        if (toPath != null) {
                            slash = toPath.lastIndexOf('/');
                            if (slash < 0)
                                slash = toPath.lastIndexOf('\\');
                            if (slash >= 0)
                                name = toPath.substring(slash + 1);
                            else
                                name = toPath;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the foreground notification's id, so the progress replaces that
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (active || cacheMap.containsKey(from)) {
                        cacheMap.setState(from, CacheItem.CacheState.CANCELLED);
                        // Active-file downloads and pending ones both release a share of the
                        // foreground count, which is clamped at zero.
                        if (active || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (active || cacheMap.containsKey(from)) {
                        cacheMap.setState(from, CacheItem.CacheState.ERROR);
                        // A non-empty error message from the downloader is forwarded as it is;
                        // otherwise the generic error with an empty FILE extra is sent.
                        String error = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (active || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set on demand, since it is set to null whenever it empties.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from);
    }
    /**
     * Sent after a normal load of the current file and after a merge load, in both cases naming
     * the file that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by deleteListener and delete; carries the source key and the removed file's path.
     */
    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished in the active map and for those recorded through the updater, in
     * both cases with the source key and its local path.
     */
    final void broadcastDownloaded(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries an empty FILE extra and no message, so receivers can only show a generic failure.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument goes into the FILE extra; callers pass either a source key or a file
     * path, depending on the case.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe to call with a null key or with no pending set; both give false.
     */
    final boolean isPending(String from) {
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM have no branch body, so they only get
     * the service running, which runs onCreate first if needed. START_NOT_STICKY means the system
     * will not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {

        } else if (action.equals("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // A missing name falls back to the current file; if both are empty, startSaver rejects
            // the call and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and lastChangeTime 1000 against lastSaveTime 1500, no save
            // starts; without the flag, a save always starts.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadCache(filename);
        } else if (action.equals("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            // The result of start is discarded; on failure no broadcast is sent from here.
            start(from, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            delete(from);
        }
        return START_NOT_STICKY;
    }

    /**
     * Skips an empty name or a load of the file already loading. Starting a different file
     * overwrites loadingFileName, so the earlier load's CANCELLED and ERROR results are then
     * ignored.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.loadingFileName = filename;
            // The loader is started with plain startService, unlike the saver and updater.
            startService(loadIntent);
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * No-op while no map is active.
     */
    @Override
    public final void update(String key, int value) {
        if (cacheMap != null) {
            cacheMap.update(key, value);
        }
    }

    @Override
    public final void update(String key, int value, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.update(key, value, state);
        }
    }

    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Starts a download with no overwrite and no autoplay.
     */
    @Override
    public final boolean start(String from) {
        return start(from, false, false, null);
    }

    @Override
    public final boolean start(String from, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        if (isPending(from))
            return true;
        // Built before the checks but only posted when a download actually starts.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null && from != null && from.length() > 0) {
            if (!overwrite && cacheMap.isCached(from)) {
                String path = cacheMap.getPath(from);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(from, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            if (DownloadPolicy.canDownload()) {
                // Counts the download and posts the notification before the downloader is started,
                // so the matching decrement in a receiver always has a count to release.
                showForeground(notification);
                cacheMap.setState(from, CacheItem.CacheState.QUEUED);
                File file = new File(cacheMap.getDirectory());
                // Creates the cache directory if it is missing; the result of mkdirs is not
                // checked.
                file.mkdirs();
                String toPath = cacheMap.createPath(from);
                // Stores the new path in the map before it is read back into the downloader
                // intent.
                cacheMap.setPath(from, toPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
                downloaderIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getPath(from));
                downloaderIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoPlay);
                // Stamps the current file so the downloader receiver can tell whether later
                // results belong to this map.
                downloaderIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    downloaderIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                downloaderIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                // Asks the downloader for audio and lists text/html as unacceptable.
                arrayList.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                startService(downloaderIntent);
                // Added after the service starts; the later DOWNLOADING broadcast adds the same
                // key again, which the set ignores.
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    @Override
    public final void setCached(String from, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(from, cached);
        }
    }

    @Override
    public final boolean delete(final String from) {
        if (cacheMap != null && from != null && from.length() > 0 && DownloadPolicy.canDownload()) {
            if (cacheMap.isCached(from)) {
                final String path = cacheMap.getPath(from);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleter task = new FileDeleter((boolean deleted) ->
                        {
                            if (deleted) {
                                cacheMap.setCached(from, false);
                                cacheMap.setState(from, CacheItem.CacheState.READY);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already missing, so the entry is reset at once and no
                        // broadcast is sent.
                        cacheMap.setCached(from, false);
                        cacheMap.setState(from, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        // Returns CacheItem.empty() rather than null when no map is active.
        return CacheItem.empty();
    }

    @Override
    public final boolean containsKey(String key) {
        if (cacheMap != null)
            return cacheMap.containsKey(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final String getPath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    @Override
    public final String getFileName(String key) {
        if (cacheMap != null)
            return cacheMap.getFileName(key);
        return "";
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    /**
     * Receivers are unregistered first so no callback runs on a half-torn-down service.
     * saveIfChanged must run while cacheMap is still set, because startSaver ignores a null map;
     * the map stays in the static registry for the saver. The listeners are then detached so the
     * map no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
