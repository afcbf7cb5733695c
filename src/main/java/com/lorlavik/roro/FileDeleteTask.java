package com.lorlavik.roro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files given to execute() off the main thread, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultListener {
        void onResult(boolean success);
    }

    private final ResultListener listener;

    public FileDeleteTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = (paths.length > 0);
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.listener != null)
            this.listener.onResult(success);
    }
}
