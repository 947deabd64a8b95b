/*
 * Tests for shuffle and repeat, through the activity's indicators and options menu with a Host-run
 * SoundboardService, and directly on a Playlist. start() makes a new Host, and with it a new
 * service, sets up the activity as opened from the notification, and runs posted work. click()
 * clicks a view, runs posted work and returns the latest toast text. checked() builds a fresh menu
 * through onCreateOptionsMenu and onPrepareOptionsMenu to read an item's check state.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Issue 5: shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    private Host host;
    private ActivityController<Audio530061> controller;
    private Audio530061 a;

    /**
     * Each call makes a new Host with an empty services map, so a second call gets a new
     * SoundboardService object.
     */
    private SoundboardService start() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio530061.class,
                new Intent(host.app, Audio530061.class).putExtra("fromNotification", true)).setup();
        a = controller.get();
        host.run();
        return host.service(SoundboardService.class);
    }

    /**
     * Returns the latest toast, which may be an earlier one if this click showed none.
     */
    private String click(int id) {
        a.findViewById(id).performClick();
        host.run();
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean checked(int id) {
        // A fresh menu each time, so check states come only from the activity's create and prepare
        // calls.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void modesAreKeptAndFollowed() {
        start();
        assertEquals("Shuffle is on", click(R.id.indicator_shuffle));
        assertEquals("Repeating the current sound", click(R.id.indicator_repeat));
        // Modes seen after the next start() must outlive both the activity and this service
        // object.
        controller.pause().stop().destroy();

        SoundboardService s = start(); // a new start, a new service
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        Playlist list = s.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        for (int k = 1; k <= 4; k++) { // next follows the shuffle order, made on the first move
            click(R.id.next);
            // Read inside the loop, since the order is made on the first move; the % 4 assumes
            // four sounds, so the fourth next returns to the first item.
            List<AudioItem> order = list.shuffledItems;
            assertEquals(order.get((order.indexOf(list.items.get(0)) + k) % 4), s.getCurrentItem());
        }
    }

    @Test
    public void shuffleOrderIsFollowed() {
        Playlist p = new Playlist.Builder("id", "r")
                .setItems(new String[] {"a", "b", "c", "d"}, null, null, null).build();
        List<AudioItem> items = new ArrayList<>(p.items);
        p.shuffle();
        assertEquals(items, p.items);
        assertEquals(4, p.shuffledItems.size());
        assertEquals(new HashSet<>(items), new HashSet<>(p.shuffledItems));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Fixed order c, a, d, b, whose indexes in items are 2, 0, 3, 1; the current item c is
        // first in it.
        p.shuffledItems = Arrays.asList(items.get(2), items.get(0), items.get(3), items.get(1));
        p.setCurrentIndex(2);
        int[] expected = {0, 3, 1, 2};
        // Manual advances walk a, d, b and then wrap to c, even before repeat is set.
        for (int index : expected) {
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(index, p.currentIndex());
        }
        // From c, previous goes back to b, index 1.
        assertTrue(p.previous());
        assertEquals(1, p.currentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED)); // the end of the shuffled order
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, completing b wraps to c, index 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
    }

    @Test
    public void indicatorsCycleTheModes() {
        SoundboardService s = start();
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // Each click on the repeat indicator steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // with a toast and a matching icon.
        assertEquals("Repeating the current sound", click(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("Repeating all sounds", click(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        assertEquals("Repeat is off", click(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, s.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The first click turns shuffle on and the second turns it off again.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", click(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
    }

    @Test
    public void menuChecksTheChosenMode() {
        SoundboardService s = start();
        // Both modes start off.
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_off));
        int[] ids = {R.id.shuffle_mode_on, R.id.repeat_mode_single, R.id.repeat_mode_all,
                R.id.shuffle_mode_off, R.id.repeat_mode_off};
        for (int id : ids) {
            // A RoboMenuItem with just the id is enough for the activity to pick the mode.
            a.onOptionsItemSelected(new RoboMenuItem(id));
            assertTrue(checked(id));
        }
        // Choosing items must also set the service's modes, not only the check marks.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
    }
}
