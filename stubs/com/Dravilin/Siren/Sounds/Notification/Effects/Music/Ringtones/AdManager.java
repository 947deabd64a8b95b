// Stand-in for the ad service the app was built with (not part of this project): it shows no ad.
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    // No ad is shown: the ad space stays empty and hidden.
    static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
