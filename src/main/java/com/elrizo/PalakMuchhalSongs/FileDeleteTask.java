package com.elrizo.PalakMuchhalSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then answers the callback on the main thread.
 * deleted is true only when none of the files is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is true.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // Success is judged by exists(), not by delete()'s result, so a path that never
            // existed counts as deleted.
            file.delete();
            if (file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleteResult(deleted);
        }
    }
}
