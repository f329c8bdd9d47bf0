/*
 * Unit tests for Playlist: track navigation under the repeat and shuffle modes, matching by id,
 * the JSON round trip through Playlist.Storage, and expansion of playlist-type entries fetched
 * from the local StubServer. They also check AudioItem's URI helpers. Every test builds its own
 * playlist through the Expander builder, and only the application context is shared.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses each file name as its own title and description as well, and marks every track as FILE,
     * so nothing is expanded.
     */
    private static Playlist build(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "FILE");
        Playlist.PlaylistExpander builder = new Playlist.Expander(id, "folder");
        return builder.setTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = build("p", "a", "b", "c");
        assertEquals(0, p.getCurrentIndex());
        // From index 0, previous wraps around to the last track, index 2.
        assertEquals(2, p.previous());
        // With no repeat, a completion on the last track returns -1 and leaves the index at 2.
        assertEquals(-1, p.next(Playlist.Trigger.COMPLETION));
        assertEquals(2, p.getCurrentIndex());
        // A manual next from the last track wraps to 0, whereas a completion does not.
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track on completion, but a manual next still moves on, here
        // to 1.
        assertEquals(0, p.next(Playlist.Trigger.COMPLETION));
        assertEquals(1, p.next(Playlist.Trigger.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps on completion too: from 2 back to 0.
        assertEquals(0, p.next(Playlist.Trigger.COMPLETION));
        // A playlist with no tracks has nothing to move to, so next returns -1.
        assertEquals(-1, build("e").next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void shuffleWalksTheShuffledOrderAndReturnsItemIndexes() {
        Playlist p = build("p", "a", "b", "c");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order is c, a, b. Index 0 (a) is at shuffled position 1, so moves go
        // through that order but return item indexes.
        p.shuffledItems = Arrays.asList(p.items.get(2), p.items.get(0), p.items.get(1));
        // Manual next goes from shuffled position 1 to position 2, which is b, item index 1.
        assertEquals(1, p.next(Playlist.Trigger.MANUAL));
        // b is last in the shuffled order, so a completion returns -1.
        assertEquals(-1, p.next(Playlist.Trigger.COMPLETION));
        assertEquals(0, p.previous());
        assertEquals(2, p.previous());
        // Previous walks a (0), then c (2), then wraps to b (1).
        assertEquals(1, p.previous());
        p.shuffle();
        // Shuffling only reorders: the same three items are still there.
        assertTrue(p.shuffledItems.containsAll(p.items) && p.shuffledItems.size() == 3);
    }

    @Test
    public void matchesBySameNonNullId() {
        assertTrue(build("x", "a").matches(build("x", "b")));
        assertFalse(build("x", "a").matches(build("y", "a")));
        assertFalse(build("x", "a").matches(null));
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.activityClassName = "A";
        seed.assetPath = "f";
        // Building the seed twice gives the same id, and an Expander given that id and the same
        // folder matches it.
        assertTrue(seed.build().matches(new Playlist.Expander(seed.build().id, "f").build()));
    }

    @Test
    public void storageRoundTripKeepsIdItemsAndModes() throws IOException {
        Playlist p = build("id-1", "a", "http://h/b");
        p.items.get(1).artist = "Artist";
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffled so that the stored shuffled order is checked as well.
        p.shuffle();
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new Playlist.Storage(p).write(out);
        }
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(context, "p.json");
        // The playlist is rebuilt from the loaded storage; the storage's state is checked
        // afterwards.
        Playlist loaded = new Playlist(storage, context);
        assertEquals(Playlist.Storage.State.DONE, storage.state);
        assertTrue(loaded.matches(p));
        assertEquals(p.items, loaded.items);
        assertEquals(p.shuffledItems, loaded.shuffledItems);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The loaded timestamp is less than five seconds old.
        assertTrue(System.currentTimeMillis() - loaded.timestamp < 5000);

        try {
            // A missing file is not reported through the state; load throws FileNotFoundException.
            new Playlist.Storage().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("bad.json", 0)) {
            // Truncated JSON makes load throw and leaves the state FAILED.
            out.write("{\"id\":".getBytes());
        }
        storage = new Playlist.Storage();
        try {
            storage.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.Storage.State.FAILED, storage.state);
        }
    }

    @Test
    public void expansionReplacesPlaylistFilesAndDropsFailedOnes() {
        StubServer.start();
        String base = "http://127.0.0.1:" + StubServer.PORT;
        // The two .pls entries and the .m3u entry must be fetched; missing.pls is expected to
        // fail.
        String[] files = {"a.wav", base + "/listen.pls", base + "/missing.pls", base + "/listen.m3u"};
        String[] titles = {"A", "Radio", "Gone", "M3U"};
        String[] types = {"FILE", "PLAYLIST", "PLAYLIST", "PLAYLIST"};
        Playlist p = new Playlist.Expander("id", "folder").addTracks(files, titles, titles, types).build();
        // Four entries in, three out: the failed fetch drops its entry, and each successful one is
        // replaced by the stream it names.
        assertEquals(3, p.size());
        assertEquals("a.wav", p.getUri(0));
        for (int i = 1; i < 3; i++) {
            assertEquals(base + "/stream", p.getUri(i));
            assertEquals("Stand-in Radio", p.getItem(i).title);
            assertTrue(p.getItem(i).type.isLiveStream());
        }
        Playlist.Expander cancelled = new Playlist.Expander("id", "folder");
        cancelled.addTracks(files, titles, titles, types).cancel();
        // Cancelling before build makes build return null instead of a partly expanded playlist.
        assertNull(cancelled.build());
        assertTrue(Playlist.isExpandable(context));
    }

    @Test
    public void audioItemUriRules() {
        AudioItem remote = new AudioItem(" HTTP://Host.Example/Path/ ", "t", "d", AudioItem.Type.FILE);
        // Normalizing trims the spaces, lowercases the scheme and host, keeps the case of the path
        // and drops the trailing slash.
        assertEquals("http://host.example/Path", AudioItem.normalizeUri(remote.uri));
        assertTrue(remote.isRemote() && remote.hasShareableUri() && !remote.isAsset());
        AudioItem asset = new AudioItem("tone_a.wav", "t", "d", AudioItem.Type.FILE);
        assertTrue(asset.isAsset() && !asset.isRemote());
        // same treats two nulls as equal, but a null and an item as different.
        assertTrue(AudioItem.same(null, null) && !AudioItem.same(asset, null));
    }
}
