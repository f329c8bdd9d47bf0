package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One intent at a time runs on a worker thread, while cancel requests reach onStartCommand on the
 * main thread, so the shared flags are volatile.
 */
public class FileDownloader extends IntentService {

    ProgressNotifier progressNotifier;
    LocalBroadcastManager broadcastManager;

    private volatile String sourceUri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    // Queued downloads cancelled before their turn, with the cancel's timestamp.
    private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download the resource from sourceUri and save to targetFile.
     * @param sourceUri The url of the file to be downloaded.
     * @param targetPath The path where the downloaded file should be saved.
     * @return The File object of the saved file, or null if an error occurred.
     */
    private final File downloadFile(String sourceUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                    boolean overwrite, Intent requestedIntent) {
        // Null input yields null with no broadcast; onHandleIntent checks both before calling.
        if (sourceUri == null || targetPath == null) return null;

        File targetFile = new File(targetPath);

        // Check if targetFile is a directory. If so, check the uri filename and append it to the path.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null) {
                // This is thrown outside the try, so no ERROR broadcast is sent for it.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }

        // If the file already exists, and we do not have overwrite permission, then return the file.
        if (!overwrite && targetFile.exists()) return targetFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // Ignore errors caused by devices that don't support this.
                    uoe.printStackTrace();
                }
            }

            // TO_PATH is the resolved file, with the guessed filename when a directory was given.
            final String toPath = targetFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every broadcast copies the request's extras first, so FROM_URI and TO_PATH set
            // afterwards win over any same-named extras.
            if (requestedIntent != null) intent.putExtras(requestedIntent.getExtras());
            intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI", sourceUri);
            intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(intent);

            // Start the file download.
            progressNotifier = new ProgressNotifier(sourceUri, new Intent(requestedIntent));
            HttpDownloader.download(sourceUri, targetFile, acceptHeader, unacceptableMimeTypes, progressNotifier);
        } catch (IOException e) {
            // Notify error; a cancelled download is reported as CANCELLED only.
            e.printStackTrace();
            if (!cancelled) broadcastError(sourceUri, e.getMessage(), requestedIntent);

            return null;
        } finally {
            // isHeld guards the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return targetFile;
    }

    private void broadcastCancelled(String fromUri, Intent requestedIntent) {
        Intent intent = new Intent();
        intent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestedIntent != null) intent.putExtras(requestedIntent);
        intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestedIntent) {
        Intent intent = new Intent();
        intent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestedIntent != null) intent.putExtras(requestedIntent);
        intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Only the current download's notifier is flagged; a new one is made per download.
        if (progressNotifier != null) progressNotifier.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is not a download.
        if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel ends only the download it was meant for.
        this.cancelled = false;
        this.sourceUri = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI");
        // Zero means no timestamp, which skips the stale-cancel check in onStartCommand.
        this.timestamp = intent.getLongExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TIMESTAMP", 0L);
        // A queued download cancelled after it was requested is not fetched.
        Long cancelledAt = (this.sourceUri != null) ? cancelledUris.remove(this.sourceUri) : null;
        if ((cancelledAt != null) && (cancelledAt == 0L || this.timestamp == 0L || cancelledAt >= this.timestamp)) {
            broadcastCancelled(this.sourceUri, intent);
            return;
        }
        String targetPath = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing OVERWRITE defaults to true, replacing an existing file.
        boolean overwrite = intent.getBooleanExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.OVERWRITE", true);

        if (this.sourceUri != null && targetPath != null) {
            File targetFile = downloadFile(this.sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation wins over a finished file, so receivers may get CANCELLED both from
            // onStartCommand and from here.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if (targetFile != null) {
                // Notify that the download has completed.
                final String fromUri = sourceUri;
                final String toPath = targetFile.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String intentAction;
            // A cancel intent still reaches super.onStartCommand below, so it is also queued for
            // onHandleIntent.
            if ((intentAction = intent.getAction()) != null && intentAction.equals("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.action.CANCEL")) {
                /*
                 * If we are requested to Cancel, check the Timestamp against the timestamp of the current download.
                 * This is to prevent us cancelling the CURRENT download due to a cancellation request that happened earlier
                 * but didn't arrive until now.
                 */
                boolean canCancel = true;
                String fromUri = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI");
                long ts = intent.getLongExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TIMESTAMP", 0L);
                // Check the timestamp against our timestamp.
                if (ts != 0L && this.timestamp != 0L && ts < this.timestamp) {
                    // This request was older than our current download. Ignore it.
                    canCancel = false;
                }
                // Check if the cancelFromUri wasn't specified, or if it was specified that it matches our current download.
                if (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(this.sourceUri))) {
                    // Uris to cancel does not match our from uri: not the current download, but
                    // perhaps a queued one, skipped when its turn comes.
                    canCancel = false;
                    if (fromUri.length() > 0) cancelledUris.put(fromUri, ts);
                }
                // Cancel if our flag is set.
                if (canCancel) {
                    this.cancelled = true;
                    if (progressNotifier != null) progressNotifier.cancelled = true;
                    // We also broadcast cancel here directly, in case we are currently earlier in the queue and haven't started the download yet.
                    broadcastCancelled(this.sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressNotifier implements HttpDownloader.ProgressListener {

        private long totalBytes;
        private String sourceUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressNotifier(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressStep() {
            // Step is 5% of the total, but at least 2 MiB (1 << 21 = 2,097,152). Example:
            // 100,000,000 bytes gives 5,000,000; 10,000,000 gives 500,000, so 2,097,152 is used.
            // Before setTotalBytes, totalBytes is 0, giving 2 MiB.
            return Math.max((int) (this.totalBytes * .05d), 1 << 21);
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (requestIntent != null) progressIntent.putExtras(requestIntent.getExtras());
                progressIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI", sourceUri);
                progressIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PROGRESS_BYTES", progress);
                progressIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(progressIntent);
            }
            // Broadcasts stop once cancelled, but the flag is still handed back on every call.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
