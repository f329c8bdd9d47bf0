/*
 * Holds the mutable per-track cache state as public fields, with copy giving a separate snapshot
 * of them.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

/**
 * One entry of the audio cache, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public Status status = Status.NONE;
    public String fileName = ""; // file name only, in AudioCacheMap.getDirectory()
    public boolean external; // the downloaded file is in external storage
    public int progress; // stored playback position, ms

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so a caller can change the result without touching the stored entry;
     * for example, setting progress on the copy leaves this entry's progress as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.fileName = fileName;
        item.external = external;
        item.progress = progress;
        return item;
    }
}
