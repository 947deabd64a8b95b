/*
 * Reads metadata tags from an asset sound in doInBackground and hands three of them to a callback
 * in onPostExecute, in array order.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {
    private final InfoTask.Callback callback;

    public AssetInfoTask(InfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Stays three nulls when the descriptor is null or reading fails, so the callback still
        // gets three arguments.
        String[] tags = new String[3];
        AssetFileDescriptor fd = params[0];
        if (fd != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An asset descriptor is a window into a larger file, so the offset and length
                // limit the retriever to this asset's bytes.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                tags = readTags(retriever);
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
            finally {
                // The task closes the descriptor it was given in every case, so the caller must
                // not reuse it afterwards.
                release(retriever);
                try {
                    fd.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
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
