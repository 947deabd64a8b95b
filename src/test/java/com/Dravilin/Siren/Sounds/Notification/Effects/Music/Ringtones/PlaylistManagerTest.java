/*
 * Exercises the playlist manager service, which saves, loads and expands the playlist in a JSON
 * file. The tests send it action intents and record every local broadcast it answers with. The
 * receiver from setUp turns each broadcast into "NAME STATUS", so a whole exchange can be compared
 * with one list, and readStatus is checked next to it. The static current playlist is set to null
 * before each test and between steps, so a load must be what fills it again. Cancellation is
 * tested by giving CANCEL to onStartCommand of an instance that is already created or already
 * reading.
 */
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are P + "action." + name, and broadcasts are P + "broadcast." + name.
     */
    static final String P = "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.";
    /**
     * Prefix of every extra key: FILENAME, STATUS and MAX_AGE_MILLISECS.
     */
    static final String E = "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    /**
     * Resolved with getFileStreamPath, so the file sits in the app's private files directory.
     */
    static final String FILE = "Audio530061_playlist.json";
    final List<String> heard = new ArrayList<>();
    Host host;


    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared before a new Host is built.
        Audio530061_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        IntentFilter f = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            f.addAction(P + "broadcast." + b);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // "broadcast." has 10 characters, so P + "broadcast.PLAYLIST_SAVED" becomes
                // "PLAYLIST_SAVED". A missing STATUS extra is added as the text "null".
                heard.add(i.getAction().substring(P.length() + 10) + " " + i.getStringExtra(E + "STATUS"));
            }
        }, f);
    }

    /**
     * Takes the activity through setup() and then host.run(), so the work its start triggers has
     * been handled before the caller asserts.
     */
    ActivityController<Audio530061> start() {
        ActivityController<Audio530061> c = Robolectric.buildActivity(Audio530061.class,
                new Intent(host.app, Audio530061.class).putExtra("fromNotification", true)).setup();
        host.run();
        return c;
    }

    String firstTitle(ActivityController<Audio530061> c) {
        return ((AudioItem) ((PlaylistAdapter) c.get().recyclerView.getAdapter()).getItem(0)).title;
    }

    /**
     * Replaces text only in the saved file. A changed title that later shows in the list therefore
     * proves the list was read from disk.
     */
    void editFile(String from, String to) throws Exception {
        File file = host.app.getFileStreamPath(FILE);
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    @Test
    public void savedListComesBackThroughPlaylistLoaded() throws Exception {
        start().pause().stop().destroy();   // first start: list from the resource arrays, list state saved
        host.run();
        ActivityController<Audio530061> c = start();
        // heard is not cleared between the two starts. Across both, only three broadcasts arrive:
        // the load finds no file, and the list is expanded and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
        c.get().recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();   // Air Raid Siren
        host.run();
        PendingIntent open = shadowOf(host.service(SoundboardService.class)).getLastForegroundNotification().contentIntent;
        // The foreground notification's content intent opens this activity.
        assertEquals(Audio530061.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
        c.pause().stop().destroy();
        host.run();
        // Police Siren is row 0, so after a load its title must read "Saved".
        editFile("Police Siren", "Saved");
        heard.clear();
        c = start();
        assertEquals("PLAYLIST_LOADED null", heard.get(0));
        assertEquals("Saved", firstTitle(c));

        c.pause().stop();                   // onStop saves, onRestart reloads
        host.run();
        editFile("Saved", "Again");
        c.restart();
        host.run();
        assertEquals("Again", firstTitle(c));
    }

    /**
     * An explicit intent to the manager with the action name and the file to use.
     */
    Intent intent(String action) {
        return new Intent(P + "action." + action, null, host.app, Audio530061_PlaylistManager.class)
                .putExtra(E + "FILENAME", FILE);
    }

    /**
     * Clears heard first, so each check sees only the broadcasts caused by this one intent. The
     * idle lets queued broadcasts reach the receiver.
     */
    void send(Intent i) {
        heard.clear();
        host.deliver(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    PlaylistStatus status() {
        return Audio530061_PlaylistManager.readStatus(host.app);
    }

    /**
     * Builds four items with a duplicate "a.wav"/"A", current index 2 and a hand-set shuffle order
     * of items 3, 2, 0, 1. It saves the list and expects exactly one SAVED broadcast.
     */
    Playlist playlist() {
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.radioName = "Test/playlist";
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist p = b.setItems(new String[] {"a.wav", "b.wav", "a.wav", "c.wav"},
                new String[] {"A", "B", "A", "C"}, null, null).build();
        p.setCurrentIndex(2);
        p.shuffledItems = Arrays.asList(p.items.get(3), p.items.get(2), p.items.get(0), p.items.get(1));
        Audio530061_PlaylistManager.setCurrentPlaylist(p);
        send(intent("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED null"), heard);
        assertEquals(PlaylistStatus.SAVED, status());
        return p;
    }

    @Test
    public void saveThenLoadKeepsItemsIndexModesAndShuffleOrder() {
        Playlist p = playlist();
        // With no playlist in memory, q can only come from the file.
        Audio530061_PlaylistManager.setCurrentPlaylist(null);
        send(intent("LOAD"));
        Playlist q = Audio530061_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), heard);
        // After a successful load, the status reads FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Test/playlist", q.playlistId);
        assertEquals(p.items, q.items);
        assertEquals(2, q.currentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals(p.shuffledItems, q.shuffledItems);
    }

    @Test
    public void loadOfMissingOrStaleFileIsNotLoaded() throws Exception {
        // setUp cleared the playlist and nothing has been saved yet, so the file does not exist.
        send(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        playlist();
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved time back 86400001 ms, one millisecond past the 86400000 ms limit sent
        // below, so the load must report STALE.
        json.put("timestamp", json.getLong("timestamp") - 86400001L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        Audio530061_PlaylistManager.setCurrentPlaylist(null);
        send(intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), heard);
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(Audio530061_PlaylistManager.getCurrentPlaylist());
    }

    /** Android hands CANCEL to the running manager's onStartCommand while it reads the file. */
    public static class CancelledWhileReading extends Audio530061_PlaylistManager {
        /**
         * Hands CANCEL to onStartCommand with startId 2 just before the file is opened, so the
         * cancel arrives while the LOAD is already running.
         */
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            onStartCommand(new Intent(P + "action.CANCEL", null, this, Audio530061_PlaylistManager.class), 0, 2);
            return super.openFileInput(name);
        }
    }

    @Test
    public void expandWithoutPlaylistCancelledExpandAndCancelledLoadAreErrors() {
        // No current playlist exists here, so EXPAND fails with ERROR_EXPANDING.
        send(intent("EXPAND"));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        playlist();
        heard.clear();
        IntentServiceController<Audio530061_PlaylistManager> m = Robolectric.buildIntentService(
                Audio530061_PlaylistManager.class, intent("EXPAND")).create();
        // CANCEL reaches onStartCommand after create but before handleIntent runs the EXPAND.
        m.get().onStartCommand(intent("CANCEL"), 0, 1);
        m.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        Audio530061_PlaylistManager.setCurrentPlaylist(null);
        heard.clear();
        // The subclass sends the cancel from inside openFileInput, so the load is cut off while it
        // reads.
        Robolectric.buildIntentService(CancelledWhileReading.class, intent("LOAD")).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio530061_PlaylistManager.getCurrentPlaylist());
    }
}
