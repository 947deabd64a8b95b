/*
 * Deletes one file in the background and tells an optional callback whether the file is gone.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final Callback callback;

    public interface Callback {
        void onDeleted(boolean deleted);
    }

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths != null && paths.length > 0 && paths[0] != null && paths[0].length() > 0) {
            File file = new File(paths[0]);
            // True when delete succeeds or, failing that, when the file no longer exists, so a
            // path that never existed counts as deleted; a null or empty path gives false.
            return file.delete() || !file.exists();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted != null && deleted);
        }
    }
}
