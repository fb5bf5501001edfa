/*
 * Deletes paths on a background thread and reports on the main thread, through the callback,
 * whether every given file is gone. Null or empty paths are skipped.
 */
package com.mivorio.dev804224.app974047;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The result is true when none of them exists
 * afterwards.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean value = true;
        for (String path : paths) {
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A failed delete counts only if the file still exists, so a file that was already
                // missing is a success.
                if (!file.delete() && file.exists())
                    value = false;
            }
        }
        return value;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // A null result reaches the callback as false.
        if (callback != null)
            callback.onDeleteResult(result != null && result);
    }
}
