package com.mivorio.dev710560.app830305;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file on a background thread and tells the listener whether it went. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface OnDeleteListener {
        void onDelete(boolean successful);
    }

    private final OnDeleteListener listener;

    public AsyncFileDeleter(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (this.listener != null)
            this.listener.onDelete(deleted);
    }
}
