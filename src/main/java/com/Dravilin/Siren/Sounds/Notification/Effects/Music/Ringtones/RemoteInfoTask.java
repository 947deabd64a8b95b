/*
 * Reads artist, album and year from a remote audio URL in the background and hands all three to an
 * InfoTask.Callback. A failed read passes three nulls.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class RemoteInfoTask extends InfoTask<String, String[]> {
    private final InfoTask.Callback callback;

    public RemoteInfoTask(InfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Three nulls are the result whenever the URL is null or setting the data source or
        // reading the tags throws.
        String[] tags = new String[3];
        String url = params[0];
        if (url != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An empty header map is passed, so the retriever opens the URL with no extra
                // request headers.
                retriever.setDataSource(url, new HashMap<String, String>());
                tags = readTags(retriever);
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
            finally {
                // The retriever is released whether or not the read succeeded.
                release(retriever);
            }
        }
        return tags;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (callback != null) {
            callback.onComplete(tags[0], tags[1], tags[2]);
        }
    }
}
