/*
 * Runs file deletion on AsyncTask's background thread and hands the combined result to the
 * listener on the main thread through onPostExecute.
 */
package com.mivorio.dev661033.app997082;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread and tells the listener whether all are gone. */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteComplete(boolean success);
    }

    private final DeleteResultListener listener;

    public DeleteFilesTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean all = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already missing fails delete() but also fails exists(), so it still
            // counts as gone.
            if (!file.delete() && file.exists())
                all = false;
        }
        return all;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null listener the result is dropped.
        if (listener != null)
            listener.onDeleteComplete(success);
    }
}
