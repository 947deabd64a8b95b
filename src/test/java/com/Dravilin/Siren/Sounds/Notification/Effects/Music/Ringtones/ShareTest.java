/*
 * Checks the toolbar options menu and the share text of the soundboard activity. Tests launch
 * through the Host with fromNotification false, where the service starts playing, or true, where
 * nothing plays. Helpers reach the toolbar menu, the adapter's items and the row context menu, and
 * read the last ACTION_SEND activity started. The share text uses the title plus the artist, album
 * and year that are set and not empty. Without a title it uses the URI, and with no current track
 * it uses the app name. The last test follows a second start that has no playlist until one loads,
 * and refresh staying expanded until expansion ends.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the options menu (share, stop, go to current track, refresh) and sharing a sound. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Host host = new Host();

    /**
     * With quiet false the service starts playing Police Siren; with true nothing plays.
     */
    static Intent intent(Host host, boolean quiet) {
        return new Intent(host.app, Audio530061.class).putExtra("fromNotification", quiet);
    }

    static Menu menu(Audio530061 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    static AudioItem item(Audio530061 a, int row) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Long-presses a row and picks the entry titled {@code entry} in its context menu. */
    static void longPress(Audio530061 a, int row, String entry) {
        // getChildAt takes a child index, which matches the adapter position only while the list
        // starts at its first row.
        assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString())) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails by name when the menu has no entry with that title.
        throw new AssertionError("no " + entry);
    }

    private static String shared(Audio530061 a) {
        // The next started activity must be a plain-text ACTION_SEND; its EXTRA_TEXT is the shared
        // sentence.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String shareOption(Audio530061 a) {
        menu(a).performIdentifierAction(R.id.share, 0);
        return shared(a);
    }

    @Test
    public void optionsMenuSharesThePlayingSoundStopsItAndHasNoCurrentTrackToGoTo() {
        Audio530061 a = (Audio530061) host.launch(intent(host, false));
        SoundboardService service = host.service(SoundboardService.class);
        assertTrue(service.isPlaying());
        assertEquals("Listening to Police Siren", shareOption(a));

        menu(a).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        menu(a).performIdentifierAction(R.id.stop, 0);
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void longPressMenuSharesThatSound() {
        Audio530061 a = (Audio530061) host.launch(intent(host, false));
        longPress(a, 1, "Share");
        assertEquals("Listening to Ambulance Siren", shared(a));
    }

    @Test
    public void sharedTextNamesTheAppOrDescribesTheSoundByItsKnownTagsOrUri() {
        Audio530061 a = (Audio530061) host.launch(intent(host, true));
        // Nothing plays and no track is current, so the app name is shared.
        assertEquals("Listening to Siren Soundboard", shareOption(a)); // nothing plays, no current track

        a.findViewById(R.id.next).performClick(); // plays track 0
        host.run();
        menu(a).performIdentifierAction(R.id.stop, 0); // no track plays, track 0 stays current
        host.run();
        AudioItem sound = item(a, 0);
        sound.artist = "Siren Co";
        sound.album = "Alarms";
        sound.year = "2017";
        assertEquals("Listening to Police Siren (Siren Co, Alarms, 2017)", shareOption(a));
        // An empty artist is left out together with its comma.
        sound.artist = "";
        assertEquals("Listening to Police Siren (Alarms, 2017)", shareOption(a));

        // With no title, a FILE sound is described by its URI.
        sound.title = null;
        sound.source = AudioItem.Source.FILE;
        sound.uri = "http://127.0.0.1/police.mp3";
        longPress(a, 0, "Share");
        assertEquals("Listening to http://127.0.0.1/police.mp3", shared(a));
    }

    @Test
    public void aSecondStartHasNoPlaylistUntilItLoadsThenRefreshShowsProgressWhileExpanding() {
        ActivityController<Audio530061> first = Robolectric.buildActivity(Audio530061.class, intent(host, true)).setup();
        host.run();
        assertNull(menu(first.get()).findItem(R.id.refresh)); // not expandable before a list state was saved
        first.pause().stop(); // onPause saves the list position: now the playlist is expandable

        Audio530061 a = Robolectric.buildActivity(Audio530061.class, intent(host, true)).setup().get();
        // Only the main looper is idled and host.run() is not called, so the playlist has not
        // loaded yet when prev is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.prev).performClick();
        assertEquals("No playlist.", ShadowToast.getTextOfLatestToast());

        // Once host.run() lets the load finish, the refresh item appears.
        host.run();
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        a.onOptionsItemSelected(refresh); // (a click would also expand the item by itself: the menu does so)
        assertTrue(refresh.isActionViewExpanded());
        // The item stays expanded while expansion runs and collapses once it finishes, leaving the
        // four rows listed.
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
