/*
 * Deletes files on a background thread and reports once, on the main thread, whether every path is
 * now gone.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; success means none of them is left.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onFinished(boolean success);
    }

    private final FileDeleteListener listener;

    public AsyncFileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already missing counts as deleted. For example, paths a (deleted)
            // and b (absent) give true, while one file that stays on disk makes the whole result
            // false. Because &= does not short-circuit, every path is still tried after a failure.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener may be null, in which case the result is discarded.
        if (listener != null) listener.onFinished(success);
    }
}
