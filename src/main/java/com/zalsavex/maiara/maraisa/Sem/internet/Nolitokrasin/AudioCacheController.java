/*
 * Declares the operations on the audio download cache, keyed by track URI. It covers lookups of
 * entries and files, starting a download with optional autoplay through a PendingIntent, updating
 * an entry's progress, status and flag, and deletion, plus a listener for status changes.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.PendingIntent;

public interface AudioCacheController {

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isInCache(String uri);

    String getFilePath(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean deleteItem(String uri);

    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
