package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running.
 * The owner starts it by posting tick and setting running.
 */
public class Blinker {
    boolean running;
    long intervalMillis = 500;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    final void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
