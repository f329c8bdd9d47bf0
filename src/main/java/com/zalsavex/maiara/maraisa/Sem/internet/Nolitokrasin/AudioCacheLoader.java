/*
 * Loads a saved cache map off the main thread when started with an intent naming the file,
 * publishes it through AudioCacheService.putMap, and announces the outcome by local broadcast. The
 * MERGE_AND_DELETE flag is not acted on here; it is echoed back so the receiver knows what to do
 * with the loaded map. Requests are handled one at a time on the IntentService worker thread.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map, registers it with AudioCacheService.putMap and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // A map that finishes reading after the service was destroyed is dropped rather than
            // registered, and the reply is CANCELLED.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException and is caught first, so an absent file is
            // reported separately from a damaged one.
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The action is BROADCAST followed by the result word, for example BROADCAST + LOADED, so
        // receivers can filter each outcome separately.
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
