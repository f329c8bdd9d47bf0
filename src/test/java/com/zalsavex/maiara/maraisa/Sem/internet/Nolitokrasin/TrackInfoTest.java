/*
 * Robolectric tests for the track-info dialog of Audio476969, and for TrackInfo and
 * TrackInfoLoader on their own. Each test launches the app through AppHost and waits for the
 * playlist. It also starts a local HttpServer whose reply comes from the mutable status and page
 * fields and which counts every request. Dialog tests open the row's context menu, pick the info
 * item, wait for the dialog and read each section's text. point() redirects a shared playlist
 * item, and @After puts every redirected URI back. The Python server started once per class serves
 * the live-stream row.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line dialog texts are built and split with the platform separator, so the expected
     * strings use it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private AppHost host;
    private Audio476969 activity;
    private HttpServer server;
    /**
     * status and page are read by the server's handler thread and written by the test thread.
     */
    private volatile int status = 200;
    private volatile String page = "";
    private final AtomicInteger requests = new AtomicInteger();

    @BeforeClass
    public static void stub() {
        // The live-stream checks on row 3 rely on this server listening for the whole class.
        StubServer.start();
    }

    @Before
    public void launch() throws Exception {
        // Robolectric keys a descriptor by its identity; an asset's offset is stable across opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new AppHost();
        activity = host.launch();
        // Tests address rows 0 to 3, so launch waits up to 20 s for an adapter holding at least
        // four items.
        host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() >= 4, 20000);
        // Port 0 binds a free port; local() reads the actual port back for the URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before replying, so a test can tell whether a dialog fetched the page at
            // all.
            requests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // The body is sent with its exact length under any status, so a 404 still carries the
            // page.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The playlist outlives the test (its manager keeps it).
        pointed.forEach((item, uri) -> item.uri = uri);
    }

    /**
     * Maps each redirected item to its URI before the first redirect, for the restore in
     * stopServer.
     */
    private final Map<AudioItem, String> pointed = new HashMap<>();

    private void point(int row, String uri) {
        // putIfAbsent keeps the first URI when a row is pointed twice, so the restore still
        // returns the original.
        pointed.putIfAbsent(row(row), row(row).uri);
        row(row).uri = uri;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private AudioItem row(int row) {
        // Returns the adapter's own playlist item, so changing its uri changes what the activity
        // loads.
        return ((TrackListAdapter) list().getAdapter()).playlist.getItem(row);
    }

    private String local() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Long-presses the row, picks "track info" and waits for the info dialog. */
    private void showInfo(int row) {
        chooseInfo(row);
        awaitInfo();
    }

    private void chooseInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu directly instead of simulating a long press; the loop
        // keeps the last item in group 6.
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        assertNotNull("track info offered", info);
        // onContextItemSelected must report the item as handled.
        assertTrue(activity.onContextItemSelected(info));
    }

    private void awaitInfo() {
        // Requiring title_text means a latest dialog without that view, such as a progress dialog,
        // does not end the wait.
        host.await(() -> activity.showingTrackInfo && dialog() != null && dialog().isShowing()
                && dialog().findViewById(R.id.title_text) != null, 15000);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void close() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumping runs the work the button posted before the flag is checked.
        host.pump();
        assertFalse(activity.showingTrackInfo);
    }

    /** The text of a dialog section, null when the section is hidden. */
    private static String shown(int id) {
        TextView view = dialog().findViewById(id);
        // The section view must exist in the dialog; only its visibility decides between text and
        // null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assertFileInfo(String title, String artist, String album, String year, String description) {
        assertEquals(title, shown(R.id.title_text));
        assertEquals(artist, shown(R.id.artist_text));
        assertEquals(album, shown(R.id.album_text));
        assertEquals(year, shown(R.id.year_text));
        // File items never show the stream status section.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(description, shown(R.id.description_text));
        // The heading is checked only when an artist is expected; its state for untagged items is
        // not asserted.
        if (artist != null) {
            assertEquals(View.VISIBLE, dialog().findViewById(R.id.artist_heading).getVisibility());
        }
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        // Robolectric's retriever returns these values for any source equal to this one, so the
        // key must match the one the app builds.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    private void tagBundledToneA() throws Exception {
        // With the transform set in launch, this descriptor maps to "asset@" plus its start
        // offset, the same key the app's own open of the asset produces.
        AssetFileDescriptor fd = activity.getAssets().openFd("Audio476969/playlist_907201_408968_476969/tone_a.wav");
        tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                "Tone Maker", "Test Tones", "2021");
    }

    private String[] descriptions() {
        return activity.getResources().getStringArray(R.array.Audio476969_track_descriptions);
    }

    @Test
    public void bundledAndRemoteFilesShowTheirTags() throws Exception {
        tagBundledToneA();
        String remote = row(2).uri;
        // A remote source is keyed by its URI and headers, here an empty map.
        tag(DataSource.toDataSource(remote, new HashMap<>()), "Remote Artist", "Remote Album", "1999");

        showInfo(0);
        assertFileInfo("Bundled Tone A", "Tone Maker", "Test Tones", "2021", descriptions()[0]);
        close();
        showInfo(2);
        assertFileInfo("Remote Tone", "Remote Artist", "Remote Album", "1999", descriptions()[2]);
        close();
        // Untagged: title and description only.
        showInfo(1);
        assertFileInfo("Bundled Tone B", null, null, null, descriptions()[1]);
    }

    @Test
    public void liveStreamShowsStandInStatusAndListenerCount() throws Exception {
        // Row 3's URI is served by the Python server, which supplies the title and status lines.
        showInfo(3);
        assertEquals("Live Stream" + NL + NL + "Stand-in Radio", shown(R.id.title_text));
        String before = shown(R.id.shoutcast_text);
        String[] lines = before.split(NL);
        // Five status lines: status, current listeners, peak, max and bitrate.
        assertEquals(5, lines.length);
        assertEquals(activity.getString(R.string.metadata_status_online), lines[0]);
        assertTrue(lines[2], lines[2].matches("Peak listeners: \\d+"));
        // 32 is a fixed value of the Python server, while the other counts vary and are only
        // matched by pattern.
        assertEquals("Max listeners: 32", lines[3]);
        assertTrue(lines[4], lines[4].matches("Bitrate: \\d+ kbps"));
        assertNull(shown(R.id.artist_text));
        close();

        // A client listening to the stand-in's stream counts as one more listener.
        InputStream stream = new URL(row(3).uri).openStream();
        try {
            // Reading bytes ensures the server has accepted the client before the info is loaded
            // again.
            assertTrue(stream.read(new byte[4096]) > 0);
            showInfo(3);
            // Reopening the dialog fetches the counts again, so the new figure is exactly one
            // higher.
            assertEquals(listeners(before) + 1, listeners(shown(R.id.shoutcast_text)));
        } finally {
            stream.close();
        }
    }

    private static int listeners(String shoutcast) {
        // The match is case-sensitive, so "Peak listeners" and "Max listeners" cannot match; only
        // the current-listeners line can.
        Matcher m = Pattern.compile("Listeners: (\\d+)").matcher(shoutcast);
        assertTrue(shoutcast, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void parsesSevenHtml() {
        // Fields are taken in order as current 5, status 1, peak 9, max 32, unique 7 and bitrate
        // 128. Everything after the sixth comma is the title, commas included, and the spaces
        // before 5 and 9 still parse.
        TrackInfo info = TrackInfo.parse(TrackInfo.body("<HTML><BODY> 5,1, 9,32,7,128,Song, with, commas</body></html>"));
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with, commas", info.getSongTitle());
        // A trailing sixth comma with nothing after it gives an empty title, not null.
        assertEquals("", TrackInfo.parse("0,0,0,0,0,0,").getSongTitle());
        // A reply without an HTML body yields null.
        assertNull(TrackInfo.body("ICY 200 OK"));
        // Six fields and no title field yield null, as does a non-numeric field.
        assertNull(TrackInfo.parse("1,1,2,3,4,5"));
        assertNull(TrackInfo.parse("1,one,2,3,4,5,title"));
        // empty() always returns the same instance, so callers can compare it with assertSame.
        assertSame(TrackInfo.empty(), TrackInfo.empty());
        assertEquals("", TrackInfo.empty().getSongTitle());
    }

    /** Runs the 7.html load of a stream URI; returns "code:uri" errors then the loaded info. */
    private List<Object> load(String uri, boolean cancel) {
        List<Object> calls = new ArrayList<>();
        // Records callbacks in call order: errors as "code:response" strings and infos as objects;
        // for these URIs the response is the URI itself.
        TrackInfoLoader task = new TrackInfoLoader(new TrackInfoLoader.TrackLoadListener() {
            @Override
            public void onTrackLoaded(TrackInfo trackInfo) {
                calls.add(trackInfo);
            }

            @Override
            public void onError(String response, int code) {
                calls.add(code + ":" + response);
            }
        });
        task.execute(uri);
        if (cancel) {
            task.cancel(true);
            // After cancelling, runs 500 ms of idle time so any late callback would show up in the
            // list.
            host.idleFor(500);
        } else {
            // Waits for a TrackInfo to be last, because an error callback can come before the
            // final info.
            host.await(() -> !calls.isEmpty() && calls.get(calls.size() - 1) instanceof TrackInfo, 10000);
        }
        return calls;
    }

    @Test
    public void badOrMissingSevenHtmlEndsInEmptyInfo() {
        String uri = local() + "/stream";
        page = "<html><body>3,1,4,10,3,64,Local Song</body></html>";
        // The page's fields 3,1,4,10,3,64 make 64 the bitrate and "Local Song" the title.
        TrackInfo info = (TrackInfo) load(uri, false).get(0);
        assertEquals("Local Song", info.getSongTitle());
        assertEquals(64, info.bitrate);

        page = "ICY 200 OK";
        // A page without an HTML body gives error -1 and then the empty info.
        assertEquals("[-1:" + uri + ", " + TrackInfo.empty() + "]", load(uri, false).toString());
        status = 404;
        page = "<html><body>Not found</body></html>";
        // A 404 status gives -1 as well.
        assertEquals("-1:" + uri, load(uri, false).get(0));
        status = 200;
        // With status 200 the "Not found" body is not a field list, which gives -3 instead.
        assertEquals("-3:" + uri, load(uri, false).get(0));
        // Nobody listening: no error, just nothing known.
        List<Object> down = load("http://127.0.0.1:1/stream", false);
        assertEquals(1, down.size());
        assertSame(TrackInfo.empty(), down.get(0));
        // A load cancelled at once produces no callback at all.
        assertTrue(load(uri, true).isEmpty());
    }

    @Test
    public void streamWithBadPageShowsWhatIsKnownAndIsNotAskedAgain() {
        // "1,1,x" has too few fields to parse, so the dialog shows the title alone.
        page = "<html><body>1,1,x</body></html>";
        String uri = local() + "/stream";
        point(3, uri);
        showInfo(3);
        assertEquals("Live Stream", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        // The activity remembers the URI whose page could not be parsed.
        assertEquals(uri, activity.lastBadHtml);
        close();
        int asked = requests.get();
        showInfo(3);
        // The second open sends no request, because the remembered URI is skipped.
        assertEquals(asked, requests.get());
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void missingAssetShowsTitleAndDescriptionAndNoItemToasts() {
        // The asset name does not exist, so no tags can be read and only the title and description
        // appear.
        point(0, "missing.wav");
        showInfo(0);
        assertFileInfo("Bundled Tone A", null, null, null, descriptions()[0]);
        close();

        // The progress dialog brought up with nothing to load (e.g. restored after its item was
        // cleared) gives the code's toast.
        activity.pendingInfoItem = null;
        // With no pending item the dialog has nothing to load, which gives the toast and no shown
        // dialog.
        activity.showDialog(3);
        host.pump();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void dialogAndPendingLoadSurviveRecreation() throws Exception {
        showInfo(3);
        String shoutcast = shown(R.id.shoutcast_text);
        // Recreation replaces the activity, so the reference is taken again and the dialog must
        // come back on the new instance.
        host.controller.recreate();
        activity = host.controller.get();
        awaitInfo();
        assertEquals("Live Stream" + NL + NL + "Stand-in Radio", shown(R.id.title_text));
        // Only the status line is compared, since the listener counts can change between the two
        // loads.
        assertEquals(shoutcast.split(NL)[0], shown(R.id.shoutcast_text).split(NL)[0]);
        close();

        // Recreated while the bundled track's tags are loading: the new activity loads them.
        tagBundledToneA();
        // The dialog is not awaited here, so the item is still pending when the activity is
        // recreated.
        chooseInfo(0);
        assertNotNull(activity.pendingInfoItem);
        host.controller.recreate();
        activity = host.controller.get();
        awaitInfo();
        assertFileInfo("Bundled Tone A", "Tone Maker", "Test Tones", "2021", descriptions()[0]);
        // The pending item is cleared once the new activity has shown its info.
        assertNull(activity.pendingInfoItem);
    }
}
