/*
 * Checks three things: the launch path from splash to dashboard to soundboard, a splash stopped
 * before its delay, and two static layout helpers of the splash. Each test builds its own Host,
 * and the flow tests start the splash through the same intent from launcher(). The timed move off
 * the splash happens only after the main looper is idled for five seconds.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Intent launcher(Host host) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, SplashScreenActivity.class.getName());
    }

    @Test
    public void launcherOpensSplashThenDashboardThenSoundboard() {
        Host host = new Host();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher(host)).setup().get();
        // The splash lays its icon and circle out on an image of imageWidth x imageHeight; it shows on the white.
        Bitmap image = ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.splash_view)).getDrawable()).getBitmap();
        // Comparing "WxH" strings checks both sizes in one assertion and shows both in a failure
        // message.
        assertEquals(splash.imageWidth + "x" + splash.imageHeight, image.getWidth() + "x" + image.getHeight());
        // The centre pixel at (width/2, height/2) is expected to differ from white, so something
        // was drawn over the background.
        assertNotEquals(Color.WHITE, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
        assertTrue(((ImageView) splash.findViewById(R.id.splash_icon_holder)).getDrawable() != null);
        // Before the looper is idled, no activity has been started, so the move to the dashboard
        // is delayed rather than done during setup.
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // When the splash moves on by itself it finishes, unlike the stopped case in the next
        // test.
        assertTrue(splash.isFinishing());
        Activity dashboard = host.next(splash);
        assertTrue(dashboard instanceof Dashboard_000);
        // The LAUNCHER category is expected to reach the dashboard's intent as well.
        assertTrue(dashboard.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));

        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        // Row 0 of the dashboard list is the soundboard entry, which is why the click at position
        // 0 leads to it.
        assertEquals("Siren Soundboard", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Activity soundboard = host.next(dashboard);

        assertEquals("Siren Soundboard", soundboard.getTitle().toString());
        RecyclerView recycler = (RecyclerView) soundboard.findViewById(R.id.recycler);
        String[] titles = soundboard.getResources().getStringArray(R.array.Audio530061_track_titles);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        // Each title in the string array must match the row at the same index, in order.
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void splashStoppedBeforeTheDelayOpensDashboardWithoutFinishing() {
        Host host = new Host();
        ActivityController<SplashScreenActivity> controller =
                Robolectric.buildActivity(SplashScreenActivity.class, launcher(host)).setup();
        // Pausing and stopping before the five seconds pass covers a user who leaves the splash
        // early.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // Even when stopped, the delayed step still starts the dashboard, but here the splash is
        // not finished.
        assertEquals(Dashboard_000.class.getName(), next.getComponent().getClassName());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void splashLayoutRules() {
        // The three cases pin the clamping: the first expects 0, the second the cap given as the
        // last argument (300), and the third an in-range 60.
        assertEquals(0, SplashScreenActivity.scaleAndClamp(0.5f, 100, -80, 300));
        assertEquals(300, SplashScreenActivity.scaleAndClamp(2f, 200, 10, 300));
        assertEquals(60, SplashScreenActivity.scaleAndClamp(0.5f, 100, 10, 300));
        // Built without an intent, only to supply a Context for the bare ImageView.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A new ImageView, with no drawable set and never laid out, is expected to give null
        // bounds.
        assertNull(SplashScreenActivity.computeImageBounds(new ImageView(splash)));
    }
}
