/*
 * Tests the long-press Track info action on the soundboard. A progress dialog shows while tags are
 * read, then an info dialog shows rows for title, artist, album, year, description and, for
 * streams, a status taken from the server's status page. Tags come from Robolectric's
 * ShadowMediaMetadataRetriever, keyed by the data source string, and the stream test serves its
 * page from a local HttpServer that stopServer shuts after each test. trackInfo waits for the
 * activity's trackInfoTask, then idles the main looper so work posted back to it runs before the
 * dialogs are checked. Two tests recreate the activity to check that the dialog comes back on the
 * new instance.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 7: long press a sound, Track info: a progress dialog while its tags are read, then the track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh Host.
     */
    private final Host host = new Host();
    /**
     * Only the stream test sets this; it stays null otherwise, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once and frees its port.
            server.stop(0);
        }
    }

    private Audio530061 start() {
        return (Audio530061) host.launch(ShareTest.intent(host, true));
    }

    /** Long press → Track info; waits for the info task and returns the dialog shown after the progress dialog. */
    private static Dialog trackInfo(Audio530061 a, int row) throws Exception {
        ShareTest.longPress(a, row, "Track info");
        // The progress dialog must already be showing right after the long press, before any
        // background work is allowed to finish.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The wait is skipped when no task is set. get with a 10 second limit throws
        // TimeoutException instead of hanging the test.
        if (a.trackInfoTask != null) {
            a.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the progress dialog must be dismissed and the latest dialog must be the
        // info one.
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** The text of a row, null when the row is hidden. */
    private static String row(Dialog d, int id) {
        TextView text = (TextView) d.findViewById(id);
        // Returning null for hidden rows lets tests assert a missing tag with assertNull.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheSound() throws Exception {
        // an asset's descriptor is told apart by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only to read its start offset, which builds the same "asset@" key
        // the transform produces. The tags added below then match what the retriever sees when the
        // app reads this sound.
        AssetFileDescriptor asset = host.app.getAssets().openFd("ambulance_siren.wav");
        String sound = "asset@" + asset.getStartOffset();
        // Closed at once, since only the offset is needed.
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_ARTIST, "Siren Co");
        ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_ALBUM, "Alarms");
        ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_YEAR, "2017");
        // Row 1 is the ambulance siren, whose title and description come from the app's own data,
        // not from the registered tags.
        Dialog d = trackInfo(start(), 1);
        assertEquals("Ambulance Siren", row(d, R.id.title_text));
        assertEquals("Siren Co", row(d, R.id.artist_text));
        assertEquals("Alarms", row(d, R.id.album_text));
        assertEquals("2017", row(d, R.id.year_text));
        assertEquals("A two-tone ambulance siren.", row(d, R.id.description_text));
        // This sound is not a stream, so the status row stays hidden.
        assertNull(row(d, R.id.shoutcast_text));
    }

    @Test
    public void aUrlItemsTagsAreReadFromItsUrlAndMissingOnesAreHidden() throws Exception {
        Audio530061 a = start();
        AudioItem sound = ShareTest.item(a, 2);
        // With a FILE source and an http uri, the tags are looked up under the uri string itself,
        // the key given to addMetadata below.
        sound.source = AudioItem.Source.FILE;
        sound.uri = "http://127.0.0.1/fire.mp3";
        // A null description must hide its row rather than show blank text.
        sound.description = null;
        ShadowMediaMetadataRetriever.addMetadata(sound.uri, METADATA_KEY_YEAR, "1999");
        Dialog d = trackInfo(a, 2);
        assertEquals("Fire Truck Siren", row(d, R.id.title_text));
        // Only a year was registered, so the artist and album rows are hidden.
        assertNull(row(d, R.id.artist_text));
        assertNull(row(d, R.id.album_text));
        assertEquals("1999", row(d, R.id.year_text));
        assertNull(row(d, R.id.description_text));
    }

    @Test
    public void aStreamShowsItsShoutcastStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
        // A one-element array lets the handler lambda, which needs an effectively final variable,
        // serve the page swapped in later.
        String[] page = {"<html><body>5,1,9,100,42,128,Siren FM, live</body></html>"};
        // Counts requests to the status page, so the test can tell that a bad page is not fetched
        // again.
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream uri ends in /stream, yet this /7.html context is hit, so the app asks for
        // this page on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page[0].getBytes("UTF-8");
            // The declared length matches the body bytes, so the client reads exactly one page.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Audio530061 a = start();
        AudioItem stream = ShareTest.item(a, 3);
        stream.source = AudioItem.Source.STREAM;
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        Dialog d = trackInfo(a, 3);
        assertEquals("Air Raid Siren", row(d, R.id.title_text));
        // The expected text shows how the comma fields map: the first to listeners, the fifth to
        // the "of" count, the third to peak, the fourth to max and the sixth to bitrate.
        assertEquals("Stream is online\nListeners: 5 of 42\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                row(d, R.id.shoutcast_text));

        // A page without the comma list hides the row, and the stream's uri is then kept in
        // lastBadHtml.
        page[0] = "<html><body>Server is down</body></html>";
        d = trackInfo(a, 3);
        assertNull(row(d, R.id.shoutcast_text));
        assertEquals(stream.uri, a.lastBadHtml);
        // The description still shows even though the status read failed.
        assertEquals("A long air raid siren.", row(d, R.id.description_text));
        // A third Track info on the same stream must not fetch the page, leaving two hits, one for
        // each earlier call.
        trackInfo(a, 3);
        assertEquals(2, hits.get()); // the bad page was not asked for again
    }

    @Test
    public void theDialogIsShownAgainAfterTheActivityIsRecreated() throws Exception {
        ActivityController<Audio530061> c = Robolectric.buildActivity(Audio530061.class, ShareTest.intent(host, true)).setup();
        host.run();
        trackInfo(c.get(), 0);
        // recreate destroys the activity and builds a new one from saved state, so the dialog has
        // to be restored on that instance.
        c.recreate();
        host.run();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog must belong to the new activity, not the destroyed one.
        assertSame(c.get(), d.getOwnerActivity());
        assertEquals("Police Siren", row(d, R.id.title_text));
        // No artist tag was registered in this test, so the row is hidden.
        assertNull(row(d, R.id.artist_text));
        assertEquals("A fast wailing police siren.", row(d, R.id.description_text));
    }

    @Test
    public void recreatedWhileTheTagsAreReadAndThePlaylistStillLoadsShowsTheInfo() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued in the list instead of run, so the tag read is still pending
        // when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<Audio530061> c = Robolectric.buildActivity(Audio530061.class, ShareTest.intent(host, true)).setup();
        host.run();
        ShareTest.longPress(c.get(), 1, "Track info");
        c.recreate(); // the saved list state has the new screen load its playlist in the background
        host.run();
        // The queued work runs only now, after recreation and on the test thread, in the order it
        // was queued.
        for (Runnable r : background) r.run();
        // Idling delivers the results on the main thread, after which the info dialog must show on
        // the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Ambulance Siren", row(d, R.id.title_text));
    }
}
