/*
 * Records a finished download in a cache file, running as a foreground IntentService. It marks the
 * entry for KEY as downloaded at PATH, saves the file, and broadcasts SAVED or ERROR with all of
 * the request's extras so the receiver can continue, for example with autoplay. It prefers the map
 * AudioCacheService has registered for that file, falls back to reading the file, and uses an
 * empty map when the file does not exist.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY / PATH as downloaded in the cache file AUDIO_CACHE_FILENAME (a
 * download that finished after the current cache changed), then answers SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification and id, since this service is also started with
        // startForegroundService.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action returns without sending a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.KEY");
        String path = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PATH");
        String result = "ERROR";
        // A missing file name, key or path skips the update, and the reply is ERROR.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                // the registered map if that cache is in memory, else its file
                AudioCacheMap map = AudioCacheService.getMap(filename);
                // When the registered map is used, the edits also change the live cache that the
                // rest of the app reads, not only the file.
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // setPath runs first, so a different file the entry held is deleted before the
                // entry is marked; setStatus runs last, so a status listener sees the path and
                // flag already set.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Saved even when the map is the registered one, so the file matches what is in
                // memory.
                AudioCacheMap.save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including the autoplay ones, onto the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
