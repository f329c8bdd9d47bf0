/*
 * End-to-end tests of the audio cache under Robolectric. Each test builds an AppHost, launches the
 * activity, and either uses a track row's long-press menu or sends intents straight to
 * AudioCacheService, then waits on cache state, files and notifications. Downloads come from
 * DownloadTest's local server or from StubServer. In these tests, menu group 12 downloads, 11
 * downloads then plays, 13 cancels, 19 deletes and 18 resets the saved position. The static maps
 * for both cache file names are cleared around each test, so no state leaks between tests.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.DownloadTest.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

/** The audio cache as the app and Android drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * CACHE is the file the service keeps. OLD_CACHE is the activity's file, which the service
     * merges into CACHE and then deletes.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Audio476969_cache.dat";

    private AppHost host;
    private Audio476969 activity;
    private AudioCacheService cache;
    private String base;
    /**
     * The row item pointRowAt changed and its URI before the change, kept so tearDown can restore
     * it.
     */
    private AudioItem pointed;
    private String pointedUri;

    @Before
    public void setUp() throws IOException {
        base = DownloadTest.server();
        // External storage is marked mounted before the host creates the cache service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clearRegistry();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (pointed != null) {
            pointed.uri = pointedUri; // the playlist outlives the test
        }
        clearRegistry();
    }

    /**
     * Run before the host is built and again after each test, for both cache file names.
     */
    private static void clearRegistry() {
        AudioCacheService.putMap(CACHE, null);
        AudioCacheService.putMap(OLD_CACHE, null);
    }

    private void launch() {
        activity = host.launch();
        // Launch counts as done once the service has opened CACHE and the list shows at least four
        // rows.
        host.await(() -> CACHE.equals(cache.currentFilename) && (list().getAdapter().getItemCount() >= 4), 20000);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private String track(int row) {
        return activity.getResources().getStringArray(R.array.Audio476969_track_files)[row];
    }

    /** Points a row of the shown playlist at this test's server. */
    private String pointRowAt(int row, String path) {
        // The AudioItem is changed in place, so the row and the service see the new URI without a
        // reload.
        pointed = ((TrackListAdapter) list().getAdapter()).playlist.getItem(row);
        pointedUri = pointed.uri;
        pointed.uri = base + path;
        return pointed.uri;
    }

    /** The row's long-press menu item of that group, null when not offered. */
    private MenuItem offered(int row, int group) {
        // The menu is built through the row view, which calls the adapter's context-menu listener
        // with that row's position.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int group) {
        MenuItem item = offered(row, group);
        assertNotNull("group " + group + " offered", item);
        // The choice goes to the activity as if tapped, and pump delivers any service intent it
        // sends.
        activity.onContextItemSelected(item);
        host.pump();
    }

    private boolean savedInCache(String uri) {
        try {
            // Reads the saved file, not the service's memory, so true means the map reached disk.
            return AudioCacheMap.load(host.app, CACHE).isInCache(uri);
        } catch (IOException e) {
            return false;
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void startCache(String action, String uri) {
        // Uses an action plus an explicit component. The URI travels in EXTRA_FROM_URI and is null
        // for actions that need none.
        host.app.startService(new Intent(action, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.pump();
    }

    @Test
    public void downloadFillsTheCacheFolderAndARestartKnowsIt() {
        StubServer.start();
        launch();
        String remote = track(2);
        // Before the download, delete (group 19) is not offered for the row.
        assertNull(offered(2, 19));
        choose(2, 12);
        host.await(() -> savedInCache(remote), 20000);
        File file = new File(cache.getFilePath(remote));
        assertEquals(AudioCacheMap.getDirectory(), file.getParent());
        assertTrue(file.length() > 1000);
        // After the download the menu offers delete and no longer offers download.
        assertNotNull(offered(2, 19));
        assertNull(offered(2, 12));

        // Destroys the activity and the service and clears the in-memory maps, so only the saved
        // file can tell the new host about the track.
        host.controller.pause().stop().destroy();
        cache.onDestroy();
        clearRegistry();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        launch();
        host.await(() -> cache.isInCache(remote), 10000);
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopy() {
        StubServer.start();
        launch();
        String remote = track(2);
        choose(2, 11);
        AudioService player = host.service(AudioService.class);
        // Group 11 must end with the player playing the remote URI from the local copy, not from a
        // stream.
        host.await(() -> player.isPlaying() && remote.equals(player.getCurrentItem().uri), 20000);
        assertTrue(cache.isInCache(remote));
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsASlowDownloadAndLeavesNoFile() {
        launch();
        String slow = pointRowAt(2, "/slow.wav");
        choose(2, 12);
        // Waits for a progress notification above 0, so the cancel hits a download that is already
        // running.
        host.await(() -> {
            Notification n = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
            return (n != null) && (n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        }, 10000);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(slow).status);
        assertNull(offered(2, 12));
        choose(2, 13);
        File folder = new File(AudioCacheMap.getDirectory());
        // The folder must end empty, so the partial file is gone as well.
        host.await(() -> (folder.list().length == 0) && (cache.getItem(slow).status == CacheItem.Status.CANCELLED), 10000);
        // A further second of clock must not bring the status back from CANCELLED.
        host.idleFor(1000);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(cache.isInCache(slow));

        String tone = pointed.uri = base + "/tone.wav"; // a download chosen after the cancel
        choose(2, 12);
        // The row now points at a fast file, so its finishing shows the service still takes new
        // work after a cancel.
        host.await(() -> cache.isInCache(tone), 10000);
    }

    @Test
    public void deleteRemovesTheFileAndResetClearsThePosition() {
        launch();
        String tone = pointRowAt(2, "/tone.wav");
        choose(2, 12);
        host.await(() -> cache.isInCache(tone), 10000);
        File file = new File(cache.getFilePath(tone));
        assertTrue(file.exists());
        choose(2, 19);
        host.await(() -> !file.exists() && !cache.isInCache(tone), 10000);
        assertNotNull(offered(2, 12));

        String bundled = track(1);
        // The bundled row has no saved position yet, so reset (group 18) is not offered until one
        // is set.
        assertNull(offered(1, 18));
        // Any nonzero position will do; after the reset it must read 0.
        cache.setItemProgress(bundled, 5000);
        choose(1, 18);
        assertEquals(0, cache.getItem(bundled).progress);

        // the service ends while a file is being deleted: its cache still learns of it
        choose(2, 12);
        host.await(() -> cache.isInCache(tone), 10000);
        File again = new File(cache.getFilePath(tone));
        // deleteItem returns true once the delete has started. onDestroy right after must still
        // let it finish.
        assertTrue(cache.deleteItem(tone));
        cache.onDestroy();
        host.await(() -> !again.exists(), 10000);
        host.pump();
        // getMap reads the static map, which outlives the destroyed service.
        assertFalse(AudioCacheService.getMap(CACHE).isInCache(tone));
    }

    @Test
    public void serviceIntentsAndTheMergeOfTheActivityCache() throws IOException {
        // The activity's file is saved with one position before launch; the service must merge it
        // into CACHE and delete it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress("http://old/a.wav", 1234);
        AudioCacheMap.save(host.app, OLD_CACHE, old);
        launch();
        host.await(() -> cache.hasItem("http://old/a.wav") && !host.app.getFileStreamPath(OLD_CACHE).exists(), 10000);
        assertEquals(1234, cache.getItem("http://old/a.wav").progress);
        assertTrue(AudioCacheService.isNotFound(host.app, OLD_CACHE));
        // The binder holds the service through serviceReference.
        ServiceBinder<?> binder = (ServiceBinder<?>) cache.onBind(new Intent(host.app, AudioCacheService.class));
        assertSame(cache, binder.serviceReference.get());

        startCache(AudioCacheService.ACTION_START, null);
        startCache(AudioCacheService.ACTION_SAVE_CACHE, null);
        // After SAVE_CACHE the file on disk must hold the merged position.
        AudioCacheMap saved = AudioCacheMap.load(host.app, CACHE);
        assertEquals(1234, saved.getItem("http://old/a.wav").progress);
        saved.setProgress("http://new/b.wav", 99);
        AudioCacheMap.save(host.app, CACHE, saved);
        // LOAD_CACHE must re-read the file and pick up the entry written directly to disk.
        startCache(AudioCacheService.ACTION_LOAD_CACHE, null);
        assertEquals(99, cache.getItem("http://new/b.wav").progress);

        String tone = base + "/tone.wav";
        startCache(AudioCacheService.ACTION_DOWNLOAD, tone);
        host.await(() -> cache.isInCache(tone), 10000);
        startCache(AudioCacheService.ACTION_DOWNLOAD, tone); // already in cache: nothing to fetch
        assertEquals(CacheItem.Status.READY, cache.getItem(tone).status);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        File file = new File(cache.getFilePath(tone));
        // DELETE through an intent must remove both the map entry and the file.
        startCache(AudioCacheService.ACTION_DELETE, tone);
        host.await(() -> !cache.isInCache(tone) && !file.exists(), 10000);

        // a download that ends after another cache was opened goes to its own file (AudioCacheUpdater)
        String late = base + "/slow.wav?20";
        assertTrue(cache.queueDownload(late));
        host.await(() -> cache.getItem(late).status == CacheItem.Status.DOWNLOADING, 10000);
        // The cache is switched while the download is still running, and the new map must not
        // receive the item.
        cache.switchToCache("other.dat", false);
        host.await(() -> savedInCache(late), 10000);
        assertFalse(cache.hasItem(late));
    }

    @Test
    public void syncTaskReconcilesTheLoadedCache() throws IOException {
        StubServer.start();
        String[] tracks = host.app.getResources().getStringArray(R.array.Audio476969_track_files);
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setStatus(tracks[0], CacheItem.Status.PLAYING); // not playing any more
        saved.setPath(tracks[1], new File(AudioCacheMap.getDirectory(), "gone.wav").getPath());
        saved.setFlag(tracks[1], true); // its file is gone
        saved.setStatus(tracks[2], CacheItem.Status.QUEUED); // resumes
        AudioCacheMap.save(host.app, CACHE, saved);
        Audio476969_PlaylistManager.setCurrentPlaylist(null); // a new process: the playlist comes last
        launch();
        // The queued track finishing shows the sync has run. By then PLAYING must have become
        // STOPPED and the missing file's item must read external false.
        host.await(() -> cache.isInCache(tracks[2]), 20000);
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(tracks[0]).status);
        assertFalse(cache.getItem(tracks[1]).external);
    }

    @Test
    public void withoutNetworkNothingIsQueuedOrDeleted() {
        launch();
        String tone = pointRowAt(2, "/tone.wav");
        choose(2, 12);
        host.await(() -> cache.isInCache(tone), 10000);
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Delete is chosen, but the file must stay.
        choose(2, 19);
        assertTrue(new File(cache.getFilePath(tone)).exists());
        String slow = base + "/slow.wav";
        // queueDownload refuses, leaving the item in NONE and posting no download notification.
        assertFalse(cache.queueDownload(slow));
        assertEquals(CacheItem.Status.NONE, cache.getItem(slow).status);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }
}
