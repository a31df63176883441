package com.mivorio.dev137436.app270580;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells its listener, on the main thread, whether the
 * file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean ok);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onDeleted(ok);
    }
}
