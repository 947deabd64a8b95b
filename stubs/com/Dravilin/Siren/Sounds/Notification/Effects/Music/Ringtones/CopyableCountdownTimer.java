// Stand-in for the ad service's interstitial timer (not part of this project): it shows no ad and goes straight on.
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;

final class CopyableCountdownTimer {

    private CopyableCountdownTimer() {
    }

    static void onActivityCreated(Activity activity) {
    }

    static void onActivityStarted(Activity activity) {
    }

    static void onActivityDestroyed(Activity activity) {
    }

    // With no ad to show first, the next step runs at once.
    static void continueWith(Activity activity, Runnable next) {
        next.run();
    }
}
