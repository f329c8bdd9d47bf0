/*
 * Callback through which UrlTrackInfoTask hands back the tags it read.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

public interface TrackDetailsListener {
    /** Called on the main thread; details is null when the tags could not be read. */
    void onTrackDetails(TrackDetails details);
}
