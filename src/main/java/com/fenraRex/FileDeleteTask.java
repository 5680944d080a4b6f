package com.fenraRex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the UI thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the outcome of the delete.
     */
    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (this.callback != null) {
            this.callback.onDeleted(deleted);
        }
    }
}
