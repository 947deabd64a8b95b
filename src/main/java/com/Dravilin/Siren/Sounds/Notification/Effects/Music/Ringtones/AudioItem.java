/*
 * Describes one playable item by where it comes from, and carries it between components as a
 * Parcelable. Identity is uri, title and source: equals and hashCode use only those, and
 * isSameItem adds null handling. isCacheable decides from the source and the URL scheme whether an
 * item can go to the download cache.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a sound in the app's assets, a file at a URL, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, FILE, STREAM;

        public final boolean isLiveStream() { return this == STREAM; }
    }

    /**
     * empty() returns this one instance each time; its fields are public, so a write to it changes
     * what every later call returns.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String sourceName = in.readString();
        // Source travels as its enum name; a null name gives a null source, and an unknown name
        // makes valueOf throw.
        source = sourceName != null ? Source.valueOf(sourceName) : null;
    }

    public static AudioItem empty() { return EMPTY; }

    /**
     * Null becomes "" so callers can chain string calls on the result.
     */
    public static String normalize(String uri) { return uri != null ? uri.trim() : ""; }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls are the same item; one null and one item are not.
        return a == null ? b == null : a.equals(b);
    }

    public final boolean isAsset() { return source == Source.ASSET; }

    // A file at a remote URL, which can be downloaded into the audio cache.
    public final boolean isCacheable() {
        if (source != Source.FILE) {
            return false;
        }
        String lower = normalize(uri).toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public final boolean showsUri() { return !isAsset(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Description, artist, album and year are ignored, so two items differing only there are
        // equal.
        return (uri != null ? uri.equals(other.uri) : other.uri == null)
                && (title != null ? title.equals(other.title) : other.title == null)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these seven writes must match the reads in the Parcel constructor, field by
        // field.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
