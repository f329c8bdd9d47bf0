package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

public final class TrackInfoLoader {

    private TrackInfoLoader() {
    }

    /** Results of a SHOUTcast 7.html load, delivered on the main thread. */
    public interface TrackLoadListener {
        void onTrackLoaded(TrackInfo trackInfo);

        void onError(String response, int code);
    }
}
