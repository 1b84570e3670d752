/*
 * doInBackground tries every path, even after a failure, and reduces the results to one flag.
 * onPostExecute hands that flag to the callback when there is one.
 */
package com.alvera;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths) {
            // A path that does not exist also counts as a failure, since File.delete then returns
            // false.
            if (!new File(path).delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null) callback.onComplete(success);
    }
}
