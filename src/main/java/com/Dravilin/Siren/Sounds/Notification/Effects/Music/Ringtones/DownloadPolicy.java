package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

public class DownloadPolicy {
    // Nothing in the app restricts downloads.
    public static boolean canDownload() {
        return true;
    }
}
