/*
 * Checks how the playlist manager loads, expands, saves and reports a playlist, driven either by
 * the activity's own lifecycle or by intents sent straight to the manager. A receiver registered
 * on the local broadcast manager turns each broadcast into one string in events, and the tests
 * compare that list after every step. State carries over between steps in two places: the
 * manager's static current playlist and the JSON file in the app's files directory. To reach the
 * stale path, the tests rewrite that file's timestamp. Each step clears events before it acts and
 * then waits for the broadcast that ends it, usually PLAYLIST_SAVED.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlist expansion and refresh from the app's start, and the manager's intents and status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.";
    /**
     * The receiver strips this prefix, so events holds only the action's last segment.
     */
    private static final String BROADCAST = PKG + "Audio476969.PlaylistManager.broadcast.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String FILE = "Audio476969_playlist.json";
    /**
     * The URI that the expanded playlist entry resolves to;
     * refreshIndicatorSurvivesRecreationWhileExpanding binds a silent socket on the same port.
     */
    private static final String STREAM = "http://127.0.0.1:18000/stream";
    /**
     * Filled by the receiver on every broadcast; steps clear it first so that get(0) is the first
     * broadcast of that step.
     */
    private final List<String> events = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test, so it is cleared to make the first
        // start go through the file rather than reuse memory.
        Audio476969_PlaylistManager.setCurrentPlaylist(null);
        newHost();
    }

    /** A new host (a new process: it drops the broadcast manager), with a receiver recording the manager's broadcasts. */
    private void newHost() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An IntentFilter matches only if it holds every category the intent carries, so DEFAULT
        // is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // With status NOT_FOUND, a PLAYLIST_NOT_LOADED broadcast is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; without a STATUS extra, only the action is
                // recorded.
                events.add(intent.getAction().substring(BROADCAST.length()) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void appExpandsSavesLoadsReexpandsWhenStaleAndRefreshes() throws Exception {
        StubServer.start();
        Audio476969 activity = startApp();
        // No file exists yet, so the first start reports NOT_FOUND, expands the bundled playlist
        // and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        Playlist shown = ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        assertEquals(5, shown.size());
        // Index 4 is the entry that expansion replaced with the stream, and expansion also marks
        // its type as a live stream.
        assertEquals(STREAM, shown.getUri(4));
        assertTrue(shown.getItem(4).type.isLiveStream());
        assertTrue(ScreenText.visibleTexts(activity.getWindow().getDecorView()).contains("Stand-in Radio"));
        JSONObject saved = new JSONObject(read());
        assertEquals(shown.id, saved.getString("id"));
        assertEquals(STREAM, saved.getJSONArray("items").getJSONObject(4).getString("uri"));

        // Back from another app: onStop saved (SAVED), so onRestart reloads the file.
        events.clear();
        // Stopping the activity saves, and that save must finish before restart, or the reload
        // below could read an older file.
        host.controller.pause().stop();
        host.await(() -> events.contains("PLAYLIST_SAVED"), 10000);
        events.clear();
        host.controller.restart().resume();
        host.await(() -> events.contains("PLAYLIST_SAVED"), 20000);
        // The restart starts with a load from the file, and the file is fresh, so no expansion
        // follows.
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));

        // A new process with a fresh file: loaded, not expanded.
        activity = restartProcess(0);
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        assertEquals(5, Audio476969_PlaylistManager.getCurrentPlaylist().size());

        // A file older than 24 h is stale and expanded again.
        activity = restartProcess(25 * 3600 * 1000L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);

        // Refresh with the stand-in stopped: the other tracks stay and the indicator stops.
        // A stand-in this JVM did not start (another run's) is made unreachable instead.
        StubServer.stop();
        // The default selector is kept so the finally block can restore it for later tests.
        ProxySelector proxies = ProxySelector.getDefault();
        if (StubServer.isListening()) {
            // A proxy on port 1 makes every proxied fetch fail, which reproduces the stopped
            // server when some other process still holds the port.
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        }
        try {
            events.clear();
            // refreshItem is a private field of the activity, so it is read by reflection.
            MenuItem refresh = ReflectionHelpers.getField(activity, "refreshItem");
            activity.onOptionsItemSelected(refresh);
            // The expanded action view is the refresh indicator, shown as long as the expansion
            // runs.
            assertTrue(refresh.isActionViewExpanded());
            host.await(() -> events.contains("PLAYLIST_SAVED"), 20000);
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
            assertFalse(refresh.isActionViewExpanded());
            // Only four rows remain because the entry whose fetch failed is dropped, while the
            // other tracks stay.
            assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertTrue(ScreenText.visibleTexts(activity.getWindow().getDecorView()).contains("Remote Tone"));
        } finally {
            ProxySelector.setDefault(proxies);
        }
        // Starts the server again for the tests that run after this one.
        StubServer.start();
    }

    @Test
    public void savesKeepTheTimeOfExpansionSoTheFileGoesStale() throws Exception {
        StubServer.start();
        startApp();
        restartProcess(23 * 3600 * 1000L); // loaded, then saved again at the start and stop
        assertEquals("PLAYLIST_LOADED", events.get(0));
        host.controller.pause().stop();
        host.await(() -> events.contains("PLAYLIST_SAVED"), 10000);
        long age = System.currentTimeMillis() - new JSONObject(read()).getLong("timestamp");
        // If saving wrote the current time, age would be near zero and the file would never go
        // stale.
        assertTrue(age >= 23 * 3600 * 1000L);
    }

    /**
     * A first start always ends in a save, whether it expanded or loaded, so waiting for
     * PLAYLIST_SAVED and then pumping leaves the UI settled.
     */
    private Audio476969 startApp() {
        Audio476969 activity = host.launch();
        host.await(() -> events.contains("PLAYLIST_SAVED"), 20000);
        host.pump();
        return activity;
    }

    /** Ends the app and its process state, ages the saved file by ageMillis, and starts it again. */
    private Audio476969 restartProcess(long ageMillis) throws Exception {
        events.clear();
        // Destroying saves the playlist; that save must finish before the timestamp is rewritten,
        // or it could overwrite the aged value.
        host.controller.pause().stop().destroy();
        host.await(() -> events.contains("PLAYLIST_SAVED"), 10000);
        JSONObject json = new JSONObject(read());
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        write(json.toString());
        // Together with newHost this simulates process death: no playlist in memory and no
        // broadcast manager left over.
        Audio476969_PlaylistManager.setCurrentPlaylist(null);
        // Clears the SAVED event from the destroy, so the new start's broadcasts begin at index 0.
        events.clear();
        newHost();
        return startApp();
    }

    @Test
    public void refreshIndicatorSurvivesRecreationWhileExpanding() throws Exception {
        // Frees port 18000 for the silent socket below.
        StubServer.stop();
        // A host that takes the connection and never answers: the .pls fetch waits for its timeout.
        try (ServerSocket silent = new ServerSocket(18000, 5, InetAddress.getByName("127.0.0.1"))) {
            host.launch();
            // Recreation must happen while the stored status is EXPANDING, so the test waits for
            // it.
            host.await(() -> Audio476969_PlaylistManager.isExpanding(host.app), 10000);
            host.controller.recreate();
            host.pump();
            // The recreated activity is a new instance; its indicator must come from the stored
            // status, because no earlier UI state is carried over.
            MenuItem refresh = ReflectionHelpers.getField(host.controller.get(), "refreshItem");
            assertTrue(refresh.isActionViewExpanded());
            host.await(() -> events.contains("PLAYLIST_EXPANDED"), 20000);
            assertFalse(refresh.isActionViewExpanded());
        }
        StubServer.start();
    }

    @Test
    public void managerIntentsSetStatusAndBroadcast() throws Exception {
        // Nothing has been stored yet, so the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio476969_PlaylistManager.readStatus(host.app));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run("LOAD", FILE));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio476969_PlaylistManager.readStatus(host.app));
        // A LOAD without a file name ends in ERROR with ERROR_LOADING rather than a NOT_LOADED
        // broadcast.
        assertEquals("ERROR ERROR_LOADING", run("LOAD", null));
        assertEquals("ERROR ERROR_EXPANDING", run("EXPAND", FILE));

        // A one-track playlist built in memory gives SAVE something to write.
        Playlist playlist = new Playlist.Expander("id-7", "folder")
                .addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{"d"}, new String[]{"FILE"}).build();
        Audio476969_PlaylistManager.setCurrentPlaylist(playlist);
        // SAVE without a file name fails even though a playlist is set.
        assertEquals("ERROR ERROR_SAVING", run("SAVE", null));
        assertEquals("PLAYLIST_SAVED", run("SAVE", FILE));
        assertEquals(PlaylistStatus.SAVED, Audio476969_PlaylistManager.readStatus(host.app));
        Audio476969_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run("LOAD", FILE));
        assertEquals(PlaylistStatus.FRESH, Audio476969_PlaylistManager.readStatus(host.app));
        // The loaded playlist is a new object, so only the id match is checked.
        assertTrue(playlist.matches(Audio476969_PlaylistManager.getCurrentPlaylist()));

        JSONObject json = new JSONObject(read());
        // Ages the saved file by 25 hours so the next load reports STALE.
        write(json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString());
        assertEquals("PLAYLIST_NOT_LOADED STALE", run("LOAD", FILE));
        host.app.startService(Audio476969_PlaylistManager.newLoadIntent(host.app, FILE));
        // Waits on the last event rather than the next one, so the check passes once any later
        // broadcast is PLAYLIST_LOADED.
        host.await(() -> events.get(events.size() - 1).equals("PLAYLIST_LOADED"), 10000);
        // Text that does not parse as JSON reports PLAYLIST_NOT_LOADED with ERROR_LOADING, not the
        // ERROR action.
        write("[not json");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run("LOAD", FILE));

        // CANCEL stops this instance's work: what it handles later reports cancelled.
        host.app.startService(intent("CANCEL", null));
        assertEquals("ERROR CANCELLED_LOADING", run("LOAD", FILE));
        assertEquals("ERROR CANCELLED_EXPANDING", run("EXPAND", FILE));
        // Pumping lets the stored status catch up before it is read.
        host.pump();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio476969_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void statusReadersFollowTheStoredStatus() {
        // Each status is written straight into the manager's preferences, then every reader is
        // checked against it.
        for (PlaylistStatus status : PlaylistStatus.values()) {
            host.app.getSharedPreferences(PKG + "Audio476969.PlaylistManager", 0).edit()
                    .putString("STATUS", status.name()).commit();
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(status, Audio476969_PlaylistManager.readStatus(host.app));
            assertEquals(expanding, Audio476969_PlaylistManager.isExpanding(host.app));
            // EXPANDING counts as loading, and as saving-or-expanding, as well as expanding.
            assertEquals(expanding || status == PlaylistStatus.LOADING, Audio476969_PlaylistManager.isLoading(host.app));
            assertEquals(expanding || status == PlaylistStatus.SAVING,
                    Audio476969_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }

    private Intent intent(String action, String fileName) {
        Intent intent = new Intent(PKG + "Audio476969.PlaylistManager.action." + action, null, host.app,
                Audio476969_PlaylistManager.class);
        // The file name extra is left out when fileName is null, for the error paths.
        return fileName == null ? intent : intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Starts the manager with one intent and returns the broadcast it answers with. */
    private String run(String action, String fileName) {
        // Counts events before sending, so the answer is the first broadcast after this intent,
        // and later ones are ignored.
        int before = events.size();
        host.app.startService(intent(action, fileName));
        host.await(() -> events.size() > before, 10000);
        return events.get(before);
    }

    private String read() throws Exception {
        // Reads the manager's playlist file from the app's files directory as UTF-8.
        return new String(Files.readAllBytes(new File(host.app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String text) throws Exception {
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
