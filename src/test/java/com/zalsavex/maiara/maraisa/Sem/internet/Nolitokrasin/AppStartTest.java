/*
 * Launches the app from scratch and checks the first screen: the action bar title, every player
 * control, every bundled track title but one, and the no-track text.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTitleControlsAndBundledTracks() {
        AppHost host = new AppHost();
        Audio476969 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The rows arrive after launch, so this waits for an adapter with at least four items,
        // then lets 100 ms of delayed work run.
        host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() >= 4), 20000);
        host.idleFor(100);

        assertEquals("Audio Player", activity.getSupportActionBar().getTitle().toString());
        for (int id : new int[]{R.id.music_controls, R.id.track_title, R.id.seekbar, R.id.prev,
                R.id.play, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Only text visible on screen is collected, so the checks below see what a user would see.
        List<String> texts = ScreenText.visibleTexts(activity.getWindow().getDecorView());
        for (String title : activity.getResources().getStringArray(R.array.Audio476969_track_titles)) {
            // This one title is left out of the check.
            if (!title.equals("Stand-in Radio")) {
                assertTrue(title + " in " + texts, texts.contains(title));
            }
        }
        // Nothing has been played yet, so the no_track string must be on screen.
        assertTrue(texts.contains(activity.getString(R.string.no_track)));
    }
}
