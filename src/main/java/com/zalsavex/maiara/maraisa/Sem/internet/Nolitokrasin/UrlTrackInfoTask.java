/*
 * Background task that points a MediaMetadataRetriever at a URL and copies its tags into
 * TrackDetails. On the main thread it hands the listener that result, or null on failure.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file through its URL. */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackDetails> {

    private final TrackDetailsListener listener;

    public UrlTrackInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any RuntimeException from setting the source or reading tags leads to the null
            // result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release happens in finally, so the retriever is freed on failure too. A failure
                // to release is ignored, so the result still returns.
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
