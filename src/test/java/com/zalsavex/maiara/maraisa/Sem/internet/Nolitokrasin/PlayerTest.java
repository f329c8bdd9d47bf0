/*
 * Tests AudioService playback in two ways: through the launched activity's controls, menus and
 * list rows, and by calling onStartCommand on the service directly without an activity. launch
 * starts the app, waits for at least four rows and fetches the bound service. serviceWith builds
 * only an AppHost and the service, then swaps in a playlist made by tones. Both start recording
 * player broadcasts into broadcasts, which lastExtra reads from newest to oldest. Each helper that
 * acts calls host.pump so that queued work runs before the assertions.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Unlike DownloadTest's PKG, this has no trailing dot, so every name below adds its own
     * leading ".".
     */
    private static final String PKG = AudioService.PKG;
    private static final String FOLDER = "Audio476969/playlist_907201_408968_476969";

    private AppHost host;
    private Audio476969 activity;
    private AudioService service;
    private RecyclerView list;
    private final List<Intent> broadcasts = new ArrayList<>();

    // --- playback, through the app ---

    @Test
    public void tapPlaysAndControlsFollowTheService() {
        launch();
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Bundled Tone A", text(R.id.track_title));
        // Tone A's total is shown as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        host.idleFor(1200);
        // 1200 ms of playback is shown as "0:01", so the current time is truncated to whole
        // seconds.
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        int pausedAt = service.getCurrentPosition();
        click(R.id.play);
        assertTrue(service.isPlaying());
        int resumedAt = service.getCurrentPosition(); // resumed, not restarted
        // A restart would put the position back near 0. Requiring it to be within 100 ms of the
        // paused spot shows that play resumed.
        assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 100);

        click(R.id.next);
        assertEquals("Bundled Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bundled Tone A", text(R.id.track_title));
        assertTrue(service.isPlaying());

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Fires the listener as a user drag to 2500 ms. The service seeks there, and the label
        // shows "0:02" because 2.5 s is truncated.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        host.pump();
        assertEquals(2500, service.getCurrentPosition());
        assertEquals(2500, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));

        // From 2500 ms, 600 ms more runs past the end of Tone A, and with repeat off Tone B
        // becomes current.
        host.idleFor(600); // the end of Tone A: repeat is off, the next track follows
        assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
        assertEquals("Bundled Tone B", text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void indicatorsAndSubMenusSwitchTheModes() {
        launch();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Kept so that later checks can tell the "on" tint from the original "off" one.
        ColorFilter shuffleOff = shuffle.getColorFilter();
        ColorFilter repeatOff = repeat.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        Playlist playlist = service.getPlaylist();
        // Compared as sets because shuffling reorders the items but must neither drop nor add any.
        assertEquals(new HashSet<>(playlist.items), new HashSet<>(playlist.shuffledItems));

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each tap steps through ONE_TRACK, ALL_TRACKS and OFF, with a toast and a saved
        // preference each time. After three taps the mode is back to off, so the tint must match
        // the original.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
        }
        assertEquals(repeatOff, repeat.getColorFilter());

        // The options submenus set a mode directly instead of stepping through the cycle.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertNotEquals(repeatOff, repeat.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(shuffleOff, shuffle.getColorFilter());
    }

    @Test
    public void contextMenuPlaysPausesAndStopsTheTrack() {
        launch();
        Menu menu = contextMenu(1);
        // Pause is offered only for the row that is playing, so it is missing here before anything
        // plays, and below it is missing on row 0 while row 1 plays.
        assertFalse(has(menu, "Pause"));
        select(menu, "Play");
        assertTrue(service.isPlaying());
        assertEquals("Bundled Tone B", text(R.id.track_title));

        assertFalse(has(contextMenu(0), "Pause"));
        select(contextMenu(1), "Pause");
        assertTrue(service.isPaused());
        select(contextMenu(1), "Play");
        assertTrue(service.isPlaying());
        select(contextMenu(1), "Stop");
        assertTrue(service.isStopped());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Once stopped, there is no current track to scroll to.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void gotoCurrentTrackBringsItsRowToTheTop() {
        launch();
        tapRow(1);
        list.scrollToPosition(3);
        host.pump();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.pump();
        assertEquals(1, ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void anErrorTextSurvivesRecreation() {
        launch();
        String url = service.getPlaylist().getUri(2);
        // Makes setDataSource throw for this URL, so tapping row 2 fails and shows the error
        // title. The title must still be there after recreate.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        tapRow(2);
        assertEquals("Unable to play Remote Tone", text(R.id.track_title));
        host.controller.recreate();
        host.pump();
        activity = host.controller.get();
        assertEquals("Unable to play Remote Tone", text(R.id.track_title));
    }

    // --- the service's rules ---

    @Test
    public void atTheListEndRepeatModesStopRepeatOrWrap() {
        Playlist playlist = serviceWith(tones("p", "tone_a.wav", "tone_b.wav"));
        // Index 1 is the last track, so the behaviour at the end depends on the repeat mode alone.
        // 3000 ms is enough for a tone to finish.
        play(1);
        host.idleFor(3000);
        assertTrue(service.isStopped());
        assertEquals(AudioService.State.Stopped, playlist.playerState);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        host.idleFor(3000);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Still on track 1 from the ONE_TRACK run, so ALL_TRACKS wraps to item 0 when it ends.
        host.idleFor(3000);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, playlist.playerState);
    }

    @Test
    public void previousAtTheStartWrapsAndNextWhileStoppedOnlyMoves() {
        Playlist playlist = serviceWith(tones("p", "tone_a.wav", "tone_b.wav"));
        play(0);
        // Previous on index 0 wraps to the last index, 1.
        send(service.getPreviousAction());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(received("TRACK_CHANGED"));

        send(service.getStopAction());
        // From index 1, next wraps to index 0 but does not start playback while stopped.
        send(service.getNextAction());
        assertTrue(service.isStopped());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysInTheShuffledOrder() {
        // The file names repeat, but assertSame below compares item identity, so each of the four
        // items is told apart.
        Playlist playlist = tones("p", "tone_a.wav", "tone_b.wav", "tone_a.wav", "tone_b.wav");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        serviceWith(playlist);
        int first = 0;
        // Finds by identity where the first shuffled item sits in the unshuffled list, since play
        // takes an index into items.
        while (playlist.items.get(first) != playlist.shuffledItems.get(0)) {
            first++;
        }
        play(first);
        for (int k = 1; k < 4; k++) {
            host.idleFor(3000);
            assertSame(playlist.shuffledItems.get(k), service.getCurrentItem());
        }
        // The fourth shuffled item was the last one, and with repeat off the service stops.
        host.idleFor(3000);
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableTrackBroadcastsErrorAndStops() {
        serviceWith(tones("p", "missing.wav", "tone_a.wav"));
        play(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play missing.wav", lastExtra("ERROR", "ERROR_MESSAGE"));

        // Port 1 is never contacted, because the registered exception makes the data source fail
        // first.
        String url = "http://127.0.0.1:1/gone.wav";
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        serviceWith(tones("q", url));
        play(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play " + url, lastExtra("ERROR", "ERROR_MESSAGE"));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        serviceWith(tones("r", "tone_a.wav"));
        play(0);
        // Simulates the player reporting an error during playback, with what 1 and extra 0, after
        // a successful start.
        players.get(0).invokeErrorListener(1, 0);
        host.pump();
        assertTrue(service.isStopped());
        assertEquals("Unable to play tone_a.wav", lastExtra("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void aDownloadedCopyPlaysFromTheCache() throws Exception {
        String url = "http://127.0.0.1:18000/files/remote_tone.wav";
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        serviceWith(tones("p", url));
        play(0);
        assertTrue(service.isStreaming());

        // Registers the URL as cached at a local path. putMap is static, so the finally clears it
        // to keep the entry out of later tests.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(url, "/sdcard/AudioCache/remote_tone.wav");
        cache.setFlag(url, true);
        AudioCacheService.putMap("audio_cache.dat", cache);
        try {
            send(service.getStopAction());
            // The replay must now use the cached file, which is checked through the data source of
            // the newest player created.
            play(0);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            assertEquals(DataSource.toDataSource(cache.getFilePath(url)),
                    players.get(players.size() - 1).getDataSource());
        } finally {
            AudioCacheService.putMap("audio_cache.dat", null);
        }
    }

    @Test
    public void playWithAnUnknownPlaylistWaitsForItsLoad() throws Exception {
        serviceWith(tones("p", "tone_a.wav"));
        Intent load = new Intent("LOAD", null, host.app, Audio476969_PlaylistManager.class);
        // Names a playlist the service does not hold, plus a PendingIntent that the service is
        // expected to fire to load it.
        Intent play = new Intent(service.getPlayAction())
                .putExtra(PKG + ".extra.TRACK_INDEX", 1)
                .putExtra(PKG + ".extra.PLAYLIST_ID", "other")
                .putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals("LOAD", shadowOf(host.app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A playlist with a different id must not satisfy the wait.
        AudioService.onPlaylistLoaded(tones("unrelated", "tone_a.wav"));
        host.pump();
        assertTrue(service.isStopped());
        // Delivered from another thread, and playing is checked only after pump, so the result is
        // expected to reach the main looper first.
        Thread worker = new Thread(() ->
                AudioService.onPlaylistLoaded(tones("other", "tone_a.wav", "tone_b.wav")));
        worker.start();
        worker.join();
        host.pump();
        assertTrue(service.isPlaying());
        assertEquals("other", service.getPlaylist().id);
        // The waiting request asked for index 1, which in the loaded playlist is tone_b.wav.
        assertEquals("tone_b.wav", service.getNowPlayingText());
    }

    @Test
    public void aWaitingPlayerPlaysTheExpandedPlaylist() {
        serviceWith(tones("p", "tone_a.wav"));
        // "seed" has no tracks yet, so the play request for index 1 has to wait until the EXPAND
        // request fills it from the resource arrays. The finally clears the static playlist for
        // later tests.
        Audio476969_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("seed", FOLDER).build());
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PKG + ".extra.TRACK_INDEX", 1)
                .putExtra(PKG + ".extra.PLAYLIST_ID", "seed"), 0, 1);
        String extra = PKG + ".PlaylistManager.extra.";
        host.app.startService(new Intent(PKG + ".Audio476969.PlaylistManager.action.EXPAND", null, host.app,
                Audio476969_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio476969_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio476969_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio476969_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio476969_track_types));
        try {
            host.await(() -> service.isPlaying(), 10000);
            assertEquals("Bundled Tone B", service.getNowPlayingText());
        } finally {
            Audio476969_PlaylistManager.setCurrentPlaylist(null);
        }
    }

    // --- helpers ---

    private void launch() {
        host = new AppHost();
        activity = host.launch();
        list = activity.findViewById(R.id.recycler);
        // At least four rows are needed, because the tests below use rows 0 to 3.
        host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() >= 4), 20000);
        host.idleFor(100);
        service = host.service(AudioService.class);
        record();
    }

    private Playlist serviceWith(Playlist playlist) {
        // Lazily creates a host with no activity. Later calls reuse the same service and only
        // replace its playlist.
        if (host == null) {
            host = new AppHost();
            service = host.service(AudioService.class);
            record();
        }
        service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * Every track is typed "FILE", and titles and descriptions are left as arrays of nulls.
     */
    private static Playlist tones(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "FILE");
        return new Playlist.Expander(id, FOLDER).setTracks(files, new String[files.length],
                new String[files.length], types).build();
    }

    private void record() {
        host.record(broadcasts, PKG + ".broadcast.", "STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
    }

    private boolean received(String name) {
        // lastExtra returns the name itself when no extra is asked for, so a non-null result means
        // the broadcast arrived at least once.
        return lastExtra(name, null) != null;
    }

    /**
     * Walks backwards, so it reads the newest matching broadcast. It returns null when none match,
     * or when that broadcast lacks the extra.
     */
    private String lastExtra(String name, String extra) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PKG + ".broadcast." + name)) {
                return extra == null ? name : broadcasts.get(i).getStringExtra(PKG + ".extra." + extra);
            }
        }
        return null;
    }

    private void play(int index) {
        // Calls onStartCommand directly instead of startService, so the request is handled at once
        // and only its follow-up work needs the pump.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(PKG + ".extra.TRACK_INDEX", index), 0, 1);
        host.pump();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void tapRow(int index) {
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.pump();
    }

    private Menu contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's own context-menu listener fills the builder, so the items match what a long
        // press would show.
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }

    private static boolean has(Menu menu, String title) {
        return find(menu, title) != null;
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(Menu menu, String title) {
        // The item is null when the title is absent, so only titles known to exist are passed.
        activity.onContextItemSelected(find(menu, title));
        host.pump();
    }

    private SharedPreferences prefs() {
        // Mode 0 is the private mode, and the name has to match the file that the activity saves
        // its mode preferences to.
        return activity.getSharedPreferences(PKG + ".AudioActivity", 0);
    }
}
