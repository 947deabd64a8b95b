/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Load reads a cached playlist file and accepts it
 * only if it is young enough. Expand rebuilds the current playlist with items from string-array
 * resources and can save the result, and save writes the current playlist to a file. The loaded or
 * expanded playlist is kept in a static field for other components, and each status change is also
 * written to shared preferences so the static is* helpers can check progress from outside the
 * service. A cancel request is caught in onStartCommand on the calling thread, so it can stop the
 * loader or builder while the worker thread is still busy.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that manages operations related to managing persisted playlists.
 */
public class Audio530061_PlaylistManager extends IntentService {

    // Currently loaded playlist. Stored statically so that other components can access the
    // loaded playlist via getCurrentPlaylist().
    private static Playlist currentPlaylist;

    /**
     * Last status set by setStatus. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread. broadcastError and the not-loaded
     * broadcast copy this value, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand and never cleared afterwards, so each later
     * load or expand handled by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Cache reader or writer of the request in progress, kept in a field so onStartCommand and
     * onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.CacheFile loader;
    /**
     * Builder of the expand in progress, held for the same cross-thread cancellation as loader.
     * Its cancelled state is also checked after a load.
     */
    private volatile Playlist.Builder builder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Actions and broadcasts use this prefix, and the preferences file name is this prefix without
     * its trailing period.
     */
    private static final String ACTION_PREFIX =
            "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.";

    // Intent extras use a prefix without the "Audio530061" part.
    private static final String EXTRA_PREFIX =
            "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_KEY_STATUS = "STATUS";

    // Public broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Public Intent extras
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Private Intent extras
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Unit factors that chain into MS_IN_A_DAY = 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long SEC_TO_MS = 1000L;
    private static final long MINUTE_TO_SEC = 60L;
    private static final long HOUR_TO_MINUTE = 60L;
    private static final long DAY_TO_HOUR = 24L;

    private static final long MS_IN_A_MINUTE = MINUTE_TO_SEC * SEC_TO_MS;
    private static final long MS_IN_AN_HOUR = HOUR_TO_MINUTE * MS_IN_A_MINUTE;
    private static final long MS_IN_A_DAY = DAY_TO_HOUR * MS_IN_AN_HOUR;

    /**
     * Used when a load intent has no max-age extra. A cached playlist older than one day is then
     * reported STALE.
     */
    private static final long DEFAULT_VALID_PLAYLIST_AGE_MILLISECS = MS_IN_A_DAY;

    public Audio530061_PlaylistManager() { super("Audio530061_PlaylistManager"); }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so any
     * cached copy that reads without failing is accepted.
     */
    static Intent loadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio530061_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the cache file loads, is not cancelled, has not failed and
     * passes the age check. Otherwise it returns null and sets the status to STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves it unchanged when the cache reports FAILED or cancellation.
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.CacheFile();
        if (loader != null) {
            try {
                // Time is taken before reading, so age is measured from when the request started
                // and not after the file I/O.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && loader.mode != Playlist.CacheFile.Mode.FAILED) {
                    final long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off. For example, a timestamp one
                    // hour old gives an age of 3,600,000, which passes a maxAge of 86,400,000. A
                    // timestamp in the future gives a negative age and is STALE unless the check
                    // is off.
                    if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported apart from other I/O errors. FileNotFoundException
                // must be caught before its parent IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status written by setStatus and returns UNKNOWN when none is stored. The stored
     * name goes through valueOf, which throws IllegalArgumentException for a name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            final String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Replaces the playlist that later save and expand requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) { Audio530061_PlaylistManager.currentPlaylist = playlist; }

    /**
     * Writes playlist to filename through a new cache file and broadcasts the saved filename on
     * success. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.CacheFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    // Returning here skips the error status that the code below sets for each
                    // failed path.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Set the internal service status and also write it to a shared preferences file so that other
    // components can query it.
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that a broadcast built right after this call reads the new
        // status.
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call that follows sees the
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. The filename and playlist id extras are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() { return Audio530061_PlaylistManager.currentPlaylist; }

    /**
     * Answers from the persisted status, so any component holding a context can call it without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts both here and in isSaving, so during an expand both helpers report true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, since each result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load or expand is marked cancelled when the service is destroyed. A
        // loader in use by a save is left to finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.mode == Playlist.CacheFile.Mode.PENDING ||
                        loader.mode == Playlist.CacheFile.Mode.RUNNING)) {
            loader.mode = Playlist.CacheFile.Mode.CANCELLED;
        }

        if (builder != null &&
            (builder.source == Playlist.Builder.ItemsSource.PENDING ||
                builder.source == Playlist.Builder.ItemsSource.RUNNING)) {
               builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day. loadIntent always passes 0
                // instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_VALID_PLAYLIST_AGE_MILLISECS);
                // An empty or missing filename fails at once, without touching the cache.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: even if a playlist came back, it is neither
                    // stored nor broadcast once any cancel flag is seen.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // This broadcast carries the status loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is updated before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new playlist.
                        Audio530061_PlaylistManager.currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        if (playlist != null) {
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = Audio530061_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;

                // If there is no selected playlist, set an error status and abort.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured now for the error broadcasts sent after the builder work.
                final String playlistId = currentPlaylist.playlistId;

                // The four extras name string-array resources, whose arrays are passed to setItems
                // as files, titles, descriptions and track types.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns saving off even when the save flag is set. A null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.playlistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the same id and radio name, and the metadata below
                        // is copied across, so only the items change.
                        builder = new Playlist.Builder(currentPlaylist.playlistId, currentPlaylist.radioName);
                        if (builder != null) {
                            String[] filesArray = res.getStringArray(filesResId);
                            String[] titlesArray = res.getStringArray(titlesResId);
                            String[] descriptionsArray = res.getStringArray(descriptionsResId);
                            String[] trackTypesArray = res.getStringArray(trackTypesResId);

                            builder.title = currentPlaylist.title;
                            builder.category = currentPlaylist.category;
                            builder.description = currentPlaylist.description;
                            builder.genre = currentPlaylist.genre;
                            builder.activityName = currentPlaylist.activityName;
                            newPlaylist = builder.setItems(filesArray, titlesArray,
                                            descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives during building discards the result and reports
                // CANCELLED_EXPANDING with the old playlist id.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                boolean haveExpandedPlaylist = newPlaylist != null;
                if (haveExpandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first. Then the static is replaced and the broadcast is
                    // sent, so receivers see the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist == null) {
                        return;
                    }

                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio530061_PlaylistManager.currentPlaylist = newPlaylist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                    broadcastManager.sendBroadcast(resultIntent);

                    // The save runs on the same worker thread right after the broadcast, so
                    // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current when this queued request runs, which is the
                // last one loaded, expanded or set.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio530061_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still handling an earlier request instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.CacheFile.Mode.CANCELLED;
                }
                if (builder != null)
                    builder.cancel();
                // Stopping the service also runs onDestroy, which checks the loader and builder
                // again.
                stopSelf();
            }

        }
        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
