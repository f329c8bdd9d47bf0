/*
 * Launches the app's launcher activity under Robolectric, with native graphics enabled so that
 * real pixels are drawn. Once the list has rows, it prints every visible text found by ScreenText
 * and saves the window's decor view as a PNG.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: launches the app's launcher activity under Robolectric, prints
 * the screen's texts and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws IOException {
        AppHost host = new AppHost();
        Audio476969 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits up to 20 s for the list to get an adapter with at least one row, then idles 100 ms
        // so layout settles before anything is drawn.
        host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0), 20000);
        host.idleFor(100);
        View screen = activity.getWindow().getDecorView();
        for (String text : ScreenText.visibleTexts(screen)) {
            System.out.println(text);
        }
        // The bitmap takes the decor view's measured size, so it covers the whole window including
        // bars drawn inside it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Written to the buildDir system property, or to "target" relative to the working
        // directory when that property is unset.
        File file = new File(System.getProperty("buildDir", "target"), "screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }
}
