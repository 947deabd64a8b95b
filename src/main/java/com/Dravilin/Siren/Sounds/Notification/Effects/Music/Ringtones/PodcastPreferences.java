package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // The soundboard has one kind of player.
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
