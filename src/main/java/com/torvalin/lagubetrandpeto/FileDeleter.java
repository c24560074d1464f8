/*
 * Deletes each given path on a background thread. The callback then gets, on the main thread, true
 * only when every delete succeeded.
 */
package com.torvalin.lagubetrandpeto;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    public FileDeleter(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Uses &= rather than && so one failed delete doesn't stop the remaining files from
            // being tried.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
