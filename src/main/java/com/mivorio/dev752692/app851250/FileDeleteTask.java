/*
 * Deletes a file on AsyncTask's background thread and hands whether File.delete succeeded to a
 * callback on the UI thread.
 */
package com.mivorio.dev752692.app851250;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the UI thread and reports on the UI thread whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultCallback {
        void onResult(boolean deleted);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file was absent or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
