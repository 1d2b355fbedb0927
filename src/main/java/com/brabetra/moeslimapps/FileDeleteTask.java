package com.brabetra.moeslimapps;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread and reports whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void deleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths)
            result &= new File(path).delete();
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.deleteResult(result);
    }
}
