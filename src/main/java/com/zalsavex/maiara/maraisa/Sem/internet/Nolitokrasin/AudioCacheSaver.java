/*
 * Saves the in-memory cache map registered under a file name to disk, running as a foreground
 * IntentService, then reports SAVED or ERROR by local broadcast with the file name. The map comes
 * from AudioCacheService.getMap, so it must be registered before the intent is handled; otherwise
 * the reply is ERROR. startForeground is shared with AudioCacheUpdater, so both run under the same
 * notification.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putMap) to that file and answers
 * SAVED or ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Used by both AudioCacheSaver and AudioCacheUpdater, so whichever is running posts the same
     * notification.
     */
    static final int NOTIFICATION_ID = 0x0ac5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Makes a service started with startForegroundService a foreground one, on the cache's
     * notification channel.
     */
    static void startForeground(Service service) {
        String title = service.getString(R.string.audio_manager_notification_channel);
        // Notification channels exist only from Android O on; on older versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, before the IntentService queues the intent, because a
        // service started with startForegroundService must call startForeground promptly or the
        // system stops it with an error.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Stays ERROR when no map is registered under the name or the save throws.
        String result = "ERROR";
        if (map != null) {
            try {
                AudioCacheMap.save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in the result word, for example broadcast.SAVED, so receivers can filter
        // each outcome separately.
        Intent reply = new Intent("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
