package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaPlayer;

/**
 * Controls over a prepared MediaPlayer. AudioService holds one only while its player is prepared.
 */
public class PlaybackControls {

    enum Command { SEEK_TO }

    private final MediaPlayer player;

    PlaybackControls(MediaPlayer player) {
        this.player = player;
    }

    final boolean isCommandSupported(Command command) {
        return player != null && command == Command.SEEK_TO;
    }

    final void seekTo(int milliseconds) {
        if (player != null) {
            player.seekTo(milliseconds);
        }
    }
}
