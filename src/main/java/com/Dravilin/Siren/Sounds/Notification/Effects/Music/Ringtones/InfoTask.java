/*
 * Base for background tasks that read audio tags. It supplies the shared Callback for artist,
 * album and year, plus helpers to read those three tags from a MediaMetadataRetriever and to
 * release it.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Callback {
        void onComplete(String artist, String album, String year);
    }

    // Artist, album and year of the retriever's data source (null where a tag is missing).
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * The release call is declared to throw IOException; the exception is printed and swallowed so
     * subclasses can release inside a finally block without a try of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
