/*
 * Reads the metadata tags of a bundled asset on a background thread with MediaMetadataRetriever.
 * It hands a TrackDetails, or null on failure, to the listener on the main thread.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled file; closes the descriptor it is given. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackDetailsListener listener;

    public AssetTrackInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... fds) {
        final AssetFileDescriptor fd = fds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's part of the file that the
            // descriptor points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // An unreadable or unsupported file surfaces as a RuntimeException, and the listener
            // then receives null.
            return null;
        } finally {
            try {
                // Runs on both the success and the failure path. The retriever is released before
                // the descriptor is closed, so an exception from release skips the close.
                retriever.release();
                fd.close();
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
