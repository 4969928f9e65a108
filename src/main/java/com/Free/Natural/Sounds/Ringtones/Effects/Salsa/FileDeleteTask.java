package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it. Successful only when every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) successful = false;
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (callback != null) callback.onDeleted(successful);
    }
}
