/*
 * Status values of a Shoutcast stream, with empty strings and zero counts until they are filled
 * in.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

public class StreamMetadata {
    /**
     * Every empty() call returns this one instance, so a change to its public fields is seen by
     * every caller.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    String serverName = "";
    public String songTitle = "";

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public final String getServerName() {
        return serverName;
    }
}
