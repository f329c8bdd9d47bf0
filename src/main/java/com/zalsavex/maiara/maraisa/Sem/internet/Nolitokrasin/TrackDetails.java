/*
 * Copies the artist, album and year tags out of a MediaMetadataRetriever that already has its data
 * source, so the retriever can be released afterwards.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.media.MediaMetadataRetriever;

/** The tags a file's track-info dialog shows. */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    TrackDetails(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so any of these fields can be
        // null.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
