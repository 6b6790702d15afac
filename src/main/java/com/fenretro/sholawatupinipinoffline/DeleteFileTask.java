/*
 * Deletes every given path on a background thread, then hands the callback, on the main thread,
 * true only if each delete succeeded.
 */
package com.fenretro.sholawatupinipinoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteFileCallback
    {
        void onResult(boolean deleted);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Starts true, so no paths reports success; a failed delete turns it false, but the loop
        // still tries the remaining paths.
        boolean deleted = true;
        for (String path : paths)
        {
            if (!new File(path).delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onResult(deleted);
    }
}
