package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix for every action and extra name the tests build.
     */
    static final String P = "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * DAT is the name the bound service must end up using; OLD is merged into it on bind and then
     * deleted.
     */
    static final String FROM = P + "extra.FROM_URI", DAT = "audio_cache.dat", OLD = "Audio530061_cache.dat";
    /**
     * Filled in setUp with a repeating byte ramp, so a byte-for-byte comparison catches truncation
     * or reordering.
     */
    static final byte[] BODY = new byte[30000];

    /**
     * Broadcasts in arrival order since launch() cleared it.
     */
    final List<Intent> got = new ArrayList<>();
    HttpServer server;
    String base;
    /**
     * The fields below are written on one thread and read on the other, since the handler runs on
     * the server's own thread.
     */
    volatile int hits;
    volatile FileDownloader downloader;
    volatile Intent cancel;
    volatile RuntimeException crash;
    Host host;
    AudioCacheService s;

    @Before
    public void setUp() throws Exception {
        // A fresh process: no cache maps of earlier tests.
        for (String f : new String[]{DAT, OLD, "other.dat"}) AudioCacheService.registerCacheMap(f, null);
        // FileDeleter's background work runs where it is started; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built from the real one afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits++;
            x.getResponseHeaders().set("Content-Type", x.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/wav");
            // Headers go out before any CANCEL is handed over, so the downloader is already
            // mid-download when it arrives.
            x.sendResponseHeaders(200, BODY.length);
            // Android hands a CANCEL to the running downloader's onStartCommand while it downloads (a throw crashes the app).
            if (cancel != null) try { downloader.onStartCommand(cancel, 0, 2); } catch (RuntimeException e) { crash = e; }
            x.getResponseBody().write(BODY);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    // The activity binds the cache service; quiet start (no autoplay).
    void launch() {
        // Host resets LocalBroadcastManager, so the receiver must be registered after this, on the
        // fresh instance.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // An intent's categories must all be listed in the filter, so this lets broadcasts
        // carrying CATEGORY_DEFAULT through; ones with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, filter);
        host.launch(new Intent(host.app, Audio530061.class).putExtra("fromNotification", true));
        s = host.service(AudioCacheService.class);
        // Broadcasts sent during launch would otherwise satisfy later lookups.
        got.clear();
    }

    /**
     * Returns the first matching broadcast in arrival order, or null; a null from accepts any
     * FROM_URI.
     */
    Intent got(String action, String from) {
        for (Intent i : got)
            if (i.getAction().equals(P + "AudioCache.broadcast." + action) && (from == null || from.equals(i.getStringExtra(FROM))))
                return i;
        return null;
    }

    void command(String action, String from) {
        // No data URI; the explicit component routes it to the cache service, and run() delivers
        // it.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(FROM, from));
        host.run();
    }

    /**
     * Saves a map holding one cached key at path /x/key under the given file name, so a later bind
     * can find it.
     */
    static void write(String file, String key) throws Exception {
        AudioCacheMap m = new AudioCacheMap(1024, null);
        m.setPath(key, "/x/" + key);
        m.setCached(key, true);
        m.save(RuntimeEnvironment.getApplication(), file);
    }

    @Test
    public void downloadFromLocalServerLandsInCacheDirectory() throws Exception {
        launch();
        String url = base + "siren.wav";
        Intent play = new Intent(P + "test.PLAY");
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(FROM, url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        host.run();

        // getPath maps the URL to its file; the next line expects the URL's last segment inside
        // the cache directory.
        File file = new File(s.getPath(url));
        assertEquals(new File(s.getCacheDirectory(), "siren.wav"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, s.getItem(url).state);
        assertTrue(s.isCached(url));
        assertNotNull(got("DOWNLOADING", url));
        assertEquals(file.getPath(), got("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
        // The autoplay PendingIntent fires the PLAY broadcast; filterEquals compares action, data
        // and component, not extras.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(play::filterEquals));
    }

    @Test
    public void bindOpensAudioCacheDatAndMergesAndDeletesTheOldFile() throws Exception {
        // Both files are written before launch so the bind finds them.
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        write(DAT, "new");
        write(OLD, "old");
        launch();
        assertEquals(DAT, s.currentFileName);
        assertTrue(s.isCached("new") && s.isCached("old"));
        assertFalse(app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.wasNotFound(app, OLD));
        // Same instance, so the service and the static registry share one map.
        assertSame(s.cacheMap, AudioCacheService.getCacheMap(DAT));
    }

    @Test
    public void unacceptableContentTypeIsAnErrorAndLeavesNoFile() {
        launch();
        String url = base + "page.html";
        // The .html path is served as text/html, which must end in ERROR with no file and no
        // DOWNLOADED.
        command("DOWNLOAD", url);
        assertEquals(CacheItem.CacheState.ERROR, s.getItem(url).state);
        assertFalse(new File(s.getPath(url)).exists());
        assertNotNull(got("ERROR", null));
        assertNull(got("DOWNLOADED", url));
    }

    @Test
    public void cancelDuringDownloadStopsItButAnOlderCancelDoesNot() {
        launch();
        for (String name : new String[]{"old.wav", "new.wav", "any.wav"}) {
            String url = base + name;
            // start() only records the FileDownloader intent; it is taken here and run by hand
            // instead of through Host.
            s.start(url);
            Intent dl = shadowOf(host.app).getNextStartedService();
            // Example: a download stamped 1000 gets a CANCEL stamped 999 for old.wav, 1000
            // otherwise.
            long then = dl.getLongExtra(P + "extra.TIMESTAMP", 0) - (name.equals("old.wav") ? 1 : 0);
            IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class, dl).create();
            downloader = c.get();
            // The download runs on this thread; Android's stopSelf() after a CANCEL drops what waits on the
            // service's own worker, so the CANCEL is not handled there a second time.
            ((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).quit();
            cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
            if (!name.equals("any.wav")) // a CANCEL without extras cancels whatever downloads
                cancel.putExtra(FROM, url).putExtra(P + "extra.TIMESTAMP", then)
                        .putExtra(P + "extra.AUDIO_CACHE_FILENAME", s.currentFileName);
            // Runs the download on this thread; the server handler injects the CANCEL while it is
            // under way.
            c.handleIntent();
            // Cleared so no later request served during host.run() gets a CANCEL.
            cancel = null;
            host.run();
            // onStartCommand must not have thrown while handling the CANCEL.
            assertNull(crash);
            boolean old = name.equals("old.wav");
            assertEquals(old ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.CANCELLED, s.getItem(url).state);
            assertEquals(old, new File(s.getPath(url)).exists());
            assertEquals(old, got("DOWNLOADED", url) != null);
        }
    }

    @Test
    public void cachedItemIsAlreadyInCacheUntilDeleted() {
        launch();
        String url = base + "siren.wav";
        // The second DOWNLOAD must be answered from the cache, so the server sees one request.
        command("DOWNLOAD", url);
        String path = s.getPath(url);
        command("DOWNLOAD", url);
        assertEquals(1, hits);
        assertEquals(path, got("ALREADY_IN_CACHE", url).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, s.getItem(url).state);
        assertTrue(shadowOf(s).isForegroundStopped()); // no download, no download notification

        // After DELETE the file and the cached flag are gone, so the next DOWNLOAD reaches the
        // server again.
        command("DELETE", url);
        assertFalse(new File(path).exists());
        assertFalse(s.isCached(url));
        assertEquals(path, got("DELETED", url).getStringExtra(P + "extra.TO_PATH"));
        command("DOWNLOAD", url);
        assertEquals(2, hits);
    }

    @Test
    public void saveCacheThenLoadCacheRestoresTheSavedItems() {
        launch();
        s.cacheMap.setPath("k", "/x/k.wav");
        s.setCached("k", true);
        s.update("k", 1234, CacheItem.CacheState.DOWNLOADED);
        command("SAVE_CACHE", null);
        assertEquals(DAT, got("SAVED", null).getStringExtra(P + "extra.FILENAME"));

        // Changed after the save, so only LOAD_CACHE can bring back the saved values.
        s.update("k", 0, CacheItem.CacheState.ERROR);
        s.setCached("k", false);
        command("LOAD_CACHE", null);
        assertNotNull(got("LOADED", null));
        CacheItem item = s.getItem("k");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(1234, item.position);
        assertEquals("/x/k.wav", item.path);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() {
        launch();
        String url = base + "siren.wav";
        // The download is queued under the current map, then the file is switched before it runs.
        s.start(url);
        AudioCacheMap before = s.cacheMap;
        s.selectCacheFile("other.dat", false);
        // Delivers the queued download; its result lands in the map that was current when it was
        // started.
        host.run();
        assertFalse(s.containsKey(url));
        assertTrue(before.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, before.getState(url));
        assertTrue(new File(before.getPath(url)).exists());
        assertNotNull(got("DOWNLOADED", url));
    }

    @Test
    public void mapPastItsMaximumDropsTheOldestItemAndItsFile() throws Exception {
        launch();
        File file = new File(s.getCacheDirectory(), "k0.wav");
        // The cache directory may not exist yet.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        s.cacheMap.setPath("k0", file.getPath());
        // Adds getMaxCacheSize() keys after k0, one past the limit; with a limit of 3, k0 to k3
        // make four entries and k0, the oldest, is dropped.
        for (int i = 1; i <= AudioCacheService.getMaxCacheSize(); i++) s.setState("k" + i, CacheItem.CacheState.READY);
        // Lets FileDeleter's posted result reach the main looper, where the DELETED broadcast is
        // sent.
        host.run();
        assertFalse(s.containsKey("k0"));
        assertTrue(s.containsKey("k1"));
        assertFalse(file.exists());
        assertEquals(file.getPath(), got("DELETED", "k0").getStringExtra(P + "extra.TO_PATH"));
    }
}
