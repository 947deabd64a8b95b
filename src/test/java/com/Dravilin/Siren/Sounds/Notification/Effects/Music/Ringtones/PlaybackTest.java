/*
 * Drives the soundboard activity, launched with fromNotification set, and checks the
 * SoundboardService that the test takes from the same Host. Row taps and button clicks go through
 * small helpers that act on a view and then call host.run(). After that, each test compares the
 * service's state, title and position with the texts and visibilities the activity shows. Time
 * moves only through the main looper, so track ends, elapsed-time labels and the paused blink are
 * checked at exact millisecond points. Focus loss, the becoming-noisy broadcast and a failed
 * prepare are set off through shadows and direct listener calls.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import static com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlayerState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 4: playing sounds from the soundboard through SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio530061 a;
    private SoundboardService s;

    /**
     * Each test builds a new Host and launches the activity again, so a and s always come from the
     * same Host.
     */
    @Before
    public void launch() {
        host = new Host();
        a = (Audio530061) host.launch(new Intent(host.app, Audio530061.class).putExtra("fromNotification", true));
        s = host.service(SoundboardService.class);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the test
     * then fails with a NullPointerException.
     */
    private void tap(int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    /**
     * Moves the main looper clock forward by millis, so runnables due within that span run, and
     * then calls host.run().
     */
    private void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.run();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Yields View.VISIBLE, INVISIBLE or GONE.
     */
    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private ShadowAudioManager am() {
        return shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * The service state, the service title and the on-screen title must all agree.
     */
    private void assertPlaying(String title) {
        assertEquals(Playing, s.getState());
        assertEquals(title, s.getTitle());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void tapPlaysTheSound() {
        tap(1);
        assertPlaying("Ambulance Siren");
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));
        // A two-second total matches completionFollowsRepeatMode, where each track ends after 2000
        // ms.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("Ambulance Siren (playing)",
                shadowOf(s).getLastForegroundNotification().extras.getString("android.text"));
        // The service's focus request must be the very object last handed to AudioManager.
        assertEquals(s.focusRequest, am().getLastAudioFocusRequest().audioFocusRequest);
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    /**
     * Row 3 is the last row, so next wraps to row 0 (Police Siren) and prev wraps back from row 0
     * to row 3.
     */
    @Test
    public void nextAndPrevWrapAround() {
        tap(3);
        click(R.id.next);
        assertPlaying("Police Siren");
        click(R.id.prev);
        assertPlaying("Air Raid Siren");
    }

    /**
     * Rows in order: Police, Ambulance, Fire Truck, Air Raid. Fire Truck (row 2) ends at 2000 ms
     * and Air Raid follows. Air Raid is the last row, so with repeat off it stops. Each repeat
     * click then moves to the next mode.
     */
    @Test
    public void completionFollowsRepeatMode() {
        tap(2);
        idle(2000);
        assertPlaying("Air Raid Siren");
        idle(2000); // repeat off: the last sound ends playback
        assertEquals(Stopped, s.getState());
        click(R.id.indicator_repeat); // one track
        tap(3);
        idle(2000);
        assertPlaying("Air Raid Siren");
        click(R.id.indicator_repeat); // all tracks
        idle(2000);
        assertPlaying("Police Siren");
    }

    @Test
    public void seekMovesThePlayer() {
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag by the user would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals(1500, s.getPosition());
        // 1500 ms is shown in whole seconds, so the label reads 0:01.
        assertEquals("0:01", text(R.id.time_current));
        // 1500 + 600 = 2100 ms passes the 2000 ms end of Police Siren, and with repeat off the
        // next row, Ambulance Siren, plays.
        idle(600);
        assertPlaying("Ambulance Siren");
    }

    @Test
    public void pauseThenPlayResumes() {
        tap(2);
        idle(700);
        click(R.id.pause);
        assertEquals(Paused, s.getState());
        assertEquals(View.VISIBLE, shown(R.id.play));
        int at = s.getPosition();
        // While paused, the position must not move even though 500 ms pass.
        idle(500);
        assertEquals(at, s.getPosition());
        assertEquals(View.INVISIBLE, shown(R.id.time_current)); // blinks while paused
        click(R.id.play);
        assertPlaying("Fire Truck Siren");
        assertTrue(s.getPosition() >= at);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        tap(2); // the same sound again starts over
        // A restart puts the position below the 700 ms reached before the pause.
        assertTrue(s.getPosition() < at);
    }

    @Test
    public void focusLossPausesAndStopAbandonsIt() {
        tap(2);
        // Calls the service's focus listener directly with a permanent loss.
        s.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.run();
        assertEquals(Paused, s.getState());
        click(R.id.play);
        assertEquals(Playing, s.getState());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(Stopped, s.getState());
        // Stop must give up the same request object that play asked for.
        assertEquals(s.focusRequest, am().getLastAbandonedAudioFocusRequest());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title)); // the first commit clears it
    }

    @Test
    public void noisyPausesOnlyWhatPlays() {
        // The counter is a one-element array so the anonymous receiver can change a value held by
        // a final local.
        final int[] states = {0};
        IntentFilter filter = new IntentFilter("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states[0]++;
            }
        }, filter);
        tap(0);
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();
        assertEquals(Paused, s.getState());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        // The count is reset after stop, so only broadcasts from the second noisy intent are
        // counted.
        states[0] = 0;
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();
        assertEquals(Stopped, s.getState());
        // A noisy event while stopped must change no state and send no STATE_CHANGED broadcast.
        assertEquals(0, states[0]);
    }

    @Test
    public void failedPrepareShowsTheError() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // A negative preparation delay keeps the shadow from finishing preparation by itself, so
        // the player stays in Preparing until the error is injected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, -1));
        // Every player created from here on is recorded, and the last one belongs to the tap
        // below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        tap(1);
        assertEquals(Preparing, s.getState());
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        host.run();
        assertEquals(Stopped, s.getState());
        assertEquals("Unable to play Ambulance Siren", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }
}
