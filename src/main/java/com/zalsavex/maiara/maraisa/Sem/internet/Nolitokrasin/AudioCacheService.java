/*
 * Keeps an in-memory map of audio cache items for the current cache file and hands the real work
 * to other services: FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for
 * writing and reading cache files, and AudioCacheUpdater for recording downloads that belong to
 * another cache. Requests arrive as onStartCommand intents or through the bound
 * AudioCacheController methods. Results come back as local broadcasts to four inner receivers
 * registered in onCreate, which update the map and re-broadcast under this service's own action
 * names. The static cacheMaps registry, the downloadingUris set and the activeDownloads counter
 * tie these steps together and decide when the download notification ends and when changes get
 * saved.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController, so a bound client calls the same download, delete and item
 * methods that onStartCommand dispatches to.
 */
public class AudioCacheService extends Service implements AudioCacheController{
    /**
     * Actions of the local broadcasts this service sends. Every outgoing intent here adds the
     * DEFAULT category, so a listener's IntentFilter must list that category to match.
     */
    public static final String BROADCAST_SAVED = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.ERROR";
    /**
     * Actions accepted by onStartCommand; START only starts the service, and SET_ITEM is accepted
     * but does nothing here.
     */
    public static final String ACTION_START = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.action.SET_ITEM";

    /**
     * DOWNLOAD reads EXTRA_FROM_URI plus the OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras;
     * DELETE reads only EXTRA_FROM_URI.
     */
    public static final String ACTION_DOWNLOAD = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.action.DELETE";
    /**
     * EXTRA_FILENAME names a cache file in save and load requests and in the saver and loader
     * results.
     */
    public static final String EXTRA_FILENAME = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.ONLY_IF_CHANGED";
    /**
     * Read from loader broadcasts; when true, the loaded cache is folded into the current one
     * instead of becoming current.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.MERGE_AND_DELETE";
    /**
     * Registry of cache maps keyed by cache file name, shared through getMap and putMap and
     * created on the first putMap with a valid name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Empty until switchToCache sets it. It is the fallback name for save and load requests
     * without a name, and the test for whether a downloader result belongs to the current cache.
     */
    String currentFilename = ""; // файл с текущим содержимым кэша
    /**
     * Reset to an empty string when the saver receiver is registered. While it holds a name,
     * startSaver refuses a second save of that name.
     */
    private String savingFilename; // имя файла, в который в данный момент пишется кэш
    private String loadingFilename; // имя файла, из которого в данный момент читается кэш
    /**
     * When the saver reports SAVED, CANCELLED or ERROR, a non-empty value here is loaded next;
     * loadCache clears it once it starts that name.
     */
    private String pendingFilename = ""; // имя файла, который будет загружен после того как сохранится текущий
    /**
     * Compared with lastChangeTime in isChanged. It is set only when the saver reports SAVED for
     * the name being saved.
     */
    private long lastSaveTime; // время последнего сохранения кэша
    private long lastChangeTime; // время последнего изменения кэша
    /**
     * Created on the first addDownloading and set back to null whenever the last key is removed,
     * so null means no tracked downloads.
     */
    private Set<String> downloadingUris; // множество с адресами файлов, загружаемых в текущий момент
    /**
     * Raised once for each download() call that passes the duplicate check, and lowered on undo,
     * finish, cancel or error. When it reaches zero it is clamped, the cache is saved if changed,
     * and the foreground notification is removed.
     */
    private int activeDownloads; // число активных сейчас загрузок
    private NotificationManager notificationManager; // для показа сведений о ходе загрузки
    private NotificationCompat.Builder notificationBuilder; // построитель уведомлений для загрузки файлов
    private FileDownloaderReceiver downloaderReceiver; // приёмник сообщений от службы загрузки файлов
    private AudioCacheSaverReceiver saverReceiver; // приёмник сообщений от AudioCacheSaver
    private AudioCacheLoaderReceiver loaderReceiver; // приёмник сообщений от AudioCacheLoader
    private AudioCacheUpdaterReceiver updaterReceiver; // приёмник сообщений от службы добавления файла в кэш
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheController.AudioCacheListener listener; // объект, вызываемый при смене статуса элемента кэша
    /**
     * Turns deletion results reported by AudioCacheMap into a DELETED broadcast on success or an
     * ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener() {
        @Override
        public final void onDeleteResult(String key, String filePath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastFileError(key,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    AudioCacheMap currentMap; // объект, отображающий данный кэш
    /**
     * Each item status change stamps lastChangeTime, so the next saveIfChanged writes the cache.
     * It then broadcasts STATUS_CHANGE with the status name and key, and forwards to the client's
     * listener when one is set.
     */
    private AudioCacheController.AudioCacheListener statusListener = new AudioCacheController.AudioCacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.STATUS", status.name());
            intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Only the map listener is attached here; onCreate attaches statusListener before any status
     * change can be reported.
     */
    public AudioCacheService() {
        this.currentMap = new AudioCacheMap(mapListener);
    }

    /**
     * Names that are null or empty are ignored. A null map removes the entry, so putMap("a", null)
     * forgets the map registered as "a".
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap> ();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first putMap, or for a name that was never
     * registered.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag "notfound_" plus the name from the private "AudioCacheService" preferences.
     * It is false for an empty name or a name never marked, and the name must not be null because
     * its length is read.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notfound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Sets that flag to true with apply(), which updates the in-memory preferences at once and
     * writes to disk in the background. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that exposes this service as an
        // AudioCacheController.
        return new ServiceBinder<AudioCacheController> (this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this); // создаём этот менеджер один раз и надолго
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The "audio_cache" channel is needed only on Android O and later. getNotificationBuilder
        // uses the same id, and the channel is low importance, hidden on the lock screen, with no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or shared EMPTY map with a fresh one, then attaches statusListener so
        // every status change is stamped and broadcast.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.listener = statusListener;
        // регистрируем приёмник сообщений от загрузчика
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Registering the saver receiver also clears savingFilename, so no stale name blocks the
        // first startSaver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // Likewise clears loadingFilename, so the first loadCache of any name is not rejected as a
        // duplicate.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Receives the results of AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads tagged with a cache other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // освобождаем ресурсы
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can stay reachable through cacheMaps, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (currentMap != null) {
            currentMap.listener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // запуск службы, других действий не требуется
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // запрос на сохранение кэша
            String fname = intent.getStringExtra(EXTRA_FILENAME);
            // With no name in the intent, the current cache name is used. If both are empty,
            // startSaver receives an empty name and does nothing.
            if ((fname == null || fname.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fname = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save starts only when a change is newer than the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isChanged()) {
                startSaving(fname);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // запрос на загрузку кэша
            String fname = intent.getStringExtra(EXTRA_FILENAME);
            if ((fname == null || fname.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fname = currentFilename;
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(fname);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // запрос на добавление аудиофайла в кэш здесь не обрабатывается
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // запрос на загрузку аудиофайла
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY_INTENT");
            // The same path a bound client uses; the boolean result is dropped here.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    private boolean isChanged() {
        // Both times start at 0, so nothing counts as changed at first. For example, a change at
        // 1000 with the last save at 900 gives true; after a SAVED at 1200 it gives false. A
        // change and a save in the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. download() and the PROGRESS handler change its text and progress
        // before each build, so the last caller's values carry into the next notification.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(AudioCacheService.this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveIfChanged() {
        // Saves under currentFilename; while that is empty, startSaver does nothing.
        if (isChanged()) {
            startSaver(currentFilename, currentMap);
        }
    }

    private void addDownloading(String key) {
        if (downloadingUris == null) {
            // Uses ArraySet, a compact set suited to the few URIs downloading at one time.
            downloadingUris = new ArraySet<String> ();
        }
        downloadingUris.add(key);
    }

    final boolean isDownloading(String key) {
        return (downloadingUris != null && key != null && downloadingUris.contains(key));
    }

    /**
     * With no map registered under the name, it creates an empty map, registers it and starts
     * loading the file into it. With a registered map, it attaches both listeners, optionally
     * merges the previous current map into it (skipped when they are the same object) and makes it
     * current. The name becomes current in both cases, after loadCache, which does not read it.
     */
    final void switchToCache(String filename, boolean mergeAndDelete) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.listener = statusListener;
            putMap(filename, currentMap);
            loadCache(filename);
        } else {
            map.mapListener = mapListener;
            map.listener = statusListener;
            if (mergeAndDelete && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * The FILE extra is empty, so receivers cannot tell which item or cache failed.
     */
    final void broadcastDownloadError() {
        // широковещание об ошибке без указания файла
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent once a loader result has been applied, with the cache file name.
     */
    final void broadcastLoaded(String filename) {
        // повторяем широковещание от AudioCacheLoader
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        loadedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Carries the source URI in FROM_URI and the local path in TO_PATH.
     */
    final void broadcastDownloaded(String key, String filePath) {
        // повторяем широковещание от FileDownloader
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory("android.intent.category.DEFAULT");
        downloadedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast.
     */
    final void broadcastDeleted(String key, String filePath) {
        // широковещание об удалении файла из кэша
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory("android.intent.category.DEFAULT");
        deletedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI", key);
        deletedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Same ERROR action as broadcastDownloadError, but it names the key and carries a readable
     * message.
     */
    final void broadcastFileError(String key, String errorMessage) {
        // широковещание об ошибке с текстом сообщения
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * FILENAME holds the cache file name whose save or load was cancelled.
     */
    final void broadcastCancelled(String key) {
        // повторяем широковещание об отмене
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory("android.intent.category.DEFAULT");
        cancelIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * Downloads without overwrite and without autoplay, returning the result of download().
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * The path of a file of the cache folder.
     */
    public final String getExternalPath(String fileName) {
        return new File(AudioCacheMap.getDirectory(), fileName).getAbsolutePath();
    }

    @Override
    public final CacheItem getItem(String uri) {
        return (currentMap != null) ? currentMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return (currentMap != null) ? currentMap.hasItem(uri) : false;
    }

    @Override
    public final boolean isInCache(String uri) {
        return (currentMap != null) ? currentMap.isInCache(uri) : false;
    }

    @Override
    public final String getFilePath(String uri) {
        return (currentMap != null) ? currentMap.getFilePath(uri) : "";
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A duplicate request returns before the counter is raised, so only the first request for
        // a URI is counted.
        if (isDownloading(uri)) { // файл с таким адресом уже загружается
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (currentMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            if (!overwrite && currentMap.isInCache(uri)) {
                String filePath = currentMap.getFilePath(uri);
                if ((new File(filePath)).exists()) {
                    currentMap.setStatus(uri, CacheItem.Status.READY);
                    // широковещание о том, что такой файл уже есть в кэше
                    Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyIntent.addCategory("android.intent.category.DEFAULT");
                    alreadyIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI", uri);
                    alreadyIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(alreadyIntent);
                    endForegroundDownload();
                    return true;
                }
            }
            // Without a connection nothing is queued; the code falls through to the undo and
            // returns false.
            if (NetworkChecker.isConnected(this)) {
                currentMap.setStatus(uri, CacheItem.Status.QUEUED);
                (new File(currentMap.getDirectory())).mkdirs();
                String filePath = currentMap.createPath(uri);
                currentMap.setPath(uri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(uri));
                intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that owns it. When the result returns,
                // FileDownloaderReceiver compares this tag with currentFilename; if the cache has
                // been switched meanwhile, the file is passed to AudioCacheUpdater for the
                // original cache.
                intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<> ();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The key stays tracked until a downloader DOWNLOADED, CANCELLED or ERROR result,
                // or an updater result, removes it.
                addDownloading(uri);
                return true;
            }
        }
        endForegroundDownload();
        return false;
    }

    /**
     * Undoes the count and the foreground notification of a download that does not start.
     */
    private void endForegroundDownload() {
        // The clamp at zero keeps an extra decrement from leaving the counter negative;
        // stopForeground(true) also removes the notification.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(key, flag);
        }
    }

    @Override
    public final boolean deleteItem(String uri) {
        if (currentMap != null && uri != null && uri.length() > 0 && NetworkChecker.isConnected(this) && currentMap.isInCache(uri)) {
            String filePath = currentMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                if ((new File(filePath)).exists()) {
                    // The listener runs after the file deleter finishes, perhaps after onDestroy,
                    // so it updates the map it began with; on success it clears the flag, sets
                    // READY and broadcasts DELETED.
                    final AudioCacheMap map = currentMap;
                    new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteListener() {
                        @Override
                        public final void onFinished(boolean success) {
                            if (success) {
                                map.setFlag(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                broadcastFileError(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    currentMap.setFlag(uri, false);
                    currentMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void startSaving(String filename) {
        // Saves the current map under the given name, which need not be the current name.
        startSaver(filename, currentMap);
    }

    final void loadCache(String filename) {
        // loadingFilename blocks a second load of the same name until the loader receiver clears
        // it on LOADED for the current name, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // A pending load of this name is satisfied by this call, so it is not started again
            // after the next save.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // пора сохранить кэш в файл
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the name, so the map is first registered in cacheMaps under
            // that name.
            putMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Routes FileDownloader broadcasts. Items of the current cache update currentMap and the
     * counters; a finished download tagged with another cache is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was tagged with the current cache name. A result for
            // another cache is still applied to currentMap when that map holds the same key.
            boolean isCurrentMap = (filename != null && filename.equals(currentFilename));
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // Also tracks keys whose download was not started by this service, so a later
                    // finish or error for them adjusts the counter.
                    if (isCurrentMap || currentMap.hasItem(key)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addDownloading(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Marks the item as present and downloaded, and fires the autoplay PendingIntent when
            // asked; a cancelled PendingIntent is ignored.
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // получили сообщение от FileDownloader
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean decreaseActiveDownloads = false;
                    if (isCurrentMap || currentMap.hasItem(key)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setFlag(key, true);
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Decides whether download() raised the counter for this result:
                        // current-cache downloads and tracked keys count. The check must come
                        // before the key is removed from downloadingUris just below.
                        if (!isCurrentMap && !isDownloading(key)) {
                            // файл не из текущего кэша, и его загрузку начала не эта служба
                            decreaseActiveDownloads = false;
                        } else {
                            // файл из текущего кэша или его загрузку начала эта служба
                            decreaseActiveDownloads = true;
                        }
                        // снимаем отметку о загрузке и сообщаем о завершении
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        if (decreaseActiveDownloads) {
                            activeDownloads--;
                            // When the last download ends, the cache is saved if changed and the
                            // foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // если файл не относится к текущему кэшу, добавляем его в другой кэш
                    if (!isCurrentMap) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent intentSetDownloaded = new Intent("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intentSetDownloaded.putExtras(intent.getExtras());
                            }
                            intentSetDownloaded.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUDIO_CACHE_FILENAME", filename);
                            intentSetDownloaded.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.KEY", key);
                            intentSetDownloaded.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PATH", filePath);
                            // On Android O and later it is started as a foreground service;
                            // earlier versions use a plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                AudioCacheService.this.startForegroundService(intentSetDownloaded);
                            } else {
                                AudioCacheService.this.startService(intentSetDownloaded);
                            }
                        }
                    }
                }
            }
            // Updates the shared download notification with the file name and byte progress.
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // получили сведения о ходе загрузки
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentMap || currentMap.hasItem(uri)) {
                        long progress = intent.getLongExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filePath != null) {
                            // Keeps only the last path segment, so "/a/b/song.mp3" shows as
                            // "song.mp3"; a backslash is tried when no slash is present.
                            int slashpos = filePath.lastIndexOf('/');
                            if (slashpos < 0) {
                                slashpos = filePath.lastIndexOf('\\');
                            }
                            if (slashpos >= 0) {
                                filePath = filePath.substring(slashpos + 1);
                            }
                        } else {
                            filePath = "";
                        }
                        // The byte counts are cast to int. A total of 0 with determinate progress
                        // removes the progress bar, as NotificationCompat documents.
                        Notification notification = getNotificationBuilder().setContentText(filePath).setProgress((int)total, (int)progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled item gets status CANCELLED. The counter is lowered only for
            // current-cache downloads or tracked keys, the same rule the DOWNLOADED handler uses.
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // получили сообщение об отмене загрузки файла
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentMap || currentMap.hasItem(key)) {
                        currentMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentMap || isDownloading(key)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(key);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Sets status ERROR. With a non-empty message it sends BROADCAST_ERROR carrying the
            // message; otherwise it sends the generic error with an empty FILE.
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.ERROR".equals(action)) {
                // получили сообщение об ошибке загрузки файла
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentMap || currentMap.hasItem(key)) {
                        currentMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastDownloadError();
                        }
                        // Tracking and counter cleanup follow the same rule as the CANCELLED
                        // handler.
                        if (isCurrentMap || isDownloading(key)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(key);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFilename, so results for other names are ignored.
     * Each of the three outcomes clears savingFilename and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives, so isChanged stays false until a status
                    // change stamped after this moment.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // savingFilename is cleared before the pending load starts, and
                        // pendingFilename is emptied afterwards.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastDownloadError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results, either making a loaded cache current or folding a loaded
     * cache into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // In a merge, the loaded cache is absorbed and its file removed instead of the
                    // cache becoming current; only a name other than currentFilename is merged.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap existingMap = getMap(filename);
                            // The map registered under the loaded name takes in the current map's
                            // entries. It then becomes current and is registered under the current
                            // name, which keeps its identity.
                            if (existingMap != null) {
                                existingMap.mapListener = mapListener;
                                existingMap.listener = statusListener;
                                if (existingMap != currentMap && currentMap != null) {
                                    existingMap.mergeFrom(currentMap);
                                }
                                currentMap = existingMap;
                                AudioCacheService.putMap(currentFilename, currentMap);
                                // The merged source is deleted from the app's private files
                                // directory without checking the result. It is flagged as not
                                // found and dropped from the registry under its old name.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteListener() {
                                        @Override
                                        public final void onFinished(boolean success) {
                                            // результат удаления не обрабатывается
                                        }
                                    }).execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            } else {
                                merged = false;
                            }
                        }
                        // Stamping a change makes the next saveIfChanged write the merged contents
                        // under currentFilename. LOADED carries the merged file's name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchToCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            // Only a cancellation of the load in progress is reported; other names are ignored.
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge load, the missing file is just flagged as not found. For the load in
            // progress, a generic error is sent and loadingFilename is cleared.
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastDownloadError();
                    loadingFilename = "";
                }
            }
            // Errors in merge loads are silent; only the load in progress reports an error.
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastDownloadError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver passed on for
     * another cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // получили сообщение о том, что AudioCacheUpdater
                // добавил в указанный кэш файл с указанным адресом и путём
                final String key = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast, and a
                    // cancelled PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // If the current map also held this key, FileDownloaderReceiver already
                    // removed it and lowered the counter. So this branch lowers the counter only
                    // for downloads whose key the current map lacked, and each download is counted
                    // down once.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // уменьшаем счётчик активных загрузок
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked key is still reported as downloaded, with no change to the
                        // counter.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update only releases tracking and the counter; no broadcast is sent.
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // получили сообщение об отмене добавления нового файла
                String key = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        // уменьшаем счётчик активных загрузок
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An update error releases tracking and the counter the same way, and sends no error
            // broadcast.
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // получили сообщение об ошибке при добавлении нового файла в кэш
                String key = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        // уменьшаем счётчик активных загрузок
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
