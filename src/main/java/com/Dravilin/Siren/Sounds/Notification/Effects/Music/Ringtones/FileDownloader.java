/*
 * Downloads one URL per request intent on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the extras and calls downloadFile, which resolves the
 * destination and hands the transfer to DownloadEngine with a ProgressBroadcaster. Every broadcast
 * copies the request's extras and adds its own. CANCEL intents are checked in onStartCommand on
 * the main thread. The volatile fields sourceUrl, timestamp and cancelled, together with the
 * progress listener, carry state between the main thread and the worker.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService runs onHandleIntent for queued intents one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    private volatile String sourceUrl;
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL intent or by onDestroy. Once it is true, onHandleIntent reports
     * CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    ProgressBroadcaster progress;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the resolved destination file, or null when either argument is null or enqueueing
     * fails. It throws IllegalArgumentException when a directory target yields no filename.
     */
    private File downloadFile(
            String fromUriStr, String toPathStr,
            String acceptHeader, Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent requestIntent
    ) {
        File destFile = null;

        if (fromUriStr != null && toPathStr != null) {
            destFile = new File(toPathStr);

            // When the target is an existing directory, the file name is guessed from the URL
            // alone, because no content disposition or MIME type is passed.
            if (destFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUriStr, null, null);

                if (filename != null) {
                    destFile = new File(destFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite false and an existing file, nothing is fetched and the existing file
            // is returned. The caller still broadcasts DOWNLOADED for it, with no DOWNLOADING sent
            // first.
            if (overwrite || !destFile.exists()) {
                // Keep the wifi radio awake while the download runs.
                WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // The lock is not reference-counted, so the single release in finally
                        // undoes the acquire.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toPath = destFile.getAbsolutePath();
                    broadcastDownloading(fromUriStr, toPath, requestIntent);
                    // Kept in a field so that onDestroy and a CANCEL intent can flag the running
                    // transfer. The listener gets its own copy of the request intent.
                    progress = new ProgressBroadcaster(fromUriStr, new Intent(requestIntent));
                    DownloadEngine.enqueue(fromUriStr, destFile, acceptHeader, unacceptableMimeTypes, progress);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUriStr, e.getMessage(), requestIntent);
                    destFile = null;
                } finally {
                    // isHeld covers the case where acquire threw and the lock was never taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return destFile;
    }

    private void broadcastDownloading(String url, String path, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras go in first, so the FROM_URI and TO_PATH values put afterwards
        // replace any keys of the same name from the request. The other broadcasts follow the same
        // order.
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String url, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String url, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper and
        // ProgressBroadcaster send through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the listener too, so its next onProgress call returns true.
        cancelled = true;
        if (progress != null) progress.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sourceUrl = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        // A value of 0 means no timestamp, and the cancel check in onStartCommand then treats the
        // request as matching.
        timestamp = intent.getLongExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0);
        String destPath = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", true);

        if (sourceUrl != null && destPath != null) {
            File destFile = downloadFile(
                    sourceUrl, destPath,
                    acceptHeader, unacceptableMimeTypes,
                    overwrite,
                    intent
            );

            // Cancellation takes priority over success: a request flagged during the download
            // reports CANCELLED even if a file was returned.
            if (cancelled) {
                broadcastCancelled(sourceUrl, intent);
            } else if (destFile != null) {
                String url = sourceUrl;
                String path = destFile.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) downloadedIntent.putExtras(intent);
                downloadedIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
                downloadedIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // Reached when the source URL or destination path extra is missing, so sourceUrl may
            // be null in this broadcast.
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL")) {
                // Make sure an old cancel request can't cancel a newer download.
                String url = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                long then = intent.getLongExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0);
                // Example: a cancel stamped 1000 against a current download stamped 2000 gives
                // newer false and is ignored. A stamp of 0 on either side counts as newer.
                boolean newer = then == 0 || timestamp == 0 || then >= timestamp;

                // A null URL cancels whatever is current, and an empty URL never matches.
                // Otherwise the URL must equal the current source and pass the timestamp check.
                if (url == null || (url.length() > 0 && url.equals(sourceUrl) && newer)) {
                    cancelled = true;
                    if (progress != null) progress.cancelled = true;
                    broadcastCancelled(sourceUrl, intent);
                    stopSelf();
                }
            }
        }

        // The base class is still called for every intent, including CANCEL, so it also reaches
        // the work queue.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener handed to DownloadEngine. It turns each progress report into a PROGRESS broadcast
     * carrying the request extras, and returns its cancelled flag to the caller.
     */
    final class ProgressBroadcaster implements DownloadEngine.ProgressListener {
        private String url;
        private long totalBytes;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressBroadcaster(String url, Intent requestIntent) {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long size) {
            // Until this is called, totalBytes stays 0: the threshold falls back to 2 MB and
            // TOTAL_BYTES reports 0.
            totalBytes = size;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) intent.putExtras(requestIntent);
                intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
                intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }

            // The flag is returned even when no broadcast was sent, so the caller learns of a
            // cancellation on its next report.
            return cancelled;
        }

        @Override
        public final int getUpdateThreshold() {
            // Set progress checkpoints at every N percent or 2 MB, whichever is larger.
            double f = 0.05d; // 5%
            // Example: a 100 MB total gives 5,242,880 bytes, above 2,097,152, so 5 MB is used. A
            // 10 MB total gives 524,288, so the 2 MB floor applies.
            double pc = totalBytes * f;
            return Math.max((int)pc, 2 * 1024 * 1024);
        }
    }
}
